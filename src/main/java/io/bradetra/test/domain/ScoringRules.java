/*
 * Parses a JSON array of scoring rules into ScoringRule objects and orders them by points, highest
 * first. The constructor keeps only elements whose eventType is an object and whose infraction
 * type is not null. Any parse error is logged rather than thrown. In that case the list keeps
 * whatever was added before the error, and the sort is skipped.
 */
package io.bradetra.test.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoringRules {
    private static final String TAG = "BradeTraScoringRules";

    private List<ScoringRule> scoringRules;

    public ScoringRules(String jsonString) {
        scoringRules = new ArrayList<ScoringRule>();

        try {
            JSONArray objects = new JSONArray(jsonString);

            for(int i = 0; i < objects.length(); i++) {
                JSONObject jo = objects.getJSONObject(i);

                // A rule whose eventType is missing or not an object is skipped.
                if (jo.optJSONObject("eventType") == null) {
                    continue;
                }

                ScoringRule scoringRule = new ScoringRule(jo.toString());

                // A rule whose infraction type comes back null is dropped, so every kept rule has
                // one.
                if (scoringRule.getInfractionType() != null) {
                    scoringRules.add(scoringRule);
                }
            }

            // Sorts in descending order of points: rules worth 5, 20 and 10 end up as 20, 10, 5.
            // Equal points return 0, and Collections.sort is stable, so ties keep their input
            // order.
            Collections.sort(scoringRules, new Comparator<ScoringRule>() {
                @Override
                public int compare(ScoringRule scoringRule, ScoringRule scoringRule2) {
                    if (scoringRule2.getPoints() > scoringRule.getPoints()) {
                        return 1;
                    } else if (scoringRule2.getPoints() == scoringRule.getPoints()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Exception parsing Scoring Rule objects: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the internal list itself, so any change a caller makes alters this object's rules.
     */
    public List<ScoringRule> getScoringRules() {
        return scoringRules;
    }

    public int getScoringRulesSize() {
        return scoringRules.size();
    }
}
