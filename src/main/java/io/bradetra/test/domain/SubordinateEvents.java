/*
 * Builds one subordinate driver's name and event lists from a JSON object. Each infractions
 * element becomes an InfractionEvent and, when present, each goodDrivingEvents element becomes a
 * GoodDrivingEvent. getEvents and eventsSize treat both lists together as one set of alert events.
 * Errors are logged, not thrown, so a caller may get a null name or partial lists.
 */
package io.bradetra.test.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubordinateEvents implements DriverEvents {
    private static final String TAG = "BradeTraSubEvntObj";

    private String fullName;
    /**
     * Both lists are created at declaration, so they are never null even when the constructor
     * fails on its first key.
     */
    private List<InfractionEvent> infractionEvents = new ArrayList<InfractionEvent>();
    private List<GoodDrivingEvent> goodDrivingEvents = new ArrayList<GoodDrivingEvent>();

    public SubordinateEvents(String jsonString) {
        try {
            JSONObject subordinateJSON = new JSONObject(jsonString);
            // A missing driverName or infractions ends parsing in the catch; the lists keep what
            // was read before it.
            this.fullName = subordinateJSON.getString("driverName");

            JSONArray infractionArray = subordinateJSON.getJSONArray("infractions");

            for(int j = 0; j < infractionArray.length(); j++) {
                JSONObject jsonObject = infractionArray.getJSONObject(j);
                infractionEvents.add(new InfractionEvent(jsonObject.toString()));
            }

            // isNull is true both for an absent key and for a JSON null, so either case leaves the
            // good driving list empty.
            if(!subordinateJSON.isNull("goodDrivingEvents")) {
                JSONArray jsonArray = subordinateJSON.getJSONArray("goodDrivingEvents");

                for(int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    goodDrivingEvents.add(new GoodDrivingEvent(jsonObject.toString()));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, "Exception parsing Subordinate Events object: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    /**
     * Builds a fresh list on each call, infractions first and then good driving events. With 2
     * infractions and 1 good event it holds 3 items in that order. Adding to the returned list
     * does not change this object.
     */
    public List<AlertEvent> getEvents() {
        List<AlertEvent> alertEvents = new ArrayList<AlertEvent>();
        alertEvents.addAll(infractionEvents);
        alertEvents.addAll(goodDrivingEvents);

        return alertEvents;
    }

    @Override
    public int eventsSize() {
        return infractionEvents.size() + goodDrivingEvents.size();
    }
}
