package io.bradetra.test.database.daos

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.bradetra.test.database.entities.DrivingParam
import io.bradetra.test.database.entities.DrivingParamType

@Dao
interface DrivingParamDao {

    /**
     * Each row whose primary key already exists is replaced. The others are inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createOrUpdate(drivingParams : List<DrivingParam>)

    /**
     * The type is matched by its enum name, as stored by TypesConverter. Null when the fleet's rules
     * gave no row of that type.
     */
    @Query("SELECT * FROM DrivingParams WHERE drivingParamType = :drivingParamType")
    fun get(drivingParamType : DrivingParamType) : DrivingParam?
}
