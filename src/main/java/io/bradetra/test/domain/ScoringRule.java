/*
 * Describes one infraction type with its point value and maps the type to an icon, a name string
 * and an alarm sound resource. It is built from a JSON object with eventType.type and points, or
 * directly from a type with optional points. isInfraction reports true for every instance.
 */
package io.bradetra.test.domain;

import android.util.Log;

import io.bradetra.test.R;

import java.io.Serializable;

import org.json.JSONObject;

public class ScoringRule implements EventRule, Serializable {

    private static final String TAG = "BradeTraScoRulObject";

    private InfractionType infractionType;
    /**
     * Stored as given; no sign or range is checked.
     */
    private float points;

    /**
     * A type matching no InfractionType leaves infractionType null, a missing or null points
     * leaves 0, and a missing eventType is caught and logged.
     */
    public ScoringRule(String jsonObject) {
        try {
            JSONObject jObject = new JSONObject(jsonObject);
            JSONObject type = jObject.getJSONObject("eventType");
            for (InfractionType it :
                    InfractionType.values()) {
                // The JSON text must equal the constant's toString exactly, including case.
                if (type.getString("type").equals(it.toString())) {
                    infractionType = it;
                    break;
                }
            }
            if (!jObject.isNull("points")) {
                points = (float) jObject.getDouble("points");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing Scoring Rule object: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Points stay 0 with this constructor.
     */
    public ScoringRule(InfractionType infractionType) {
        this.infractionType = infractionType;
    }

    public ScoringRule(InfractionType infractionType, float points) {
        this.infractionType = infractionType;
        this.points = points;
    }

    public InfractionType getInfractionType() {
        return infractionType;
    }

    @Override
    public float getPoints() {
        return points;
    }

    @Override
    public int getIconId() {
        // The three resource lookups share one shape: a switch on infractionType returning 0 for a
        // type with no case. A null infractionType, which the JSON constructor can leave, throws
        // NullPointerException at the switch.
        int result = 0;
        switch (infractionType) {
            case AFTER_HOURS_USE:
                result = R.drawable.ic_rules_after_hour;
                break;
            case EXCESSIVE_SPEEDING:
                result = R.drawable.ic_rules_exc_speeding;
                break;
            case PHONE_USAGE:
                result = R.drawable.ic_rules_phone_usage;
                break;
            case AGGRESSIVE_ACCELERATION:
                result = R.drawable.ic_rules_acceleration;
                break;
            case HARD_TURN:
                result = R.drawable.ic_rules_hard_turn;
                break;
            case HARD_BRAKING:
                result = R.drawable.ic_rules_brake;
                break;
        }
        return result;
    }

    @Override
    public int getNameId() {
        int result = 0;
        switch (infractionType) {
            case AFTER_HOURS_USE:
                result = R.string.rules_after_hours_use;
                break;
            case EXCESSIVE_SPEEDING:
                result = R.string.rules_excessive_speeding;
                break;
            case PHONE_USAGE:
                result = R.string.rules_phone_usage;
                break;
            case AGGRESSIVE_ACCELERATION:
                result = R.string.rules_aggressive_acceleration;
                break;
            case HARD_TURN:
                result = R.string.rules_hard_turns;
                break;
            case HARD_BRAKING:
                result = R.string.rules_hard_braking;
                break;
        }
        return result;
    }

    @Override
    public int getAlarmId() {
        int result = 0;
        switch (infractionType) {
            case AFTER_HOURS_USE:
                result = R.raw.temp_after_hours_use;
                break;
            case EXCESSIVE_SPEEDING:
                result = R.raw.temp_excessive_speeding;
                break;
            case PHONE_USAGE:
                result = R.raw.temp_phone_usage;
                break;
            case AGGRESSIVE_ACCELERATION:
                result = R.raw.temp_aggressive_acceleration;
                break;
            case HARD_TURN:
                result = R.raw.temp_hard_turn;
                break;
            case HARD_BRAKING:
                result = R.raw.temp_hard_braking;
                break;
        }
        return result;
    }

    @Override
    public boolean isInfraction() {
        return true;
    }
}
