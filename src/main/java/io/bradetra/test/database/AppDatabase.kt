/*
 * Declares the Room database that stores the app's entities and hands out one shared instance of
 * it. Room generates the concrete subclass and every DAO implementation from these annotations,
 * and each Date and enum column goes through TypesConverter. Callers reach the DAOs through
 * getInstance, which builds the database lazily under a lock and builds it again if the cached
 * instance was closed.
 */
package io.bradetra.test.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context
import io.bradetra.test.database.converters.TypesConverter
import io.bradetra.test.database.daos.AudioQueueDao
import io.bradetra.test.database.daos.DrivingParamDao
import io.bradetra.test.database.daos.GoodDrivingDao
import io.bradetra.test.database.daos.InfractionDao
import io.bradetra.test.database.daos.InspectionPointDao
import io.bradetra.test.database.daos.PackageDao
import io.bradetra.test.database.daos.TrackPointDao
import io.bradetra.test.database.daos.UserDao
import io.bradetra.test.database.daos.VehicleDao
import io.bradetra.test.database.entities.AudioResource
import io.bradetra.test.database.entities.DrivingParam
import io.bradetra.test.database.entities.GoodDriving
import io.bradetra.test.database.entities.Infraction
import io.bradetra.test.database.entities.InspectionPoint
import io.bradetra.test.database.entities.Package
import io.bradetra.test.database.entities.TrackPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.entities.Vehicle

/**
 * Every entity listed here gets its own table. Adding or changing one needs a version bump, and
 * with destructive fallback that bump drops all stored rows instead of migrating them.
 */
@Database(
    entities = [
        AudioResource::class,
        TrackPoint::class,
        DrivingParam::class,
        GoodDriving::class,
        Infraction::class,
        InspectionPoint::class,
        Package::class,
        User::class,
        Vehicle::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(TypesConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun audioQueueDao(): AudioQueueDao
    abstract fun trackPointDao(): TrackPointDao
    abstract fun drivingParamDao(): DrivingParamDao
    abstract fun goodDrivingDao(): GoodDrivingDao
    abstract fun infractionDao(): InfractionDao
    abstract fun inspectionPointDao(): InspectionPointDao
    abstract fun packageDao(): PackageDao
    abstract fun userDao(): UserDao
    abstract fun vehicleDao(): VehicleDao

    companion object {

        /**
         * Volatile, so a write made inside the lock is visible to any thread that later reads the
         * field.
         */
        @Volatile private var instance: AppDatabase? = null

        /**
         * Returns the cached instance while it is open or not yet opened (Room opens it at its
         * first query). A closed one is replaced by a fresh build on the same file.
         */
        fun getInstance(context: Context): AppDatabase {
            // Locking on the companion stops two threads from each building a database on the same
            // file.
            synchronized(this) {
                instance?.let {
                    if (it.isOpen || it.mDatabase == null) {
                        return it
                    }
                    // A closed instance is dropped and rebuilt
                    instance = null
                }
                // The rebuild reuses the same file name, so rows written before the close are
                // still there.
                val database = Room.databaseBuilder(context, AppDatabase::class.java, "BradeTra.db")
                    .fallbackToDestructiveMigration()
                    .build()
                instance = database
                return database
            }
        }
    }
}
