/*
 * Carries the user, beacon, VIN, report text and an in-the-car flag for a vehicle request. Every
 * value is fixed at construction and read back unchanged through the getters.
 */
package io.bradetra.test.domain;

public class VehicleRequest {
    private String userID;
    private String beaconID;
    private String vinNumber;
    private String report;
    private boolean inTheCar;

    public VehicleRequest(String userID, String beaconID, String vinNumber, String report, boolean inTheCar) {
        this.userID = userID;
        this.beaconID = beaconID;
        this.vinNumber = vinNumber;
        this.report = report;
        this.inTheCar = inTheCar;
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

    public String getReport() {
        return report;
    }

    public boolean isInTheCar() {
        return inTheCar;
    }
}
