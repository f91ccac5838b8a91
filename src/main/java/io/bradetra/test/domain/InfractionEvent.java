/*
 * An `AlertEvent` parsed from an infraction JSON: date, position, the reported speed as its value,
 * and a `ScoringRule` chosen from the event type. Parse errors are logged and swallowed, leaving
 * later fields at their defaults.
 */
package io.bradetra.test.domain;

import android.util.Log;

import io.bradetra.test.utils.DateUtility;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class InfractionEvent implements AlertEvent, Serializable {

    private static final String TAG = "BradeTraInfrEvntObj";

    private Date date;
    private double latitude;
    private double longitude;
    private EventRule eventRule;
    private float value;

    public InfractionEvent(String infractionJSON) {
        try {
            JSONObject infractionObject = new JSONObject(infractionJSON);

            this.date = DateUtility.serverParse(infractionObject.getString("date"));

            // The type string sits in the nested "eventsEnum" object and is matched against enum
            // names. The first match builds the rule; no match leaves `eventRule` null, so callers
            // of `getEventRule` must handle null. Example: "PHONE_USAGE" gives `new
            // ScoringRule(PHONE_USAGE)`.
            JSONObject eventObject = infractionObject.getJSONObject("eventsEnum");

            InfractionType[] infractionTypes = InfractionType.values();
            for (InfractionType infractionType : infractionTypes) {
                // A missing "type" key throws on the first comparison, and the catch then leaves
                // latitude, longitude and value at 0.
                if (eventObject.getString("type").equals(infractionType.toString())) {
                    eventRule = new ScoringRule(infractionType);
                    break;
                }
            }

            this.latitude = infractionObject.getDouble("latitude");
            this.longitude = infractionObject.getDouble("longitude");
            // The event's value is the "speed" field, narrowed to float.
            this.value = (float) infractionObject.getDouble("speed");
        } catch (Exception ex) {
            Log.e(TAG, "Exception parsing Infraction Event object: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public Date getDate() {
        return this.date;
    }

    @Override
    public EventRule getEventRule() {
        return eventRule;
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
        return value;
    }
}
