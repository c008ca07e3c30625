/*
 * An IntentService that constructs an ErrorSync with the application context each time it is
 * started, on the service's worker thread.
 */
package common.sync_receivers;

import android.app.IntentService;
import android.content.Intent;

import common.sync.ErrorSync;

public class ErrorDatabaseSyncService extends IntentService {

    public ErrorDatabaseSyncService() {
        super("ErrorDatabaseSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new ErrorSync(getApplicationContext());
    }

}
