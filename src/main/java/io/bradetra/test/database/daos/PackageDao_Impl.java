/*
 * Keeps the Packages table, where each row is a name plus a packageType stored as text. A whole
 * list is written in one transaction, and a shared DELETE statement clears the table. getAll
 * rebuilds every row as a Package, using the same TypesConverter that writes the type.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.Package;
import io.bradetra.test.database.entities.PackageType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PackageDao_Impl implements PackageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPackage;

  private final SharedSQLiteStatement __preparedStmtOfEmpty;

  private final TypesConverter __typesConverter = new TypesConverter();

  public PackageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPackage = new EntityInsertionAdapter<Package>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique or primary key is removed and the new
        // one written, so inserting such a row again updates it instead of failing.
        return "INSERT OR REPLACE INTO `Packages`(`name`,`packageType`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Package value) {
        // A null name is stored as SQL NULL, and getString hands it back as null in getAll.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        final String _tmp;
        // The enum is stored as the converter's string. A null result is stored as NULL, and
        // getAll turns the string back into a type through toPackageType.
        _tmp = __typesConverter.fromPackageType(value.getPackageType());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    this.__preparedStmtOfEmpty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Packages";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<Package> packages) {
    // The whole list goes in one transaction, so if any row fails, none of the list is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPackage.insert(packages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void empty() {
    // The shared statement is taken before the transaction and released only in the finally block,
    // so it goes back even when the delete throws.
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
  public List<Package> getAll() {
    // There is no ORDER BY, so the order of the list is whatever SQLite returns and should not be
    // relied on.
    final String _sql = "SELECT * FROM Packages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPackageType = _cursor.getColumnIndexOrThrow("packageType");
      final List<Package> _result = new ArrayList<Package>(_cursor.getCount());
      // Each row is rebuilt by reading the name, converting the stored type string back to a
      // PackageType, and passing both to the constructor.
      while(_cursor.moveToNext()) {
        final Package _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final PackageType _tmpPackageType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfPackageType);
        _tmpPackageType = __typesConverter.toPackageType(_tmp);
        _item = new Package(_tmpName,_tmpPackageType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
