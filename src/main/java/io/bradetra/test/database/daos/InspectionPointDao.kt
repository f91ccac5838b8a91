/*
 * Holds inspection points as a time-ordered buffer. Rows are inserted and deleted one at a time,
 * counted, cleared all at once, and read newest first after a given date.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.InspectionPoint
import java.util.Date

@Dao
interface InspectionPointDao {
    /**
     * Because of the strict greater-than, a point stamped exactly at since is left out. At most
     * limit rows are returned, newest first.
     */
    @Query("SELECT * FROM InspectionPoints WHERE creationDate > :since ORDER BY creationDate DESC LIMIT :limit")
    fun getAll(since : Date, limit : Int) : List<InspectionPoint>

    @Insert
    fun insert(inspectionPoint : InspectionPoint)

    @Delete
    fun delete(inspectionPoint : InspectionPoint)

    @Query("SELECT COUNT(*) FROM InspectionPoints")
    fun getSize() : Int

    /**
     * The ascending sort makes getLast return the oldest row.
     */
    @Query("SELECT * FROM InspectionPoints ORDER BY creationDate ASC LIMIT 1")
    fun getLast() : InspectionPoint?

    @Query("SELECT * FROM InspectionPoints ORDER BY creationDate DESC LIMIT 1")
    fun getFirst() : InspectionPoint?

    @Query("DELETE FROM InspectionPoints")
    fun empty()
}
