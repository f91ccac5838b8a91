/*
 * Stores GoodDrivings rows with a reported flag. getFirstNotReported returns the oldest unreported
 * row by endDate, getAll selects rows by an endDate range, and delete removes a batch of rows by
 * id in one statement.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.GoodDriving
import java.util.Date

@Dao
interface GoodDrivingDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createOrUpdate(goodDriving : GoodDriving)

    @Query("SELECT * FROM GoodDrivings WHERE NOT(reported) ORDER BY endDate ASC LIMIT 1")
    fun getFirstNotReported() : GoodDriving?

    @Query("SELECT * FROM GoodDrivings WHERE endDate BETWEEN :from AND :to")
    fun getAll(from : Date, to : Date) : List<GoodDriving>

    /**
     * An empty id array gives IN() an empty set, so no row is deleted.
     */
    @Query("DELETE FROM GoodDrivings WHERE goodDrivingId IN(:goodDrivingIds)")
    fun delete(goodDrivingIds : LongArray)
}
