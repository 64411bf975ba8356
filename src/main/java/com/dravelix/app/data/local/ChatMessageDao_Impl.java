package com.dravelix.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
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
public final class ChatMessageDao_Impl implements ChatMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChatMessageEntity> __insertionAdapterOfChatMessageEntity;

  public ChatMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessageEntity = new EntityInsertionAdapter<ChatMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `chat_messages` (`ownerUserId`,`peerId`,`id`,`type`,`senderId`,`receiverId`,`messageText`,`imageUrl`,`imageSizeBytes`,`createdAt`,`isDelivered`,`deliveredAt`,`isRead`,`readAt`,`callId`,`direction`,`outcome`,`durationSeconds`,`sharedListId`,`sharedListTitle`,`sharedListTotalItems`,`sharedListCheckedItems`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChatMessageEntity entity) {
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
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getType());
        }
        if (entity.getSenderId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderId());
        }
        if (entity.getReceiverId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getReceiverId());
        }
        if (entity.getMessageText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMessageText());
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getImageUrl());
        }
        if (entity.getImageSizeBytes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getImageSizeBytes());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCreatedAt());
        }
        final int _tmp = entity.isDelivered() ? 1 : 0;
        statement.bindLong(11, _tmp);
        if (entity.getDeliveredAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDeliveredAt());
        }
        final int _tmp_1 = entity.isRead() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        if (entity.getReadAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getReadAt());
        }
        if (entity.getCallId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCallId());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getDirection());
        }
        if (entity.getOutcome() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getOutcome());
        }
        statement.bindLong(18, entity.getDurationSeconds());
        if (entity.getSharedListId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getSharedListId());
        }
        if (entity.getSharedListTitle() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getSharedListTitle());
        }
        if (entity.getSharedListTotalItems() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getSharedListTotalItems());
        }
        if (entity.getSharedListCheckedItems() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getSharedListCheckedItems());
        }
      }
    };
  }

  @Override
  public Object upsertAll(final List<ChatMessageEntity> messages,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatMessageEntity.insert(messages);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object recentForPeer(final String ownerUserId, final String peerId, final int limit,
      final Continuation<? super List<ChatMessageEntity>> $completion) {
    final String _sql = "SELECT * FROM chat_messages WHERE ownerUserId = ? AND peerId = ? ORDER BY createdAt DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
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
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChatMessageEntity>>() {
      @Override
      @NonNull
      public List<ChatMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
          final int _cursorIndexOfPeerId = CursorUtil.getColumnIndexOrThrow(_cursor, "peerId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageText = CursorUtil.getColumnIndexOrThrow(_cursor, "messageText");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfImageSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "imageSizeBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfIsDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelivered");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readAt");
          final int _cursorIndexOfCallId = CursorUtil.getColumnIndexOrThrow(_cursor, "callId");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfSharedListId = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedListId");
          final int _cursorIndexOfSharedListTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedListTitle");
          final int _cursorIndexOfSharedListTotalItems = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedListTotalItems");
          final int _cursorIndexOfSharedListCheckedItems = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedListCheckedItems");
          final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatMessageEntity _item;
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
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final String _tmpMessageText;
            if (_cursor.isNull(_cursorIndexOfMessageText)) {
              _tmpMessageText = null;
            } else {
              _tmpMessageText = _cursor.getString(_cursorIndexOfMessageText);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final Integer _tmpImageSizeBytes;
            if (_cursor.isNull(_cursorIndexOfImageSizeBytes)) {
              _tmpImageSizeBytes = null;
            } else {
              _tmpImageSizeBytes = _cursor.getInt(_cursorIndexOfImageSizeBytes);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            final boolean _tmpIsDelivered;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDelivered);
            _tmpIsDelivered = _tmp != 0;
            final String _tmpDeliveredAt;
            if (_cursor.isNull(_cursorIndexOfDeliveredAt)) {
              _tmpDeliveredAt = null;
            } else {
              _tmpDeliveredAt = _cursor.getString(_cursorIndexOfDeliveredAt);
            }
            final boolean _tmpIsRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_1 != 0;
            final String _tmpReadAt;
            if (_cursor.isNull(_cursorIndexOfReadAt)) {
              _tmpReadAt = null;
            } else {
              _tmpReadAt = _cursor.getString(_cursorIndexOfReadAt);
            }
            final String _tmpCallId;
            if (_cursor.isNull(_cursorIndexOfCallId)) {
              _tmpCallId = null;
            } else {
              _tmpCallId = _cursor.getString(_cursorIndexOfCallId);
            }
            final String _tmpDirection;
            if (_cursor.isNull(_cursorIndexOfDirection)) {
              _tmpDirection = null;
            } else {
              _tmpDirection = _cursor.getString(_cursorIndexOfDirection);
            }
            final String _tmpOutcome;
            if (_cursor.isNull(_cursorIndexOfOutcome)) {
              _tmpOutcome = null;
            } else {
              _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            }
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            final String _tmpSharedListId;
            if (_cursor.isNull(_cursorIndexOfSharedListId)) {
              _tmpSharedListId = null;
            } else {
              _tmpSharedListId = _cursor.getString(_cursorIndexOfSharedListId);
            }
            final String _tmpSharedListTitle;
            if (_cursor.isNull(_cursorIndexOfSharedListTitle)) {
              _tmpSharedListTitle = null;
            } else {
              _tmpSharedListTitle = _cursor.getString(_cursorIndexOfSharedListTitle);
            }
            final Integer _tmpSharedListTotalItems;
            if (_cursor.isNull(_cursorIndexOfSharedListTotalItems)) {
              _tmpSharedListTotalItems = null;
            } else {
              _tmpSharedListTotalItems = _cursor.getInt(_cursorIndexOfSharedListTotalItems);
            }
            final Integer _tmpSharedListCheckedItems;
            if (_cursor.isNull(_cursorIndexOfSharedListCheckedItems)) {
              _tmpSharedListCheckedItems = null;
            } else {
              _tmpSharedListCheckedItems = _cursor.getInt(_cursorIndexOfSharedListCheckedItems);
            }
            _item = new ChatMessageEntity(_tmpOwnerUserId,_tmpPeerId,_tmpId,_tmpType,_tmpSenderId,_tmpReceiverId,_tmpMessageText,_tmpImageUrl,_tmpImageSizeBytes,_tmpCreatedAt,_tmpIsDelivered,_tmpDeliveredAt,_tmpIsRead,_tmpReadAt,_tmpCallId,_tmpDirection,_tmpOutcome,_tmpDurationSeconds,_tmpSharedListId,_tmpSharedListTitle,_tmpSharedListTotalItems,_tmpSharedListCheckedItems);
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

  @Override
  public Object deleteByIds(final String ownerUserId, final List<String> ids,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM chat_messages WHERE ownerUserId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        if (ownerUserId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, ownerUserId);
        }
        _argIndex = 2;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
