/*
 * Fired by the eight-hour alarm that BootReceiver sets; constructs a TableSyncTrigger with the
 * receiving context.
 */
package common.sync_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        new common.sync.TableSyncTrigger(context);
    }
}
