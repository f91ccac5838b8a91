/*
 * Collects track points in creation order. insert has no conflict strategy, so a duplicate key
 * throws. getFirstDate returns the earliest timestamp, getAll returns rows oldest first, and
 * delete removes a batch of rows by id.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.TrackPoint
import java.util.Date

@Dao
interface TrackPointDao {
    @Insert
    fun insert(trackPoint : TrackPoint)

    @Query("SELECT MIN(creationDate) FROM TrackPoints")
    fun getFirstDate() : Date

    @Query("SELECT * FROM TrackPoints ORDER BY creationDate ASC")
    fun getAll() : List<TrackPoint>

    @Query("DELETE FROM TrackPoints WHERE trackPointId IN(:trackPointIds)")
    fun delete(trackPointIds : LongArray)
}
