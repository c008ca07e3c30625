/*
 * Checks SplashScreen's first run on top of AppTest's preferences and server. Each test except the
 * last builds the activity after a fresh install, so the privacy prompt and NEXT button are
 * present. Timing is checked by moving the main looper's clock, and started activities are read
 * from Robolectric's record.
 */
package prepaid.mobile.balance.check;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pelreno.TourScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: first run, privacy prompt and permissions. */
public class SplashScreenTest extends AppTest {

    /**
     * Order matters: the test compares this list element by element with the permissions the app
     * requested.
     */
    private final String[] phonePermissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    private SplashScreen launch() {
        AppHost.freshInstall(app);
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    @Test
    public void nextWithBothPermissionsGrantedOpensTheTourAfterThreeSeconds() {
        SplashScreen splash = launch();
        View next = splash.findViewById(R.id.nextBtn);
        assertTrue(next.isShown());
        assertEquals("By clicking on the 'NEXT' button, you accept our Privacy Policy.",
                ((android.widget.TextView) splash.findViewById(R.id.privacyPolicyTxt)).getText().toString());

        next.performClick();
        // The same flag that aLaterLaunchSkipsThePrompt sets to skip the prompt.
        assertEquals(1, prefs.getInt("nextbtn", 0));
        assertEquals(200, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertEquals(java.util.Arrays.asList(phonePermissions),
                java.util.Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));

        // Grants in the package manager too, so the app's own permission checks agree with the
        // results passed to the callback.
        AppHost.grant(app, phonePermissions);
        splash.onRequestPermissionsResult(200, phonePermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After 2900 ms nothing has happened, and 100 ms later the splash has finished. This pins
        // the delay to more than 2900 and at most 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        // Robolectric returns the newest started intent first, so the tour start is read ahead of
        // any earlier intent.
        assertEquals(TourScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsTheToastAndARationaleThatAsksAgain() {
        SplashScreen splash = launch();
        splash.findViewById(R.id.nextBtn).performClick();
        // Set before the result arrives, so the app's rationale check inside the callback sees
        // true.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);

        // Only the first permission is denied; one denial is enough for the toast and the dialog.
        splash.onRequestPermissionsResult(200, phonePermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Denied, You cannot AccessPermission READ_PHONE_STATE AND PHONE CALL.", ShadowToast.getTextOfLatestToast());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow AccessPermission to both the permissions", shadowOf(rationale).getMessage().toString());

        // Kept so assertNotSame can show that the positive button made a new request rather than
        // leaving the old one.
        Object firstRequest = shadowOf(splash).getLastRequestedPermission();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(firstRequest, shadowOf(splash).getLastRequestedPermission());
        assertEquals(200, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With a permission still denied, three seconds pass without the splash moving on.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void thePolicyTextOpensThePolicyDialogAndItsCancelClosesIt() {
        SplashScreen splash = launch();
        splash.findViewById(R.id.privacyPolicyTxt).performClick();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        assertEquals("http://app.example/privacy-policy", shadowOf((WebView) policy.findViewById(R.id.webView1)).getLastLoadedUrl());
        // Cancel must dismiss the dialog, not just hide the WebView.
        policy.findViewById(R.id.cancelRel).performClick();
        assertFalse(policy.isShowing());
    }

    @Test
    public void aLaterLaunchSkipsThePrompt() {
        // commit writes synchronously, so the flag is in place before the activity reads it; no
        // fresh install is done here.
        prefs.edit().putInt("nextbtn", 1).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertFalse(splash.findViewById(R.id.nextBtn).isShown());
        assertFalse(splash.findViewById(R.id.privacyPolicyTxt).isShown());
        // Without the prompt, the tour still opens only after the same three-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(TourScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
