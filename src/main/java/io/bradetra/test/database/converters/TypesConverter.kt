/*
 * Maps column types Room cannot store directly: a Date to and from epoch milliseconds, and four
 * enums to and from their constant names. Room picks each pair by parameter and return type for
 * every entity and DAO, because AppDatabase registers the class for the whole database.
 */
package io.bradetra.test.database.converters

import android.arch.persistence.room.TypeConverter
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.PackageType
import io.bradetra.test.domain.DistanceUnitType
import io.bradetra.test.domain.SpeedUnitType
import java.util.Date

class TypesConverter {
    /**
     * A null date is stored as 0, which toDate reads back as the epoch instant rather than as
     * null.
     */
    @TypeConverter
    fun fromDate(date : Date?) = date?.run { time }?: 0L

    @TypeConverter
    fun toDate(date : Long) = Date(date)

    @TypeConverter
    fun fromDrivingParamType(drivingParamType : DrivingParamType) = drivingParamType.name

    /**
     * valueOf throws on a name that matches no constant, so renaming a constant breaks reading
     * rows already stored under the old name.
     */
    @TypeConverter
    fun toDrivingParamType(drivingParamType : String) = DrivingParamType.valueOf(drivingParamType)

    @TypeConverter
    fun fromPackageType(packageType : PackageType) = packageType.name

    @TypeConverter
    fun toPackageType(packageType : String) = PackageType.valueOf(packageType)

    @TypeConverter
    fun fromDistanceUnitType(distanceUnitType : DistanceUnitType) = distanceUnitType.name

    @TypeConverter
    fun toDistanceUnitType(distanceUnitType : String) = DistanceUnitType.valueOf(distanceUnitType)

    @TypeConverter
    fun fromSpeedUnitType(speedUnitType : SpeedUnitType) = speedUnitType.name

    @TypeConverter
    fun toSpeedUnitType(speedUnitType : String) = SpeedUnitType.valueOf(speedUnitType)
}
