/*
 * Treats User as holding one row. createOrUpdate replaces a row on key conflict, get returns one
 * row or null when the table is empty, and empty clears the table.
 */
package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.User

@Dao
interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createOrUpdate(user : User)

    @Query("SELECT * FROM User LIMIT 1")
    fun get() : User?

    @Query("DELETE FROM User")
    fun empty()
}
