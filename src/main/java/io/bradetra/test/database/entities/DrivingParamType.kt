/*
 * Kinds of driving parameter, used as DrivingParam's key and as each Infraction's type.
 */
package io.bradetra.test.database.entities

enum class DrivingParamType {
    AggressiveAcceleration, AfterHoursUse, BlockingSpeed, EnableBeacon, EnablePhoneBlocking, ExcessiveSpeeding,
    HardBraking, HardTurn, PhoneUsage, RewardDistance, ScoreBaseLine;
}
