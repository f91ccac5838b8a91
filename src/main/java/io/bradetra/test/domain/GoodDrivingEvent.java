/*
 * An `AlertEvent` for a stretch of good driving, parsed from JSON: start and end times, distance,
 * points and position. It reports the end time as the event date, a new zero-point
 * `GoodDrivingRule` as its rule, and 0 as its value. Parse failures are logged, and fields not yet
 * read keep their defaults.
 */
package io.bradetra.test.domain;

import android.util.Log;

import io.bradetra.test.utils.DateUtility;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class GoodDrivingEvent implements AlertEvent, Serializable {

    private static final String TAG = "BradeTraGoodDrivingOb";

    private Date startDate;
    private Date endDate;
    private float distance;
    private float points;
    private double latitude;
    private double longitude;

    /**
     * Keys are read in order, so an exception stops at the failing key. For example, a missing
     * "distance" leaves distance, points, latitude and longitude at 0, while both dates keep their
     * parsed values.
     */
    public GoodDrivingEvent(String goodDrivingEventJSON) {
        try {
            JSONObject goodDrivingEventObject = new JSONObject(goodDrivingEventJSON);
            startDate = DateUtility.serverParse(goodDrivingEventObject.getString("startDate"));
            endDate = DateUtility.serverParse(goodDrivingEventObject.getString("endDate"));
            distance = (float) goodDrivingEventObject.getDouble("distance");
            points = (float) goodDrivingEventObject.getDouble("points");
            latitude = goodDrivingEventObject.getDouble("latitude");
            longitude = goodDrivingEventObject.getDouble("longitude");
        } catch (Exception ex) {
            Log.e(TAG, "Exception parsing Good Driving Event object: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public Date getDate() {
        return endDate;
    }

    @Override
    public EventRule getEventRule() {
        // A fresh rule is built on each call and carries 0 points; the points this event earned
        // are read through `getPoints` instead.
        return new GoodDrivingRule(0f);
    }

    public float getDistance() {
        return distance;
    }

    public float getPoints() {
        return points;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getValue() {
        // Always 0 for good driving; distance and points have their own getters.
        return 0f;
    }
}
