/*
 * Runs a first launch of the app under Robolectric, from the launcher intent to the screen that
 * shows the balance. It first sets up the host with AppHost (API server, two SIMs, fresh install),
 * then taps NEXT, grants whatever the app requested and advances the main looper. It then drains
 * the activities the app started. Permission requests are skipped, a dialled call is answered
 * through answerDial, and each explicit intent is built by launch. Both paths end in show, which
 * prints the visible texts and saves a PNG. `activity` always holds the newest built screen, so
 * the dial reply is checked on that screen.
 */
package prepaid.mobile.balance.check;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, in Robolectric: `mvn -q test -Dtest=AppStart`. It does the
 * host's part (two SIMs, the API server stand-in, the phone's answer to a dialled code) and a
 * first-time user's (NEXT, both permissions granted), follows each activity the app starts, prints
 * each screen's visible texts and writes it to target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Server and SIMs are set up before the launcher intent is resolved, so the app sees them
        // from its first activity on.
        AppHost.apiServer(app);
        AppHost.sims(app, new String[]{"40445", "405854"}, new String[]{"Alpha", "Beta"}, new int[]{1, 2});

        AppHost.freshInstall(app);
        // Resolves the launcher activity from the manifest; if none is declared this is null and
        // launch fails at getComponent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launcher);

        System.out.println("> tap NEXT");
        activity.findViewById(R.id.nextBtn).performClick();
        // The grant below uses the permissions the app actually asked for, so the test follows any
        // change to that list.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("> the app asks for " + String.join(", ", asked) + "; grant both");
        AppHost.grant(app, asked);
        // Robolectric does not call this callback itself. 200 is the request code SplashScreenTest
        // expects, and the two results assume exactly two permissions were asked for.
        activity.onRequestPermissionsResult(200, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Moves the clock three seconds so the splash screen's delayed start of the next activity
        // runs (SplashScreenTest pins it at 3000 ms).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next;
        // Robolectric hands back the newest started intent first. So an activity launched inside
        // the loop is followed before anything queued earlier, and the loop ends only when nothing
        // is left.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                continue;
            }
            // An implicit intent has no class that launch could build; only a call gets an answer,
            // other intents are just printed.
            if (component == null) {
                System.out.println("> the app starts " + next.getAction() + " " + next.getData());
                if (Intent.ACTION_CALL.equals(next.getAction())) {
                    answerDial(app, activity);
                }
                continue;
            }
            activity = launch(next);
            if (component.getClassName().endsWith("TourScreen")) {
                // The result is printed rather than asserted, so a failed pattern download does
                // not stop the walk.
                boolean loaded = AppHost.idleUntil(() -> app.getSharedPreferences("MyPref", 0).getInt("regexload", 0) == 1);
                System.out.println("> patterns downloaded from the API server: " + loaded);
            }
        }
    }

    /** The phone's part: shows the reply popup, which the app's accessibility service reads. */
    private void answerDial(Application app, Activity screen) throws Exception {
        String reply = "[Main Bal: Rs 45.50, Valid till Jan 15 2027, OK]";
        System.out.println("> the phone answers with the popup " + reply);
        common.accesss service = Robolectric.setupService(common.accesss.class);
        android.view.accessibility.AccessibilityEvent event =
                android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // Drops the leading "[" and the trailing ", OK]", leaving "Main Bal: Rs 45.50, Valid till
        // Jan 15 2027"; "OK" then goes in as a separate text, as a button label would.
        event.getText().add(reply.substring(1, reply.indexOf(", OK")));
        event.getText().add("OK");
        // The event goes straight to the service instance, not through the system's accessibility
        // dispatch.
        service.onAccessibilityEvent(event);
        // Waits until the balance shows as "₹ 45.50"; the result is ignored, so show runs even on
        // a timeout.
        AppHost.idleUntil(() -> AppHost.visibleTexts(screen.getWindow().getDecorView()).contains("₹ 45.50"));
        show(screen);
    }

    private Activity launch(Intent intent) throws Exception {
        // Requires an explicit component; a class that is not an Activity throws
        // ClassCastException here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work the new activity posted to the main looper, so the printed texts and picture
        // include it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        show(activity);
        return activity;
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
        System.out.print(AppHost.visibleTexts(root));
        // A decor view that was never laid out has zero size, and createBitmap throws on that.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Paints white first so areas the window leaves transparent do not come out
            // transparent in the PNG.
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            File dir = new File("target/screens");
            dir.mkdirs();
            // The file is named by simple class name, so a later show of the same activity
            // replaces it. answerDial's call, for example, rewrites the screen's file with the
            // balance shown.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
