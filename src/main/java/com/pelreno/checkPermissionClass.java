package com.pelreno;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

/**
 * Opened from the notification: the main screen when the app's accessibility service is enabled,
 * else the system accessibility settings, where the user can enable it.
 */
public class checkPermissionClass extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean serviceEnabled = false;
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo service : accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if ("prepaid.mobile.balance.check/common.accesss".equals(service.getId())) {
                serviceEnabled = true;
            }
        }
        if (serviceEnabled) {
            startActivity(new Intent(this, SIMBalanceActivity.class));
        } else {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
        finish();
    }
}
