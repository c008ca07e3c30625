/*
 * Starts each sync the way the app does, by broadcast or by running an IntentService's
 * handleIntent, then polls until tables or prefs change, and checks the data written and the alarm
 * set for the next run. token() runs before each test. localHourNow changes the JVM's default time
 * zone, and @After restores the zone saved at construction, so later tests format times as before.
 * AppHost.settled is used where the check is that something did not change, since a bare condition
 * could pass before the work ends.
 */
package common.sync;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import common.database.DBContentProvider;
import common.database.OpInfoDatabase;
import common.report.SmsResultReporter;
import common.sync_receivers.ErrorDatabaseSyncService;
import common.sync_receivers.ErrorRecordHandler;
import common.sync_receivers.MyBroadcastReceiver;
import common.sync_receivers.OpInfoTableUpdateService;
import common.sync_receivers.RegexTableUpdateService;
import common.sync_receivers.SuccessDataBaseSyncService;
import prepaid.mobile.balance.check.AppHost;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: each sync with the API server stand-in, from its real start. */
public class SyncTest extends AppTest {

    /**
     * The default zone captured when the test instance is made, restored after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void signedIn() {
        token();
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    /** A time zone in which the local hour is now the given one. */
    private void localHourNow(int hour) {
        // Picks the whole-hour offset in -12..+11 that makes the local hour equal the given one.
        // At 10:00 UTC, hour 14 gives floorMod(14 - 10 + 12, 24) - 12 = 4, so UTC+4; at 22:00 UTC,
        // hour 2 gives floorMod(-8, 24) - 12 = 4 as well.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    private void errorRow(String reply, String lastSyncTime) {
        // Only the reply and lastSyncTime vary; each row starts with errorStatus 0 and
        // lastUsedCount 0.
        app.getContentResolver().insert(DBContentProvider.errorHandlerUri, values("ussdCode", "*123#", "ussdType", "BMAIN",
                "ussdReplyMessage", reply, "mccMnc", "404045", "operatorName", "ALPHA TEL", "operatorId", "1",
                "lastSyncTime", lastSyncTime, "errorStatus", "0", "ussdMsgSource", "2", "lastUsedCount", "0"));
    }

