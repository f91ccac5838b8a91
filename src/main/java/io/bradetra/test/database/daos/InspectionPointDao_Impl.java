/*
 * Keeps the InspectionPoints table: it adds or removes one row at a time, clears the table, counts
 * rows, and reads the newest row, the oldest row, or a newest-first page of rows after a given
 * date. Each write runs in its own transaction, begun here and ended in a finally block, so a
 * statement that throws leaves nothing behind. Each read takes a pooled RoomSQLiteQuery and looks
 * up column indexes by name. It builds each InspectionPoint from its six measurements and then
 * sets the id and creation date, and it closes the cursor before releasing the query. Dates pass
 * through one TypesConverter as long numbers in both directions.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.InspectionPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class InspectionPointDao_Impl implements InspectionPointDao {
  /**
   * Database that every statement and transaction of this object runs against.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfInspectionPoint;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfInspectionPoint;

  /**
   * One compiled DELETE-all statement shared by every call to empty(); each acquire must be
   * matched by a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfEmpty;

  /**
   * A single converter serves both writes and reads, so a date stored by insert compares and sorts
   * the same way it is read back.
   */
  private final TypesConverter __typesConverter = new TypesConverter();

  /**
   * Builds the statement helpers once, so later calls reuse them instead of building their SQL
   * again.
   */
  public InspectionPointDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInspectionPoint = new EntityInsertionAdapter<InspectionPoint>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a point that has not been given an id gets its key
        // from the database. OR ABORT makes a key clash fail the statement and throw instead of
        // overwriting the existing row.
        return "INSERT OR ABORT INTO `InspectionPoints`(`inspectionPointId`,`creationDate`,`latitude`,`longitude`,`distance`,`speed`,`bearing`,`accuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InspectionPoint value) {
        // Bind positions are 1-based and must follow the column list in the query above. A new
        // column has to be added in both places at the same position.
        stmt.bindLong(1, value.getInspectionPointId());
        // creationDate is stored as the converter's long, which is what lets the queries below
        // filter and sort on it numerically.
        stmt.bindLong(2, __typesConverter.fromDate(value.getCreationDate()));
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        stmt.bindDouble(5, value.getDistance());
        stmt.bindDouble(6, value.getSpeed());
        stmt.bindDouble(7, value.getBearing());
        stmt.bindDouble(8, value.getAccuracy());
      }
    };
    this.__deletionAdapterOfInspectionPoint = new EntityDeletionOrUpdateAdapter<InspectionPoint>(__db) {
      @Override
      public String createQuery() {
        // Matching is by id alone. The other fields of the passed object play no part, and an id
        // with no row deletes nothing without raising an error.
        return "DELETE FROM `InspectionPoints` WHERE `inspectionPointId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InspectionPoint value) {
        stmt.bindLong(1, value.getInspectionPointId());
      }
    };
    this.__preparedStmtOfEmpty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM InspectionPoints";
        return _query;
      }
    };
  }

  @Override
  public void insert(final InspectionPoint inspectionPoint) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the work
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfInspectionPoint.insert(inspectionPoint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final InspectionPoint inspectionPoint) {
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE; the count of affected rows it reports is not used
      // here.
      __deletionAdapterOfInspectionPoint.handle(inspectionPoint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void empty() {
    // The statement is acquired before the transaction so the finally block can always hand it
    // back. Releasing it after endTransaction makes it reusable for the next caller.
    final SupportSQLiteStatement _stmt = __preparedStmtOfEmpty.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfEmpty.release(_stmt);
    }
  }

  @Override
  public int getSize() {
    final String _sql = "SELECT COUNT(*) FROM InspectionPoints";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) yields one row even on an empty table, so an empty table gives 0 from the query
      // itself; the else branch only covers a cursor with no rows at all.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public InspectionPoint getFirst() {
    // Descending order with LIMIT 1 picks the row with the latest creationDate. Rows that share
    // the same date leave the choice to SQLite, and an empty table gives null.
    final String _sql = "SELECT * FROM InspectionPoints ORDER BY creationDate DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved by name once per call. getColumnIndexOrThrow throws if the
      // result set lacks any of these columns.
      final int _cursorIndexOfInspectionPointId = _cursor.getColumnIndexOrThrow("inspectionPointId");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfBearing = _cursor.getColumnIndexOrThrow("bearing");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final InspectionPoint _result;
      if(_cursor.moveToFirst()) {
        final double tmpLatitude;
        tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double tmpLongitude;
        tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float tmpDistance;
        tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final float tmpSpeed;
        tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final float tmpBearing;
        tmpBearing = _cursor.getFloat(_cursorIndexOfBearing);
        final float tmpAccuracy;
        tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        // The constructor takes only the six measurements. The stored id and creation date are
        // applied afterwards through setters, so the returned object carries both.
        _result = new InspectionPoint(tmpLatitude,tmpLongitude,tmpDistance,tmpSpeed,tmpBearing,tmpAccuracy);
        final long tmpInspectionPointId;
        tmpInspectionPointId = _cursor.getLong(_cursorIndexOfInspectionPointId);
        _result.setInspectionPointId(tmpInspectionPointId);
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        _result.setCreationDate(__typesConverter.toDate(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, and both steps run even if
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public InspectionPoint getLast() {
    // Ascending order with LIMIT 1 picks the row with the earliest creationDate, and an empty
    // table gives null.
    final String _sql = "SELECT * FROM InspectionPoints ORDER BY creationDate ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfInspectionPointId = _cursor.getColumnIndexOrThrow("inspectionPointId");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfBearing = _cursor.getColumnIndexOrThrow("bearing");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final InspectionPoint _result;
      if(_cursor.moveToFirst()) {
        final double tmpLatitude;
        tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double tmpLongitude;
        tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float tmpDistance;
        tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final float tmpSpeed;
        tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final float tmpBearing;
        tmpBearing = _cursor.getFloat(_cursorIndexOfBearing);
        final float tmpAccuracy;
        tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _result = new InspectionPoint(tmpLatitude,tmpLongitude,tmpDistance,tmpSpeed,tmpBearing,tmpAccuracy);
        final long tmpInspectionPointId;
        tmpInspectionPointId = _cursor.getLong(_cursorIndexOfInspectionPointId);
        _result.setInspectionPointId(tmpInspectionPointId);
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        _result.setCreationDate(__typesConverter.toDate(_tmp));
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
  public List<InspectionPoint> getAll(final Date fromDate, final int limit) {
    // The date filter is strict: if fromDate converts to 100, a row stored at 100 is left out and
    // one at 101 is kept. Rows come newest first, and SQLite treats a negative LIMIT as no cap.
    final String _sql = "SELECT * FROM InspectionPoints WHERE creationDate > ? ORDER BY creationDate DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments bind in the order of the ? marks: the converted date goes first and the row cap
    // second.
    _statement.bindLong(_argIndex, __typesConverter.fromDate(fromDate));
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfInspectionPointId = _cursor.getColumnIndexOrThrow("inspectionPointId");
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfBearing = _cursor.getColumnIndexOrThrow("bearing");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      // Presizing to the cursor's row count means the list never has to grow while it is filled.
      final List<InspectionPoint> _result = new ArrayList<InspectionPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InspectionPoint _item;
        final double tmpLatitude;
        tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double tmpLongitude;
        tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final float tmpDistance;
        tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final float tmpSpeed;
        tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final float tmpBearing;
        tmpBearing = _cursor.getFloat(_cursorIndexOfBearing);
        final float tmpAccuracy;
        tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _item = new InspectionPoint(tmpLatitude,tmpLongitude,tmpDistance,tmpSpeed,tmpBearing,tmpAccuracy);
        final long tmpInspectionPointId;
        tmpInspectionPointId = _cursor.getLong(_cursorIndexOfInspectionPointId);
        _item.setInspectionPointId(tmpInspectionPointId);
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        _item.setCreationDate(__typesConverter.toDate(_tmp));
        // Rows are appended in cursor order, so the list keeps the newest-first order of the
        // query.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
