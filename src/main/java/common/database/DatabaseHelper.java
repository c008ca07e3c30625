/*
 * Opens the "databackPro" SQLite file at schema version 2 and hands table setup to each table
 * class. A new file gets all seven tables created; a version change drops and recreates all seven,
 * discarding their rows. DBContentProvider opens the database through this helper. A new table
 * needs both its createTable and upgradeTable calls added here.
 */
package common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "databackPro";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes
     * every table listed below.
     */
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        UserInfoTable.createTable(database);
        OpInfoTable.createTable(database);
        MessagePatternTable.createTable(database);
        ErrorHandlerTable.createTable(database);
        LastUsedRegexTable.createTable(database);
        CounterTableSchema.createTable(database);
        TriggerVariableTable.createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        UserInfoTable.upgradeTable(database, oldVersion, newVersion);
        OpInfoTable.upgradeTable(database, oldVersion, newVersion);
        MessagePatternTable.upgradeTable(database, oldVersion, newVersion);
        ErrorHandlerTable.upgradeTable(database, oldVersion, newVersion);
        LastUsedRegexTable.upgradeTable(database, oldVersion, newVersion);
        CounterTableSchema.upgradeTable(database, oldVersion,newVersion);
        TriggerVariableTable.upgradeTable(database, oldVersion, newVersion);
    }

}
