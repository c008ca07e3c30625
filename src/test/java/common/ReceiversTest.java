/*
 * Tests the receivers for a SIM state change, an outgoing call followed by an off-hook state, and
 * boot. broadcast sends an intent through the app and waits until AppHost reports settled, so
 * background receiver work is done before any assertion. CallStates answers TelephonyManager's
 * per-slot getCallState from the static states array. The off-hook test sets that array before
 * each broadcast to pick the slot that holds the call.
 */
package common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import common.database.DBContentProvider;
import common.sync_receivers.ErrorDatabaseSyncService;
import common.sync_receivers.MyBroadcastReceiver;
import prepaid.mobile.balance.check.AppHost;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11 and 12: the broadcasts the manifest registers. */
@Config(shadows = ReceiversTest.CallStates.class)
public class ReceiversTest extends AppTest {

    /** The host's per-slot call states, which the phone reports through getCallState(slot). */
    @Implements(TelephonyManager.class)
    public static class CallStates extends ShadowTelephonyManager {
        /**
         * The index is the slot; the default zeros read as CALL_STATE_IDLE for both slots, and a
         * slot past the array's end is idle too.
         */
        static int[] states = new int[2];

        @Implementation
        protected int getCallState(int slot) {
            return slot < states.length ? states[slot] : TelephonyManager.CALL_STATE_IDLE;
        }
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        AppHost.idleUntil(AppHost::settled);
    }

    @Test
    public void simChangeClearsTheSlotPrefsCollectsTheSimsAndCancelsTheNotification() {
        // One key of each kind the SIM change must drop: a saved balance code, a pack plan, a pack
        // code and regexload.
        prefs.edit().putString("mccmncSIM1", "*999#").putInt("dataPackPlanSIM2", 2).putInt("regexload", 1)
                .putString("minsPackLNSUSSDSIM2", "*1#").commit();
        app.getSystemService(NotificationManager.class).notify(1, new Notification());
        // After the change only one SIM is present, subId 3, and its row must be collected.
        AppHost.sims(app, new String[]{"405854"}, new String[]{"Beta"}, new int[]{3});

        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        assertNull(prefs.getString("mccmncSIM1", null));
        assertFalse(prefs.contains("dataPackPlanSIM2"));
        assertFalse(prefs.contains("minsPackLNSUSSDSIM2"));
        assertFalse(prefs.contains("regexload"));
        assertEquals("405854", userInfo("3", "mccmnc"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void offHookOnSlotOneWritesItsSubIdToTheTriggerRow() {
        simRow("11", "0", "404045", "ALPHA TEL", "1");
        simRow("12", "1", "405854", "BETA MOBILE", "2");
        // Slot 1 is off hook, so the trigger row gets 12, the subId of the slot 1 SIM, with the
        // call groups CALL and RANDOM.
        CallStates.states = new int[]{TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK};
        broadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals("12", value(DBContentProvider.triggerVariableUri, "subId", "_id = 1"));
        assertEquals("CALL','RANDOM", value(DBContentProvider.triggerVariableUri, "patternGroup", "_id = 1"));

        // A second off-hook with slot 0 busy rewrites row 1 to subId 11 instead of adding a row,
        // so the table keeps one row.
        CallStates.states = new int[]{TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals("11", value(DBContentProvider.triggerVariableUri, "subId", "_id = 1"));
        assertEquals(1, count(DBContentProvider.triggerVariableUri, null));
    }

    @Test
    public void bootSchedulesTheErrorSyncInFifteenMinutesAndTheCounterSyncInEightHours() {
        long before = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long after = System.currentTimeMillis();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Boot sets two alarms, told apart by the target component of each pending intent.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent().getClassName().equals(ErrorDatabaseSyncService.class.getName())) {
                assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
                // The error sync uses elapsed time, 15 * 60 * 1000 = 900000 ms ahead; exact
                // equality relies on the test clock not moving during the broadcast.
                assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, alarm.getTriggerAtMs());
            } else {
                assertEquals(MyBroadcastReceiver.class.getName(), target.getComponent().getClassName());
                assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
                // The counter sync uses wall clock time 28800000 ms ahead, and because the send
                // fell between before and after, the trigger lies within those two plus eight
                // hours.
                assertBetween(before + 8 * 60 * 60 * 1000, alarm.getTriggerAtMs(), after + 8 * 60 * 60 * 1000);
            }
        }
    }
}
