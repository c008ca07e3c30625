/*
 * Declares the ErrorHandler table's name, columns and CREATE statement, and the create and
 * drop-and-recreate routines that DatabaseHelper runs at setup and on a version change.
 * DBContentProvider serves it at the ErrorHandler URIs with query, insert, update and delete. Only
 * _id and lastUsedCount have a declared type; the other columns have none, so SQLite stores each
 * value with the type it was written with.
 */
package common.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ErrorHandlerTable {

    // Database table
    public static final String TABLE_ERROR_HANDLER = "ErrorHandler";
    /**
     * INTEGER PRIMARY KEY AUTOINCREMENT makes this the rowid; new ids keep growing and are not
     * reused after deletes.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USSD_CODE  = "ussdCode";
    public static final String COLUMN_USSD_TYPE  = "ussdType";
    public static final String COLUMN_USSD_MESSAGE = "ussdReplyMessage";
    public static final String COLUMN_MCC_MNC = "mccMnc";
    public static final String COLUMN_CARRIER_NAME = "operatorName";
    public static final String COLUMN_OPERATOR_ID = "operatorId";
    public static final String COLUMN_LAST_SYNC_TIME = "lastSyncTime";

    public static final String COLUMN_ERROR_STATUS = "errorStatus";

    public static final String COLUMN_USSD_SOURCE = "ussdMsgSource";
    public static final String COLUMN_LAST_USED_COUNT = "lastUsedCount";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE if not exists "

            + TABLE_ERROR_HANDLER + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_USSD_CODE + ","
            + COLUMN_USSD_TYPE + ","
            + COLUMN_USSD_MESSAGE + ","
            + COLUMN_MCC_MNC + ","
            + COLUMN_CARRIER_NAME + ","
            + COLUMN_OPERATOR_ID + ","
            + COLUMN_LAST_SYNC_TIME + ","
            + COLUMN_ERROR_STATUS + ","
            + COLUMN_USSD_SOURCE + ","
            + COLUMN_LAST_USED_COUNT + " INTEGER "
            + ");";


    public static void createTable(SQLiteDatabase database) {
        Log.w(TABLE_ERROR_HANDLER, DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are only logged: whatever they are, the table is dropped and rebuilt
     * empty.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TABLE_ERROR_HANDLER, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ERROR_HANDLER);
        createTable(db);
    }

}
