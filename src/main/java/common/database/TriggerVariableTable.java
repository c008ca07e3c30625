/*
 * Defines the TriggerVariable table, whose rows get auto-increment ids, and its create and
 * drop-and-recreate routines. DBContentProvider lets callers query all rows or one row by id
 * through TriggerVariable/#, insert rows, and update rows by selection; it has no delete case for
 * this table. Apart from the key, no column has a declared type, so values keep the type they were
 * written with.
 */
package common.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TriggerVariableTable {

    // Database table
    public static final String TABLE_TRIGGER_VARIABLE = "TriggerVariable";
    /**
     * INTEGER PRIMARY KEY AUTOINCREMENT makes this the rowid that TriggerVariable/5 selects in
     * DBContentProvider.query.
     */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_SUB_ID = "subId";
    public static final String COLUMN_SINGLE_SIM_USSD_PATTERN_GROUP = "patternGroup";
    public static final String COLUMN_USSD_PATTERN_TYPE = "patternType";
    public static final String COLUMN_ACCESSIBILITY_STATUS = "asccessbilityStatus";
    public static final String COLUMN_SECURITY_STATUS = "securityStatus";

    public static final String COLUMN_PAGE_POSITION = "activityPagePosition";
    public static final String COLUMN_CLOSE_USSD_MESSAGE = "CloseUSSDMsgStatus";



    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE if not exists "

            + TABLE_TRIGGER_VARIABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_SUB_ID + ","
            + COLUMN_SINGLE_SIM_USSD_PATTERN_GROUP + ","
            + COLUMN_USSD_PATTERN_TYPE + ","
            + COLUMN_ACCESSIBILITY_STATUS + ","
            + COLUMN_SECURITY_STATUS + ","
            + COLUMN_PAGE_POSITION + ","
            + COLUMN_CLOSE_USSD_MESSAGE + ");";


    public static void createTable(SQLiteDatabase database) {
        Log.w(TABLE_TRIGGER_VARIABLE, DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TABLE_TRIGGER_VARIABLE, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIGGER_VARIABLE);
        createTable(db);
    }

}
