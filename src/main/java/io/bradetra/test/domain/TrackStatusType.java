/*
 * Names three tracking states: start, driving and stop.
 */
package io.bradetra.test.domain;

public enum TrackStatusType {
    START,
    DRIVING,
    STOP
}
