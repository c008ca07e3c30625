/*
 * Defines the MessagePattern table and its create and rebuild routines. DBContentProvider reads it
 * whole or filtered by operatorId through MessagePattern/#, and inserts with replace, so a row
 * sharing an existing _id replaces it. Only operatorId has a declared type, integer, so numeric
 * text such as "12" is stored as 12 and matches the unquoted number the provider puts in its
 * WHERE.
 */
package common.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MessagePatternTable {

    // Database table
    public static final String TABLE_MESSAGE_PATTERN = "MessagePattern";
    /**
     * PRIMARY KEY with no type: not a rowid alias, so each inserted ContentValues must carry its
     * own _id value.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_REGEXP  = "regexp";

    public static final String COLUMN_PACK_TYPE  = "packType";

    public static final String COLUMN_RESULT_GROUP = "resultGroup";
    public static final String COLUMN_CREATED_DATE = "createdDate";
    public static final String COLUMN_USAGE_COUNTER = "usageCounter";
    public static final String COLUMN_CARRIER_NAME = "operatorName";
    public static final String COLUMN_OPERATORID = "operatorId";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE if not exists "

            + TABLE_MESSAGE_PATTERN + " ("
            + COLUMN_ID + " PRIMARY KEY ,"
            + COLUMN_REGEXP + ","
            + COLUMN_RESULT_GROUP + ","
            + COLUMN_CREATED_DATE + ","
            + COLUMN_USAGE_COUNTER + ","
            + COLUMN_PACK_TYPE + ","
            + COLUMN_CARRIER_NAME + ","
            + COLUMN_OPERATORID + " integer" +");";

    public static void createTable(SQLiteDatabase database) {
        Log.w(TABLE_MESSAGE_PATTERN, DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TABLE_MESSAGE_PATTERN, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_PATTERN);
        createTable(db);
    }

}
