/*
 * On a SIM state broadcast, removes the cached operator code, plan and USSD keys for both SIM
 * slots and the "regexload" key from the "MyPref" preferences. It then constructs a
 * SimInfoCollector, cancels notification 1 and notifies observers of the user info URI. Because
 * apply() updates the in-memory preferences at once, the collector and the observers never see the
 * removed keys.
 */
package common.sim_module;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import common.database.DBContentProvider;

public class SimChangedReceiver extends BroadcastReceiver {
    /**
     * Both fields are reassigned on every broadcast, so they carry nothing from one broadcast to
     * the next.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SimChangedReceiver", "--> SIM state changed <--");

        prefs = context.getSharedPreferences(
                "MyPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The same key set is removed for slot 1 and then for slot 2, with the slot number as a
        // suffix.
        prefsEditor.remove("mccmncSIM1");
        prefsEditor.remove("dataPackPlanSIM1");
        prefsEditor.remove("minsPackPlanSIM1");
        prefsEditor.remove("dataPackD2GUSSDSIM1");
        prefsEditor.remove("dataPackD3GUSSDSIM1");

        prefsEditor.remove("minsPackSTDUSSDSIM1");
        prefsEditor.remove("minsPackLOCUSSDSIM1");
        prefsEditor.remove("minsPackLNSUSSDSIM1");
        prefsEditor.remove("mccmncSIM2");
        prefsEditor.remove("dataPackPlanSIM2");
        prefsEditor.remove("minsPackPlanSIM2");
        prefsEditor.remove("dataPackD2GUSSDSIM2");
        prefsEditor.remove("dataPackD3GUSSDSIM2");

        prefsEditor.remove("minsPackSTDUSSDSIM2");
        prefsEditor.remove("minsPackLOCUSSDSIM2");
        prefsEditor.remove("minsPackLNSUSSDSIM2");
        prefsEditor.remove("regexload");
        prefsEditor.apply();
        new SimInfoCollector(context, 2);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        // Content observers of the user info URI are told to requery, so they reload after the SIM
        // change.
        context.getContentResolver().notifyChange(DBContentProvider.userInfoUri, null);
    }

}
