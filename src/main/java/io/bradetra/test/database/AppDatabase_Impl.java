/*
 * Implements the abstract AppDatabase on Room's runtime over nine entity tables at schema version
 * 1. createOpenHelper wires a RoomOpenHelper delegate into a SupportSQLiteOpenHelper, and Room
 * then calls back into it: createAllTables for a new file, dropAllTables and validateMigration
 * when upgrading, and onOpen on every open. onOpen stores the connection and starts invalidation
 * tracking over the table list given in createInvalidationTracker before any user callback runs.
 * clearAllTables empties every table in one transaction, and the DAO getters build each DAO lazily
 * once, locking on this instance.
 */
package io.bradetra.test.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import io.bradetra.test.database.daos.AudioQueueDao;
import io.bradetra.test.database.daos.AudioQueueDao_Impl;
import io.bradetra.test.database.daos.DrivingParamDao;
import io.bradetra.test.database.daos.DrivingParamDao_Impl;
import io.bradetra.test.database.daos.GoodDrivingDao;
import io.bradetra.test.database.daos.GoodDrivingDao_Impl;
import io.bradetra.test.database.daos.InfractionDao;
import io.bradetra.test.database.daos.InfractionDao_Impl;
import io.bradetra.test.database.daos.InspectionPointDao;
import io.bradetra.test.database.daos.InspectionPointDao_Impl;
import io.bradetra.test.database.daos.PackageDao;
import io.bradetra.test.database.daos.PackageDao_Impl;
import io.bradetra.test.database.daos.TrackPointDao;
import io.bradetra.test.database.daos.TrackPointDao_Impl;
import io.bradetra.test.database.daos.UserDao;
import io.bradetra.test.database.daos.UserDao_Impl;
import io.bradetra.test.database.daos.VehicleDao;
import io.bradetra.test.database.daos.VehicleDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database class; the nine volatile fields below cache one DAO each, and every DAO is
 * built with this instance as its database.
 */
