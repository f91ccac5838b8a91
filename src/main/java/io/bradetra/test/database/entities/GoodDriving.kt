/*
 * Room entity for the GoodDrivings table: one stretch with start and end dates, distance, points
 * earned, a location and a reported flag.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

@Entity(tableName = "GoodDrivings")
class GoodDriving {
    @PrimaryKey(autoGenerate = true)
    var goodDrivingId: Long = 0

    var startDate: Date
    var endDate: Date
    var distance = 0f
    var points = 0f

    var reported = false
    var latitude: Double
    var longitude: Double

    constructor(startDate: Date, distance: Float, points: Float, latitude: Double, longitude: Double) {
        this.startDate = startDate
        // The caller supplies startDate, but endDate is taken from the clock at construction.
        this.endDate = Date()
        this.distance = distance
        this.points = points
        this.latitude = latitude
        this.longitude = longitude
    }
}
