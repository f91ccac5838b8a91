/*
 * Selects which AppDatabase DAO a DatabaseTask opens before it dispatches the requested action.
 */
package io.bradetra.test.database.tasks

enum class DatabaseDaoType {
    AudioQueue, DrivingParam, GoodDriving, Infraction, InspectionPoint, Package, TrackPoint, User, Vehicle
}
