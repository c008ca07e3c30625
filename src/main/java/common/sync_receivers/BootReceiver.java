/*
 * Schedules two one-shot wake-up alarms on each broadcast. ErrorDatabaseSyncService is started 15
 * minutes later, measured on the elapsed-realtime clock. MyBroadcastReceiver is fired eight hours
 * later, measured on the wall clock.
 */
package common.sync_receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import common.sync.SyncIntervals;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent downloader = new Intent(context, ErrorDatabaseSyncService.class);

        // 900000 ms is 15 minutes.
        int delayMillis = 900000;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 100, so
        // repeated broadcasts leave only one pending start.
        PendingIntent pendingIntent = PendingIntent.getService(context, 100, downloader, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP ,SystemClock.elapsedRealtime() + delayMillis, pendingIntent);

        Intent myIntent = new Intent(context, MyBroadcastReceiver.class);
        // RegexTableUpdateService uses the same request code, but its intent targets another
        // class, so neither pending intent replaces the other.
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, myIntent, 0);
        AlarmManager alarmManager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager1.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SyncIntervals.eightHours, pendingIntent1);
    }
}
