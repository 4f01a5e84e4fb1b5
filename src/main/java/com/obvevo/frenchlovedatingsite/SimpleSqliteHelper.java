/*
 * Owns the local SQLite database of chat messages, conversations and name/value configs.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when DATABASE_VERSION is higher
 * than the stored version, and the upgrade drops and rebuilds everything. saveMessage keeps one
 * conversation row per peer username, links each new message to it by id, and moves the
 * conversation's updated_at to the message time.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SimpleSqliteHelper extends SQLiteOpenHelper {

    public static final String TABLE_MESSAGES = "messages";
    public static final String MESSAGE_ID = "_id";
    public static final String MESSAGE_FROM_USER = "from_user";
    public static final String MESSAGE_TEXT = "text";
    public static final String MESSAGE_CONVERSATION_WITH = "conversation_with";//for looking up by username
    public static final String MESSAGE_CONVERSATION_ID = "conversation_id"; //for convenience
    public static final String MESSAGE_UNIX_TIME = "unix_time";
    public static final String MESSAGE_IS_SEEN_BY_PERSON = "is_seen_by_person";
    public static final String MESSAGE_IS_SEEN_BY_SERVER = "is_seen_by_server";
    public static final String MESSAGE_UUID = "uuid";

    public static final String TABLE_CONVERSATIONS = "conversations";
    public static final String CONVERSATION_ID = "_id";
    public static final String CONVERSATION_WITH_USER = "with_user";
    public static final String CONVERSATION_UPDATED_AT = "updated_at";
    public static final String CONVERSATION_IS_SEEN = "is_seen";

    public static final String TABLE_CONFIGS = "configs";
    public static final String CONFIG_ID = "_id";
    public static final String CONFIG_NAME = "name";
    public static final String CONFIG_VALUE = "value";

    /**
     * In configs, name is required and, through the unique index made in onCreate, can appear only
     * once; value may be null.
     */
    private static final String TABLE_CREATE_CONFIGS =
            "create table "
                    + TABLE_CONFIGS
                    + "("+CONFIG_ID+" integer primary key autoincrement, "+CONFIG_NAME+" text not null,"+CONFIG_VALUE+" text  " +
                    ");";

    private static final String TABLE_CREATE_CONVERSATIONS =
            "create table "
                    + TABLE_CONVERSATIONS
                    + "("+CONVERSATION_ID+" integer primary key autoincrement, "+CONVERSATION_WITH_USER+" text,"+CONVERSATION_UPDATED_AT+" integer, "+CONVERSATION_IS_SEEN+" integer default 0  " +
                    ");";

    /**
     * unix_time defaults to the current epoch seconds when an insert leaves it out. uuid and both
     * seen flags are stored as text.
     */
    private static final String TABLE_CREATE_MESSAGES =
            "create table "
                    + TABLE_MESSAGES
                    + "("+MESSAGE_ID+" integer primary key autoincrement, "+MESSAGE_FROM_USER+" text,"+MESSAGE_TEXT+" text not null,"+MESSAGE_CONVERSATION_WITH+" text,"+MESSAGE_UNIX_TIME+" timestamp default (strftime('%s', 'now')),"+MESSAGE_CONVERSATION_ID+" integer,"+MESSAGE_UUID+" text,"+MESSAGE_IS_SEEN_BY_SERVER+" text,"+MESSAGE_IS_SEEN_BY_PERSON+" text " +
                    ");";

    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which wipes every table.
     */
    private static final int DATABASE_VERSION = 2;

    public SimpleSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE_MESSAGES);
        database.execSQL(TABLE_CREATE_CONVERSATIONS);
        database.execSQL(TABLE_CREATE_CONFIGS);
        // The unique index makes a second insert with an existing config name fail.
        database.execSQL("CREATE UNIQUE INDEX index_config  on configs ("+CONFIG_NAME+");");
        // This index lets a query filter by peer and order by time using one index. The uuid index
        // below serves lookups of single messages by uuid.
        database.execSQL("CREATE INDEX common_index_on_messages  on messages ("+MESSAGE_CONVERSATION_WITH+","+MESSAGE_UNIX_TIME+");");
        database.execSQL("CREATE INDEX uuid_index_on_messages  on messages ("+MESSAGE_UUID+");");
        database.execSQL("CREATE INDEX common_index_on_conversations  on conversations ("+CONVERSATION_WITH_USER+","+CONVERSATION_UPDATED_AT+");");
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SimpleSqliteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Dropping a table also drops its indexes, so onCreate can recreate them without a name
        // clash. IF EXISTS keeps the drop from failing when a table is missing.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIGS);
        onCreate(db);
    }

    // a message and its conversation's row, made or moved to unix_time
    public void saveMessage(String fromUser, String conversationWith, String text, String uuid, long unixTime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues conversation = new ContentValues();
        conversation.put(CONVERSATION_WITH_USER, conversationWith);
        conversation.put(CONVERSATION_UPDATED_AT, unixTime);
        long conversationId;
        // with_user has no unique constraint, so if several rows share a peer name, the first row
        // the cursor returns is the one used.
        Cursor cursor = db.query(TABLE_CONVERSATIONS, new String[]{CONVERSATION_ID}, CONVERSATION_WITH_USER + "=?", new String[]{conversationWith}, null, null, null);
        if (cursor.moveToFirst()) {
            conversationId = cursor.getLong(0);
            // Only with_user and updated_at change here, and is_seen keeps its value. For example,
            // a message at time 1000 to an existing peer sets that row's updated_at to 1000.
            db.update(TABLE_CONVERSATIONS, conversation, CONVERSATION_ID + "=?", new String[]{String.valueOf(conversationId)});
        } else {
            // A new row gets is_seen 0 from the column default. If the insert fails, insert
            // returns -1, and that value is then stored as the message's conversation id.
            conversationId = db.insert(TABLE_CONVERSATIONS, null, conversation);
        }
        cursor.close();

        ContentValues message = new ContentValues();
        message.put(MESSAGE_FROM_USER, fromUser);
        message.put(MESSAGE_TEXT, text);
        message.put(MESSAGE_CONVERSATION_WITH, conversationWith);
        message.put(MESSAGE_CONVERSATION_ID, conversationId);
        message.put(MESSAGE_UUID, uuid);
        // Putting unixTime explicitly overrides the column default, so the message and its
        // conversation carry the same time supplied by the caller.
        message.put(MESSAGE_UNIX_TIME, unixTime);
        // text is not null, so a null text makes this insert fail and return -1 after the
        // conversation row has already been written.
        db.insert(TABLE_MESSAGES, null, message);
    }

}
