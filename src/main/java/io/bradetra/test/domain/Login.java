/*
 * Builds the signed-in user's settings from a server login JSON string. It reads the user id,
 * reward values, one scoring rule and threshold per infraction entry, the phone-blocker and beacon
 * switches, and the valid and ignored package names. All parsing happens in the constructor. The
 * constructor also hands the derived DrivingParam list and Package list to DatabaseTask writes on
 * the AppDatabase instance, so building a Login has database side effects. Getters then expose the
 * parsed values, and email, password and the phone-blocker flag can be changed afterwards through
 * setters.
 */
package io.bradetra.test.domain;

import android.content.Context;
import android.util.Log;

import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.database.AppDatabase;
import io.bradetra.test.database.entities.DrivingParam;
import io.bradetra.test.database.entities.DrivingParamType;
import io.bradetra.test.database.entities.Package;
import io.bradetra.test.database.entities.PackageType;
import io.bradetra.test.database.tasks.DaoActionType;
import io.bradetra.test.database.tasks.DatabaseDaoType;
import io.bradetra.test.database.tasks.DatabaseTask;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login {

    private static final String TAG = "BradeTraLoginObject";

    /**
     * Matched against each safety's eventType.type; any other type falls to the switch default and
     * is ignored.
     */
    private static final String AFTER_HOURS_USE_TYPE = "AFTER_HOURS_USE";
    private static final String AGGRESSIVE_ACCELERATION_TYPE = "AGGRESSIVE_ACCELERATION";
    private static final String BLOCKING_SPEED_TYPE = "BLOCKING_SPEED";
    private static final String ENABLE_BEACON_TYPE = "ENABLE_BEACON";
    private static final String ENABLE_PHONE_BLOCKER_TYPE = "ENABLE_PHONE_BLOCKER";
    private static final String EXCESSIVE_SPEEDING_TYPE = "EXCESSIVE_SPEEDING";
    private static final String PHONE_USAGE_TYPE = "PHONE_USAGE";
    private static final String HARD_BRAKING_TYPE = "HARD_BRAKING";
    private static final String HARD_TURN_TYPE = "HARD_TURN";

    private String userId;
    private String email;
    private String password;
    private int maxPhoneUsage;
    /**
     * Hours end up 0 to 23 after the AM/PM handling in the constructor; minutes are copied as
     * written.
     */
    private int startHour;
    private int startMinutes;
    private int stopHour;
    private int stopMinutes;
    private float rewardDistance;
    private float rewardPoints;
    private float scoreBaseLine;
    /**
     * Sized for one rule per InfractionType, but nothing prevents duplicates: a type repeated in
     * the JSON adds a second rule.
     */
    private List<ScoringRule> scoringRules = new ArrayList<>(InfractionType.values().length);
    private boolean beaconEnable;
    private boolean phoneBlockerEnable;
    private float blockingSpeed;
    private float accelerationGForce;
    private float brakingGForce;
    /**
     * Read with getInt, so a fractional JSON value such as 65.5 becomes 65.
     */
    private int speedLimit;
    private float turningGForce;
    private List<String> validPackages = new ArrayList<>();
    private List<String> ignoredPackages = new ArrayList<>();

    /**
     * Any exception, such as a missing key or a malformed time, is caught and only logged, leaving
     * the object half filled: fields parsed before the failure keep their values and the rest keep
     * defaults. Database writes issued before the failure stay issued; for example, a missing
     * validPackages array still leaves the driving params written.
     */
    public Login(String jsonObject, Context context) {
        try {
            AppDatabase db = AppDatabase.Companion.getInstance(context);
            JSONObject jObject = new JSONObject(jsonObject);
            userId = jObject.getString("userID");
            JSONObject jRewards = jObject.getJSONObject("reward");
            rewardDistance = (float) jRewards.getDouble("distance");
            rewardPoints = (float) jRewards.getDouble("points");
            scoreBaseLine = (float) jRewards.getDouble("baseLine");
            List<DrivingParam> params = new ArrayList<>();
            // Points go in as the numeric value and the distance, divided by the distance
            // conversion ratio, as text; a distance of 10 with a ratio of 2 gives "5.0".
            params.add(new DrivingParam(DrivingParamType.RewardDistance, rewardPoints,
                    String.valueOf(rewardDistance / BradeTraApplication.DISTANCE_UNIT_TYPE.getConversionRatio())));
            params.add(new DrivingParam(DrivingParamType.ScoreBaseLine, scoreBaseLine, ""));
            // Built before the loop with blocking on, so a login with no ENABLE_PHONE_BLOCKER
            // entry still stores "true". It is appended only after the loop, so exactly one such
            // param is written, holding the last entry's value.
            DrivingParam phoneBlockerParam = new DrivingParam(DrivingParamType.EnablePhoneBlocking, 0, "true");
            phoneBlockerEnable = true;

            JSONArray jSafeties = jObject.getJSONArray("safeties");
            // Each safety may add a scoring rule, set a threshold field and add a DrivingParam;
            // with a repeated type the last entry sets the field while both rules are kept.
            for (int i = 0; i < jSafeties.length(); i++) {
                JSONObject jSafety = jSafeties.getJSONObject(i);
                JSONObject type = jSafety.getJSONObject("eventType");
                String typeName = type.getString("type");
                switch (typeName) {
                    case EXCESSIVE_SPEEDING_TYPE:
                        scoringRules.add(new ScoringRule(InfractionType.EXCESSIVE_SPEEDING, (float) jSafety.getDouble("points")));
                        speedLimit = jSafety.getInt("value");
                        // speedLimit is already an int here, so the stored text is the
                        // whole-number limit divided by the speed ratio.
                        params.add(new DrivingParam(DrivingParamType.ExcessiveSpeeding, (float) jSafety.getDouble("points"), String.valueOf((speedLimit) / BradeTraApplication.SPEED_UNIT_TYPE.getConversionRatio())));
                        break;
                    case AGGRESSIVE_ACCELERATION_TYPE:
                        scoringRules.add(new ScoringRule(InfractionType.AGGRESSIVE_ACCELERATION, (float) jSafety.getDouble("points")));
                        accelerationGForce = (float) jSafety.getDouble("value");
                        // Unlike the speed entries, the g-force and phone-usage values are stored
                        // as the JSON text with no unit conversion.
                        params.add(new DrivingParam(DrivingParamType.AggressiveAcceleration, (float) jSafety.getDouble("points"), jSafety.getString("value")));
                        break;
                    case PHONE_USAGE_TYPE:
                        scoringRules.add(new ScoringRule(InfractionType.PHONE_USAGE, (float) jSafety.getDouble("points")));
                        maxPhoneUsage = jSafety.getInt("value");
                        params.add(new DrivingParam(DrivingParamType.PhoneUsage, (float) jSafety.getDouble("points"), jSafety.getString("value")));
                        break;
                    case AFTER_HOURS_USE_TYPE:
                        scoringRules.add(new ScoringRule(InfractionType.AFTER_HOURS_USE, (float) jSafety.getDouble("points")));
                        // Times must look like "h:mm AM" or "h:mm PM", with a space before the
                        // marker and a colon in the time. Without them the split throws and the
                        // whole parse stops. 12 o'clock is hour 0 and PM adds 12 to the hour, so
                        // "9:30 PM" gives hour 21 and minute 30, "12:30 AM" hour 0.
                        String fromTime = jSafety.getString("fromTime");
                        String toTime = jSafety.getString("toTime");
                        // Text after the space that does not contain PM counts as AM, and the
                        // modulo runs before the PM check, so "12:15 PM" gives hour 12 and "11:05
                        // AM" hour 11.
                        String[] timeParts = fromTime.split(" ");
                        String[] hourParts = timeParts[0].split(":");
                        startHour = Integer.parseInt(hourParts[0]) % 12;
                        startMinutes = Integer.parseInt(hourParts[1]);
                        if (timeParts[1].toUpperCase().contains("PM")) {
                            startHour = startHour + 12;
                        }
                        timeParts = toTime.split(" ");
                        hourParts = timeParts[0].split(":");
                        stopHour = Integer.parseInt(hourParts[0]) % 12;
                        stopMinutes = Integer.parseInt(hourParts[1]);
                        if (timeParts[1].toUpperCase().contains("PM")) {
                            stopHour = stopHour + 12;
                        }
                        // The raw strings, not the parsed hours, are stored, joined as
                        // fromTime,toTime.
                        params.add(new DrivingParam(DrivingParamType.AfterHoursUse, (float) jSafety.getDouble("points"), fromTime + "," + toTime));
                        break;
                    case HARD_BRAKING_TYPE:
                        scoringRules.add(new ScoringRule(InfractionType.HARD_BRAKING, (float) jSafety.getDouble("points")));
                        brakingGForce = (float) jSafety.getDouble("value");
                        params.add(new DrivingParam(DrivingParamType.HardBraking, (float) jSafety.getDouble("points"), jSafety.getString("value")));
                        break;
                    case HARD_TURN_TYPE:
                        scoringRules.add(new ScoringRule(InfractionType.HARD_TURN, (float) jSafety.getDouble("points")));
                        turningGForce = (float) jSafety.getDouble("value");
                        params.add(new DrivingParam(DrivingParamType.HardTurn, (float) jSafety.getDouble("points"), jSafety.getString("value")));
                        break;
                    // Adds no scoring rule; it only changes the single phone-blocker param built
                    // before the loop.
                    case ENABLE_PHONE_BLOCKER_TYPE:
                        phoneBlockerEnable = jSafety.getBoolean("value");
                        phoneBlockerParam.setValue(jSafety.getString("value"));
                        break;
                    case ENABLE_BEACON_TYPE:
                        // This entry keeps its flag under the beacon key, not value, so an entry
                        // without beacon throws and ends the whole parse.
                        beaconEnable = jSafety.getBoolean("beacon");
                        params.add(new DrivingParam(DrivingParamType.EnableBeacon, 0, jSafety.getString("beacon")));
                        break;
                    case BLOCKING_SPEED_TYPE:
                        blockingSpeed = (float) jSafety.getDouble("value");
                        // Adds a param with zero points and no scoring rule, converted with the
                        // speed ratio like the speed limit.
                        params.add(new DrivingParam(DrivingParamType.BlockingSpeed, 0, String.valueOf((blockingSpeed) / BradeTraApplication.SPEED_UNIT_TYPE.getConversionRatio())));
                        break;
                    default:
                        break;
                }
            }

            // The phone-blocker param is final only now, so it goes in last and every param is
            // sent in one CreateOrUpdate task.
            params.add(phoneBlockerParam);
            new DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.CreateOrUpdate, null)
                    .execute(db, params);

            List<Package> packages = new ArrayList<>();
            JSONArray jValidPackages = jObject.getJSONArray("validPackages");
            for (int i = 0; i < jValidPackages.length(); i++) {
                JSONObject jValidPackage = jValidPackages.getJSONObject(i);
                validPackages.add(jValidPackage.getString("name"));
                // Each entry must be an object with a name, which goes both into the in-memory
                // list and into a Package row; ignored entries below do the same with type
                // Ignored.
                packages.add(new Package(jValidPackage.getString("name"),PackageType.Valid));
            }
            JSONArray jIgnoredPackages = jObject.getJSONArray("ignoredPackages");
            for (int i = 0; i < jIgnoredPackages.length(); i++) {
                JSONObject jIgnoredPackage = jIgnoredPackages.getJSONObject(i);
                ignoredPackages.add(jIgnoredPackage.getString("name"));
                packages.add(new Package(jIgnoredPackage.getString("name"),PackageType.Ignored));
            }
            // Clear the stored packages first, then insert the new ones once emptied
            new DatabaseTask(DatabaseDaoType.Package, DaoActionType.Empty, new Function1<Object, Unit>() {
                @Override
                public Unit invoke(Object o) {
                    new DatabaseTask(DatabaseDaoType.Package, DaoActionType.Insert, null)
                            .execute(db, packages);
                    // Returns null in place of Unit, which the Function1 signature allows from
                    // Java.
                    return null;
                }
            }).execute(db);

        } catch (Exception e) {
            Log.e(TAG, "Exception parsing Login object: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Email and password are never read from the login JSON; callers set them after construction.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxPhoneUsage() {
        return maxPhoneUsage;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinutes() {
        return startMinutes;
    }

    public int getStopHour() {
        return stopHour;
    }

    public int getStopMinutes() {
        return stopMinutes;
    }

    public boolean isBeaconEnable() {
        return beaconEnable;
    }

    public boolean isPhoneBlockerEnable() {
        return phoneBlockerEnable;
    }

    /**
     * Changes only this object's flag; the EnablePhoneBlocking param already written keeps its
     * value.
     */
    public void setPhoneBlockerEnable(boolean phoneBlockerEnable) {
        this.phoneBlockerEnable = phoneBlockerEnable;
    }

    public float getBlockingSpeed() {
        return blockingSpeed;
    }

    public float getAccelerationGForce() {
        return accelerationGForce;
    }

    public float getBrakingGForce() {
        return brakingGForce;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public float getTurningGForce() {
        return turningGForce;
    }

    public float getRewardDistance() {
        return rewardDistance;
    }

    public float getRewardPoints() {
        return rewardPoints;
    }

    public float getScoreBaseLine() {
        return scoreBaseLine;
    }

    public List<ScoringRule> getScoringRules() {
        return scoringRules;
    }

    /**
     * Linear search returning the first rule of the given type, or null when the JSON had none;
     * with duplicates, the earliest entry in safeties wins.
     */
    public ScoringRule getScoringRule(InfractionType type) {
        ScoringRule scoringRule = null;
        for (ScoringRule sr : scoringRules) {
            if (sr.getInfractionType().equals(type)) {
                scoringRule = sr;
                break;
            }
        }
        return scoringRule;
    }

    /**
     * Both package getters and getScoringRules return the live lists, so caller changes show up in
     * later reads.
     */
    public List<String> getValidPackages(){
        return validPackages;
    }

    public List<String> getIgnoredPackages(){ return ignoredPackages; }
}
