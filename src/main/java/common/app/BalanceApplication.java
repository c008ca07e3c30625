/*
 * Keeps the running Application object in a static field once the process creates it.
 */
package common.app;

import android.app.Application;

public class BalanceApplication extends Application {
    public static int counter = 0;

    private static BalanceApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
