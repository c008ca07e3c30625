/*
 * A broadcast receiver, despite its name; each broadcast constructs a LaunchSync with the
 * receiving context.
 */
package common.sync_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.sync.LaunchSync;

//will launch LaunchSync
public class OpInfoTableUpdateService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new LaunchSync(context);
    }
}
