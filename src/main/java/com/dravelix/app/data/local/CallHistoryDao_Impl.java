package com.dravelix.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.annotation.processing.Generated;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class CallHistoryDao_Impl implements CallHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CallHistoryEntity> __insertionAdapterOfCallHistoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearForPeer;

  public CallHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallHistoryEntity = new EntityInsertionAdapter<CallHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `call_history_entity` (`ownerUserId`,`peerId`,`id`,`callId`,`callerId`,`calleeId`,`callerName`,`callerEmail`,`calleeName`,`calleeEmail`,`startedAt`,`endedAt`,`durationSeconds`,`translationDurationSeconds`,`wasDelivered`,`connectionProtocol`,`finalStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CallHistoryEntity entity) {
        if (entity.getOwnerUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerUserId());
        }
        if (entity.getPeerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPeerId());
        }
        if (entity.getId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getId());
        }
        if (entity.getCallId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCallId());
        }
        if (entity.getCallerId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCallerId());
        }
        if (entity.getCalleeId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCalleeId());
        }
        if (entity.getCallerName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCallerName());
        }
        if (entity.getCallerEmail() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCallerEmail());
        }
        if (entity.getCalleeName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCalleeName());
        }
        if (entity.getCalleeEmail() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCalleeEmail());
        }
        if (entity.getStartedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getStartedAt());
        }
        if (entity.getEndedAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getEndedAt());
        }
        statement.bindLong(13, entity.getDurationSeconds());
        statement.bindLong(14, entity.getTranslationDurationSeconds());
        final int _tmp = entity.getWasDelivered() ? 1 : 0;
        statement.bindLong(15, _tmp);
        if (entity.getConnectionProtocol() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getConnectionProtocol());
        }
        if (entity.getFinalStatus() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getFinalStatus());
        }
      }
    };
    this.__preparedStmtOfClearForPeer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM call_history_entity WHERE ownerUserId = ? AND peerId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsertAll(final List<CallHistoryEntity> entries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCallHistoryEntity.insert(entries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object replaceForPeer(final String ownerUserId, final String peerId,
      final List<CallHistoryEntity> entries, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> CallHistoryDao.DefaultImpls.replaceForPeer(CallHistoryDao_Impl.this, ownerUserId, peerId, entries, __cont), $completion);
  }

  @Override
  public Object clearForPeer(final String ownerUserId, final String peerId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearForPeer.acquire();
        int _argIndex = 1;
        if (ownerUserId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, ownerUserId);
        }
        _argIndex = 2;
        if (peerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, peerId);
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
          __preparedStmtOfClearForPeer.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object forPeer(final String ownerUserId, final String peerId,
      final Continuation<? super List<CallHistoryEntity>> $completion) {
    final String _sql = "SELECT * FROM call_history_entity WHERE ownerUserId = ? AND peerId = ? ORDER BY startedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (peerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, peerId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CallHistoryEntity>>() {
      @Override
      @NonNull
      public List<CallHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
          final int _cursorIndexOfPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "peerId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "callId");
          final int _cursorIndexOfCallerId = CursorUtil.getColumnIndexOrThrow(_cursor, "callerId");
          final int _cursorIndexOfCalleeId = CursorUtil.getColumnIndexOrThrow(_cursor, "calleeId");
          final int _cursorIndexOfCallerName = CursorUtil.getColumnIndexOrThrow(_cursor, "callerName");
          final int _cursorIndexOfCallerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "callerEmail");
          final int _cursorIndexOfCalleeName = CursorUtil.getColumnIndexOrThrow(_cursor, "calleeName");
          final int _cursorIndexOfCalleeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "calleeEmail");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAt");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfTranslationDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "translationDurationSeconds");
          final int _cursorIndexOfWasDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "wasDelivered");
          final int _cursorIndexOfConnectionProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionProtocol");
          final int _cursorIndexOfFinalStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "finalStatus");
          final List<CallHistoryEntity> _result = new ArrayList<CallHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CallHistoryEntity _item;
            final String _tmpOwnerUserId;
            if (_cursor.isNull(_cursorIndexOfOwnerUserId)) {
              _tmpOwnerUserId = null;
            } else {
              _tmpOwnerUserId = _cursor.getString(_cursorIndexOfOwnerUserId);
            }
            final String _tmpPeerId;
            if (_cursor.isNull(_cursorIndexOfPeerId)) {
              _tmpPeerId = null;
            } else {
              _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
            }
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpCallId;
            if (_cursor.isNull(_cursorIndexOfCallId)) {
              _tmpCallId = null;
            } else {
              _tmpCallId = _cursor.getString(_cursorIndexOfCallId);
            }
            final String _tmpCallerId;
            if (_cursor.isNull(_cursorIndexOfCallerId)) {
              _tmpCallerId = null;
            } else {
              _tmpCallerId = _cursor.getString(_cursorIndexOfCallerId);
            }
            final String _tmpCalleeId;
            if (_cursor.isNull(_cursorIndexOfCalleeId)) {
              _tmpCalleeId = null;
            } else {
              _tmpCalleeId = _cursor.getString(_cursorIndexOfCalleeId);
            }
            final String _tmpCallerName;
            if (_cursor.isNull(_cursorIndexOfCallerName)) {
              _tmpCallerName = null;
            } else {
              _tmpCallerName = _cursor.getString(_cursorIndexOfCallerName);
            }
            final String _tmpCallerEmail;
            if (_cursor.isNull(_cursorIndexOfCallerEmail)) {
              _tmpCallerEmail = null;
            } else {
              _tmpCallerEmail = _cursor.getString(_cursorIndexOfCallerEmail);
            }
            final String _tmpCalleeName;
            if (_cursor.isNull(_cursorIndexOfCalleeName)) {
              _tmpCalleeName = null;
            } else {
              _tmpCalleeName = _cursor.getString(_cursorIndexOfCalleeName);
            }
            final String _tmpCalleeEmail;
            if (_cursor.isNull(_cursorIndexOfCalleeEmail)) {
              _tmpCalleeEmail = null;
            } else {
              _tmpCalleeEmail = _cursor.getString(_cursorIndexOfCalleeEmail);
            }
            final String _tmpStartedAt;
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmpStartedAt = null;
            } else {
              _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
            }
            final String _tmpEndedAt;
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmpEndedAt = null;
            } else {
              _tmpEndedAt = _cursor.getString(_cursorIndexOfEndedAt);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final int _tmpTranslationDurationSeconds;
            _tmpTranslationDurationSeconds = _cursor.getInt(_cursorIndexOfTranslationDurationSeconds);
            final boolean _tmpWasDelivered;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfWasDelivered);
            _tmpWasDelivered = _tmp != 0;
            final String _tmpConnectionProtocol;
            if (_cursor.isNull(_cursorIndexOfConnectionProtocol)) {
              _tmpConnectionProtocol = null;
            } else {
              _tmpConnectionProtocol = _cursor.getString(_cursorIndexOfConnectionProtocol);
            }
            final String _tmpFinalStatus;
            if (_cursor.isNull(_cursorIndexOfFinalStatus)) {
              _tmpFinalStatus = null;
            } else {
              _tmpFinalStatus = _cursor.getString(_cursorIndexOfFinalStatus);
            }
            _item = new CallHistoryEntity(_tmpOwnerUserId,_tmpPeerId,_tmpId,_tmpCallId,_tmpCallerId,_tmpCalleeId,_tmpCallerName,_tmpCallerEmail,_tmpCalleeName,_tmpCalleeEmail,_tmpStartedAt,_tmpEndedAt,_tmpDurationSeconds,_tmpTranslationDurationSeconds,_tmpWasDelivered,_tmpConnectionProtocol,_tmpFinalStatus);
            _result.add(_item);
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
