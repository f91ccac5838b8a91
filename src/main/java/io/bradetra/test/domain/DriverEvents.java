/*
 * Contract for something that exposes a display name and a count of its events.
 */
package io.bradetra.test.domain;

public interface DriverEvents {
    String getFullName();
    int eventsSize();
}
