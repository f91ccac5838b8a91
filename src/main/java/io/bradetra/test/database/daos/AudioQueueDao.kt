/*
 * Uses the AudioQueue table as a first-in first-out queue. createOrUpdate adds a row or overwrites
 * it on key conflict, getFirst returns the oldest row by creationDate, and delete removes the
 * given row.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.AudioResource

@Dao
interface AudioQueueDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createOrUpdate(audioResource : AudioResource)

    @Query("SELECT * FROM AudioQueue ORDER BY creationDate ASC LIMIT 1")
    fun getFirst() : AudioResource?

    @Delete
    fun delete(audioResource : AudioResource)
}