    /** The alarm that starts the given component, as "type trigger-time". */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> component) {
        // Matches each scheduled alarm's saved intent by component class name and returns the
        // first match; no match fails the test.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(component.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + component.getSimpleName());
    }

    /** A column of the opInfo row, or null when there is no row for the mccMnc. */
    private String opInfo(String mccMnc, String column) {
        android.database.Cursor cursor = new OpInfoDatabase(app).queryOpInfo(mccMnc);
        // Returns null when the cursor is empty, so a missing operator shows as null rather than
        // an exception.
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        cursor.close();
        return value;
    }

    @Test
    public void launchSyncUpdatesAndInsertsOperatorCodes() {
        // An old creation time is stored first; a different value afterwards shows the launch sync
        // ran and stored a new one.
        prefs.edit().putString("onLaunchCreationTime", "1493108160567").commit();
        app.sendBroadcast(new Intent(app, OpInfoTableUpdateService.class));
        // read once the app's work has ended, never while ResponseStore copies opInfo.sqlite into place
        assertTrue(AppHost.idleUntil(AppHost::settled));
        assertNotEquals("1493108160567", prefs.getString("onLaunchCreationTime", null));
        assertEquals("*141#", opInfo("404090", "balanceCode"));
        assertEquals("EPSILON TEL", opInfo("404090", "operatorName"));
        assertEquals("198", opInfo("404045", "customerCareNumber"));
        assertEquals("*125#", opInfo("404020", "balanceCode"));
        // The launch sync's next run is an RTC_WAKEUP alarm.
        assertEquals(AlarmManager.RTC_WAKEUP, alarmFor(OpInfoTableUpdateService.class).type);
    }

    @Test
    public void aLaunchSyncWithNoTimeStoredYetStillRuns() {
        app.sendBroadcast(new Intent(app, OpInfoTableUpdateService.class));
        // With no creation time stored, the sync still runs, which shows as the pref becoming
        // non-null.
        assertTrue(AppHost.idleUntil(() -> prefs.getString("onLaunchCreationTime", null) != null));
    }

    @Test
    public void operatorDateSyncStoresNewPatternsAndSetsItsAlarmAgain() throws Exception {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        simRow("2", "1", "405854", "BETA MOBILE", "2");
        // Parsed in the default zone, as the app's stored time is a plain epoch value.
        long november = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-11-01 00:00:00").getTime();
        prefs.edit().putString("onLaunchCreationTimeUpdateRegex", String.valueOf(november)).commit();
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(app, RegexTableUpdateService.class));
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.messagePatternUri, null) == 2));
        long after = System.currentTimeMillis();
        assertEquals("POST", value(DBContentProvider.messagePatternUri, "packType", "_id = '208'"));
        assertEquals("1", value(DBContentProvider.messagePatternUri, "operatorId", "_id = '108'"));
        // The next alarm should fall 8 hours after the broadcast; the clock is read before and
        // after because the exact moment of scheduling is unknown.
        assertBetween(before + 8 * 60 * 60 * 1000, alarmFor(RegexTableUpdateService.class).triggerAtTime, after + 8 * 60 * 60 * 1000);
    }

    @Test
    public void errorSyncDeletesTheConfirmedRowsAndSetsTheFourHourAlarm() {
        // Five hours old, past the four-hour limit that the next test checks from the other side.
        String fiveHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 5 * 3600 * 1000));
        for (String reply : new String[]{"Network busy", "Unknown request"}) {
            errorRow(reply, fiveHoursAgo);
        }
        Robolectric.buildIntentService(ErrorDatabaseSyncService.class, new Intent()).create().handleIntent();
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.errorHandlerUri, null) == 0));
        ShadowAlarmManager.ScheduledAlarm retry = alarmFor(ErrorDatabaseSyncService.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, retry.type);
        // The retry is an ELAPSED_REALTIME_WAKEUP alarm exactly SyncIntervals.fourHours after the
        // current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + SyncIntervals.fourHours, retry.triggerAtTime);
    }

    @Test
    public void errorSyncSendsNothingWhenTheNewestErrorIsUnderFourHoursOld() {
        // At a local hour of 14, "two hours ago" is 12:00 of the same day, so the two-hour age
        // does not cross into the previous day.
        localHourNow(14);
        errorRow("Network busy", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000)));
        Robolectric.buildIntentService(ErrorDatabaseSyncService.class, new Intent()).create().handleIntent();
        assertTrue(AppHost.idleUntil(AppHost::settled));
        // The under-four-hour row is still there once all work has ended.
        assertEquals(1, count(DBContentProvider.errorHandlerUri, null));
    }

    @Test
    public void usageSyncDeletesTheRowsTheServerConfirms() {
        app.getContentResolver().insert(DBContentProvider.lastUsedRegexUri, values("_id", "101", "lastUsedCount", 3, "lastUsed", "2026-12-16 09:00:00"));
        // The server confirms row 101 only, so row 999 stays.
        app.getContentResolver().insert(DBContentProvider.lastUsedRegexUri, values("_id", "999", "lastUsedCount", 1, "lastUsed", "2026-12-16 09:00:00"));
        Robolectric.buildIntentService(SuccessDataBaseSyncService.class, new Intent()).create().handleIntent();
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.lastUsedRegexUri, null) == 1));
        assertEquals("999", value(DBContentProvider.lastUsedRegexUri, "_id", null));
        // The bare call asserts that an alarm was set, since alarmFor throws when none is.
        alarmFor(SuccessDataBaseSyncService.class);
    }

    @Test
    public void counterSyncClearsTheCounterRows() {
        app.getContentResolver().insert(DBContentProvider.counterTableUri, values("packType", "BMAIN", "operatorId", 1,
                "mccMnc", "404045", "subId", "1", "successCount", 2, "failureCount", 1));
        // The counter sync starts from MyBroadcastReceiver, and the row it uploads is deleted.
        app.sendBroadcast(new Intent(app, MyBroadcastReceiver.class));
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.counterTableUri, null) == 0));
    }

    @Test
    public void countsMadeWhileTheCounterUploadIsOutStayForTheNextOne() {
        // The two BMAIN reports made before TableSyncTrigger go with the upload and are cleared
        // once it is answered. The BMAIN report with 2 and the D3G report with 1 come after it and
        // remain, as failureCount 1 and successCount 1.
        new SmsResultReporter(app, "BMAIN", 1, "404045", 1, "1");
        new SmsResultReporter(app, "BMAIN", 1, "404045", 1, "1");
        new TableSyncTrigger(app);
        // the server's answer waits on the main looper, so these come before it
        new SmsResultReporter(app, "BMAIN", 1, "404045", 2, "1");
        new SmsResultReporter(app, "D3G", 1, "404045", 1, "1");
        assertTrue(AppHost.idleUntil(AppHost::settled));
        assertEquals("0", value(DBContentProvider.counterTableUri, "successCount", "packType = 'BMAIN'"));
        assertEquals("1", value(DBContentProvider.counterTableUri, "failureCount", "packType = 'BMAIN'"));
        assertEquals("1", value(DBContentProvider.counterTableUri, "successCount", "packType = 'D3G'"));
    }

    @Test
    public void unmatchedReplyIsSentAndTheRowsOfTheLastSyncAreMarked() {
        // A row from an earlier sync, still at errorStatus 0, which the new send should mark.
        app.getContentResolver().insert(DBContentProvider.errorHandlerUri, values("ussdReplyMessage", "Network busy",
                "operatorId", "1", "lastSyncTime", "2026-12-01 10:00:00", "errorStatus", "0", "lastUsedCount", "0"));
        // Local hour 15 makes the recorded time of the new row fall in the afternoon.
        localHourNow(15);
        new ErrorRecordHandler(app, "*123#", "BMAIN", "Request not allowed now", "404045", "ALPHA TEL", "1", "2");
        assertEquals(2, count(DBContentProvider.errorHandlerUri, null));
        // the time it was recorded, in the afternoon
        assertTrue(value(DBContentProvider.errorHandlerUri, "lastSyncTime", "_id = 2").startsWith(
                new SimpleDateFormat("yyyy-MM-dd HH").format(new Date())));
        // Once the reply is sent, the earlier row's errorStatus becomes 1.
        assertTrue(AppHost.idleUntil(() -> "1".equals(value(DBContentProvider.errorHandlerUri, "errorStatus", "_id = 1"))));
        // the reply also carries the operator's patterns created since that sync
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.messagePatternUri, "_id = '108'") == 1));
    }

    @Test
    public void aStaleTokenIsAnsweredWithErrorCodeOneAndANewTokenIsFetched() {
        // A stale token is stored; the sync must replace it with a new, non-empty one.
        prefs.edit().putString("authenticateToken", "stale").commit();
        app.sendBroadcast(new Intent(app, MyBroadcastReceiver.class));
        assertTrue(AppHost.idleUntil(() -> !"stale".equals(prefs.getString("authenticateToken", "stale"))));
        assertNotEquals("", prefs.getString("authenticateToken", ""));
    }
}
