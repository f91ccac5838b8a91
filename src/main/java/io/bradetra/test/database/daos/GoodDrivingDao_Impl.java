/*
 * Persists good-driving records in the GoodDrivings table and reads them back as GoodDriving
 * objects. createOrUpdate inserts or replaces one record, getAll returns records whose end date
 * falls in a range, getFirstNotReported returns the earliest-ending unreported record, and delete
 * removes records by id. Dates are kept as long values through TypesConverter and the reported
 * flag as 0 or 1. Each write runs in its own transaction on the shared RoomDatabase, and each read
 * closes its cursor and releases its pooled query in a finally block.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.GoodDriving;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoodDrivingDao_Impl implements GoodDrivingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfGoodDriving;

  private final TypesConverter __typesConverter = new TypesConverter();

  public GoodDrivingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoodDriving = new EntityInsertionAdapter<GoodDriving>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL and any other id unchanged. An id of 0 lets SQLite
        // choose a key if goodDrivingId is an integer primary key, while id 7 is written as 7 and
        // OR REPLACE overwrites a row already holding it under a uniqueness constraint.
        return "INSERT OR REPLACE INTO `GoodDrivings`(`goodDrivingId`,`endDate`,`reported`,`startDate`,`distance`,`points`,`latitude`,`longitude`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoodDriving value) {
        // Placeholder order follows the column list in createQuery: id, endDate, reported,
        // startDate, distance, points, latitude, longitude.
        stmt.bindLong(1, value.getGoodDrivingId());
        stmt.bindLong(2, __typesConverter.fromDate(value.getEndDate()));
        final int _tmp;
        // true is stored as 1 and false as 0; the readers turn any nonzero integer back into true.
        _tmp = value.getReported() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, __typesConverter.fromDate(value.getStartDate()));
        stmt.bindDouble(5, value.getDistance());
        stmt.bindDouble(6, value.getPoints());
        stmt.bindDouble(7, value.getLatitude());
        stmt.bindDouble(8, value.getLongitude());
      }
    };
  }

  @Override
  public void createOrUpdate(final GoodDriving goodDriving) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoodDriving.insert(goodDriving);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GoodDriving> getAll(final Date dateStart, final Date dateEnd) {
    // BETWEEN includes both ends, so a record ending exactly at dateStart or at dateEnd is
    // returned; a dateStart later than dateEnd matches nothing.
    final String _sql = "SELECT * FROM GoodDrivings WHERE endDate BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Both bounds go through the same fromDate used on insert, so they are compared with endDate
    // in its stored form.
    _statement.bindLong(_argIndex, __typesConverter.fromDate(dateStart));
    _argIndex = 2;
    _statement.bindLong(_argIndex, __typesConverter.fromDate(dateEnd));
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfGoodDrivingId = _cursor.getColumnIndexOrThrow("goodDrivingId");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("endDate");
      final int _cursorIndexOfReported = _cursor.getColumnIndexOrThrow("reported");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
      final int _cursorIndexOfPoints = _cursor.getColumnIndexOrThrow("points");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final List<GoodDriving> _result = new ArrayList<GoodDriving>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once; an empty
      // result skips the loop and returns an empty list, not null.
      while(_cursor.moveToNext()) {
        final GoodDriving _item;
        final Date _tmpStartDate;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        _tmpStartDate = __typesConverter.toDate(_tmp);
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final float _tmpPoints;
        _tmpPoints = _cursor.getFloat(_cursorIndexOfPoints);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        // The constructor takes start date, distance, points and coordinates. Id, end date and
        // reported are set afterwards through setters, so the returned object carries all eight
        // stored columns.
        _item = new GoodDriving(_tmpStartDate,_tmpDistance,_tmpPoints,_tmpLatitude,_tmpLongitude);
        final long _tmpGoodDrivingId;
        _tmpGoodDrivingId = _cursor.getLong(_cursorIndexOfGoodDrivingId);
        _item.setGoodDrivingId(_tmpGoodDrivingId);
        final Date _tmpEndDate;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        _tmpEndDate = __typesConverter.toDate(_tmp_1);
        _item.setEndDate(_tmpEndDate);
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
  public GoodDriving getFirstNotReported() {
    // NOT(reported) keeps rows stored with 0, and ascending endDate with LIMIT 1 picks the
    // earliest-ending one: with unreported rows ending at 50 and 80, the one at 50 comes back.
    final String _sql = "SELECT * FROM GoodDrivings WHERE NOT(reported) ORDER BY endDate ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfGoodDrivingId = _cursor.getColumnIndexOrThrow("goodDrivingId");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("endDate");
      final int _cursorIndexOfReported = _cursor.getColumnIndexOrThrow("reported");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
      final int _cursorIndexOfPoints = _cursor.getColumnIndexOrThrow("points");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final GoodDriving _result;
      if(_cursor.moveToFirst()) {
        final GoodDriving _item;
        final Date _tmpStartDate;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        _tmpStartDate = __typesConverter.toDate(_tmp);
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final float _tmpPoints;
        _tmpPoints = _cursor.getFloat(_cursorIndexOfPoints);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item = new GoodDriving(_tmpStartDate,_tmpDistance,_tmpPoints,_tmpLatitude,_tmpLongitude);
        final long _tmpGoodDrivingId;
        _tmpGoodDrivingId = _cursor.getLong(_cursorIndexOfGoodDrivingId);
        _item.setGoodDrivingId(_tmpGoodDrivingId);
        final Date _tmpEndDate;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        _tmpEndDate = __typesConverter.toDate(_tmp_1);
        _item.setEndDate(_tmpEndDate);
        final boolean _tmpReported;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReported);
        _tmpReported = _tmp_2 != 0;
        _item.setReported(_tmpReported);
        _result = _item;
      } else {
        // Null when the table is empty or every record is reported.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final long[] goodDrivingIds) {
    // The IN list gets one placeholder per id, so three ids give IN(?,?,?), and each id is bound
    // to its position in array order.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM GoodDrivings WHERE goodDrivingId IN(");
    final int _inputSize = goodDrivingIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled and bound before the transaction begins; only its execution sits
    // inside it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (long _item : goodDrivingIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows is not returned, and ids with no matching row pass without
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
