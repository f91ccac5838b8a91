/*
 * Stores one scoring entry per driving parameter type in the DrivingParams table. createOrUpdate
 * writes a whole list in one transaction, and get looks up the row for a single type.
 * TypesConverter turns the type enum into a string on the way in and back into the enum on the way
 * out. A null string is written as SQL NULL both when binding a row and when binding the lookup
 * key.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.DrivingParam;
import io.bradetra.test.database.entities.DrivingParamType;

import java.util.List;

public class DrivingParamDao_Impl implements DrivingParamDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDrivingParam;

  private final TypesConverter __typesConverter = new TypesConverter();

  public DrivingParamDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDrivingParam = new EntityInsertionAdapter<DrivingParam>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DrivingParams`(`drivingParamType`,`points`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DrivingParam value) {
        final String _tmp;
        _tmp = __typesConverter.fromDrivingParamType(value.getDrivingParamType());
        // A null result from the converter is bound as SQL NULL rather than passed to bindString.
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        stmt.bindDouble(2, value.getPoints());
        // The value field is optional: null is stored as NULL, and getString in get reads NULL
        // back as null.
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
  }

  @Override
  public void createOrUpdate(final List<DrivingParam> drivingParams) {
    __db.beginTransaction();
    try {
      // Every element is inserted inside this one transaction, so an exception on any element
      // leaves none of the list committed.
      __insertionAdapterOfDrivingParam.insert(drivingParams);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DrivingParam get(final DrivingParamType drivingParamType) {
    // There is no ORDER BY, so if several rows share a type, which one moveToFirst lands on is not
    // fixed by the query.
    final String _sql = "SELECT * FROM DrivingParams WHERE drivingParamType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    _tmp = __typesConverter.fromDrivingParamType(drivingParamType);
    // A comparison with = NULL is never true in SQL, so a type that converts to null makes get
    // return null.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDrivingParamType = _cursor.getColumnIndexOrThrow("drivingParamType");
      final int _cursorIndexOfPoints = _cursor.getColumnIndexOrThrow("points");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final DrivingParam _result;
      if(_cursor.moveToFirst()) {
        final DrivingParamType _tmpDrivingParamType;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfDrivingParamType);
        _tmpDrivingParamType = __typesConverter.toDrivingParamType(_tmp_1);
        final float _tmpPoints;
        // points was bound with bindDouble. Reading it back with getFloat returns the original
        // float, because widening a float to double is exact.
        _tmpPoints = _cursor.getFloat(_cursorIndexOfPoints);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _result = new DrivingParam(_tmpDrivingParamType,_tmpPoints,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
