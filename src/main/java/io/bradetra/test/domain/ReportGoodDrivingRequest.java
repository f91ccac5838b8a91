/*
 * Carries a good-driving report: user, vehicle and beacon ids, start and end times, distance,
 * points and a location. Dates become server-format strings once, in the constructor, so the
 * object holds only text times.
 */
package io.bradetra.test.domain;

import io.bradetra.test.utils.DateUtility;

import java.util.Date;

public class ReportGoodDrivingRequest {
    private String userID;
    private String vin;
    private String beacon;
    private String startDate;
    private String endDate;
    private float distance;
    private float points;
    private double latitude;
    private double longitude;

    public ReportGoodDrivingRequest(String userID, String vin, String beacon, Date startDate, float miles, float points, double latitude, double longitude) {
        // Uses the moment of construction as the end date.
        this(userID, vin, beacon, startDate, new Date(), miles, points, latitude, longitude);
    }

    public ReportGoodDrivingRequest(String userID, String vin, String beacon, Date startDate, Date endDate, float miles, float points, double latitude, double longitude) {
        this.userID = userID;
        this.vin = vin;
        this.beacon = beacon;
        this.startDate = DateUtility.serverFormat(startDate);
        this.endDate = DateUtility.serverFormat(endDate);
        // The miles argument is stored as distance with no unit conversion here.
        this.distance = miles;
        this.points = points;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getUserID() {
        return userID;
    }

    public String getVin() {
        return vin;
    }

    public String getBeacon() {
        return beacon;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public float getDistance() {
        return distance;
    }

    public float getPoints() {
        return points;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