@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Null until audioQueueDao first runs; volatile so the unlocked null check there sees a DAO
   * published by another thread under the lock.
   */
  private volatile AudioQueueDao _audioQueueDao;

  /**
   * Lazy cache for trackPointDao, filled at most once under the instance lock.
   */
  private volatile TrackPointDao _trackPointDao;

  /**
   * Lazy cache for drivingParamDao, same publication rule as the other DAO fields.
   */
  private volatile DrivingParamDao _drivingParamDao;

  /**
   * Lazy cache for goodDrivingDao.
   */
  private volatile GoodDrivingDao _goodDrivingDao;

  /**
   * Lazy cache for infractionDao.
   */
  private volatile InfractionDao _infractionDao;

  /**
   * Lazy cache for inspectionPointDao.
   */
  private volatile InspectionPointDao _inspectionPointDao;

  /**
   * Lazy cache for packageDao.
   */
  private volatile PackageDao _packageDao;

  /**
   * Lazy cache for userDao.
   */
  private volatile UserDao _userDao;

  /**
   * Lazy cache for vehicleDao.
   */
  private volatile VehicleDao _vehicleDao;

  /**
   * Builds the open helper without opening the file; the schema callbacks below only run later,
   * when the helper first opens the database.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1; the two trailing strings are the identity hash and
    // legacy hash, and RoomOpenHelper refuses to open a file whose stored room_master_table hash
    // matches neither.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AudioQueue is keyed by audioResourceId with no AUTOINCREMENT, so a second row for the
        // same resource id hits the primary key and the DAO's conflict strategy decides the
        // outcome.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AudioQueue` (`creationDate` INTEGER NOT NULL, `audioResourceId` INTEGER NOT NULL, PRIMARY KEY(`audioResourceId`))");
        // AUTOINCREMENT makes SQLite hand out ids that never reuse a deleted row's id; status is
        // stored as TEXT and every column is NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TrackPoints` (`trackPointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creationDate` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `distance` REAL NOT NULL, `goodDistance` REAL NOT NULL, `speed` REAL NOT NULL, `bearing` REAL NOT NULL, `accuracy` REAL NOT NULL, `status` TEXT NOT NULL)");
        // One row per drivingParamType, since that text column alone is the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DrivingParams` (`drivingParamType` TEXT NOT NULL, `points` REAL NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`drivingParamType`))");
        // reported is an INTEGER column because SQLite has no boolean type.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GoodDrivings` (`goodDrivingId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `endDate` INTEGER NOT NULL, `reported` INTEGER NOT NULL, `startDate` INTEGER NOT NULL, `distance` REAL NOT NULL, `points` REAL NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL)");
        // Infractions carry their drivingParamType as plain text with no foreign key to
        // DrivingParams, so SQLite does not check that the type exists there.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Infractions` (`infractionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creationDate` INTEGER NOT NULL, `reported` INTEGER NOT NULL, `drivingParamType` TEXT NOT NULL, `infractionValue` REAL NOT NULL, `infractionPoints` REAL NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `InspectionPoints` (`inspectionPointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creationDate` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `distance` REAL NOT NULL, `speed` REAL NOT NULL, `bearing` REAL NOT NULL, `accuracy` REAL NOT NULL)");
        // Packages are keyed by name alone, so two packages with the same name cannot coexist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Packages` (`name` TEXT NOT NULL, `packageType` TEXT NOT NULL, PRIMARY KEY(`name`))");
        // userId is the text key; isCopilot is stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`goodDrivingDistance` REAL NOT NULL, `goodDrivingStartDate` INTEGER NOT NULL, `userId` TEXT NOT NULL, `isCopilot` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        // Composite key: the same beaconAddress may appear in several rows as long as vinValue
        // differs, and vice versa.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Vehicles` (`beaconAddress` TEXT NOT NULL, `vinValue` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`beaconAddress`, `vinValue`))");
        // room_master_table holds a single fixed-id row with the schema identity hash; INSERT OR
        // REPLACE overwrites it if the row exists. This value must stay equal to the identity hash
        // passed to RoomOpenHelper, or the next open fails the identity check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"70c37e3a69e1a65f3301d25ac5bfe566\")");
      }

      // Room calls this before createAllTables when it rebuilds the schema instead of migrating;
      // room_master_table is left in place and its row is then overwritten by createAllTables.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `AudioQueue`");
        _db.execSQL("DROP TABLE IF EXISTS `TrackPoints`");
        _db.execSQL("DROP TABLE IF EXISTS `DrivingParams`");
        _db.execSQL("DROP TABLE IF EXISTS `GoodDrivings`");
        _db.execSQL("DROP TABLE IF EXISTS `Infractions`");
        _db.execSQL("DROP TABLE IF EXISTS `InspectionPoints`");
        _db.execSQL("DROP TABLE IF EXISTS `Packages`");
        _db.execSQL("DROP TABLE IF EXISTS `User`");
        _db.execSQL("DROP TABLE IF EXISTS `Vehicles`");
      }

      // Runs each registered user callback's onCreate after the tables exist; mCallbacks is null
      // when the builder registered none, hence the guard.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Order matters: mDatabase is set and the invalidation tracker is initialized on this
      // connection before any user onOpen callback, so those callbacks see a database that is
      // already wired for tracking.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // For each table, builds the expected TableInfo and compares it with TableInfo.read, which
      // reads the table's actual structure from the connection; the first mismatch throws,
      // printing both shapes, and the database does not open. Each Column takes name, SQL type,
      // not-null flag and 1-based primary key position, where 0 means not in the key.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Map capacity equals the column count; columns are looked up by name, so their order in
        // CREATE TABLE does not matter.
        final HashMap<String, TableInfo.Column> _columnsAudioQueue = new HashMap<String, TableInfo.Column>(2);
        _columnsAudioQueue.put("creationDate", new TableInfo.Column("creationDate", "INTEGER", true, 0));
        // Position 1 marks audioResourceId as the only key column, matching PRIMARY
        // KEY(audioResourceId); creationDate above has 0.
        _columnsAudioQueue.put("audioResourceId", new TableInfo.Column("audioResourceId", "INTEGER", true, 1));
        // Expected foreign key and index sets are empty, so a migrated table that gained either on
        // disk fails the comparison below.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudioQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudioQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAudioQueue = new TableInfo("AudioQueue", _columnsAudioQueue, _foreignKeysAudioQueue, _indicesAudioQueue);
        final TableInfo _existingAudioQueue = TableInfo.read(_db, "AudioQueue");
        // A missing table is read with no columns, so it also fails equality here and is reported
        // as a migration error.
        if (! _infoAudioQueue.equals(_existingAudioQueue)) {
          throw new IllegalStateException("Migration didn't properly handle AudioQueue(io.bradetra.test.database.entities.AudioResource).\n"
                  + " Expected:\n" + _infoAudioQueue + "\n"
                  + " Found:\n" + _existingAudioQueue);
        }
        final HashMap<String, TableInfo.Column> _columnsTrackPoints = new HashMap<String, TableInfo.Column>(10);
        // trackPointId has key position 1 even though it is declared inline with AUTOINCREMENT
        // rather than in a PRIMARY KEY clause.
        _columnsTrackPoints.put("trackPointId", new TableInfo.Column("trackPointId", "INTEGER", true, 1));
        _columnsTrackPoints.put("creationDate", new TableInfo.Column("creationDate", "INTEGER", true, 0));
        _columnsTrackPoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsTrackPoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsTrackPoints.put("distance", new TableInfo.Column("distance", "REAL", true, 0));
        _columnsTrackPoints.put("goodDistance", new TableInfo.Column("goodDistance", "REAL", true, 0));
        _columnsTrackPoints.put("speed", new TableInfo.Column("speed", "REAL", true, 0));
        _columnsTrackPoints.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0));
        _columnsTrackPoints.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0));
        // The not-null flag is part of the comparison, so a migration that created status as
        // nullable TEXT would throw here.
        _columnsTrackPoints.put("status", new TableInfo.Column("status", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackPoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrackPoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrackPoints = new TableInfo("TrackPoints", _columnsTrackPoints, _foreignKeysTrackPoints, _indicesTrackPoints);
        final TableInfo _existingTrackPoints = TableInfo.read(_db, "TrackPoints");
        // Same check as for AudioQueue, now for the ten TrackPoints columns.
        if (! _infoTrackPoints.equals(_existingTrackPoints)) {
          throw new IllegalStateException("Migration didn't properly handle TrackPoints(io.bradetra.test.database.entities.TrackPoint).\n"
                  + " Expected:\n" + _infoTrackPoints + "\n"
                  + " Found:\n" + _existingTrackPoints);
        }
        final HashMap<String, TableInfo.Column> _columnsDrivingParams = new HashMap<String, TableInfo.Column>(3);
        // drivingParamType at position 1 is the table's only key column.
        _columnsDrivingParams.put("drivingParamType", new TableInfo.Column("drivingParamType", "TEXT", true, 1));
        _columnsDrivingParams.put("points", new TableInfo.Column("points", "REAL", true, 0));
        // value is TEXT while points is REAL; a migration that changed either affinity would fail
        // the check.
        _columnsDrivingParams.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDrivingParams = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDrivingParams = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDrivingParams = new TableInfo("DrivingParams", _columnsDrivingParams, _foreignKeysDrivingParams, _indicesDrivingParams);
        final TableInfo _existingDrivingParams = TableInfo.read(_db, "DrivingParams");
        if (! _infoDrivingParams.equals(_existingDrivingParams)) {
          throw new IllegalStateException("Migration didn't properly handle DrivingParams(io.bradetra.test.database.entities.DrivingParam).\n"
                  + " Expected:\n" + _infoDrivingParams + "\n"
                  + " Found:\n" + _existingDrivingParams);
        }
        final HashMap<String, TableInfo.Column> _columnsGoodDrivings = new HashMap<String, TableInfo.Column>(8);
        // goodDrivingId is the sole key column; the other seven columns are 0.
        _columnsGoodDrivings.put("goodDrivingId", new TableInfo.Column("goodDrivingId", "INTEGER", true, 1));
        _columnsGoodDrivings.put("endDate", new TableInfo.Column("endDate", "INTEGER", true, 0));
        _columnsGoodDrivings.put("reported", new TableInfo.Column("reported", "INTEGER", true, 0));
        _columnsGoodDrivings.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 0));
        _columnsGoodDrivings.put("distance", new TableInfo.Column("distance", "REAL", true, 0));
        _columnsGoodDrivings.put("points", new TableInfo.Column("points", "REAL", true, 0));
        _columnsGoodDrivings.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsGoodDrivings.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoodDrivings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoodDrivings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoodDrivings = new TableInfo("GoodDrivings", _columnsGoodDrivings, _foreignKeysGoodDrivings, _indicesGoodDrivings);
        final TableInfo _existingGoodDrivings = TableInfo.read(_db, "GoodDrivings");
        // Mismatch aborts validation, so tables after GoodDrivings are not checked on this run.
        if (! _infoGoodDrivings.equals(_existingGoodDrivings)) {
          throw new IllegalStateException("Migration didn't properly handle GoodDrivings(io.bradetra.test.database.entities.GoodDriving).\n"
                  + " Expected:\n" + _infoGoodDrivings + "\n"
                  + " Found:\n" + _existingGoodDrivings);
        }
        final HashMap<String, TableInfo.Column> _columnsInfractions = new HashMap<String, TableInfo.Column>(9);
        // infractionId is key position 1; drivingParamType here is an ordinary column with
        // position 0, unlike in DrivingParams.
        _columnsInfractions.put("infractionId", new TableInfo.Column("infractionId", "INTEGER", true, 1));
        _columnsInfractions.put("creationDate", new TableInfo.Column("creationDate", "INTEGER", true, 0));
        _columnsInfractions.put("reported", new TableInfo.Column("reported", "INTEGER", true, 0));
        _columnsInfractions.put("drivingParamType", new TableInfo.Column("drivingParamType", "TEXT", true, 0));
        _columnsInfractions.put("infractionValue", new TableInfo.Column("infractionValue", "REAL", true, 0));
        _columnsInfractions.put("infractionPoints", new TableInfo.Column("infractionPoints", "REAL", true, 0));
        _columnsInfractions.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsInfractions.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsInfractions.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInfractions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInfractions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInfractions = new TableInfo("Infractions", _columnsInfractions, _foreignKeysInfractions, _indicesInfractions);
        final TableInfo _existingInfractions = TableInfo.read(_db, "Infractions");
        if (! _infoInfractions.equals(_existingInfractions)) {
          throw new IllegalStateException("Migration didn't properly handle Infractions(io.bradetra.test.database.entities.Infraction).\n"
                  + " Expected:\n" + _infoInfractions + "\n"
                  + " Found:\n" + _existingInfractions);
        }
        final HashMap<String, TableInfo.Column> _columnsInspectionPoints = new HashMap<String, TableInfo.Column>(8);
        // inspectionPointId is the only key column; this table has the TrackPoints columns minus
        // goodDistance and status.
        _columnsInspectionPoints.put("inspectionPointId", new TableInfo.Column("inspectionPointId", "INTEGER", true, 1));
        _columnsInspectionPoints.put("creationDate", new TableInfo.Column("creationDate", "INTEGER", true, 0));
        _columnsInspectionPoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsInspectionPoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsInspectionPoints.put("distance", new TableInfo.Column("distance", "REAL", true, 0));
        _columnsInspectionPoints.put("speed", new TableInfo.Column("speed", "REAL", true, 0));
        _columnsInspectionPoints.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0));
        _columnsInspectionPoints.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInspectionPoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInspectionPoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInspectionPoints = new TableInfo("InspectionPoints", _columnsInspectionPoints, _foreignKeysInspectionPoints, _indicesInspectionPoints);
        final TableInfo _existingInspectionPoints = TableInfo.read(_db, "InspectionPoints");
        if (! _infoInspectionPoints.equals(_existingInspectionPoints)) {
          throw new IllegalStateException("Migration didn't properly handle InspectionPoints(io.bradetra.test.database.entities.InspectionPoint).\n"
                  + " Expected:\n" + _infoInspectionPoints + "\n"
                  + " Found:\n" + _existingInspectionPoints);
        }
        final HashMap<String, TableInfo.Column> _columnsPackages = new HashMap<String, TableInfo.Column>(2);
        // name is key position 1, matching PRIMARY KEY(`name`).
        _columnsPackages.put("name", new TableInfo.Column("name", "TEXT", true, 1));
        _columnsPackages.put("packageType", new TableInfo.Column("packageType", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPackages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPackages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPackages = new TableInfo("Packages", _columnsPackages, _foreignKeysPackages, _indicesPackages);
        final TableInfo _existingPackages = TableInfo.read(_db, "Packages");
        if (! _infoPackages.equals(_existingPackages)) {
          throw new IllegalStateException("Migration didn't properly handle Packages(io.bradetra.test.database.entities.Package).\n"
                  + " Expected:\n" + _infoPackages + "\n"
                  + " Found:\n" + _existingPackages);
        }
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(4);
        // Columns are listed in declaration order of the CREATE statement, where the key column
        // userId comes third; only the position value marks it as the key.
        _columnsUser.put("goodDrivingDistance", new TableInfo.Column("goodDrivingDistance", "REAL", true, 0));
        _columnsUser.put("goodDrivingStartDate", new TableInfo.Column("goodDrivingStartDate", "INTEGER", true, 0));
        // userId at position 1 is the whole key.
        _columnsUser.put("userId", new TableInfo.Column("userId", "TEXT", true, 1));
        _columnsUser.put("isCopilot", new TableInfo.Column("isCopilot", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("User", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "User");
        if (! _infoUser.equals(_existingUser)) {
          throw new IllegalStateException("Migration didn't properly handle User(io.bradetra.test.database.entities.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsVehicles = new HashMap<String, TableInfo.Column>(3);
        // beaconAddress is first in the composite key.
        _columnsVehicles.put("beaconAddress", new TableInfo.Column("beaconAddress", "TEXT", true, 1));
        // vinValue is second, matching the order in PRIMARY KEY(`beaconAddress`, `vinValue`);
        // swapping the positions would make the comparison fail.
        _columnsVehicles.put("vinValue", new TableInfo.Column("vinValue", "TEXT", true, 2));
        _columnsVehicles.put("description", new TableInfo.Column("description", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicles = new TableInfo("Vehicles", _columnsVehicles, _foreignKeysVehicles, _indicesVehicles);
        final TableInfo _existingVehicles = TableInfo.read(_db, "Vehicles");
        if (! _infoVehicles.equals(_existingVehicles)) {
          throw new IllegalStateException("Migration didn't properly handle Vehicles(io.bradetra.test.database.entities.Vehicle).\n"
                  + " Expected:\n" + _infoVehicles + "\n"
                  + " Found:\n" + _existingVehicles);
        }
      }
    }, "70c37e3a69e1a65f3301d25ac5bfe566", "4b4bf297b4b07494f51cae3c2bf50534");
    // Passes the database name from the Room configuration; with SQLite open helpers a null name
    // gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The factory is whatever the Room configuration supplies; the helper it returns is handed
    // straight back to Room, which owns it from here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the table names in createAllTables; a table missing here would never
    // notify observers of changes.
    return new InvalidationTracker(this, "AudioQueue","TrackPoints","DrivingParams","GoodDrivings","Infractions","InspectionPoints","Packages","User","Vehicles");
  }

  /**
   * Empties all nine tables but keeps their schema and the room_master_table row.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so either every table is emptied or, if any DELETE
      // throws, none are. No foreign keys exist, so the delete order does not matter.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AudioQueue`");
      _db.execSQL("DELETE FROM `TrackPoints`");
      _db.execSQL("DELETE FROM `DrivingParams`");
      _db.execSQL("DELETE FROM `GoodDrivings`");
      _db.execSQL("DELETE FROM `Infractions`");
      _db.execSQL("DELETE FROM `InspectionPoints`");
      _db.execSQL("DELETE FROM `Packages`");
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `Vehicles`");
      // Only reached when all nine deletes succeed; without it endTransaction rolls everything
      // back.
      super.setTransactionSuccessful();
    } finally {
      // Runs even on failure, ending the transaction that beginTransaction started.
      super.endTransaction();
      // A full checkpoint writes write-ahead log content into the main database file; the result
      // cursor is closed immediately because nothing reads it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one; it runs in the finally block, so also after a rolled-back clear.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: the first read skips the lock once the DAO exists. If two
   * threads arrive while it is still null, both wait on this instance's monitor, the first builds
   * the DAO, and the second finds it non-null on the inner check and returns the same object.
   */
  @Override
  public AudioQueueDao audioQueueDao() {
    if (_audioQueueDao != null) {
      return _audioQueueDao;
    } else {
      // The lock is this database instance, shared by every DAO getter and by any other code that
      // synchronizes on it.
      synchronized(this) {
        if(_audioQueueDao == null) {
          _audioQueueDao = new AudioQueueDao_Impl(this);
        }
        // Returning inside the lock hands back the value this thread saw, whether it built it or
        // another thread did.
        return _audioQueueDao;
      }
    }
  }

  /**
   * Same lazy pattern as audioQueueDao; every call after the first returns the same
   * TrackPointDao_Impl.
   */
  @Override
  public TrackPointDao trackPointDao() {
    if (_trackPointDao != null) {
      return _trackPointDao;
    } else {
      synchronized(this) {
        if(_trackPointDao == null) {
          _trackPointDao = new TrackPointDao_Impl(this);
        }
        return _trackPointDao;
      }
    }
  }

  /**
   * Returns the single DrivingParamDao_Impl, built on first call under the instance lock.
   */
  @Override
  public DrivingParamDao drivingParamDao() {
    if (_drivingParamDao != null) {
      return _drivingParamDao;
    } else {
      synchronized(this) {
        if(_drivingParamDao == null) {
          _drivingParamDao = new DrivingParamDao_Impl(this);
        }
        return _drivingParamDao;
      }
    }
  }

  /**
   * Returns the single GoodDrivingDao_Impl for this database.
   */
  @Override
  public GoodDrivingDao goodDrivingDao() {
    if (_goodDrivingDao != null) {
      return _goodDrivingDao;
    } else {
      synchronized(this) {
        if(_goodDrivingDao == null) {
          _goodDrivingDao = new GoodDrivingDao_Impl(this);
        }
        return _goodDrivingDao;
      }
    }
  }

  /**
   * Returns the single InfractionDao_Impl for this database.
   */
  @Override
  public InfractionDao infractionDao() {
    if (_infractionDao != null) {
      return _infractionDao;
    } else {
      synchronized(this) {
        if(_infractionDao == null) {
          _infractionDao = new InfractionDao_Impl(this);
        }
        return _infractionDao;
      }
    }
  }

  /**
   * Returns the single InspectionPointDao_Impl, created on first request.
   */
  @Override
  public InspectionPointDao inspectionPointDao() {
    if (_inspectionPointDao != null) {
      return _inspectionPointDao;
    } else {
      synchronized(this) {
        if(_inspectionPointDao == null) {
          _inspectionPointDao = new InspectionPointDao_Impl(this);
        }
        return _inspectionPointDao;
      }
    }
  }

  /**
   * Returns the single PackageDao_Impl, created on first request.
   */
  @Override
  public PackageDao packageDao() {
    if (_packageDao != null) {
      return _packageDao;
    } else {
      synchronized(this) {
        if(_packageDao == null) {
          _packageDao = new PackageDao_Impl(this);
        }
        return _packageDao;
      }
    }
  }

  /**
   * Returns the single UserDao_Impl; concurrent first calls still build only one.
   */
  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  /**
   * Returns the single VehicleDao_Impl, using the same instance lock as the other getters.
   */
  @Override
  public VehicleDao vehicleDao() {
    if (_vehicleDao != null) {
      return _vehicleDao;
    } else {
      synchronized(this) {
        if(_vehicleDao == null) {
          _vehicleDao = new VehicleDao_Impl(this);
        }
        return _vehicleDao;
      }
    }
  }
}
