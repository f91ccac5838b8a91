package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

/**
 * One raw GPS fix kept for the inspectors: metres and m/s, unlike TrackPoint's configured units.
 */
@Entity(tableName = "InspectionPoints")
class InspectionPoint(latitude: Double, longitude: Double, distance: Float, speed: Float, bearing: Float, accuracy: Float) {
    /**
     * Keep inspectionPointId at 0 before inserting so Room assigns it.
     */
    @PrimaryKey(autoGenerate = true)
    var inspectionPointId: Long = 0

    /**
     * The construction time. Room sets the stored value after building a row read back.
     */
    var creationDate: Date = Date()
    val latitude: Double = latitude
    val longitude: Double = longitude
    val distance: Float = distance
    val speed: Float = speed
    val bearing: Float = bearing
    val accuracy: Float = accuracy
}
