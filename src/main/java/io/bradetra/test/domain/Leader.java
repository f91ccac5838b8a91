/*
 * One leaderboard row parsed from JSON: rank, points, driver name, team, supervisor and photo.
 * Parse errors are logged and swallowed, and nothing signals the failure to the caller.
 */
package io.bradetra.test.domain;

import android.util.Log;

import org.json.JSONObject;

public class Leader {

    private static final String TAG = "BradeTraLeaderObject";

    private int position;
    private int points;
    private String driverName;
    private String team;
    private String supervisor;
    private String photo;

    /**
     * Keys are read in order, so when one is missing or of the wrong type, the fields before it
     * keep their values and those after stay 0 or null.
     */
    public Leader(String leaderJSON) {
        try {
            JSONObject leaderObject = new JSONObject(leaderJSON);
            this.position = leaderObject.getInt("position");
            this.points = leaderObject.getInt("points");
            this.driverName = leaderObject.getString("driverName");
            this.team = leaderObject.getString("team");
            this.supervisor = leaderObject.getString("supervisor");
            this.photo = leaderObject.getString("photo");
        } catch (Exception ex) {
            Log.e(TAG, "Exception parsing Leader object: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    public int getPosition() {
        return this.position;
    }

    public int getPoints() {
        return this.points;
    }

    public String getDriverName() {
        return this.driverName;
    }

    public String getTeam() {
        return this.team;
    }

    public String getSupervisor() {
        return this.supervisor;
    }

    public String getPhoto() {
        return this.photo;
    }
}
