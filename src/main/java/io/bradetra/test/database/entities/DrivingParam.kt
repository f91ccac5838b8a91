/*
 * Room entity for the DrivingParams table, holding points and a text value for a DrivingParamType.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "DrivingParams")
class DrivingParam {
    /**
     * Because the enum type is the primary key, each type can appear at most once in the table.
     */
    @PrimaryKey(autoGenerate = false)
    var drivingParamType: DrivingParamType
    var points = 0f
    var value: String

    constructor(drivingParamType: DrivingParamType, points: Float, value: String) {
        this.drivingParamType = drivingParamType
        this.points = points
        this.value = value
    }
}
