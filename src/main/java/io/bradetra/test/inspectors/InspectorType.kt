/*
 * Kinds of inspectors; each inspector returns its own kind.
 */
package io.bradetra.test.inspectors

enum class InspectorType {
    AfterHoursUse,
    AggressiveAcceleration,
    ExcessiveSpeeding,
    HardBraking,
    HardTurn,
    PhoneUsage,
    GoodDriving,
    ServerReporter,
    DatabaseCleaner
}
