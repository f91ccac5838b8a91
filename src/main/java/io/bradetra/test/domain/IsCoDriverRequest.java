/*
 * Request linking a user to a vehicle identified by beacon and VIN, with a flag for whether the
 * user is to be co-driver; all values are stored as given.
 */
package io.bradetra.test.domain;

public class IsCoDriverRequest {
    private String userID;
    private String beaconID;
    private String vinNumber;
    private boolean beCoDriver;

    public IsCoDriverRequest(String userID, String beaconID, String vinNumber, boolean beCoDriver) {
        this.userID = userID;
        this.beaconID = beaconID;
        this.vinNumber = vinNumber;
        this.beCoDriver = beCoDriver;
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

    public boolean isBeCoDriver() {
        return beCoDriver;
    }
}
