/*
 * Read-only view shared by infraction and good-driving events: time, scoring rule, position and
 * one numeric value.
 */
package io.bradetra.test.domain;

import java.util.Date;

public interface AlertEvent {
    Date getDate();
    EventRule getEventRule();
    double getLatitude();
    double getLongitude();
    float getValue();
}
