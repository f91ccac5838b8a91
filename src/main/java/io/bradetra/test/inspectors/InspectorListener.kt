/*
 * Receives infraction reports with value, points and location, and good-driving reports with start
 * date, distance and points.
 */
package io.bradetra.test.inspectors

import io.bradetra.test.database.entities.DrivingParamType
import java.util.Date

interface InspectorListener {
    //Infractions
    fun reportInfraction(drivingParamType: DrivingParamType,
                         infractionValue: Float,
                         infractionPoints: Float,
                         latitude: Double,
                         longitude: Double,
                         accuracy: Float)
    //Driving
    fun reportGoodDriving(startDate: Date, distance: Float, points: Float,
                          latitude: Double, longitude: Double)
}
