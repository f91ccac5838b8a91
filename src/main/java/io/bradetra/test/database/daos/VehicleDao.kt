/*
 * Looks up a vehicle by beaconAddress and vinValue together, returning null unless one row matches
 * both. createOrUpdate adds a vehicle or overwrites it on key conflict.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.Vehicle

@Dao
interface VehicleDao {

    @Query("SELECT * FROM Vehicles WHERE beaconAddress = :beaconAddress AND vinValue = :vinValue")
    fun get(beaconAddress : String, vinValue : String) : Vehicle?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createOrUpdate(vehicle : Vehicle)
}
