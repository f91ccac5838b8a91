/*
 * Room entity for the TrackPoints table: one location sample with speed, bearing, accuracy,
 * distance, good distance and status, timestamped at construction.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

@Entity(tableName = "TrackPoints")
class TrackPoint {
    /**
     * Left at 0 so that Room assigns the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var trackPointId: Long = 0

    var distance: Float
    var goodDistance = 0f
    var status: String
    var latitude: Double
    var longitude: Double
    var speed: Float
    var bearing: Float
    var creationDate: Date
    var accuracy: Float

    /**
     * The argument order differs from the field order: latitude and longitude come first and
     * status last, so positional calls must follow it.
     */
    constructor(latitude: Double, longitude: Double, distance: Float, goodDistance: Float, speed: Float, bearing: Float, accuracy: Float, status: String) {
        creationDate = Date()
        this.latitude = latitude
        this.longitude = longitude
        this.distance = distance
        this.goodDistance = goodDistance
        this.speed = speed
        this.bearing = bearing
        this.accuracy = accuracy
        this.status = status
    }
}
