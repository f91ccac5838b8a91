/*
 * Describes how an event is scored and shown: points, alarm id, icon and name resource ids, and
 * whether it counts as an infraction.
 */
package io.bradetra.test.domain;

public interface EventRule {
    float getPoints();
    int getAlarmId();
    int getIconId();
    int getNameId();
    boolean isInfraction();
}
