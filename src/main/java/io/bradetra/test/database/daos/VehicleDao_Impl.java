/*
 * Room-style data access for the `Vehicles` table, sharing the one `RoomDatabase` passed to the
 * constructor. The constructor builds an insertion adapter holding an INSERT OR REPLACE statement
 * and the rules for binding a `Vehicle` to it. `createOrUpdate` runs that adapter inside a
 * transaction. `get` runs a parameterised select keyed on beacon address and VIN, then maps the
 * first row to a `Vehicle`.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.bradetra.test.database.entities.Vehicle;

public class VehicleDao_Impl implements VehicleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfVehicle;

  public VehicleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the three `Vehicle` fields to placeholders 1–3 in the column order of the query. Each
    // field is null-checked, so a missing value is bound as SQL NULL instead of being handed to
    // `bindString`.
    this.__insertionAdapterOfVehicle = new EntityInsertionAdapter<Vehicle>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a conflict on a unique or primary key column replace the existing row
        // instead of failing, which is what lets a single insert act as create or update.
        return "INSERT OR REPLACE INTO `Vehicles`(`beaconAddress`,`vinValue`,`description`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Vehicle value) {
        if (value.getBeaconAddress() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBeaconAddress());
        }
        if (value.getVinValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVinValue());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
      }
    };
  }

  @Override
  public void createOrUpdate(Vehicle vehicle) {
    // `setTransactionSuccessful` is reached only if the insert returns normally; if it throws,
    // `endTransaction` in the finally block ends the transaction without committing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVehicle.insert(vehicle);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Vehicle get(String beaconAddress, String vinNumber) {
    final String _sql = "SELECT * FROM Vehicles WHERE beaconAddress = ? AND vinValue = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument is bound as NULL, and in SQL `= NULL` never matches, so a null beacon
    // address or VIN makes this query return no row and the method return null.
    if (beaconAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, beaconAddress);
    }
    _argIndex = 2;
    if (vinNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vinNumber);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBeaconAddress = _cursor.getColumnIndexOrThrow("beaconAddress");
      final int _cursorIndexOfVinValue = _cursor.getColumnIndexOrThrow("vinValue");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final Vehicle _result;
      // Only the first row is read, so extra matching rows are ignored; an empty result gives
      // null.
      if(_cursor.moveToFirst()) {
        final String _tmpBeaconAddress;
        _tmpBeaconAddress = _cursor.getString(_cursorIndexOfBeaconAddress);
        final String _tmpVinValue;
        _tmpVinValue = _cursor.getString(_cursorIndexOfVinValue);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _result = new Vehicle(_tmpBeaconAddress,_tmpVinValue,_tmpDescription);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when a column lookup throws,
      // so neither is left open.
      _cursor.close();
      _statement.release();
    }
  }
}
