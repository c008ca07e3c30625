/*
 * Exposes the app's SQLite tables to content resolvers. Each table has a fixed content URI, and a
 * static UriMatcher turns an incoming URI into an int code. query, insert, delete and update
 * switch on that code to pick the table and, for the "/#" forms, add a WHERE on the last path
 * segment. All four open the database through the DatabaseHelper built in onCreate, and the three
 * write methods then notify observers of the URI they were given. Codes a method does not list
 * raise IllegalArgumentException, so each table supports its own subset of operations.
 */
package common.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DBContentProvider extends ContentProvider {

    /**
     * Authority and path here must match the strings registered in the matcher below exactly,
     * including case, or calls on these URIs fall to the default branch and throw.
     */
    public final static  Uri userInfoUri =  Uri.parse("content://common.database.DBContentProvider/userInfo");
    public final static  Uri messagePatternUri =  Uri.parse("content://common.database.DBContentProvider/MessagePattern");
    public final static  Uri counterTableUri =  Uri.parse("content://common.database.DBContentProvider/counterTable");
    public final static  Uri triggerVariableUri =  Uri.parse("content://common.database.DBContentProvider/TriggerVariable");
    public final static  Uri errorHandlerUri =  Uri.parse("content://common.database.DBContentProvider/ErrorHandler");
    public final static  Uri lastUsedRegexUri =  Uri.parse("content://common.database.DBContentProvider/LastUsedRegex");

    //URI match codes

    private  final static int USER_INFO=3;
    /**
     * The code values only need to differ from each other and from UriMatcher.NO_MATCH (-1); their
     * order carries no meaning.
     */
    private final static int USER_INFO_WITH_ID=4;
    private final static int MESSAGE_PATTERN=5;
    private final static int MESSAGE_PATTERN_WITH_ID=6;
    private final static int ERROR_HANDLER_WHERE_USSD_CODE =7;
    private final static int LAST_USED_REGEX_WHERE_ID=8;
    private final static int ERROR_HANDLER=9;
    private final static int LAST_USED_REGEX=10;
    private final static int COUNTER_TABLE =11;
    private final static int COUNTER_TABLE_WITH_ID =12;
    private final static int TRIGGER_VARIABLE_WHERE_ID =13;
    private final static int TRIGGER_VARIABLE =14;




    /**
     * Shared by every operation; SQLiteOpenHelper creates or upgrades the database file on the
     * first getWritableDatabase call, not when the helper is built.
     */
    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {

        // Only builds the helper, so the database file is not opened until the first query or
        // write.
        dbHelper = new DatabaseHelper(getContext());
        return false;
    }

    // Uri Matcher To identify the uri query & match which uri request to use
    private static final UriMatcher uriMatcher;
    static {
        // "#" matches one all-digit segment and "*" any single segment, so userInfo/abc matches
        // nothing while ErrorHandler/abc yields code 7.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("common.database.DBContentProvider", "userInfo", USER_INFO);
        uriMatcher.addURI("common.database.DBContentProvider", "userInfo/#", USER_INFO_WITH_ID);

        uriMatcher.addURI("common.database.DBContentProvider", "MessagePattern", MESSAGE_PATTERN);
        uriMatcher.addURI("common.database.DBContentProvider", "MessagePattern/#", MESSAGE_PATTERN_WITH_ID);

        uriMatcher.addURI("common.database.DBContentProvider", "TriggerVariable", TRIGGER_VARIABLE);
        uriMatcher.addURI("common.database.DBContentProvider", "TriggerVariable/#", TRIGGER_VARIABLE_WHERE_ID);

        uriMatcher.addURI("common.database.DBContentProvider", "ErrorHandler", ERROR_HANDLER);
        uriMatcher.addURI("common.database.DBContentProvider", "ErrorHandler/*", ERROR_HANDLER_WHERE_USSD_CODE);

        uriMatcher.addURI("common.database.DBContentProvider", "LastUsedRegex", LAST_USED_REGEX);
        uriMatcher.addURI("common.database.DBContentProvider", "LastUsedRegex/*", LAST_USED_REGEX_WHERE_ID);

        uriMatcher.addURI("common.database.DBContentProvider", "counterTable", COUNTER_TABLE);
        uriMatcher.addURI("common.database.DBContentProvider", "counterTable/#", COUNTER_TABLE_WITH_ID);
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {


        // A writable handle is opened even for reads; on first use this also runs DatabaseHelper's
        // create or upgrade.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        // Write-ahead logging lets readers run while a writer is active on the same file.
        sqLiteDatabase.enableWriteAheadLogging();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
        case USER_INFO_WITH_ID:
            queryBuilder.setTables(UserInfoTable.TABLE_USER_INFO);
            // Segment 1 is the value after "userInfo" and is compared with the status column, not
            // a key: userInfo/1 selects every row whose status is 1. SQLiteQueryBuilder ANDs this
            // with any selection the caller passes.
            queryBuilder.appendWhere(UserInfoTable.COLUMN_STATUS + " = " + (uri.getPathSegments().get(1)));
            break;

        case MESSAGE_PATTERN:
            queryBuilder.setTables(MessagePatternTable.TABLE_MESSAGE_PATTERN);
            break;

        case MESSAGE_PATTERN_WITH_ID:
            queryBuilder.setTables(MessagePatternTable.TABLE_MESSAGE_PATTERN);
            // For MessagePattern/# the number filters on operatorId, so one URI can return many
            // rows.
            queryBuilder.appendWhere(MessagePatternTable.COLUMN_OPERATORID + " = " + (uri.getPathSegments().get(1)));
            break;

        case ERROR_HANDLER:
            queryBuilder.setTables(ErrorHandlerTable.TABLE_ERROR_HANDLER );
            break;


        case LAST_USED_REGEX:
            queryBuilder.setTables(LastUsedRegexTable.TABLE_LAST_USED_REGEX);
            break;
        case COUNTER_TABLE:
            queryBuilder.setTables(CounterTableSchema.TABLE_COUNTER);
            break;

        case COUNTER_TABLE_WITH_ID:
            queryBuilder.setTables(CounterTableSchema.TABLE_COUNTER);
            // Here the segment is the auto-increment id, so counterTable/5 returns at most the
            // single row with id 5.
            queryBuilder.appendWhere(CounterTableSchema.COLUMN_ID + " = " + (uri.getPathSegments().get(1)));
            break;

        case TRIGGER_VARIABLE_WHERE_ID:
            queryBuilder.setTables(TriggerVariableTable.TABLE_TRIGGER_VARIABLE);
            // TriggerVariable/# likewise filters on the table's auto-increment _id.
            queryBuilder.appendWhere(TriggerVariableTable.COLUMN_ID + " = " + (uri.getPathSegments().get(1)));
            break;
        case TRIGGER_VARIABLE:
            queryBuilder.setTables(TriggerVariableTable.TABLE_TRIGGER_VARIABLE);
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // No GROUP BY or HAVING is applied; the caller owns the returned cursor and must close it.
        Cursor cursor = queryBuilder.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);

        return cursor;
    }


    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The URI returned ends with the new row id, or -1 when no row was stored.
        long id = 0;

        switch (uriMatcher.match(uri)) {
        case USER_INFO:
            // userInfo is keyed by subId, so insert rejects a duplicate and yields -1, whereas the
            // replace calls below delete the clashing row and store the new one.
            id = db.insert(UserInfoTable.TABLE_USER_INFO, null, values);
            break;

        case MESSAGE_PATTERN:
            // replace means a MessagePattern row with an existing _id is overwritten instead of
            // rejected.
            id = db.replace(MessagePatternTable.TABLE_MESSAGE_PATTERN, null, values);
            break;

        case ERROR_HANDLER:
            id = db.insert(ErrorHandlerTable.TABLE_ERROR_HANDLER, null, values);
            break;

        case LAST_USED_REGEX:
            id = db.replace(LastUsedRegexTable.TABLE_LAST_USED_REGEX, null, values);
            break;

        case COUNTER_TABLE:
            id = db.insert(CounterTableSchema.TABLE_COUNTER, null, values);
            break;

        case TRIGGER_VARIABLE:
            id = db.insert(TriggerVariableTable.TABLE_TRIGGER_VARIABLE, null, values);
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are notified even when the insert stored nothing.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriMatcher.match(uri)) {
        case ERROR_HANDLER:
            // Only ErrorHandler and counterTable rows can be deleted, and only by selection; a
            // null selection removes every row of the table.
            rowsDeleted = sqLiteDatabase.delete(
                    ErrorHandlerTable.TABLE_ERROR_HANDLER,
                    selection,
                        selectionArgs);
            break;

        case COUNTER_TABLE:
            rowsDeleted = sqLiteDatabase.delete(
                    CounterTableSchema.TABLE_COUNTER,
                    selection,
                    selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Sent even when no row matched.
        getContext().getContentResolver().notifyChange(uri,
                null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;

        switch (uriMatcher.match(uri)) {
            case USER_INFO_WITH_ID:
                // The segment is the status, as in query, ANDed with any selection passed in.
                rowsUpdated = sqLiteDatabase.update(UserInfoTable.TABLE_USER_INFO,
                        values,
                        UserInfoTable.COLUMN_STATUS + " = " + uri.getPathSegments().get(1)
                                + (selection == null ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            // The segment after ErrorHandler/ is not read; the update applies the caller's
            // selection alone, exactly like the plain ErrorHandler case below.
            case ERROR_HANDLER_WHERE_USSD_CODE:
                rowsUpdated = sqLiteDatabase.update(ErrorHandlerTable.TABLE_ERROR_HANDLER,
                        values,
                        selection,
                        selectionArgs);
                break;
            case ERROR_HANDLER:
                rowsUpdated = sqLiteDatabase.update(ErrorHandlerTable.TABLE_ERROR_HANDLER,
                        values,
                        selection,
                        selectionArgs);
                break;
            case LAST_USED_REGEX:
                rowsUpdated = sqLiteDatabase.update(LastUsedRegexTable.TABLE_LAST_USED_REGEX,
                        values,
                        selection,
                        selectionArgs);
                break;
            case COUNTER_TABLE:
                rowsUpdated = sqLiteDatabase.update(CounterTableSchema.TABLE_COUNTER,
                        values,
                        selection,
                        selectionArgs);
                break;
            case TRIGGER_VARIABLE:
                rowsUpdated = sqLiteDatabase.update(TriggerVariableTable.TABLE_TRIGGER_VARIABLE,
                        values,
                        selection,
                        selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri,
                null);
        return rowsUpdated;
    }
}
