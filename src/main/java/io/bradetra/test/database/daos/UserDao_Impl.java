/*
 * Keeps the User table, which is read as a single row: get returns the first row SQLite yields, or
 * null if there is none. createOrUpdate writes with OR REPLACE inside a transaction, and empty
 * clears the table through a shared statement. The copilot flag is stored as 1 or 0, and the start
 * date as a long from the converter.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.User;

@SuppressWarnings("unchecked")
public class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUser;

  private final SharedSQLiteStatement __preparedStmtOfEmpty;

  private final TypesConverter __typesConverter = new TypesConverter();

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE lets one call either create or overwrite, because a row that clashes on a
        // unique or primary key is removed first.
        return "INSERT OR REPLACE INTO `User`(`goodDrivingDistance`,`goodDrivingStartDate`,`userId`,`isCopilot`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // get() reads this column back with getFloat, so the value returns at float precision.
        stmt.bindDouble(1, value.getGoodDrivingDistance());
        stmt.bindLong(2, __typesConverter.fromDate(value.getGoodDrivingStartDate()));
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        final int _tmp;
        // The flag is stored as an integer, 1 for true and 0 for false, and get() turns it back
        // into a boolean.
        _tmp = value.isCopilot() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__preparedStmtOfEmpty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM User";
        return _query;
      }
    };
  }

  @Override
  public void createOrUpdate(final User user) {
    __db.beginTransaction();
    try {
      // A failed write leaves the success flag unset, so endTransaction rolls it back.
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void empty() {
    // The shared statement goes back in the finally block after the transaction ends, even if the
    // delete throws.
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
  public User get() {
    // With no ORDER BY, the query does not fix which row comes back when several exist; an empty
    // table gives null.
    final String _sql = "SELECT * FROM User LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfGoodDrivingDistance = _cursor.getColumnIndexOrThrow("goodDrivingDistance");
      final int _cursorIndexOfGoodDrivingStartDate = _cursor.getColumnIndexOrThrow("goodDrivingStartDate");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfIsCopilot = _cursor.getColumnIndexOrThrow("isCopilot");
      final User _result;
      if(_cursor.moveToFirst()) {
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        final boolean _tmpIsCopilot;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCopilot);
        // Any value other than 0 reads as true, so 1 and every other non-zero integer alike give a
        // copilot.
        _tmpIsCopilot = _tmp != 0;
        // Only userId and the flag go through the constructor; the distance and start date are
        // applied with setters afterwards.
        _result = new User(_tmpUserId,_tmpIsCopilot);
        final float tmpGoodDrivingDistance;
        tmpGoodDrivingDistance = _cursor.getFloat(_cursorIndexOfGoodDrivingDistance);
        _result.setGoodDrivingDistance(tmpGoodDrivingDistance);
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfGoodDrivingStartDate);
        _result.setGoodDrivingStartDate(__typesConverter.toDate(_tmp_1));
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
