/*
 * Groups a user, beacon and VIN with a growing list of track points. Points are added one at a
 * time or in batches and are read back in the order they were added.
 */
package io.bradetra.test.domain;

import java.util.ArrayList;
import java.util.List;

public class TrackLogRequest {
    private String userID;
    private String beaconID;
    private String vinNumber;
    private List<TrackPoint> trackPoints;

    public TrackLogRequest(String userID, String beaconID, String vinNumber) {
        this.userID = userID;
        this.beaconID = beaconID;
        this.vinNumber = vinNumber;
        // The list starts empty, so getTrackPoints never returns null.
        this.trackPoints = new ArrayList<TrackPoint>();
    }

    public String getUserID() {
        return userID;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public String getVinNumber() {
        return vinNumber;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can change the
     * contents.
     */
    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    /**
     * Appends every point of the given list after the points already held; a null argument makes
     * ArrayList.addAll throw.
     */
    public void addAllTrackPoint(List<TrackPoint> trackPoints) {
        this.trackPoints.addAll(trackPoints);
    }

    public void addTrackPoint(TrackPoint trackPoint) {
        this.trackPoints.add(trackPoint);
    }
}
