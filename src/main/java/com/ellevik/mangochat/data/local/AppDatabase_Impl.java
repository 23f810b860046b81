/*
 * Supplies the concrete Room database for a single `messages` table, opened at schema version 3.
 * createOpenHelper builds the SQLite opener, whose delegate creates, drops, opens and validates
 * that table. The invalidation tracker watches the same table, so observers learn of writes made
 * through the DAO. onOpen stores the live database on the base class before it starts the tracker
 * and runs callbacks. The DAO is created once per database instance and shares this object's
 * connection and transactions, and the converter, migration-spec and auto-migration lookups all
 * return empty collections.
 */
package com.ellevik.mangochat.data.local;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation holding the {@code messages} table, validated against
 * {@link MessageEntity}.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unsynchronized first check in messageDao sees a fully built instance that
  // another thread published.
  private volatile MessageDao messageDaoInstance;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // RoomOpenHelper checks the file's stored version and identity against the version 3 and the
    // two hash strings passed at the end of this call, and from that decides whether to create,
    // migrate or reject the database.
    final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config,
        new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Every column is NOT NULL, so each entity field must carry a value, and id is the only
        // primary key, which makes id the key that the DAO's insert-or-replace matches on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `text` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileUrl` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `senderName` TEXT NOT NULL, `senderAvatar` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // A non-unique index on chatId backs the per-chat filter that each DAO query and statement
        // uses.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId` ON `messages` (`chatId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash, which must equal the hash passed to RoomOpenHelper
        // below, or the next open treats the schema as changed.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '51cde73796d86bd18790359cae42b30c')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the messages table is dropped, and registered callbacks are then told that a
        // destructive migration happened, since every stored message is gone.
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (RoomDatabase.Callback callback : AppDatabase_Impl.this.mCallbacks) {
            callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (RoomDatabase.Callback callback : AppDatabase_Impl.this.mCallbacks) {
            callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Assigned before the tracker setup and the callbacks because both reach the open database
        // through the base class.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (RoomDatabase.Callback callback : AppDatabase_Impl.this.mCallbacks) {
            callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected layout: each column is not null, id has primary-key position 1, the rest have
        // 0, and none has a default. It must match createAllTables exactly, index included, or
        // validation fails.
        final HashMap<String, TableInfo.Column> columns = new HashMap<>(13);
        columns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        columns.put("chatId", new TableInfo.Column("chatId", "TEXT", true, 0, null, 1));
        columns.put("senderId", new TableInfo.Column("senderId", "TEXT", true, 0, null, 1));
        columns.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
        columns.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1));
        columns.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, 1));
        columns.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1));
        columns.put("fileUrl", new TableInfo.Column("fileUrl", "TEXT", true, 0, null, 1));
        columns.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, 1));
        columns.put("createdAtMillis",
            new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, 1));
        columns.put("senderName", new TableInfo.Column("senderName", "TEXT", true, 0, null, 1));
        columns.put("senderAvatar", new TableInfo.Column("senderAvatar", "TEXT", true, 0, null, 1));
        columns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
        final HashSet<TableInfo.Index> indices = new HashSet<>(1);
        indices.add(new TableInfo.Index("index_messages_chatId", false, Arrays.asList("chatId"),
            Arrays.asList("ASC")));
        final TableInfo expected =
            new TableInfo("messages", columns, foreignKeys, indices);
        final TableInfo existing = TableInfo.read(db, "messages");
        // A mismatch, such as a missing senderAvatar column, returns false with both layouts in
        // the message, so the database is not opened with the wrong shape.
        if (!expected.equals(existing)) {
          return new RoomOpenHelper.ValidationResult(false, "messages(com.ellevik.mangochat.data.local.MessageEntity).\n"
              + " Expected:\n" + expected + "\n"
              + " Found:\n" + existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "51cde73796d86bd18790359cae42b30c", "dda14f6b8748f29abd032d1490b808ee");
    // The configuration's factory builds the real opener from the database name and the callback
    // above.
    final SupportSQLiteOpenHelper.Configuration sqliteConfig =
        SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build();
    return config.sqliteOpenHelperFactory.create(sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<>(0);
    final HashMap<String, Set<String>> viewTables = new HashMap<>(0);
    // There are no shadow tables or views, so only writes to messages notify observers.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "messages");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase writableDb = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      writableDb.execSQL("DELETE FROM `messages`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, so deleted pages are flushed out of the write-ahead log
      // before compaction.
      writableDb.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this step is skipped when the caller still
      // holds an outer one; the rows are then deleted, but the file is not compacted.
      if (!writableDb.inTransaction()) {
        writableDb.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> typeConvertersMap = new HashMap<>();
    // MessageDao needs no type converters, so its entry maps to an empty list.
    typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    return typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are defined, which matches the empty spec set above.
    return new ArrayList<>();
  }

  @Override
  public MessageDao messageDao() {
    // Fast path with no lock once the DAO exists; the synchronized block checks again so that two
    // racing callers still receive one shared instance.
    if (messageDaoInstance != null) {
      return messageDaoInstance;
    }
    synchronized (this) {
      if (messageDaoInstance == null) {
        messageDaoInstance = new MessageDao_Impl(this);
      }
      return messageDaoInstance;
    }
  }
}
