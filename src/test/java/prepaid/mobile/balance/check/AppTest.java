package prepaid.mobile.balance.check;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.database.DBContentProvider;
import common.sync.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app, its "MyPref" preferences, the API server stand-in, and helpers
 * that read and write the app's tables through its provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPref", 0);
        AppHost.apiServer(app);
        AppHost.countTasks();
    }

    /** The app's background work ends within its test, so none of it reaches the next one. */
    @After
    public void settle() {
        assertTrue("background work ended", AppHost.idleUntil(AppHost::settled));
    }

    /** For a value the app computed from the clock: it lies between the bounds that the clock gave before and after. */
    protected static void assertBetween(long earliest, long actual, long latest) {
        assertTrue(actual + " not in " + earliest + ".." + latest, actual >= earliest && actual <= latest);
    }

    /** Column and value pairs, each value as text. */
    protected ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /** A userInfo row with status 1, as SimInfoCollector writes it, plus the given columns. */
    protected void simRow(String subId, String slot, String mccmnc, String operatorName, String operatorId, Object... columns) {
        ContentValues values = values("subId", subId, "Slot", slot, "mccmnc", mccmnc, "operatorName", operatorName,
                "operatorId", operatorId, "simSupport", "0", "status", "1");
        values.putAll(values(columns));
        app.getContentResolver().insert(DBContentProvider.userInfoUri, values);
    }

    /** A MessagePattern row, as RegexSyncer stores it. */
    protected void pattern(String id, String operatorId, String packType, String regexp, String resultGroup) {
        app.getContentResolver().insert(DBContentProvider.messagePatternUri, values("_id", id, "operatorId", operatorId,
                "packType", packType, "regexp", regexp, "resultGroup", resultGroup,
                "createdDate", "2017-03-01 10:00:00", "usageCounter", "0"));
    }

    /** One column of the first row the query gives, or null. */
    protected String value(Uri uri, String column, String selection) {
        Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, selection, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    protected int count(Uri uri, String selection) {
        Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected String userInfo(String subId, String column) {
        return value(Uri.parse(DBContentProvider.userInfoUri + "/1"), column, "subId = " + subId);
    }

    /** The numbers the app dialled since the last call, in order, as tel: URIs; other started intents are dropped. */
    protected List<String> dialled() {
        List<String> numbers = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(started.getAction())) {
                numbers.add(0, started.getData().toString());
            }
        }
        return numbers;
    }

    /** Gets a token from the API server stand-in through the app's own token request. */
    protected String token() {
        new ErrorHandler(app);
        AppHost.idleUntil(() -> prefs.getString("authenticateToken", null) != null);
        return prefs.getString("authenticateToken", null);
    }
}
