/*
 * Builds and posts an ongoing notification with balance and data-pack text for up to two SIMs. The
 * constructor does all the work: it queries userInfo rows with status 1 through DBContentProvider,
 * sorted by slot, picks a single- or dual-SIM layout from the row count, fills views from the
 * first row and, if present, the second, then checks the enabled accessibility services and posts
 * the result under notification id 1. Rows after the second are ignored, and nothing is posted
 * when the query returns no rows.
 */
package common.notification;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RemoteViews;

import com.pelreno.R;
import com.pelreno.checkPermissionClass;

import common.database.DBContentProvider;
import common.database.UserInfoTable;

import java.text.DecimalFormat;
import java.util.List;

public class SimBalanceNotification {


    Context context;

    /**
     * Chosen below from the row count; it stays null with zero rows, and in that case the
     * notification is never posted.
     */
    RemoteViews remoteViews = null;
    /**
     * This is static, so the value from the last run carries over to the next instance. It starts
     * false and keeps its value while no service is enabled.
     */
    static Boolean isAccessibilityEnabled = false;


    /**
     * Each new instance queries the provider again and posts under the same id, replacing the
     * previous notification rather than adding a second one.
     */
    public SimBalanceNotification(Context mContext, int integer) {
        context = mContext;


        // The provider adds "status = 1" from the path, and with a null selection no other filter
        // applies; sorting by Slot ascending puts slot "0" before slot "1", so position 0 holds
        // the lower slot.
        Cursor SIMDetail = context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/1"),  // The content URI of the userInfo rows with status 1
                new String[]{
                        UserInfoTable.COLUMN_MCCMNC,
                        UserInfoTable.COLUMN_PHONE_NUMBER,
                        UserInfoTable.COLUMN_SUB_ID,
                        UserInfoTable.COLUMN_SLOT,
                        UserInfoTable.COLUMN_CARRIER_NAME,
                        UserInfoTable.COLUMN_OPERATORID,
                        UserInfoTable.COLUMN_BALANCE,
                        UserInfoTable.COLUMN_BALANCE_EXPIRE_DATE,
                        UserInfoTable.COLUMN_BALANCE_UPDATE_DATE,
                        UserInfoTable.COLUMN_DATA_3G,
                        UserInfoTable.COLUMN_DATA_3G_UNIT,
                        UserInfoTable.COLUMN_DATA_3G_EXPIRE_DATE,
                        UserInfoTable.COLUMN_DATA_3G_UPDATE_DATE,
                        UserInfoTable.COLUMN_DATA_2G,
                        UserInfoTable.COLUMN_DATA_2G_UNIT,
                        UserInfoTable.COLUMN_DATA_2G_EXPIRE_DATE,
                        UserInfoTable.COLUMN_DATA_2G_UPDATE_DATE,
                        UserInfoTable.COLUMN_MINS_LOCAL,
                        UserInfoTable.COLUMN_MINS_LOCAL_EXPIRE_DATE,
                        UserInfoTable.COLUMN_MINS_LOCAL_UPDATE_DATE,
                        UserInfoTable.COLUMN_MINS_STD,
                        UserInfoTable.COLUMN_MINS_STD_EXPIRE_DATE,
                        UserInfoTable.COLUMN_MINS_STD_UPDATE_DATE,
                        UserInfoTable.COLUMN_MINS_LOCAL_AND_STD,
                        UserInfoTable.COLUMN_MINS_LOCAL_AND_STD_EXPIRE_DATE,
                        UserInfoTable.COLUMN_MINS_LOCAL_AND_STD_UPDATE_DATE,
                        UserInfoTable.COLUMN_STATUS,
                },//The columns to return
                null,                       // Selection criteria
                null,                   // Selection arguments
                UserInfoTable.COLUMN_SLOT + " ASC");
        // "#0.00" always prints two decimals and at least one integer digit: "12.5" becomes 12.50
        // and ".5" becomes 0.50. The decimal separator follows the default locale.
        DecimalFormat balanceFormat = new DecimalFormat("#0.00");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_not));
        // Ongoing, so the user cannot swipe it away; it stays until it is replaced or cancelled
        // under id 1.
        builder.setOngoing(true);


        // One row chooses the single layout, and two or more the dual one. With zero rows the loop
        // below does nothing and nothing is posted.
        if (SIMDetail.getCount() == 1) {
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_screen_single_sim);
        }else if (SIMDetail.getCount() >= 2){
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_screen_dual_sim);
        }
        SIMDetail.moveToFirst();
        while (SIMDetail.isAfterLast() == false) {
            // Position 0 fills the SIM1 views and the slot icon, and position 1 fills the SIM2
            // views; rows at later positions match neither branch and are skipped.
            if (SIMDetail.getPosition() == 0) {
                // Slot "0" selects the first-SIM icon and "1" the second, so a lone SIM in the
                // second slot gets the second-slot icon; any other value leaves the layout's
                // default image.
                if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_SLOT)).equals("0")) {
                    remoteViews.setImageViewResource(R.id.CustomNSIMImg, R.drawable.n_sim1);
                } else if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_SLOT)).equals("1")) {
                    remoteViews.setImageViewResource(R.id.CustomNSIMImg, R.drawable.n_sim2);
                }

                // A null operator name leaves the layout's own text in place.
                if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_CARRIER_NAME)) != null) {
                    remoteViews.setTextViewText(R.id.NSIM1OpratorNameTxt, SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_CARRIER_NAME)));
                }

                // A null balance and text that parseDouble rejects, such as "abc", both show "₹
                // 0.0" with one decimal; a parsed value uses the two-decimal format, so "45.678"
                // shows as "₹ 45.68".
                if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_BALANCE)) == null) {
                    remoteViews.setTextViewText(R.id.NSIM1BalanceTxt, "₹ 0.0");
                } else {
                    try {
                        remoteViews.setTextViewText(R.id.NSIM1BalanceTxt, "₹ " + balanceFormat.format(Double.parseDouble(SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_BALANCE)))));
                    } catch (NumberFormatException nfe) {
                        remoteViews.setTextViewText(R.id.NSIM1BalanceTxt, "₹ 0.0");
                    }
                }

                //Data pack info show with data2G
                if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G)) == null && SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G)) == null) {

                    // The separator and pack line are hidden only when both data values are null;
                    // if either one exists, both are made visible.
                    remoteViews.setViewVisibility(R.id.lineSpert, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.SIM1PackDetail,View.INVISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.lineSpert,View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.SIM1PackDetail,View.VISIBLE);
                    // 2G takes precedence: when both amounts are set, only the 2G amount and its
                    // unit are shown.
                    if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G)) != null) {
                        remoteViews.setTextViewText(R.id.SIM1PackDetail, SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G)) + SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G_UNIT)));
                    } else if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G)) != null) {
                        remoteViews.setTextViewText(R.id.SIM1PackDetail, SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G)) + SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G_UNIT)));
                    }
                }



            } else if (SIMDetail.getPosition() == 1) {

                // The second row sets no slot icon; only the SIM2 name, balance and pack fields
                // change.
                if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_CARRIER_NAME)) != null) {
                    remoteViews.setTextViewText(R.id.NSIM2OpratorNameTxt, SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_CARRIER_NAME)));
                }

                if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_BALANCE)) == null) {
                    remoteViews.setTextViewText(R.id.NSIM2BalanceTxt, "₹ 0.0");
                } else {
                    try {
                        remoteViews.setTextViewText(R.id.NSIM2BalanceTxt, "₹ " + balanceFormat.format(Double.parseDouble(SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_BALANCE)))));
                    } catch (NumberFormatException nfe) {
                        remoteViews.setTextViewText(R.id.NSIM2BalanceTxt, "₹ 0.0");
                    }
                }

                //Data pack info show with data2G
                if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G)) == null && SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G)) == null) {

                    // lineSpert is shared with the first row, so with two rows the second row's
                    // setting wins: the separator shows exactly when the second SIM has a data
                    // value.
                    remoteViews.setViewVisibility(R.id.lineSpert, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.SIM2PackDetail,View.INVISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.lineSpert,View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.SIM2PackDetail,View.VISIBLE);
                    if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G)) != null) {
                        remoteViews.setTextViewText(R.id.SIM2PackDetail, SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G)) + SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_2G_UNIT)));
                    } else if (SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G)) != null) {
                        remoteViews.setTextViewText(R.id.SIM2PackDetail, SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G)) + SIMDetail.getString(SIMDetail.getColumnIndexOrThrow(UserInfoTable.COLUMN_DATA_3G_UNIT)));
                    }
                }

            }
            SIMDetail.moveToNext();
        }
        builder.setContent(remoteViews);
        Log.d("isAccessibility", String.valueOf(isAccessibilityEnabled));
        //Checks whether the app's own accessibility service is enabled.
        try {
            // Any exception in this block is caught and ignored; if it comes before
            // setContentIntent, the notification is still posted, but with no tap action.
            AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);


            // The loop stops at the first enabled service whose id equals this fixed string, with
            // the flag true; if none matches, the last service checked leaves it false.
            for (AccessibilityServiceInfo service : runningServices) {
                if ("prepaid.mobile.balance.check/common.accesss".equals(service.getId())) {
                    isAccessibilityEnabled = true;
                    break;
                } else {
                    isAccessibilityEnabled = false;
                }
            }
            Log.d("isExampleApp1", String.valueOf(isAccessibilityEnabled));
            // Both branches attach the same PendingIntent for checkPermissionClass, so a tap opens
            // that activity whatever the flag is; only the log lines differ.
            if (isAccessibilityEnabled == true) {
                Log.d("isExampleApp2", "SIM");
                // With request code 0 and flags 0, a later call with an equal Intent gets back the
                // existing PendingIntent.
                builder.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(mContext, checkPermissionClass.class), 0));
            } else if (isAccessibilityEnabled != true) {
                Log.d("isExampleApp3", "Access");
                builder.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(mContext, checkPermissionClass.class), 0));
            }
        }catch (Exception e){

        }
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (SIMDetail.getCount() != 0) {
            // The fixed id 1 means each post replaces the notification from the previous instance.
            nm.notify(1, builder.build());
        }
        // Closed only after the count check, because getCount needs the cursor to still be open.
        SIMDetail.close();
    }
}
