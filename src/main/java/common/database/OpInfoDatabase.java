/*
 * Reads and writes the opInfo table in a separate file, "opInfo.sqlite", in the app's database
 * directory. openDatabase opens it directly by path in read-write mode, so onCreate and onUpgrade
 * do nothing and the file and table must already exist. Each public data method calls openDatabase
 * first, which reuses the held connection while it is open. insertOpInfo closes the connection
 * after writing; updateOpInfo and queryOpInfo leave it open.
 */
package common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpInfoDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private Context context;

    public OpInfoDatabase(Context context) {
        super(context, "opInfo.sqlite", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertOpInfo(ContentValues cv) {
        openDatabase();
        // Returns the new row id, or -1 if SQLite rejects the row.
        long id = database.insert("opInfo", null, cv);
        closeDatabase();
        return id;
    }

    public long updateOpInfo(String mccMnc, ContentValues values) {
        String tableName = "opInfo";
        String whereClause = "mccMnc=?";
        String[] whereArgs = new String[] {mccMnc};
        openDatabase();
        // Returns how many rows have this mccMnc; the value is bound through "?" rather than
        // joined into the SQL text.
        return database.update(tableName, values, whereClause, whereArgs);
    }


    public Cursor queryOpInfo(String mccMnc) {
        openDatabase();
        return database.rawQuery("SELECT * FROM opInfo WHERE mccMnc = ?", new String[]{String.valueOf(mccMnc)});
    }

    public void openDatabase() {
        String pathToSaveDBFile = context.getDatabasePath("opInfo.sqlite").getPath();
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(pathToSaveDBFile, null,
                    SQLiteDatabase.OPEN_READWRITE);
        }
    }

    public void closeDatabase() {
        if (database != null)
            database.close();
    }

}
