/*
 * Tests where the accessibility check sends the user. open fills the shadow AccessibilityManager's
 * enabled list with either one service for this app's common.accesss component or none. It then
 * builds the activity, checks that the activity finished itself, and returns the next started
 * intent. The two tests compare that intent with the main screen class and with the system
 * accessibility settings action.
 */
package com.pelreno;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the accessibility check that the notification opens. */
public class CheckPermissionClassTest extends AppTest {

    private Intent open(boolean serviceEnabled) {
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        // The service's getId() is formed from this component name, so whether the activity's id
        // comparison matches depends on the app's package name.
        service.setComponentName(new ComponentName(app.getPackageName(), "common.accesss"));
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(
                serviceEnabled ? Collections.singletonList(service) : Collections.<AccessibilityServiceInfo>emptyList());
        checkPermissionClass check = Robolectric.buildActivity(checkPermissionClass.class).setup().get();
        // The activity finishes in both branches, so this holds whichever list was set.
        assertTrue(check.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void enabledServiceOpensTheMainScreen() {
        assertEquals(SIMBalanceActivity.class.getName(), open(true).getComponent().getClassName());
    }

    @Test
    public void disabledServiceOpensTheAccessibilitySettings() {
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, open(false).getAction());
    }
}
