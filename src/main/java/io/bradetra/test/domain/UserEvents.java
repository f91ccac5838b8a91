/*
 * Builds a driver's events from a JSON object: the driver's own infractions and good driving
 * events. For each entry under subordinates it also parses a SubordinateEvents. getEvents merges
 * only the driver's own two lists, while subordinates are read separately. Each list is created
 * only when parsing reaches it, so an error logged in the constructor can leave later lists null.
 */
package io.bradetra.test.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserEvents implements DriverEvents, Cloneable {
    private static final String TAG = "BradeTraUserEvntObj";

    private String fullName;
    private List<SubordinateEvents> subordinatesEvents;
    private List<InfractionEvent> infractionEvents;
    private List<GoodDrivingEvent> goodDrivingEvents;

    public UserEvents(String jsonString) {
        try {
            JSONObject userJSON = new JSONObject(jsonString);
            // If driverName or infractions is missing, the catch is reached before any list
            // exists. eventsSize, getEvents and subordinatesSize then throw NullPointerException.
            this.fullName = userJSON.getString("driverName");
            JSONArray infractionArray = userJSON.getJSONArray("infractions");
            this.infractionEvents = new ArrayList<InfractionEvent>();
            JSONObject jsonObject;

            for(int j = 0; j < infractionArray.length(); j++) {
                jsonObject = infractionArray.getJSONObject(j);
                infractionEvents.add(new InfractionEvent(jsonObject.toString()));
            }

            this.subordinatesEvents = new ArrayList<SubordinateEvents>();

            // A missing or null subordinates key leaves an empty list. Each SubordinateEvents logs
            // its own parse errors, so one bad subordinate does not stop this loop.
            if(!userJSON.isNull("subordinates")) {
                JSONArray subordinatesArray = userJSON.getJSONArray("subordinates");
                JSONObject subordinateJO;

                for(int i = 0; i < subordinatesArray.length(); i++ ) {
                    subordinateJO = subordinatesArray.getJSONObject(i);
                    subordinatesEvents.add(new SubordinateEvents(subordinateJO.toString()));
                }
            }

            this.goodDrivingEvents = new ArrayList<GoodDrivingEvent>();

            // As with subordinates, an absent or null key leaves the good driving list empty.
            if(!userJSON.isNull("goodDrivingEvents")) {
                JSONArray jsonArray = userJSON.getJSONArray("goodDrivingEvents");

                for(int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                    goodDrivingEvents.add(new GoodDrivingEvent(jsonObject1.toString()));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, "Exception parsing User User Events object: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public String getFullName() {
        return this.fullName;
    }

    @Override
    public int eventsSize() {
        return this.infractionEvents.size() + this.goodDrivingEvents.size();
    }

    /**
     * Builds a fresh list on each call, infractions first, then good driving events; subordinates'
     * events are not included.
     */
    public List<AlertEvent> getEvents() {
        List<AlertEvent> alertEvents = new ArrayList<AlertEvent>();
        alertEvents.addAll(infractionEvents);
        alertEvents.addAll(goodDrivingEvents);

        return alertEvents;
    }

    public int subordinatesSize() {
        return subordinatesEvents.size();
    }

    public List<SubordinateEvents> getSubordinatesEvents() {
        return subordinatesEvents;
    }

    /**
     * Object.clone copies only the fields, so the copy shares its lists and events with the
     * original. Because the class implements Cloneable, clone does not throw here and the result
     * is not null.
     */
    public UserEvents cloneUserInfractions() {
        UserEvents userEvents = null;

        try {
            userEvents = (UserEvents)clone();
        } catch(CloneNotSupportedException cnse) {
            Log.e(TAG, "Exception trying to clone the UserEvents object.");
            cnse.printStackTrace();
        }

        return userEvents;
    }
}
