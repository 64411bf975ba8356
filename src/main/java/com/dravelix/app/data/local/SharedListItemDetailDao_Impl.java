/*
 * Stores and reads per-user JSON detail records for shared list items in the
 * shared_list_item_details table through Room, exposing both operations as suspending calls.
 * upsert writes one entity inside a transaction. Because the statement is INSERT OR REPLACE, a row
 * that clashes on a unique or primary key is replaced rather than rejected. get binds owner and
 * item ids into a one-row SELECT and maps that row back into an entity, or returns null when none
 * matches.
 */
package com.dravelix.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SharedListItemDetailDao_Impl implements SharedListItemDetailDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SharedListItemDetailEntity> __insertionAdapterOfSharedListItemDetailEntity;

  public SharedListItemDetailDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSharedListItemDetailEntity = new EntityInsertionAdapter<SharedListItemDetailEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `shared_list_item_details` (`ownerUserId`,`itemId`,`json`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final SharedListItemDetailEntity entity) {
        // Columns bind by position in the order of the INSERT list (1 owner, 2 item, 3 json), and
        // a null value binds SQL NULL instead of reaching bindString.
        if (entity.getOwnerUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerUserId());
        }
        if (entity.getItemId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getItemId());
        }
        if (entity.getJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getJson());
        }
      }
    };
  }

  @Override
  public Object upsert(final SharedListItemDetailEntity entity,
      final Continuation<? super Unit> $completion) {
    // The true flag tells Room to run the callable on its transaction executor; the begin and end
    // calls below frame the single insert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSharedListItemDetailEntity.insert(entity);
          // Only this call marks the work for commit; if insert throws, this line is skipped and
          // endTransaction in the finally block rolls the insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String ownerUserId, final String itemId,
      final Continuation<? super SharedListItemDetailEntity> $completion) {
    final String _sql = "SELECT * FROM shared_list_item_details WHERE ownerUserId = ? AND itemId = ? LIMIT 1";
    // Takes a pooled statement with two argument slots, which the finally block inside the
    // callable releases once the query is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id binds NULL, and since ownerUserId = NULL is never true in SQL, such a call finds
    // no row and returns null.
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    // Lets cancelling the calling coroutine abort the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SharedListItemDetailEntity>() {
      @Override
      public SharedListItemDetailEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name rather than assumed from SELECT *, and a missing
          // column throws instead of reading the wrong field.
          final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final SharedListItemDetailEntity _result;
          // LIMIT 1 leaves zero or one row; on an empty cursor moveToFirst is false and the result
          // is null.
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerUserId;
            if (_cursor.isNull(_cursorIndexOfOwnerUserId)) {
              _tmpOwnerUserId = null;
            } else {
              _tmpOwnerUserId = _cursor.getString(_cursorIndexOfOwnerUserId);
            }
            final String _tmpItemId;
            if (_cursor.isNull(_cursorIndexOfItemId)) {
              _tmpItemId = null;
            } else {
              _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
            }
            final String _tmpJson;
            if (_cursor.isNull(_cursorIndexOfJson)) {
              _tmpJson = null;
            } else {
              _tmpJson = _cursor.getString(_cursorIndexOfJson);
            }
            _result = new SharedListItemDetailEntity(_tmpOwnerUserId,_tmpItemId,_tmpJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Runs on every path, including a mapping error, so the cursor is closed and the
          // statement goes back to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because all three columns are plain Strings that SQLite stores directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
