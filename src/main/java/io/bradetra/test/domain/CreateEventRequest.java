/*
 * Payload describing one recorded driving event to send. The date is converted to a string through
 * `DateUtility.serverFormat` at construction, so `getDate` returns formatted text rather than a
 * `Date`. The shorter constructor stamps the current time, takes coordinates from a `Location`,
 * and delegates to the full constructor. There are no setters, so every value is fixed once built.
 */
package io.bradetra.test.domain;

import android.location.Location;

import io.bradetra.test.utils.DateUtility;

import java.util.Date;

public class CreateEventRequest {
    private String userID;
    private String date;
    private double latitude;
    private double longitude;
    private float currentSpeed;
    private String event;
    private String beaconAddress;
    private String vinNumber;
    private float eventValue;
    private float resultScore;
    private float gpsAccuracy;

    public CreateEventRequest(String userID, Location location, float currentSpeed, String event,
                              String beaconAddress, String vinNumber, float eventValue,
                              float resultScore, float gpsAccuracy) {

        // When location is null, both coordinates fall back to 0.0, so a request with no fix
        // reports position 0,0 instead of failing. `new Date()` records the moment the request is
        // built, not when the event happened.
        this(userID, new Date(), location != null ? location.getLatitude() : 0D, location != null
                ? location.getLongitude() : 0D, currentSpeed, event, beaconAddress, vinNumber,
                eventValue, resultScore, gpsAccuracy);
    }

    public CreateEventRequest(String userID, Date date, double latitude, double longitude,
                              float currentSpeed, String event, String beaconAddress,
                              String vinNumber, float eventValue, float resultScore,
                              float gpsAccuracy) {

        this.userID = userID;
        // Formatting happens once here and only the string is kept, so the original `Date` cannot
        // be recovered from this object.
        this.date = DateUtility.serverFormat(date);
        this.latitude = latitude;
        this.longitude = longitude;
        this.currentSpeed = currentSpeed;
        this.event = event;
        this.beaconAddress = beaconAddress;
        this.vinNumber = vinNumber;
        this.eventValue = eventValue;
        this.resultScore = resultScore;
        this.gpsAccuracy = gpsAccuracy;
    }

    public String getUserID() {
        return userID;
    }

    public String getDate() {
        return date;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getCurrentSpeed() {
        return currentSpeed;
    }

    public String getEvent() {
        return event;
    }

    public String getBeaconAddress() {
        return beaconAddress;
    }

    public String getVinNumber() {
        return vinNumber;
    }

    public float getEventValue() {
        return eventValue;
    }

    public float getResultScore() {
        return resultScore;
    }

    public float getGpsAccuracy() {
        return gpsAccuracy;
    }
}
