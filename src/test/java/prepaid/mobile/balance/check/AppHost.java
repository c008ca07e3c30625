package prepaid.mobile.balance.check;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and AppStart: the API server stand-in, the phone's SIMs, and waiting
 * for the app's background work.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts the API server stand-in once per JVM and points ApiUrls at it (before ApiUrls loads);
     * gives the device the id that the app sends with each request.
     */
    public static synchronized void apiServer(Context context) throws IOException {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        if (System.getProperty("api.baseUrl") == null) {
            ApiServer server = ApiServer.start(0, "stubs/server/data.json");
            System.setProperty("api.baseUrl", server.url());
        }
    }

    /**
     * A ready SIM per entry, in slot order: mccMnc as the SIM reports it, its name and subId.
     */
    public static void sims(Context context, String[] mccMncs, String[] names, int[] subIds) {
        ShadowSystemProperties.override("gsm.sim.operator.numeric", String.join(",", mccMncs));
        ShadowSystemProperties.override("gsm.sim.operator.alpha", String.join(",", names));
        android.telephony.SubscriptionInfo[] infos = new android.telephony.SubscriptionInfo[subIds.length];
        for (int slot = 0; slot < subIds.length; slot++) {
            infos[slot] = SubscriptionInfoBuilder.newBuilder().setId(subIds[slot]).setSimSlotIndex(slot).buildSubscriptionInfo();
            shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(slot, TelephonyManager.SIM_STATE_READY);
        }
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
    }

    /** The runtime permissions a new install has not been granted yet. */
    private static final List<String> RUNTIME = Arrays.asList(
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);

    /**
     * A new install: READ_PHONE_STATE and CALL_PHONE not granted. Robolectric's package manager
     * counts every permission that the app requests as granted, so they leave that list until
     * the user grants them.
     */
    public static void freshInstall(Application app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.removeAll(RUNTIME);
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = null;
    }

    /** The user grants the permissions, as the system dialog does. */
    public static void grant(Application app, String... permissions) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.addAll(Arrays.asList(permissions));
        info.requestedPermissions = requested.toArray(new String[0]);
        shadowOf(app).grantPermissions(permissions);
    }

    /** Runs the main looper, letting background threads work, until the condition holds (20 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 20000);
    }

    public static boolean idleUntil(BooleanSupplier condition, long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The app's AsyncTasks that have been started and have not ended. */
    private static final AtomicInteger tasks = new AtomicInteger();

    /** Runs the app's AsyncTasks on their usual serial executor, counting them for settled(). */
    public static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * True when the app's background work has ended: none of its own threads is alive, no AsyncTask
     * and no Volley request is left, and the main looper has nothing due. Checked in the order the
     * work is handed on, so that work handed on during the check is still seen.
     */
    public static boolean settled() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass() == Thread.class && thread.getName().startsWith("Thread-")) {
                return false;
            }
        }
        if (tasks.get() > 0) {
            return false;
        }
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Object queue = entry.getKey() instanceof NetworkDispatcher ? ReflectionHelpers.getField(entry.getKey(), "mQueue")
                    : entry.getKey() instanceof CacheDispatcher ? ReflectionHelpers.getField(entry.getKey(), "mCacheQueue") : null;
            if (queue != null && (!((BlockingQueue<?>) queue).isEmpty() || entry.getKey().getState() != Thread.State.WAITING
                    || !Arrays.toString(entry.getValue()).contains("PriorityBlockingQueue.take"))) {
                return false;
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The texts a person sees in the view tree, one per line. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText().toString().replace("\n", " ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
