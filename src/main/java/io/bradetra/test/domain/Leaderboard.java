/*
 * Parses a JSON array into `Leader` objects in array order. Each element is re-serialised and
 * handed to `Leader`, whose own catch means a malformed row still yields a `Leader`.
 */
package io.bradetra.test.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Leaderboard {

    private static final String TAG = "BradeTraLeaderboard";

    private List<Leader> leaders;

    public Leaderboard(String leaderboardJSON) {
        leaders = new ArrayList<>();

        // An unparseable array, or an element that is not an object, throws here and ends the
        // loop. Leaders added so far are kept, and the list is never null.
        try {
            JSONArray leaderBoardObjectArray = new JSONArray(leaderboardJSON);
            for (int index = 0; index < leaderBoardObjectArray.length(); index++) {
                JSONObject leaderObject = leaderBoardObjectArray.getJSONObject(index);
                leaders.add(new Leader(leaderObject.toString()));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception parsing Leaderboard object: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    public List<Leader> getLeaders() {
        return this.leaders;
    }

    public int getLeadersSize() {
        return this.leaders.size();
    }
}
