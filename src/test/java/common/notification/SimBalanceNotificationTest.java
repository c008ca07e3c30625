/*
 * Checks the ongoing notification that SimBalanceNotification posts as id 1, inflating its
 * RemoteViews to read the texts shown. Every test runs with the app's accessibility service listed
 * as enabled. One SIM row gives the single-SIM layout, two or more the dual layout filled from the
 * first two rows, and none posts nothing.
 */
package common.notification;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.pelreno.R;
import com.pelreno.checkPermissionClass;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the ongoing notification. */
public class SimBalanceNotificationTest extends AppTest {

    /**
     * Lists the app's "common.accesss" component as an enabled accessibility service, with which
     * the contentIntent below targets checkPermissionClass.
     */
    @Before
    public void accessibilityServiceEnabled() {
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        service.setComponentName(new ComponentName(app.getPackageName(), "common.accesss"));
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Collections.singletonList(service));
    }

    private Notification post() {
        new SimBalanceNotification(app, 2);
        // The shadow manager is read for notification id 1, the id these tests expect the
        // notification under.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void oneSimGivesTheSingleViewThatOpensTheAccessibilityCheck() {
        simRow("1", "0", "404045", "ALPHA TEL", "1", "balance", "45.5", "data2G", "300", "data2GUnit", "MB");
        Notification notification = post();
        assertEquals(R.layout.notification_screen_single_sim, notification.contentView.getLayoutId());
        // Applying the RemoteViews inflates a real view, so its TextViews can be read.
        View view = notification.contentView.apply(app, null);
        assertEquals("ALPHA TEL", ((TextView) view.findViewById(R.id.NSIM1OpratorNameTxt)).getText().toString());
        // A balance of "45.5" is shown as "₹ 45.50", and the pack detail joins value and unit:
        // "300" and "MB" give "300MB".
        assertEquals("₹ 45.50", ((TextView) view.findViewById(R.id.NSIM1BalanceTxt)).getText().toString());
        assertEquals("300MB", ((TextView) view.findViewById(R.id.SIM1PackDetail)).getText().toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(checkPermissionClass.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void twoSimsGiveTheDualView() {
        simRow("1", "0", "404045", "ALPHA TEL", "1", "balance", "45.5");
        simRow("2", "1", "405854", "BETA MOBILE", "2");
        Notification notification = post();
        assertEquals(R.layout.notification_screen_dual_sim, notification.contentView.getLayoutId());
        View view = notification.contentView.apply(app, null);
        assertEquals("BETA MOBILE", ((TextView) view.findViewById(R.id.NSIM2OpratorNameTxt)).getText().toString());
        // A SIM row with no balance shows "₹ 0.0", one decimal place rather than two.
        assertEquals("₹ 0.0", ((TextView) view.findViewById(R.id.NSIM2BalanceTxt)).getText().toString());

        // a third row with status 1 keeps the dual view, filled from the first two
        simRow("3", "2", "404020", "GAMMA NET", "3");
        assertEquals(R.layout.notification_screen_dual_sim, post().contentView.getLayoutId());
    }

    @Test
    public void noSimPostsNothing() {
        new SimBalanceNotification(app, 2);
        // With no SIM rows nothing is posted at all.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
