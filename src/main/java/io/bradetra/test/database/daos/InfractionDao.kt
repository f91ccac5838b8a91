/*
 * Keeps Infractions rows for reporting and for per-type checks. The DAO returns the oldest
 * unreported row by creationDate, returns rows within a creationDate range, deletes rows in bulk
 * by id, and returns the latest infraction of one driving param type.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.Infraction
import java.util.Date

@Dao
interface InfractionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createOrUpdate(infraction : Infraction)

    @Query("SELECT * FROM Infractions WHERE NOT(reported) ORDER BY creationDate ASC LIMIT 1")
    fun getFirstNotReported() : Infraction?

    @Query("SELECT * FROM infractions WHERE creationDate BETWEEN :from AND :to")
    fun getAll(from : Date, to : Date) : List<Infraction>

    @Query("DELETE FROM Infractions WHERE infractionId IN(:infractionIds)")
    fun delete(infractionIds : LongArray)

    /**
     * The descending sort with LIMIT 1 returns the newest infraction of that type, or null when
     * none exists. The type is matched by its stored enum name.
     */
    @Query("SELECT * FROM Infractions WHERE drivingParamType = :drivingParamType ORDER BY creationDate DESC LIMIT 1")
    fun getLast(drivingParamType : DrivingParamType) : Infraction?
}
