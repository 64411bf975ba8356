package com.dravelix.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.annotation.processing.Generated;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class InterruptedCallDao_Impl implements InterruptedCallDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<InterruptedCallEntity> __insertionAdapterOfInterruptedCallEntity;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public InterruptedCallDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInterruptedCallEntity = new EntityInsertionAdapter<InterruptedCallEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `interrupted_call` (`ownerUserId`,`callId`,`peerId`,`peerName`,`isIncoming`,`lastProtocolLabel`,`interruptedAtMs`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InterruptedCallEntity entity) {
        if (entity.getOwnerUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerUserId());
        }
        if (entity.getCallId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCallId());
        }
        if (entity.getPeerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPeerId());
        }
        if (entity.getPeerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPeerName());
        }
        final int _tmp = entity.isIncoming() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getLastProtocolLabel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLastProtocolLabel());
        }
        statement.bindLong(7, entity.getInterruptedAtMs());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM interrupted_call WHERE ownerUserId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object set(final InterruptedCallEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfInterruptedCallEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final String ownerUserId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        int _argIndex = 1;
        if (ownerUserId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, ownerUserId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String ownerUserId,
      final Continuation<? super InterruptedCallEntity> $completion) {
    final String _sql = "SELECT * FROM interrupted_call WHERE ownerUserId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InterruptedCallEntity>() {
      @Override
      @Nullable
      public InterruptedCallEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
          final int _cursorIndexOfCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "callId");
          final int _cursorIndexOfPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "peerId");
          final int _cursorIndexOfPeerName = CursorUtil.getColumnIndexOrThrow(_cursor, "peerName");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfLastProtocolLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "lastProtocolLabel");
          final int _cursorIndexOfInterruptedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "interruptedAtMs");
          final InterruptedCallEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerUserId;
            if (_cursor.isNull(_cursorIndexOfOwnerUserId)) {
              _tmpOwnerUserId = null;
            } else {
              _tmpOwnerUserId = _cursor.getString(_cursorIndexOfOwnerUserId);
            }
            final String _tmpCallId;
            if (_cursor.isNull(_cursorIndexOfCallId)) {
              _tmpCallId = null;
            } else {
              _tmpCallId = _cursor.getString(_cursorIndexOfCallId);
            }
            final String _tmpPeerId;
            if (_cursor.isNull(_cursorIndexOfPeerId)) {
              _tmpPeerId = null;
            } else {
              _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
            }
            final String _tmpPeerName;
            if (_cursor.isNull(_cursorIndexOfPeerName)) {
              _tmpPeerName = null;
            } else {
              _tmpPeerName = _cursor.getString(_cursorIndexOfPeerName);
            }
            final boolean _tmpIsIncoming;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp != 0;
            final String _tmpLastProtocolLabel;
            if (_cursor.isNull(_cursorIndexOfLastProtocolLabel)) {
              _tmpLastProtocolLabel = null;
            } else {
              _tmpLastProtocolLabel = _cursor.getString(_cursorIndexOfLastProtocolLabel);
            }
            final long _tmpInterruptedAtMs;
            _tmpInterruptedAtMs = _cursor.getLong(_cursorIndexOfInterruptedAtMs);
            _result = new InterruptedCallEntity(_tmpOwnerUserId,_tmpCallId,_tmpPeerId,_tmpPeerName,_tmpIsIncoming,_tmpLastProtocolLabel,_tmpInterruptedAtMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
