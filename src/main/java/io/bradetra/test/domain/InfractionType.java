/*
 * The six infraction kinds; their names are matched by string against type fields in parsed JSON.
 */
package io.bradetra.test.domain;

public enum InfractionType {
    EXCESSIVE_SPEEDING,
    AGGRESSIVE_ACCELERATION,
    PHONE_USAGE,
    HARD_BRAKING,
    HARD_TURN,
    AFTER_HOURS_USE
}
