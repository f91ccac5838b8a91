/*
 * Stores packages in bulk. insert overwrites any row whose key already exists and leaves other
 * rows in place, getAll reads every row with no set order, and empty deletes them all.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.Package

@Dao
interface PackageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(packages : List<Package>)

    @Query("SELECT * FROM Packages")
    fun getAll() : List<Package>

    @Query("DELETE FROM Packages")
    fun empty()
}
