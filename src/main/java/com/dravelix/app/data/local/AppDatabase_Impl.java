package com.dravelix.app.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile SharedListItemDetailDao _sharedListItemDetailDao;

  private volatile InterruptedCallDao _interruptedCallDao;

  private volatile CallHistoryDao _callHistoryDao;

  private volatile ChatMessageDao _chatMessageDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `shared_list_item_details` (`ownerUserId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`ownerUserId`, `itemId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `interrupted_call` (`ownerUserId` TEXT NOT NULL, `callId` TEXT NOT NULL, `peerId` TEXT, `peerName` TEXT, `isIncoming` INTEGER NOT NULL, `lastProtocolLabel` TEXT, `interruptedAtMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `call_history_entity` (`ownerUserId` TEXT NOT NULL, `peerId` TEXT NOT NULL, `id` TEXT NOT NULL, `callId` TEXT NOT NULL, `callerId` TEXT NOT NULL, `calleeId` TEXT NOT NULL, `callerName` TEXT, `callerEmail` TEXT, `calleeName` TEXT, `calleeEmail` TEXT, `startedAt` TEXT, `endedAt` TEXT, `durationSeconds` INTEGER NOT NULL, `translationDurationSeconds` INTEGER NOT NULL, `wasDelivered` INTEGER NOT NULL, `connectionProtocol` TEXT, `finalStatus` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_entity_ownerUserId_peerId` ON `call_history_entity` (`ownerUserId`, `peerId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`ownerUserId` TEXT NOT NULL, `peerId` TEXT NOT NULL, `id` TEXT NOT NULL, `type` TEXT NOT NULL, `senderId` TEXT, `receiverId` TEXT, `messageText` TEXT, `imageUrl` TEXT, `imageSizeBytes` INTEGER, `createdAt` TEXT, `isDelivered` INTEGER NOT NULL, `deliveredAt` TEXT, `isRead` INTEGER NOT NULL, `readAt` TEXT, `callId` TEXT, `direction` TEXT, `outcome` TEXT, `durationSeconds` INTEGER NOT NULL, `sharedListId` TEXT, `sharedListTitle` TEXT, `sharedListTotalItems` INTEGER, `sharedListCheckedItems` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId_peerId_createdAt` ON `chat_messages` (`ownerUserId`, `peerId`, `createdAt`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f13946c30e62f2babfd383e9943a7c7')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `shared_list_item_details`");
        db.execSQL("DROP TABLE IF EXISTS `interrupted_call`");
        db.execSQL("DROP TABLE IF EXISTS `call_history_entity`");
        db.execSQL("DROP TABLE IF EXISTS `chat_messages`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsSharedListItemDetails = new HashMap<String, TableInfo.Column>(3);
        _columnsSharedListItemDetails.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedListItemDetails.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSharedListItemDetails.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSharedListItemDetails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSharedListItemDetails = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSharedListItemDetails = new TableInfo("shared_list_item_details", _columnsSharedListItemDetails, _foreignKeysSharedListItemDetails, _indicesSharedListItemDetails);
        final TableInfo _existingSharedListItemDetails = TableInfo.read(db, "shared_list_item_details");
        if (!_infoSharedListItemDetails.equals(_existingSharedListItemDetails)) {
          return new RoomOpenHelper.ValidationResult(false, "shared_list_item_details(com.dravelix.app.data.local.SharedListItemDetailEntity).\n"
                  + " Expected:\n" + _infoSharedListItemDetails + "\n"
                  + " Found:\n" + _existingSharedListItemDetails);
        }
        final HashMap<String, TableInfo.Column> _columnsInterruptedCall = new HashMap<String, TableInfo.Column>(7);
        _columnsInterruptedCall.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterruptedCall.put("callId", new TableInfo.Column("callId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterruptedCall.put("peerId", new TableInfo.Column("peerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterruptedCall.put("peerName", new TableInfo.Column("peerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterruptedCall.put("isIncoming", new TableInfo.Column("isIncoming", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterruptedCall.put("lastProtocolLabel", new TableInfo.Column("lastProtocolLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterruptedCall.put("interruptedAtMs", new TableInfo.Column("interruptedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInterruptedCall = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInterruptedCall = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInterruptedCall = new TableInfo("interrupted_call", _columnsInterruptedCall, _foreignKeysInterruptedCall, _indicesInterruptedCall);
        final TableInfo _existingInterruptedCall = TableInfo.read(db, "interrupted_call");
        if (!_infoInterruptedCall.equals(_existingInterruptedCall)) {
          return new RoomOpenHelper.ValidationResult(false, "interrupted_call(com.dravelix.app.data.local.InterruptedCallEntity).\n"
                  + " Expected:\n" + _infoInterruptedCall + "\n"
                  + " Found:\n" + _existingInterruptedCall);
        }
        final HashMap<String, TableInfo.Column> _columnsCallHistoryEntity = new HashMap<String, TableInfo.Column>(17);
        _columnsCallHistoryEntity.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("peerId", new TableInfo.Column("peerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("callId", new TableInfo.Column("callId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("callerId", new TableInfo.Column("callerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("calleeId", new TableInfo.Column("calleeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("callerName", new TableInfo.Column("callerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("callerEmail", new TableInfo.Column("callerEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("calleeName", new TableInfo.Column("calleeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("calleeEmail", new TableInfo.Column("calleeEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("startedAt", new TableInfo.Column("startedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("endedAt", new TableInfo.Column("endedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("translationDurationSeconds", new TableInfo.Column("translationDurationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("wasDelivered", new TableInfo.Column("wasDelivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("connectionProtocol", new TableInfo.Column("connectionProtocol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistoryEntity.put("finalStatus", new TableInfo.Column("finalStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallHistoryEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallHistoryEntity = new HashSet<TableInfo.Index>(1);
        _indicesCallHistoryEntity.add(new TableInfo.Index("index_call_history_entity_ownerUserId_peerId", false, Arrays.asList("ownerUserId", "peerId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCallHistoryEntity = new TableInfo("call_history_entity", _columnsCallHistoryEntity, _foreignKeysCallHistoryEntity, _indicesCallHistoryEntity);
        final TableInfo _existingCallHistoryEntity = TableInfo.read(db, "call_history_entity");
        if (!_infoCallHistoryEntity.equals(_existingCallHistoryEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "call_history_entity(com.dravelix.app.data.local.CallHistoryEntity).\n"
                  + " Expected:\n" + _infoCallHistoryEntity + "\n"
                  + " Found:\n" + _existingCallHistoryEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatMessages = new HashMap<String, TableInfo.Column>(22);
        _columnsChatMessages.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("peerId", new TableInfo.Column("peerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderId", new TableInfo.Column("senderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("receiverId", new TableInfo.Column("receiverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("messageText", new TableInfo.Column("messageText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("imageSizeBytes", new TableInfo.Column("imageSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("isDelivered", new TableInfo.Column("isDelivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("deliveredAt", new TableInfo.Column("deliveredAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("readAt", new TableInfo.Column("readAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("callId", new TableInfo.Column("callId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("direction", new TableInfo.Column("direction", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("outcome", new TableInfo.Column("outcome", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("sharedListId", new TableInfo.Column("sharedListId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("sharedListTitle", new TableInfo.Column("sharedListTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("sharedListTotalItems", new TableInfo.Column("sharedListTotalItems", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("sharedListCheckedItems", new TableInfo.Column("sharedListCheckedItems", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessages = new HashSet<TableInfo.Index>(1);
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_ownerUserId_peerId_createdAt", false, Arrays.asList("ownerUserId", "peerId", "createdAt"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoChatMessages = new TableInfo("chat_messages", _columnsChatMessages, _foreignKeysChatMessages, _indicesChatMessages);
        final TableInfo _existingChatMessages = TableInfo.read(db, "chat_messages");
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_messages(com.dravelix.app.data.local.ChatMessageEntity).\n"
                  + " Expected:\n" + _infoChatMessages + "\n"
                  + " Found:\n" + _existingChatMessages);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0f13946c30e62f2babfd383e9943a7c7", "6150323775e2b7571faf9e2cd39651f2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "shared_list_item_details","interrupted_call","call_history_entity","chat_messages");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `shared_list_item_details`");
      _db.execSQL("DELETE FROM `interrupted_call`");
      _db.execSQL("DELETE FROM `call_history_entity`");
      _db.execSQL("DELETE FROM `chat_messages`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SharedListItemDetailDao.class, SharedListItemDetailDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InterruptedCallDao.class, InterruptedCallDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CallHistoryDao.class, CallHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChatMessageDao.class, ChatMessageDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public SharedListItemDetailDao sharedListItemDetailDao() {
    if (_sharedListItemDetailDao != null) {
      return _sharedListItemDetailDao;
    } else {
      synchronized(this) {
        if(_sharedListItemDetailDao == null) {
          _sharedListItemDetailDao = new SharedListItemDetailDao_Impl(this);
        }
        return _sharedListItemDetailDao;
      }
    }
  }

  @Override
  public InterruptedCallDao interruptedCallDao() {
    if (_interruptedCallDao != null) {
      return _interruptedCallDao;
    } else {
      synchronized(this) {
        if(_interruptedCallDao == null) {
          _interruptedCallDao = new InterruptedCallDao_Impl(this);
        }
        return _interruptedCallDao;
      }
    }
  }

  @Override
  public CallHistoryDao callHistoryDao() {
    if (_callHistoryDao != null) {
      return _callHistoryDao;
    } else {
      synchronized(this) {
        if(_callHistoryDao == null) {
          _callHistoryDao = new CallHistoryDao_Impl(this);
        }
        return _callHistoryDao;
      }
    }
  }

  @Override
  public ChatMessageDao chatMessageDao() {
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }
}
