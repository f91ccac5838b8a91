/*
 * Parses a driver JSON into profile fields, per-infraction-type totals and a recursive tree of
 * subordinate drivers. It then keeps in-memory counters of good-driving points and distance, which
 * `getScore` combines with infraction penalties. Recording an infraction or adding good-driving
 * points clears the running good-driving distance and its start date. Parse errors are logged and
 * swallowed, leaving the object partly filled.
 */
package io.bradetra.test.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Driver {

    private static final String TAG = "BradeTraDriverObject";

    private String driverId;
    private String firstName;
    private String lastName;
    private String profilePicture;
    private String role;
    private String supervisor;
    private String period;
    private ArrayList<Driver> subordinates;
    private ArrayList<TotalInfractions> infractions;
    private float goodDrivingPoints;
    private float goodDrivingDistance;
    private Date goodDrivingStartDate;

    /**
     * The period is not read from the JSON; it is passed in and handed down unchanged to every
     * subordinate. The two lists are created before the try, so they are never null even when
     * parsing fails; fields read before a failing key keep their values, and later ones stay null
     * or zero.
     */
    public Driver(String driverJSON, String period) {
        this.period = period;

        infractions = new ArrayList<>();
        subordinates = new ArrayList<>();

        try {
            // get the object corresponding to User
            JSONObject jsonDriver = new JSONObject(driverJSON);
            JSONObject jsonUser = jsonDriver.getJSONObject("user");
            this.driverId = jsonUser.getString("userID");
            this.firstName = jsonUser.getString("name");
            this.lastName = jsonUser.getString("surname");
            this.profilePicture = jsonUser.getString("photo");
            this.role = jsonUser.getString("rol");
            this.supervisor = jsonUser.getString("nameFather");

            this.goodDrivingPoints = (float) jsonDriver.getDouble("goodDrivingPoints");

            JSONArray jsonFaultArray = jsonDriver.getJSONArray("faults");

            // Builds one `TotalInfractions` per enum value in enum order, so when the loop
            // completes the list holds six entries, with 0 for types absent from the faults. Only
            // the first fault whose type matches is counted. Example: faults
            // `[{event:{type:"HARD_TURN"},total:3}]` gives HARD_TURN 3 and every other type 0.
            InfractionType[] infractionTypeArray = InfractionType.values();
            for (InfractionType infractionType : infractionTypeArray) {

                // retrieve events in order to match infraction type with fault total
                int faultTotal = 0;
                for (int index = 0; index < jsonFaultArray.length(); index++) {
                    JSONObject jsonFault = jsonFaultArray.getJSONObject(index);
                    JSONObject jsonEvent = jsonFault.getJSONObject("event");

                    String infractionTypeString = jsonEvent.getString("type");
                    if (infractionTypeString.equals(infractionType.toString())) {
                        faultTotal = jsonFault.getInt("total");
                        break;
                    }
                }

                TotalInfractions totalInfractions = new TotalInfractions(infractionType, faultTotal);
                this.infractions.add(totalInfractions);
            }

            // retrieve subordinates recursively
            if (!jsonDriver.isNull("subordinates")) {
                JSONArray jsonDriverArray = jsonDriver.getJSONArray("subordinates");
                for (int index = 0; index < jsonDriverArray.length(); index++) {
                    jsonDriver = jsonDriverArray.getJSONObject(index);
                    Driver driver = new Driver(jsonDriver.toString(), period);
                    this.subordinates.add(driver);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception parsing Driver object: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    public String getDriverId() {
        return this.driverId;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getProfilePicture() {
        return this.profilePicture;
    }

    public String getRole() {
        return this.role;
    }

    public String getSupervisor() {
        return this.supervisor;
    }

    public String getPeriod() {
        return this.period;
    }

    public Date getGoodDrivingStartDate() {
        return goodDrivingStartDate;
    }

    /**
     * Earning points ends the current good-driving stretch: distance and start date are reset
     * before the points are added.
     */
    public void addGoodDrivingPoints(float points) {
        clearGoodDrivingDistance();
        goodDrivingPoints += points;
    }

    public void addGoodDrivingDistance(float distance) {
        // The start date is set only when the distance is zero, meaning the first distance after
        // construction or after a reset. Example: adding 500 from 0 sets the date; adding 300 more
        // keeps that date and gives a distance of 800.
        if (goodDrivingDistance == 0) {
            goodDrivingStartDate = new Date();
        }
        goodDrivingDistance += distance;
    }

    private void clearGoodDrivingDistance() {
        goodDrivingStartDate = null;
        goodDrivingDistance = 0f;
    }

    public float getGoodDrivingDistance() {
        return goodDrivingDistance;
    }

    /**
     * The penalty is the sum over infraction totals of the total times the points of the first
     * scoring rule with the same type; types with no rule cost nothing. The score is
     * goodDrivingPoints plus totalScore minus the penalty, clamped to [0, totalScore]. Example:
     * totalScore 100, good points 5, HARD_BRAKING 2×10 and PHONE_USAGE 1×15 give 105−35=70. With
     * no infractions, 105 clamps to 100.
     */
    public float getScore(float totalScore, List<ScoringRule> scoringRules) {

        float score;

        float discountedPoints = 0f;
        if (this.infractions != null && scoringRules != null) {
            for (TotalInfractions totalInfractions : this.infractions) {
                for (ScoringRule scoringRule : scoringRules) {
                    if (totalInfractions.getInfractionType() == scoringRule.getInfractionType()) {
                        discountedPoints +=
                                (totalInfractions.getTotal() * scoringRule.getPoints());
                        break;
                    }
                }
            }
        }

        score = (goodDrivingPoints + totalScore) - discountedPoints;
        if (score > totalScore) {
            score = totalScore;
        } else if (score < 0) {
            score = 0;
        }

        return score;
    }

    public ArrayList<TotalInfractions> getInfractions() {
        return this.infractions;
    }

    /**
     * Clears the good-driving stretch, then increments the first entry of the same type. A new
     * entry with count 1 is appended only when none exists, for example when parsing stopped
     * before the totals were built.
     */
    public void addInfraction(InfractionType infractionType) {
        clearGoodDrivingDistance();

        boolean wasAdded = false;
        Iterator<TotalInfractions> iterator = infractions.iterator();
        while (iterator.hasNext()) {
            TotalInfractions totalInfractions = iterator.next();
            if (totalInfractions.getInfractionType() == infractionType) {
                totalInfractions.addInfraction();
                wasAdded = true;
                break;
            }
        }

        if (!wasAdded) {
            TotalInfractions totalInfractions = new TotalInfractions(infractionType, 1);
            infractions.add(totalInfractions);
        }
    }

    /**
     * Throws `IndexOutOfBoundsException` for an index outside the subordinate list.
     */
    public Driver getSubordinate(int index) {
        return this.subordinates.get(index);
    }

    /**
     * Returns the live list, so changes made by the caller are seen by this driver.
     */
    public ArrayList<Driver> getSubordinates() {
        return this.subordinates;
    }
}
