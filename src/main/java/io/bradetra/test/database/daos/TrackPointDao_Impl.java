/*
 * Keeps the TrackPoints table. It writes track points one at a time, reads them all back oldest
 * first, reports the earliest creationDate, and deletes any set of them by id. Each write runs in
 * its own transaction, which rolls back if the statement throws. Dates cross the shared
 * TypesConverter as longs in both directions, and status is the only column written as nullable
 * text.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.TrackPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class TrackPointDao_Impl implements TrackPointDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTrackPoint;

  /**
   * Used by insert, getFirstDate and getAll, so dates are written and read through one conversion.
   */
  private final TypesConverter __typesConverter = new TypesConverter();

  public TrackPointDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackPoint = new EntityInsertionAdapter<TrackPoint>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is sent as NULL so the database assigns the key. OR ABORT makes a duplicate
        // key throw rather than replace the stored point.
        return "INSERT OR ABORT INTO `TrackPoints`(`trackPointId`,`creationDate`,`latitude`,`longitude`,`distance`,`goodDistance`,`speed`,`bearing`,`accuracy`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackPoint value) {
        // Positions 1 to 10 match the column list above one for one. goodDistance sits between
        // distance and speed, so a new column has to go in at the same position in both places.
        stmt.bindLong(1, value.getTrackPointId());
        stmt.bindLong(2, __typesConverter.fromDate(value.getCreationDate()));
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        stmt.bindDouble(5, value.getDistance());
        stmt.bindDouble(6, value.getGoodDistance());
        stmt.bindDouble(7, value.getSpeed());
        stmt.bindDouble(8, value.getBearing());
        stmt.bindDouble(9, value.getAccuracy());
        // A null status is stored as SQL NULL and read back as null by getString in getAll.
        if (value.getStatus() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStatus());
        }
      }
    };
  }

  @Override
  public void insert(final TrackPoint trackPoint) {
    // A thrown insert skips setTransactionSuccessful, so endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrackPoint.insert(trackPoint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Date getFirstDate() {
    // MIN over an empty table still returns one row holding NULL. moveToFirst therefore succeeds
    // and toDate gets whatever getLong returns for NULL; the null branch only covers a cursor with
    // no rows.
    final String _sql = "SELECT MIN(creationDate) FROM TrackPoints";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Date _result;
      if(_cursor.moveToFirst()) {
        final long _tmp;
        _tmp = _cursor.getLong(0);
        _result = __typesConverter.toDate(_tmp);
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
  public List<TrackPoint> getAll() {
    // Oldest first: the list runs from the earliest creationDate to the latest, and there is no
    // cap on its length.
    final String _sql = "SELECT * FROM TrackPoints ORDER BY creationDate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfTrackPointId = _cursor.getColumnIndexOrThrow("trackPointId");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
      final int _cursorIndexOfGoodDistance = _cursor.getColumnIndexOrThrow("goodDistance");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfBearing = _cursor.getColumnIndexOrThrow("bearing");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      // The list is presized to the cursor's row count and filled in cursor order.
      final List<TrackPoint> _result = new ArrayList<TrackPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackPoint _item;
        final double tmpLatitude;
        tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double tmpLongitude;
        tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float tmpDistance;
        tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final float tmpGoodDistance;
        tmpGoodDistance = _cursor.getFloat(_cursorIndexOfGoodDistance);
        final float tmpSpeed;
        tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final float tmpBearing;
        tmpBearing = _cursor.getFloat(_cursorIndexOfBearing);
        final float tmpAccuracy;
        tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        final String tmpStatus;
        tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        // The constructor takes the eight measured and status values. The id and creation date are
        // set afterwards from their own columns.
        _item = new TrackPoint(tmpLatitude,tmpLongitude,tmpDistance,tmpGoodDistance,tmpSpeed,tmpBearing,tmpAccuracy,tmpStatus);
        final long tmpTrackPointId;
        tmpTrackPointId = _cursor.getLong(_cursorIndexOfTrackPointId);
        _item.setTrackPointId(tmpTrackPointId);
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        _item.setCreationDate(__typesConverter.toDate(_tmp));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final long[] ids) {
    // The IN list is built to the array's length, so three ids give IN(?,?,?). Because the text
    // changes with the count, each call compiles a fresh statement rather than using a shared one.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM TrackPoints WHERE trackPointId IN(");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids bind in array order from position 1, and a repeated id just matches the same row again.
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Compiling and binding happen before the transaction; only the execution runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
