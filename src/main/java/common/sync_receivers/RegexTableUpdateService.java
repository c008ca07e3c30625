/*
 * On each broadcast, re-arms its own alarm for eight hours later and reads the operator ids of
 * user info row 1, ordered by Slot. When rows exist, it passes the ids to OperatorDateSync. It
 * then stores the run time in "MyPref".
 */
package common.sync_receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import common.database.DBContentProvider;
import common.sync.OperatorDateSync;
import common.sync.SyncIntervals;

import java.util.ArrayList;

public class RegexTableUpdateService extends BroadcastReceiver {
    /**
     * Ids are appended without clearing, so a receiver instance that handles a second broadcast
     * also passes the ids from the first.
     */
    ArrayList<String> operatorIds = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Intent myIntent = new Intent(context, RegexTableUpdateService.class);
        // This pending intent is equal on every run. AlarmManager.set therefore replaces the
        // earlier alarm, keeping one eight-hour cycle instead of a growing number of them.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  SyncIntervals.eightHours, pendingIntent);

        // The query URI ends in "/1", and "Slot ASC" puts the ids in slot order.
        Cursor cur = context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/" + 1), new String[]{"operatorId"}, null, null, "Slot ASC");
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            operatorIds.add(cur.getString(cur.getColumnIndexOrThrow("operatorId")));
            cur.moveToNext();
        }
        cur.close();
        if (cur.getCount() != 0) {
            // The list is sent as its string form, for example "[id1, id2]", not as separate
            // values.
            new OperatorDateSync(context,String.valueOf(operatorIds));
        }

        // The time is stored as decimal epoch milliseconds in a string.
        editor.putString("onLaunchCreationTimeUpdateRegex", System.currentTimeMillis() + "");
        editor.apply();
    }

}
