/*
 * Keeps a queue of audio resources in the AudioQueue table. createOrUpdate writes a row from a
 * resource's creation date and id, getFirst reads back the oldest row, and delete removes rows by
 * resource id. The two adapters built in the constructor supply each write's SQL and bind entity
 * fields in placeholder order. Each write runs in its own transaction on the shared RoomDatabase,
 * and dates pass through one TypesConverter as long values in both directions.
 */
package io.bradetra.test.database.daos;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.bradetra.test.database.converters.TypesConverter;
import io.bradetra.test.database.entities.AudioResource;

import java.util.Date;

public class AudioQueueDao_Impl implements AudioQueueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAudioResource;

  private final TypesConverter __typesConverter = new TypesConverter();

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAudioResource;

  public AudioQueueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioResource = new EntityInsertionAdapter<AudioResource>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that collides on a uniqueness constraint overwrite the existing
        // one instead of failing, so calling createOrUpdate again for the same resource rewrites
        // it.
        return "INSERT OR REPLACE INTO `AudioQueue`(`creationDate`,`audioResourceId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioResource value) {
        // Placeholder 1 is creationDate and 2 is audioResourceId, matching the column order in the
        // INSERT text; changing one side without the other swaps the stored values.
        stmt.bindLong(1, __typesConverter.fromDate(value.getCreationDate()));
        stmt.bindLong(2, value.getAudioResourceId());
      }
    };
    this.__deletionAdapterOfAudioResource = new EntityDeletionOrUpdateAdapter<AudioResource>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AudioQueue` WHERE `audioResourceId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioResource value) {
        stmt.bindLong(1, value.getAudioResourceId());
      }
    };
  }

  @Override
  public void createOrUpdate(final AudioResource value) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfAudioResource.insert(value);
      // Marking success before endTransaction commits the insert; if insert throws, this line is
      // skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AudioResource value) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfAudioResource.handle(value);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AudioResource getFirst() {
    // Ascending creation date with LIMIT 1 picks the oldest entry: with rows dated 100 and 200,
    // the one at 100 is returned, and an empty queue gives null.
    final String _sql = "SELECT * FROM AudioQueue ORDER BY creationDate ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creationDate");
      final int _cursorIndexOfAudioResourceId = _cursor.getColumnIndexOrThrow("audioResourceId");
      final AudioResource _result;
      if(_cursor.moveToFirst()) {
        final int _tmpAudioResourceId;
        _tmpAudioResourceId = _cursor.getInt(_cursorIndexOfAudioResourceId);
        _result = new AudioResource(_tmpAudioResourceId);
        final Date _tmpCreationDate;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        _tmpCreationDate = __typesConverter.toDate(_tmp);
        _result.setCreationDate(_tmpCreationDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on both the return and the exception path, so the cursor is closed and the pooled
      // query is handed back.
      _cursor.close();
      _statement.release();
    }
  }
}
