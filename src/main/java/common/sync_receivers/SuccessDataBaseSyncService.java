/*
 * An IntentService that, on each start, logs the eight-hour interval value and constructs a
 * RegexUsageSync with the application context on its worker thread.
 */
package common.sync_receivers;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import common.sync.RegexUsageSync;
import common.sync.SyncIntervals;

public class SuccessDataBaseSyncService extends IntentService {
    public SuccessDataBaseSyncService() {
        super("SuccessDatabaseSyncService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("triggerSc","Response"+ SyncIntervals.eightHours );
        new RegexUsageSync(getApplicationContext());
    }

}
