/*
 * Fixed `EventRule` for good driving: points as passed to the constructor, alarm id 0, the
 * good-driving icon and name resources, and never an infraction.
 */
package io.bradetra.test.domain;

import io.bradetra.test.R;

import java.io.Serializable;

public class GoodDrivingRule implements EventRule, Serializable {

    private float points;

    public GoodDrivingRule(float points) {
        this.points = points;
    }

    @Override
    public float getPoints() {
        return points;
    }

    @Override
    public int getAlarmId() {
        return 0;
    }

    @Override
    public int getIconId() {
        return R.drawable.ic_rules_good_driving;
    }

    @Override
    public int getNameId() {
        return R.string.rules_good_driving;
    }

    @Override
    public boolean isInfraction() {
        return false;
    }
}
