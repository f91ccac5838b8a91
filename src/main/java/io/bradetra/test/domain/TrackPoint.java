/*
 * Records one location sample: coordinates, distance, accuracy, speed, good distance and a status
 * string. Each sample is stamped with a date held as text in the server format. All values are set
 * once in the constructor and never change.
 */
package io.bradetra.test.domain;

import io.bradetra.test.utils.DateUtility;

import java.util.Date;

public class TrackPoint {
    private String date;
    private double latitude;
    private double longitude;
    private float distance;
    private float accuracy;
    private float speed;
    private float goodDistance;
    /**
     * A free-form string; nothing here checks it against any set of values.
     */
    private String status;

    /**
     * Stamps the point with the current time by passing a new Date to the full constructor.
     */
    public TrackPoint(double latitude, double longitude, float distance, float accuracy, float speed, float goodDistance, String status) {
        this(new Date(), latitude, longitude, distance, accuracy, speed, goodDistance, status);
    }

    public TrackPoint(Date date, double latitude, double longitude, float distance, float accuracy, float speed, float goodDistance, String status) {
        // The date is formatted once here, so every later read returns the same text.
        this.date = DateUtility.serverFormat(date);
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.accuracy = accuracy;
        this.speed = speed;
        this.goodDistance = goodDistance;
        this.status = status;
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

    public float getDistance() {
        return distance;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public float getGoodDistance() {
        return goodDistance;
    }

    public String getStatus() {
        return status;
    }
}
