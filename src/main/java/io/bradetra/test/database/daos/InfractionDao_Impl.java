/*
 * Persists infractions in the Infractions table. Each row holds a driving parameter type, value,
 * points, position and accuracy, plus an id, a creation date and a reported flag. createOrUpdate
 * inserts or replaces one infraction, getAll returns those created within a date range, getLast
 * returns the newest for a type, getFirstNotReported returns the oldest not yet reported, and
 * delete removes infractions by id. Dates pass through TypesConverter as long values, the type as
 * a string that may be NULL, and the flag as 0 or 1. All three readers rebuild an Infraction the
 * same way: the constructor takes the measured fields, then setters restore id, creation date and
 * reported.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.DrivingParamType;
import io.bradetra.test.database.entities.Infraction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfractionDao_Impl implements InfractionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfInfraction;

  private final TypesConverter __typesConverter = new TypesConverter();

  public InfractionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInfraction = new EntityInsertionAdapter<Infraction>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so a new infraction gets a key from SQLite if
        // infractionId is an integer primary key. A nonzero id such as 12 is written as is, and OR
        // REPLACE overwrites a row already holding it under a uniqueness constraint.
        return "INSERT OR REPLACE INTO `Infractions`(`infractionId`,`creationDate`,`reported`,`drivingParamType`,`infractionValue`,`infractionPoints`,`latitude`,`longitude`,`accuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Infraction value) {
        stmt.bindLong(1, value.getInfractionId());
        stmt.bindLong(2, __typesConverter.fromDate(value.getCreationDate()));
        final int _tmp;
        // The flag is stored as 1 or 0, and the readers map any nonzero value back to true.
        _tmp = value.getReported() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final String _tmp_1;
        _tmp_1 = __typesConverter.fromDrivingParamType(value.getDrivingParamType());
        // A type that converts to null is bound as NULL. getLast can never find such a row,
        // because its = comparison does not match NULL.
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        // Placeholders 5 to 9 follow the column list: value, points, latitude, longitude,
        // accuracy. Values the readers take back with getFloat return unchanged, because widening
        // a float to double is exact.
        stmt.bindDouble(5, value.getInfractionValue());
        stmt.bindDouble(6, value.getInfractionPoints());
        stmt.bindDouble(7, value.getLatitude());
        stmt.bindDouble(8, value.getLongitude());
        stmt.bindDouble(9, value.getAccuracy());
      }
    };
  }

  @Override
  public void createOrUpdate(final Infraction infraction) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfInfraction.insert(infraction);
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
      // back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Infraction> getAll(final Date dateStart, final Date dateEnd) {
    // SQLite matches table names without regard to case, so the lowercase name reads the same
    // Infractions table the other statements use.
    final String _sql = "SELECT * FROM infractions WHERE creationDate BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Both bounds go through the same fromDate that creationDate uses on insert. BETWEEN includes
    // both ends, so an infraction created exactly at dateEnd is returned.
    _statement.bindLong(_argIndex, __typesConverter.fromDate(dateStart));
    _argIndex = 2;
    _statement.bindLong(_argIndex, __typesConverter.fromDate(dateEnd));
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfInfractionId = _cursor.getColumnIndexOrThrow("infractionId");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfReported = _cursor.getColumnIndexOrThrow("reported");
      final int _cursorIndexOfDrivingParamType = _cursor.getColumnIndexOrThrow("drivingParamType");
      final int _cursorIndexOfInfractionValue = _cursor.getColumnIndexOrThrow("infractionValue");
      final int _cursorIndexOfInfractionPoints = _cursor.getColumnIndexOrThrow("infractionPoints");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      // The list is sized from the row count up front. An empty result leaves the loop unentered
      // and returns an empty list, never null.
      final List<Infraction> _result = new ArrayList<Infraction>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Infraction _item;
        final DrivingParamType _tmpDrivingParamType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDrivingParamType);
        _tmpDrivingParamType = __typesConverter.toDrivingParamType(_tmp);
        final float _tmpInfractionValue;
        _tmpInfractionValue = _cursor.getFloat(_cursorIndexOfInfractionValue);
        final float _tmpInfractionPoints;
        _tmpInfractionPoints = _cursor.getFloat(_cursorIndexOfInfractionPoints);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float _tmpAccuracy;
        _tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        // The constructor's argument order is type, value, points, latitude, longitude, accuracy.
        // Swapping two float or two double arguments would still compile but would mix up the
        // fields.
        _item = new Infraction(_tmpDrivingParamType,_tmpInfractionValue,_tmpInfractionPoints,_tmpLatitude,_tmpLongitude,_tmpAccuracy);
        final long _tmpInfractionId;
        _tmpInfractionId = _cursor.getLong(_cursorIndexOfInfractionId);
        // The stored id is set on the object, so passing it back to createOrUpdate binds the same
        // nonzero id and targets the same row.
        _item.setInfractionId(_tmpInfractionId);
        final Date _tmpCreationDate;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        _tmpCreationDate = __typesConverter.toDate(_tmp_1);
        // Set after construction, so the object carries the stored timestamp that getAll filtered
        // on.
        _item.setCreationDate(_tmpCreationDate);
        final boolean _tmpReported;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_2 != 0;
        _item.setReported(_tmpReported);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Infraction getLast(final DrivingParamType drivingParamType) {
    // Descending creationDate with LIMIT 1 returns the newest infraction of the type: with rows at
    // 10, 30 and 20, the one at 30 comes back. No match gives null.
    final String _sql = "SELECT * FROM Infractions WHERE drivingParamType = ? ORDER BY creationDate DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    // This is the same conversion bind applies, so the compared string has the form the column
    // holds.
    _tmp = __typesConverter.fromDrivingParamType(drivingParamType);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfInfractionId = _cursor.getColumnIndexOrThrow("infractionId");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfReported = _cursor.getColumnIndexOrThrow("reported");
      final int _cursorIndexOfDrivingParamType = _cursor.getColumnIndexOrThrow("drivingParamType");
      final int _cursorIndexOfInfractionValue = _cursor.getColumnIndexOrThrow("infractionValue");
      final int _cursorIndexOfInfractionPoints = _cursor.getColumnIndexOrThrow("infractionPoints");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final Infraction _result;
      if(_cursor.moveToFirst()) {
        final Infraction _item;
        final DrivingParamType _tmpDrivingParamType;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfDrivingParamType);
        _tmpDrivingParamType = __typesConverter.toDrivingParamType(_tmp_1);
        final float _tmpInfractionValue;
        _tmpInfractionValue = _cursor.getFloat(_cursorIndexOfInfractionValue);
        final float _tmpInfractionPoints;
        _tmpInfractionPoints = _cursor.getFloat(_cursorIndexOfInfractionPoints);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float _tmpAccuracy;
        _tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _item = new Infraction(_tmpDrivingParamType,_tmpInfractionValue,_tmpInfractionPoints,_tmpLatitude,_tmpLongitude,_tmpAccuracy);
        final long _tmpInfractionId;
        _tmpInfractionId = _cursor.getLong(_cursorIndexOfInfractionId);
        _item.setInfractionId(_tmpInfractionId);
        final Date _tmpCreationDate;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfCreationDate);
        _tmpCreationDate = __typesConverter.toDate(_tmp_2);
        _item.setCreationDate(_tmpCreationDate);
        final boolean _tmpReported;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_3 != 0;
        _item.setReported(_tmpReported);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Infraction getFirstNotReported() {
    // NOT(reported) keeps rows stored as 0, and ascending creationDate picks the oldest of them.
    // If a caller marks each returned row as reported and writes it back, successive calls step
    // through the unreported infractions oldest first.
    final String _sql = "SELECT * FROM Infractions WHERE NOT(reported) ORDER BY creationDate ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfInfractionId = _cursor.getColumnIndexOrThrow("infractionId");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfReported = _cursor.getColumnIndexOrThrow("reported");
      final int _cursorIndexOfDrivingParamType = _cursor.getColumnIndexOrThrow("drivingParamType");
      final int _cursorIndexOfInfractionValue = _cursor.getColumnIndexOrThrow("infractionValue");
      final int _cursorIndexOfInfractionPoints = _cursor.getColumnIndexOrThrow("infractionPoints");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final Infraction _result;
      if(_cursor.moveToFirst()) {
        final Infraction _item;
        final DrivingParamType _tmpDrivingParamType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDrivingParamType);
        _tmpDrivingParamType = __typesConverter.toDrivingParamType(_tmp);
        final float _tmpInfractionValue;
        _tmpInfractionValue = _cursor.getFloat(_cursorIndexOfInfractionValue);
        final float _tmpInfractionPoints;
        _tmpInfractionPoints = _cursor.getFloat(_cursorIndexOfInfractionPoints);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float _tmpAccuracy;
        _tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _item = new Infraction(_tmpDrivingParamType,_tmpInfractionValue,_tmpInfractionPoints,_tmpLatitude,_tmpLongitude,_tmpAccuracy);
        final long _tmpInfractionId;
        _tmpInfractionId = _cursor.getLong(_cursorIndexOfInfractionId);
        _item.setInfractionId(_tmpInfractionId);
        final Date _tmpCreationDate;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        _tmpCreationDate = __typesConverter.toDate(_tmp_1);
        _item.setCreationDate(_tmpCreationDate);
        final boolean _tmpReported;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_2 != 0;
        _item.setReported(_tmpReported);
        _result = _item;
      } else {
        // Null when no unreported infraction exists.
        _result = null;
      }
      return _result;
    } finally {
      // This runs even when getColumnIndexOrThrow throws for a missing column, so the cursor is
      // closed and the pooled query is returned on every path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final long[] infractionIds) {
    // One placeholder is built per id: ids {4, 9} give DELETE FROM Infractions WHERE infractionId
    // IN(?,?), with 4 bound to position 1 and 9 to position 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Infractions WHERE infractionId IN(");
    final int _inputSize = infractionIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled and bound outside the transaction; only executeUpdateDelete runs
    // inside it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (long _item : infractionIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      // The deleted-row count is discarded, and ids with no matching row are ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
