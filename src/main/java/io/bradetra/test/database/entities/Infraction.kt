/*
 * Room entity for the Infractions table: one event of a DrivingParamType with its measured value,
 * points, location, fix accuracy and creation time.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

@Entity(tableName = "Infractions")
class Infraction {
    /**
     * Kept at 0 so that Room assigns the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var infractionId: Long = 0

    var drivingParamType: DrivingParamType
    var infractionValue: Float
    var infractionPoints: Float
    var reported = false
    var latitude: Double
    var longitude: Double
    var accuracy: Float
    var creationDate: Date

    constructor(drivingParamType: DrivingParamType, infractionValue: Float, infractionPoints: Float, latitude: Double, longitude: Double, accuracy: Float) {
        this.drivingParamType = drivingParamType
        this.infractionValue = infractionValue
        this.infractionPoints = infractionPoints
        // The creation time comes from the clock at construction, not from the caller.
        creationDate = Date()
        this.latitude = latitude
        this.longitude = longitude
        this.accuracy = accuracy
    }

}
