/*
 * Implements the message DAO over the `messages` table by wrapping each suspend method's work in a
 * Callable that CoroutinesRoom.execute runs; writes pass true and reads pass false with a
 * cancellation signal. One insertion adapter and two shared prepared statements are built in the
 * constructor and reused on every call, so their compiled SQL is kept for the life of the DAO.
 * Each write runs between db.beginTransaction and endTransaction, so a failure part way through
 * rolls the work back. Reads look up cursor columns by name and build each MessageEntity through
 * its thirteen-argument constructor, in the same field order the insert binds.
 */
package com.ellevik.mangochat.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of {@link MessageDao} backed by the {@code messages} table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // Shared with AppDatabase_Impl, which passes itself in, and every transaction and query here
  // goes through it, so the invalidation tracker sees these writes.
  private final RoomDatabase db;

  // Writes with INSERT OR REPLACE, so a message whose id already exists overwrites the stored row
  // instead of failing.
  private final EntityInsertionAdapter<MessageEntity> insertionAdapterOfMessageEntity;

  private final SharedSQLiteStatement preparedStmtOfClearChat;

  private final SharedSQLiteStatement preparedStmtOfMarkRead;

  public MessageDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `messages` (`id`,`chatId`,`senderId`,`text`,`imageUrl`,`fileName`,`fileSize`,`fileUrl`,`createdAt`,`createdAtMillis`,`senderName`,`senderAvatar`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final MessageEntity entity) {
        // Placeholders are 1-based and follow the column list in createQuery, and every text
        // column is NOT NULL in the schema, so each getter must supply a string.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getChatId());
        statement.bindString(3, entity.getSenderId());
        statement.bindString(4, entity.getText());
        statement.bindString(5, entity.getImageUrl());
        statement.bindString(6, entity.getFileName());
        statement.bindLong(7, entity.getFileSize());
        statement.bindString(8, entity.getFileUrl());
        statement.bindString(9, entity.getCreatedAt());
        statement.bindLong(10, entity.getCreatedAtMillis());
        statement.bindString(11, entity.getSenderName());
        statement.bindString(12, entity.getSenderAvatar());
        statement.bindString(13, entity.getStatus());
      }
    };
    this.preparedStmtOfClearChat = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Removes every message in one chat, whatever its sender or status.
        final String _query = "DELETE FROM messages WHERE chatId = ?";
        return _query;
      }
    };
    this.preparedStmtOfMarkRead = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Only rows in the given chat from the given sender that are not yet read and were created
        // at or before the cutoff change. With a cutoff of 1000, a message at 1000 becomes read,
        // while one at 1001 keeps its status.
        final String _query = "UPDATE messages SET status = 'read' WHERE chatId = ? AND senderId = ? AND status != 'read' AND createdAtMillis <= ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<MessageEntity> messages,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this as a write for CoroutinesRoom. The explicit transaction makes the
    // list all-or-nothing: if one row fails, none are kept, and an empty list commits with no
    // change.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfMessageEntity.insert(messages);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final MessageEntity message,
      final Continuation<? super Unit> $completion) {
    // Same as insertAll but for one entity; a repeated id replaces the older row.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfMessageEntity.insert(message);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearChat(final String chatId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired before the transaction and released in the outer
        // finally, so it is handed back even when the delete throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfClearChat.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, chatId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfClearChat.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markRead(final String chatId, final String senderId, final long lastReadMillis,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Bind order matches the placeholders in the UPDATE: chat, then sender, then the
        // millisecond cutoff.
        final SupportSQLiteStatement _stmt = preparedStmtOfMarkRead.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, chatId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, senderId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lastReadMillis);
        try {
          db.beginTransaction();
          try {
            // The row count is discarded, so an update that changes nothing, for example when all
            // messages are already read, still commits normally.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfMarkRead.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByChat(final String chatId,
      final Continuation<? super List<MessageEntity>> $completion) {
    // Ordering by createdAtMillis returns the oldest message first; rows with equal millis come
    // back in no guaranteed order.
    final String _sql = "SELECT * FROM messages WHERE chatId = ? ORDER BY createdAtMillis ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, chatId);
    // Lets coroutine cancellation stop the running query, and the false flag means the read opens
    // no transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Columns are found by name, so the mapping does not depend on the table's column order; a
        // missing column throws.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chatId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUrl");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
          final int _cursorIndexOfSenderAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "senderAvatar");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          // Sized from the row count; a chatId with no messages yields an empty list rather than
          // null.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfChatId);
            final String _item_2;
            _item_2 = _cursor.getString(_cursorIndexOfSenderId);
            final String _item_3;
            _item_3 = _cursor.getString(_cursorIndexOfText);
            final String _item_4;
            _item_4 = _cursor.getString(_cursorIndexOfImageUrl);
            final String _item_5;
            _item_5 = _cursor.getString(_cursorIndexOfFileName);
            final long _item_6;
            _item_6 = _cursor.getLong(_cursorIndexOfFileSize);
            final String _item_7;
            _item_7 = _cursor.getString(_cursorIndexOfFileUrl);
            final String _item_8;
            _item_8 = _cursor.getString(_cursorIndexOfCreatedAt);
            final long _item_9;
            _item_9 = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final String _item_10;
            _item_10 = _cursor.getString(_cursorIndexOfSenderName);
            final String _item_11;
            _item_11 = _cursor.getString(_cursorIndexOfSenderAvatar);
            final String _item_12;
            _item_12 = _cursor.getString(_cursorIndexOfStatus);
            // The argument order must match MessageEntity's constructor: id, chatId, senderId,
            // text, imageUrl, fileName, fileSize, fileUrl, createdAt, createdAtMillis, senderName,
            // senderAvatar, status.
            _result.add(new MessageEntity(_item, _item_1, _item_2, _item_3, _item_4, _item_5, _item_6, _item_7, _item_8, _item_9, _item_10, _item_11, _item_12));
          }
          return _result;
        } finally {
          // The cursor is closed and the query released even if mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final String chatId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM messages WHERE chatId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, chatId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields a single row, so the fallback to 0 applies only when the cursor comes
          // back empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed, because every column maps to a String or a long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
