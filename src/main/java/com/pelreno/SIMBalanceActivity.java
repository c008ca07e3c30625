/*
 * Shows the balance, data amount and minute amount of up to two SIM slots from the user info rows
 * of DBContentProvider, and lets the user pick the data and minute pack each slot tracks. onResume
 * registers balanceObserver, marks the trigger table, calls refresh and schedules two one-time
 * sync alarms. updateBalanceViews re-queries those rows into the cursor field and sets each slot's
 * views from them and from pack codes in the MyPref preferences. Click handlers and both pack
 * dialogs build UssdDialer objects for a slot's subId and store pack codes; the dialogs find the
 * slot by scanning the cursor the last redraw left.
 */
package com.pelreno;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import common.database.DBContentProvider;
import common.balance.UssdDialer;
import common.sync.SyncIntervals;
import common.sync_receivers.OpInfoTableUpdateService;
import common.sync_receivers.RegexTableUpdateService;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * State is held in three places. The cursor, subIdSim1, subIdSim2 and selectedSlot fields are set
 * while the screen runs. The MyPref SharedPreferences file keeps pack codes and one-shot flags
 * across launches. The public static panelView outlives any one instance. Every view field is
 * bound in onCreate, so each other method assumes onCreate has already run.
 */
public class SIMBalanceActivity extends Activity {

    //Header Elements
    private TextView operatorNameSim1;
    /**
     * The Sim1 header views are written while the cursor is on a slot 0 row, and the Sim2 ones
     * while it is on a slot 1 row. The headerSim and subLineHeaderSim texts are set only in the
     * unsupported and postpaid branches.
     */
    private TextView operatorNameSim2;
    private TextView headerSim1;
    private TextView subLineHeaderSim1;
    private TextView headerSim2;
    private TextView subLineHeaderSim2;

    //Balance Elements
    private TextView checkTalktimeSim1;
    private TextView checkTalktimeSim2;
    private TextView talktimeSim1;
    private TextView talktimeSim2;
    private TextView balanceSim1;
    private TextView balanceExpSim1;
    private TextView balanceSim2;
    private TextView balanceExpSim2;
    private TextView balanceUpdateSim1;
    private TextView balanceUpdateSim2;


    //Data Elements
    private TextView checkDataSim1;
    private TextView dataPlanPackSim1;
    private TextView dataBalanceSim1;
    private TextView dataBalanceExpSim1;
    private TextView dataUpdateSim1;

    private TextView checkDataSim2;
    private TextView dataPlanPackSim2;
    private TextView dataBalanceSim2;
    private TextView dataBalanceExpSim2;
    private TextView dataUpdateSim2;


    //No Sim Present Card Elements
    private TextView noSimText1;
    private TextView noSimText2;


    //Mins Elements
    private TextView checkMinsSim1;
    private TextView minsPlanPackSim1;
    private TextView minsBalanceSim1;
    private TextView minsBalanceExpSim1;
    private TextView minsUpdateSim1;

    private TextView checkMinsSim2;
    private TextView minsPlanPackSim2;
    private TextView minsBalanceSim2;
    private TextView minsBalanceExpSim2;
    private TextView minsUpdateSim2;



    //Activity State
    private Cursor cursor;
    /**
     * prefs and prefsEditor both point at the MyPref file. The editor is made once in onCreate and
     * reused for every write. apply changes the in-memory values at once and writes to disk later,
     * so a getInt made after apply in the same pass already sees the new value.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;


    /**
     * Filled from the subId column while the loop is on the slot 0 row, and only when that row is
     * supported and its subId is non-null; otherwise it keeps the value from an earlier pass.
     * Several click handlers append "" to it, so a null field reaches the dialogs and
     * SettingScreen as the four-letter text null.
     */
    private String subIdSim1;
    /**
     * Filled the same way from the slot 1 row and used by each Sim2 listener.
     */
    private String subIdSim2;

    /**
     * Shared by both dialogs. Each dialog's scan writes the slot of the row whose subId matches,
     * and its OK listener reads the field later, when the user confirms. When no row matches, the
     * value left by the previous scan stays. It starts at 0, so a first scan with no match leaves
     * the SIM1 keys as the target.
     */
    private int selectedSlot=0;

    /**
     * Public and static, so the reference lives beyond this instance. onCreate and onResume both
     * point it at panelSim, this instance's PanelSIM container.
     */
    public static  View panelView;
    private ImageView iconSim1;
    private ImageView iconSim2;

    /**
     * Stays in its layout state until the no-rows animation makes it visible just before the flip
     * starts.
     */
    private ImageView flipAnimView;

    private ImageView postpaidIconSim1;
    private ImageView postpaidIconSim2;

    /**
     * Reload icons are made visible only where their slot has a stored value of that kind. Their
     * listeners in onCreate build a UssdDialer again for the same slot, or, for data plan 0, open
     * the data dialog.
     */
    private ImageView balanceReloadSim1;
    private ImageView balanceReloadSim2;

    private ImageView dataReloadSim1;
    private ImageView dataReloadSim2;

    private ImageView minsReloadSim1;
    private ImageView minsReloadSim2;

    /**
     * Per slot, balanceOk builds a balance UssdDialer, while netPackOk and minPackOk open the data
     * and minute dialogs. updateBalanceViews relabels the pack buttons OK or ADD and hides them
     * once a value exists.
     */
    private Button balanceOkSim1;
    private Button netPackOkSim1;
    private Button minPackOkSim1;

    private Button balanceOkSim2;
    private Button netPackOkSim2;
    private Button minPackOkSim2;


    /**
     * Each slot shows either its panel or its error screen. The error screen appears when
     * simSupport contains 1 or 2. Otherwise the panel appears and the error screen is made
     * INVISIBLE, which hides it but keeps its layout space.
     */
    private LinearLayout errorScreenSim1;
    private LinearLayout errorScreenSim2;
    private LinearLayout panelSim1;
    private LinearLayout panelSim2;
    private LinearLayout panelSim;
    private ScrollView simInfoScroll;


    /**
     * Whole-slot containers. updateBalanceViews hides both at the start of each pass and shows one
     * again only if the cursor holds a row for that slot, so a slot whose row has gone stays
     * hidden.
     */
    private RelativeLayout pullDownPanelSim1;
    private RelativeLayout pullDownPanelSim2;
    /**
     * Works as a back button by calling onBackPressed.
     */
    private RelativeLayout homeBackLayout;
    /**
     * Shown together with noSimInfoLayout when the query returns no rows. Its listener finishes
     * this screen and starts TourScreen.
     */
    private RelativeLayout tryAgainLayout;
    /**
     * Settings icons open SettingScreen for their slot's subId. updateBalanceViews hides a slot's
     * icon in the unsupported and postpaid branches.
     */
    private RelativeLayout settingSim2Layout;
    private RelativeLayout settingSim1Layout;
    private RelativeLayout noSimInfoLayout;





    //Content Observer
    private ContentObserver balanceObserver = new ContentObserver(new Handler()) {
        // The Handler behind balanceObserver is created when the activity object is built on the
        // main thread, so onChange runs there and may set views directly. selfChange is passed to
        // super and otherwise ignored, and each notification causes a full re-query and redraw of
        // both slots.
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateBalanceViews();
        }
    };


    //Refresh Screen
    public void refresh() {
        // onResume and both dialogs' OK listeners call this. The redraw sets view state, so it
        // must run on the main thread.
        updateBalanceViews();
    }

    //Update Views
    public void updateBalanceViews() {

        //Select From Database of Cursor
        if (cursor != null)
            cursor.close();
        // Queries the user info URI with id 1, with a fixed projection of 28 columns, no selection
        // and rows ordered by Slot. Each column read in the loop must be in this projection,
        // because getColumnIndexOrThrow throws IllegalArgumentException for a missing name. The
        // data update-time columns are spelled date3GUpdateTime and date2GUpdateTime and must
        // match exactly. The previous cursor is closed first, so each pass holds one open cursor.
        cursor = getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/" + 1), new String[]{
                "mccmnc",
                "phoneNumber",
                "subId",
                "Slot",
                "operatorName",
                "operatorId",
                "balance",
                "balanceExpiryDate",
                "balanceUpdateTime",
                "data3G",
                "data3GUnit",
                "data3GExpiryDate",
                "date3GUpdateTime",
                "data2G",
                "data2GUnit",
                "data2GExpiryDate",
                "date2GUpdateTime",
                "minsLocal",
                "minsLocalExpiryDate",
                "minsLocalUpdateTime",
                "minsSTD",
                "minsSTDExpiryDate",
                "minsSTDUpdateTime",
                "minsLocalAndSTD",
                "minsLocalAndSTDExpiryDate",
                "minsLocalAndSTDUpdateTime",
                "status",
                "simSupport"
        }, null, null, "Slot ASC");

        // This re-queries the "/1" user info URI on every call and replaces the cursor field, which
        // the dialogs later scan, closing the one before. Sorting by "Slot ASC" makes the slot 0
        // row come before the slot 1 row, and the triggerUSSD logic relies on that order. The
        // notification URI binds this cursor to the same "/1" URI, not to the parent URI that
        // balanceObserver watches.
        cursor.setNotificationUri(getApplicationContext().getContentResolver(), Uri.parse(DBContentProvider.userInfoUri + "/" + 1));
        // Places the cursor on its first row for the loop. On an empty cursor isAfterLast is
        // already true, so the loop body never runs and only the no-SIM layout set below is shown.
        cursor.moveToFirst();


        // Both slot containers start hidden on every pass, and the loop re-shows a container only
        // for a slot that has a row.
        pullDownPanelSim1.setVisibility(View.GONE);
        pullDownPanelSim2.setVisibility(View.GONE);

        // A non-empty result hides the no-SIM screen and the try-again button. Each slot panel is
        // then decided inside the loop.
        if (cursor.getCount() > 0) {
            //Current Config View in Case Sim Found
            tryAgainLayout.setVisibility(View.GONE);
            noSimInfoLayout.setVisibility(View.GONE);


        } else if (cursor.getCount() == 0) {
            //Current Config View in Case No Sim Found
            pullDownPanelSim1.setVisibility(View.GONE);
            pullDownPanelSim2.setVisibility(View.GONE);
            // An empty result shows the no-SIM screen and try-again button and schedules the
            // animation below. The sequence is scheduled again on each call that finds no rows,
            // including calls made through balanceObserver.
            tryAgainLayout.setVisibility(View.VISIBLE);
            noSimInfoLayout.setVisibility(View.VISIBLE);

            // The outer runnable runs 1000 ms after this call and starts the flip. Each inner
            // runnable is posted from inside it with a further 1000 ms delay, so both texts appear
            // together about 2000 ms after the call, as the 1000 ms flip ends.
            final  Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Animation to Show
                    flipAnimView.setVisibility(View.VISIBLE);
                    // The loaded animator is cast to ObjectAnimator, which holds only when the
                    // root element of R.animator.flipping is an objectAnimator. Its duration is
                    // then forced to 1000 ms whatever the resource sets, so it ends as the text
                    // runnables fire.
                    ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(SIMBalanceActivity.this, R.animator.flipping);
                    animator.setTarget(flipAnimView);
                    animator.setDuration(1000);
                    animator.start();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // noSimText1 fades in with R.anim.fade_in, and noSimText2 below slides
                            // with R.anim.push_up_in. Each is set VISIBLE before its animation
                            // starts, so the animation plays on a shown view.
                            noSimText1.setVisibility(View.VISIBLE);
                            Animation fadeInAnimation = AnimationUtils.loadAnimation(SIMBalanceActivity.this, R.anim.fade_in);
                            noSimText1.startAnimation(fadeInAnimation);


                        }
                    }, 1000);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            noSimText2.setVisibility(View.VISIBLE);
                            Animation pushUpAnimation = AnimationUtils.loadAnimation(SIMBalanceActivity.this, R.anim.push_up_in);
                            noSimText2.startAnimation(pushUpAnimation);

                        }
                    }, 1000);

                }
            }, 1000);

        }


        // The pattern "#0.00" prints at least one integer digit and exactly two decimals, so a
        // balance of 12.5 shows as 12.50 and .5 as 0.50. DecimalFormat rounds half-even by
        // default, so 10.125 shows as 10.12. One instance serves both slots in this pass.
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");

        //Fill the panel of each SIM slot
            while (!cursor.isAfterLast()) {

                    // Each row is routed by its Slot text: "0" fills the Sim1 views and "1" the
                    // Sim2 views. A row with any other non-null Slot value changes no view, and
                    // the loop moves on.
                    if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                        // The container hidden before the loop comes back because this slot has a
                        // row, whatever its support state.
                        pullDownPanelSim1.setVisibility(View.VISIBLE);

                        // Operator not supported
                        if (cursor.getString(cursor.getColumnIndexOrThrow("simSupport")) != null &&
                                cursor.getString(cursor.getColumnIndexOrThrow("simSupport")).contains("1")) {
                            // simSupport is tested with contains, not equals, and the 1 test comes
                            // first. A value such as 12 holds both digits and takes this
                            // unsupported-operator branch. A null simSupport skips both error
                            // branches and leads to the normal panel.
                            panelSim1.setVisibility(View.GONE);
                            errorScreenSim1.setVisibility(View.VISIBLE);

                            //Set Operator Icon
                            if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                iconSim1.setImageResource(R.drawable.sim1);
                            } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {
                                iconSim1.setImageResource(R.drawable.sim2);
                            }

                            //Set Operator Name
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorName")) != null) {
                                // When operatorName is null, setText is skipped rather than
                                // cleared, so the name shown from an earlier pass stays.
                                operatorNameSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            }


                            // A GONE view takes no clicks, so SettingScreen cannot be opened from
                            // slot 0 while its error screen shows.
                            settingSim1Layout.setVisibility(View.GONE);


                        //Set Strings
                            headerSim1.setText("Not Supported SIM ");
                            subLineHeaderSim1.setText("We don't support your operator for now. \n We will soon cover it.");
                        } else if (cursor.getString(cursor.getColumnIndexOrThrow("simSupport")) != null &&
                                cursor.getString(cursor.getColumnIndexOrThrow("simSupport")).contains("2")) {
                            // Postpaid SIM not supported
                            panelSim1.setVisibility(View.GONE);
                            // Reached when simSupport contains 2 but not 1. The view changes match
                            // the branch above, and only the subline text differs.
                            errorScreenSim1.setVisibility(View.VISIBLE);

                            //Set Operator Icon
                            if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                iconSim1.setImageResource(R.drawable.sim1);
                            } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {
                                iconSim1.setImageResource(R.drawable.sim2);
                            }

                            //Set Operator Name
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorName")) != null) {
                                operatorNameSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            }


                            settingSim1Layout.setVisibility(View.GONE);


                            //Set Strings
                            headerSim1.setText("Not Supported SIM ");
                            subLineHeaderSim1.setText("We don't support Postpaid SIM");
                        } else {
                            //Set Header Panels
                            panelSim1.setVisibility(View.VISIBLE);
                            // Made INVISIBLE rather than GONE, so the error screen is hidden but
                            // still takes its layout space beside the panel.
                            errorScreenSim1.setVisibility(View.INVISIBLE);


                            //Set Operator Icon
                            if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                // Within this block the row's Slot is 0, so iconSim1 gets
                                // R.drawable.sim1.
                                iconSim1.setImageResource(R.drawable.sim1);
                            } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {
                                iconSim1.setImageResource(R.drawable.sim2);
                            }


                            //Set Operator Name
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorName")) != null) {
                                operatorNameSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            }


                            //Select Sub Id if present
                            if (cursor.getString(cursor.getColumnIndexOrThrow("subId")) != null) {
                                // subIdSim1 changes only when the column is non-null, so a row
                                // without a subId keeps whatever value an earlier pass stored.
                                subIdSim1 = cursor.getString(cursor.getColumnIndexOrThrow("subId"));
                                Log.d("SIMSLOTSubId", subIdSim1);

                                //Trigger USSDs
                                if (prefs.getInt("triggerUSSD", 0) == 0) {
                                    // triggerUSSD is a one-shot flag in MyPref. While it is 0, the
                                    // first supported row reached that has a subId gets one
                                    // balance UssdDialer built for it, and the flag turns to 1.
                                    // Nothing in this class sets it back to 0, so later passes and
                                    // later launches skip this block. The UssdDialer object is not
                                    // kept; constructing it is the whole call.
                                    new UssdDialer(getApplicationContext(), subIdSim1, "balanceCode", "BMAIN','POST','UNKN','RANDOM");
                                    prefsEditor.putInt("triggerUSSD", 1);
                                    prefsEditor.apply();
                                }

                            }

                            //Balance Set
                            if (cursor.getString(cursor.getColumnIndexOrThrow("balance")) != null) {
                                // A non-null balance hides the check prompt and OK button and
                                // shows the value group, including the reload icon, whose listener
                                // builds a new balance UssdDialer.
                                balanceOkSim1.setVisibility(View.GONE);
                                checkTalktimeSim1.setVisibility(View.GONE);
                                talktimeSim1.setVisibility(View.VISIBLE);
                                balanceSim1.setVisibility(View.VISIBLE);
                                balanceExpSim1.setVisibility(View.VISIBLE);
                                balanceUpdateSim1.setVisibility(View.VISIBLE);
                                balanceReloadSim1.setVisibility(View.VISIBLE);

                                try {
                                    // The balance text is parsed as a double and re-formatted with
                                    // decimalFormat, so 7 shows as ₹ 7.00. Text that
                                    // Double.parseDouble rejects, such as abc, falls back to the
                                    // fixed text ₹ 0.0, which has one decimal instead of two.
                                    balanceSim1.setText("₹ " + decimalFormat.format(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("balance")))));
                                } catch (NumberFormatException n) {
                                    balanceSim1.setText("₹ 0.0");
                                }

                                //Show updated string
                                try {
                                    // The update time is read as epoch milliseconds through
                                    // Long.parseLong and shown relative to now. With a minimum
                                    // resolution of 0, a value five minutes old reads 5 minutes
                                    // ago. Text that is not a whole number throws
                                    // NumberFormatException, which the broad catch logs, and the
                                    // view keeps its earlier text.
                                    if (cursor.getString(cursor.getColumnIndexOrThrow("balanceUpdateTime")) != null) {
                                        Log.d("Update", cursor.getString(cursor.getColumnIndexOrThrow("balanceUpdateTime")));
                                        long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("balanceUpdateTime")));
                                        String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                        balanceUpdateSim1.setText("Updated \n" + agoTime);
                                    }
                                } catch (Exception E) {
                                    Log.d("Err", E.getMessage());
                                }

                                try {
                                    // Expiry text is parsed with the pattern MMM dd yyyy (a short
                                    // month name, a two-digit day and a four-digit year) in the
                                    // device's default locale, so month names must be in that
                                    // locale's form. The parsed moment is midnight at the start of
                                    // that day in the default time zone, shown relative to now,
                                    // for example in 3 days.
                                    if (cursor.getString(cursor.getColumnIndexOrThrow("balanceExpiryDate")) != null) {
                                        Log.d("KEY_BALANCE_EXPIRY_DATE", cursor.getString(cursor.getColumnIndexOrThrow("balanceExpiryDate")));
                                        Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("balanceExpiryDate")));
                                        long expiryTinyUpdate = date.getTime();
                                        Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                        String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                        // When the expiry is more than a week away, the text
                                        // becomes an abbreviated date instead of a relative
                                        // phrase.
                                        balanceExpSim1.setText("Validity: " + expInAgo);
                                    }
                                } catch (ParseException | java.text.ParseException p) {
                                    //Error
                                    Log.d("Error", p.getMessage());
                                }

                            } else {
                                //Update Buttons
                                // Else If Balance is Not Found;
                                balanceOkSim1.setVisibility(View.VISIBLE);
                                // With the balance column null, the check prompt and OK button
                                // show and each value view is hidden, including the reload icon.
                                checkTalktimeSim1.setVisibility(View.VISIBLE);
                                talktimeSim1.setVisibility(View.GONE);
                                balanceSim1.setVisibility(View.GONE);
                                balanceExpSim1.setVisibility(View.GONE);
                                balanceUpdateSim1.setVisibility(View.GONE);
                                balanceReloadSim1.setVisibility(View.GONE);

                            }



                        // 2G and 3G Set
                            if (cursor.getString(cursor.getColumnIndexOrThrow("data2G"))!=null ||
                                    cursor.getString(cursor.getColumnIndexOrThrow("data3G"))!=null ){
                                // Either data column being non-null counts as a stored value. When
                                // both are set, the 2G branch below wins and the 3G value is not
                                // shown.
                                checkDataSim1.setVisibility(View.GONE);
                                netPackOkSim1.setVisibility(View.GONE);
                                dataPlanPackSim1.setVisibility(View.VISIBLE);
                                dataBalanceSim1.setVisibility(View.VISIBLE);
                                dataBalanceExpSim1.setVisibility(View.VISIBLE);
                                dataUpdateSim1.setVisibility(View.VISIBLE);
                                dataReloadSim1.setVisibility(View.VISIBLE);



                                if (cursor.getString(cursor.getColumnIndexOrThrow("data2G"))!=null) {
                                    // The amount and unit are joined with no separator, so 512 and
                                    // MB show as 512MB.
                                    dataBalanceSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("data2G")) + cursor.getString(cursor.getColumnIndexOrThrow("data2GUnit")));
                                    try {

                                        // The 2G update time uses the date2GUpdateTime column and
                                        // the same relative-time handling as the balance. Its
                                        // parse failures are logged and leave the old text.
                                        if (cursor.getString(cursor.getColumnIndexOrThrow("date2GUpdateTime")) != null) {
                                            long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date2GUpdateTime")));
                                            String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                            dataUpdateSim1.setText("Updated \n" + agoTime);
                                        }
                                    } catch (Exception E) {
                                        Log.d("Err", E.getMessage());
                                    }

                                    try {
                                        // Parse failures of the 2G expiry are caught as either
                                        // ParseException type, and the view then keeps the
                                        // validity text it had.
                                        if (cursor.getString(cursor.getColumnIndexOrThrow("data2GExpiryDate")) != null) {

                                            Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("data2GExpiryDate")));
                                            long expiryTinyUpdate = date.getTime();
                                            Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                            String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                            dataBalanceExpSim1.setText("Validity: " + expInAgo);
                                        }
                                    } catch (ParseException | java.text.ParseException p) {
                                        //Error
                                        Log.d("Error", p.getMessage());
                                    }


                                }
                                else  if (cursor.getString(cursor.getColumnIndexOrThrow("data3G"))!=null ){
                                    // Reached only when data2G is null and data3G is set. The same
                                    // Sim1 data views are filled from the 3G columns.
                                    dataBalanceSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("data3G")) + cursor.getString(cursor.getColumnIndexOrThrow("data3GUnit")));
                                    try {

                                        if (cursor.getString(cursor.getColumnIndexOrThrow("date3GUpdateTime")) != null) {
                                            long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date3GUpdateTime")));
                                            String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                            dataUpdateSim1.setText("Updated \n" + agoTime);
                                        }
                                    } catch (Exception E) {
                                        Log.d("Err", E.getMessage());
                                    }

                                    try {
                                        if (cursor.getString(cursor.getColumnIndexOrThrow("data3GExpiryDate")) != null) {

                                            Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("data3GExpiryDate")));
                                            long expiryTinyUpdate = date.getTime();
                                            Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                            String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                            dataBalanceExpSim1.setText("Validity: " + expInAgo);
                                        }
                                    } catch (ParseException | java.text.ParseException p) {
                                        //Error
                                        Log.d("Error", p.getMessage());
                                    }


                                }
                            }
                            else {
                                // With no data value, the view depends on the pack chosen in the
                                // data dialog and stored as dataPackPlanSIM1: 0 for none, 1 for
                                // 2G, 2 for 3G.
                                if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {

                                    // A stored pack with no value yet shows No Pack in the amount
                                    // view and relabels the button ADD. The button still opens
                                    // showDataDialog, so the user can change the pack.
                                    if(prefs.getInt("dataPackPlanSIM1",0)==1){
                                        //2G Data
                                        checkDataSim1.setVisibility(View.GONE);
                                        netPackOkSim1.setVisibility(View.VISIBLE);
                                        netPackOkSim1.setText("ADD");
                                        dataPlanPackSim1.setVisibility(View.VISIBLE);
                                        dataBalanceSim1.setVisibility(View.VISIBLE);
                                        dataBalanceExpSim1.setVisibility(View.GONE);
                                        dataUpdateSim1.setVisibility(View.GONE);
                                        dataReloadSim1.setVisibility(View.GONE);
                                        dataBalanceSim1.setText("No Pack");

                                    }
                                    else if(prefs.getInt("dataPackPlanSIM1",0)==2){
                                        //3G Data
                                        checkDataSim1.setVisibility(View.GONE);
                                        netPackOkSim1.setVisibility(View.VISIBLE);
                                        netPackOkSim1.setText("ADD");
                                        dataPlanPackSim1.setVisibility(View.VISIBLE);
                                        dataBalanceSim1.setVisibility(View.VISIBLE);
                                        dataBalanceExpSim1.setVisibility(View.GONE);
                                        dataUpdateSim1.setVisibility(View.GONE);
                                        dataReloadSim1.setVisibility(View.GONE);
                                        dataBalanceSim1.setText("No Pack");

                                    }
                                    else if(prefs.getInt("dataPackPlanSIM1",0)==0){
                                        //Neither 2g Nor 3G
                                        checkDataSim1.setVisibility(View.VISIBLE);
                                        // Plan 0 shows the check prompt with an OK button and
                                        // hides every value view. A stored code outside 0 to 2
                                        // matches none of these branches, and the data views keep
                                        // the state of the previous pass.
                                        netPackOkSim1.setVisibility(View.VISIBLE);
                                        netPackOkSim1.setText("OK");
                                        dataPlanPackSim1.setVisibility(View.GONE);
                                        dataBalanceSim1.setVisibility(View.GONE);
                                        dataBalanceExpSim1.setVisibility(View.GONE);
                                        dataUpdateSim1.setVisibility(View.GONE);
                                        dataReloadSim1.setVisibility(View.GONE);


                                    }

                                }
                                else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {


                                    if(prefs.getInt("dataPackPlanSIM2",0)==1){
                                        //2G Data
                                        checkDataSim2.setVisibility(View.GONE);
                                        netPackOkSim2.setVisibility(View.VISIBLE);
                                        netPackOkSim2.setText("ADD");
                                        dataPlanPackSim2.setVisibility(View.VISIBLE);
                                        dataBalanceSim2.setVisibility(View.VISIBLE);
                                        dataBalanceExpSim2.setVisibility(View.GONE);
                                        dataUpdateSim2.setVisibility(View.GONE);
                                        dataReloadSim2.setVisibility(View.GONE);
                                        dataBalanceSim2.setText("No Pack");

                                    }
                                    else if(prefs.getInt("dataPackPlanSIM2",0)==2){
                                        //3G Data
                                        checkDataSim2.setVisibility(View.GONE);
                                        netPackOkSim2.setVisibility(View.VISIBLE);
                                        netPackOkSim2.setText("ADD");
                                        dataPlanPackSim2.setVisibility(View.VISIBLE);
                                        dataBalanceSim2.setVisibility(View.VISIBLE);
                                        dataBalanceExpSim2.setVisibility(View.GONE);
                                        dataUpdateSim2.setVisibility(View.GONE);
                                        dataReloadSim2.setVisibility(View.GONE);
                                        dataBalanceSim2.setText("No Pack");
                                    }

                                    else if(prefs.getInt("dataPackPlanSIM2",0)==0){
                                        //Neither 2g Nor 3G
                                        checkDataSim2.setVisibility(View.VISIBLE);
                                        netPackOkSim2.setVisibility(View.VISIBLE);
                                        netPackOkSim2.setText("OK");
                                        dataPlanPackSim2.setVisibility(View.GONE);
                                        dataBalanceSim2.setVisibility(View.GONE);
                                        dataBalanceExpSim2.setVisibility(View.GONE);
                                        dataUpdateSim2.setVisibility(View.GONE);
                                        dataReloadSim2.setVisibility(View.GONE);

                                    }

                                }
                            }

                            //Mins Data Set
                                if(cursor.getString(cursor.getColumnIndexOrThrow("minsLocal"))!=null ||
                                        cursor.getString(cursor.getColumnIndexOrThrow("minsSTD"))!=null || cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTD"))!=null )
                                {
                                    // Any of the three minute columns being non-null counts as a
                                    // stored value. The value views are shown here, before the
                                    // branch below picks which column fills them.
                                    checkMinsSim1.setVisibility(View.GONE);
                                    minPackOkSim1.setVisibility(View.GONE);
                                    minsPlanPackSim1.setVisibility(View.VISIBLE);
                                    minsBalanceSim1.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim1.setVisibility(View.VISIBLE);
                                    minsUpdateSim1.setVisibility(View.VISIBLE);
                                    minsReloadSim1.setVisibility(View.VISIBLE);

                                if(cursor.getString(cursor.getColumnIndexOrThrow("minsLocal"))!=null ){
                                    // Local minutes come first; a value of 150 shows as 150Mins,
                                    // with no space.
                                    minsBalanceSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("minsLocal"))+"Mins");
                                    try {

                                        if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalUpdateTime")) != null) {
                                            long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalUpdateTime")));
                                            String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                            minsUpdateSim1.setText("Updated \n" + agoTime);
                                        }
                                    } catch (Exception E) {
                                        Log.d("Err", E.getMessage());
                                    }

                                    try {
                                        if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalExpiryDate")) != null) {

                                            Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalExpiryDate")));
                                            long expiryTinyUpdate = date.getTime();
                                            Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                            String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                            minsBalanceExpSim1.setText("Validity: " + expInAgo);
                                        }
                                    } catch (ParseException | java.text.ParseException p) {
                                        //Error
                                        Log.d("Error", p.getMessage());
                                    }


                                }
                                else  if(cursor.getString(cursor.getColumnIndexOrThrow("minsSTD"))!=null ){
                                    // STD minutes are shown only when minsLocal is null.
                                    minsBalanceSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("minsSTD"))+"Mins");
                                    try {

                                        if (cursor.getString(cursor.getColumnIndexOrThrow("minsSTDUpdateTime")) != null) {
                                            long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("minsSTDUpdateTime")));
                                            String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                            minsUpdateSim1.setText("Updated \n" + agoTime);
                                        }
                                    } catch (Exception E) {
                                        Log.d("Err", E.getMessage());
                                    }

                                    try {
                                        if (cursor.getString(cursor.getColumnIndexOrThrow("minsSTDExpiryDate")) != null) {

                                            Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("minsSTDExpiryDate")));
                                            long expiryTinyUpdate = date.getTime();
                                            Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                            String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                            minsBalanceExpSim1.setText("Validity: " + expInAgo);
                                        }
                                    } catch (ParseException | java.text.ParseException p) {
                                        //Error
                                        Log.d("Error", p.getMessage());
                                    }


                                }
                                else  if(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTD"))!=null ){
                                    // The combined column is the last choice, used only when
                                    // minsLocal and minsSTD are both null.
                                    minsBalanceSim1.setText(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTD"))+"Mins");
                                    try {

                                        if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDUpdateTime")) != null) {
                                            long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDUpdateTime")));
                                            String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                            minsUpdateSim1.setText("Updated \n" + agoTime);
                                        }
                                    } catch (Exception E) {
                                        Log.d("Err", E.getMessage());
                                    }

                                    try {
                                        if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDExpiryDate")) != null) {

                                            Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDExpiryDate")));
                                            long expiryTinyUpdate = date.getTime();
                                            Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                            String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                            minsBalanceExpSim1.setText("Validity: " + expInAgo);
                                        }
                                    } catch (ParseException | java.text.ParseException p) {
                                        //Error
                                        Log.d("Error", p.getMessage());
                                    }


                                }

                            }
                                else{
                                //Minutes Else Set
                                if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                    // With no minute value, the view depends on minsPackPlanSIM1
                                    // as written by showMinsDialog. Codes 1, 2 and 3 each give No
                                    // Pack with an ADD button that reopens the minute dialog.
                                    if(prefs.getInt("minsPackPlanSIM1",0)==1){
                                    //STD
                                    checkMinsSim1.setVisibility(View.GONE);
                                    minPackOkSim1.setVisibility(View.VISIBLE);
                                    minPackOkSim1.setText("ADD");
                                    minsPlanPackSim1.setVisibility(View.VISIBLE);
                                    minsBalanceSim1.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim1.setVisibility(View.GONE);
                                    minsUpdateSim1.setVisibility(View.GONE);
                                    minsReloadSim1.setVisibility(View.GONE);
                                    minsBalanceSim1.setText("No Pack");


                                }
                                    else if(prefs.getInt("minsPackPlanSIM1",0)==2){
                                    //Local
                                    checkMinsSim1.setVisibility(View.GONE);
                                    minPackOkSim1.setVisibility(View.VISIBLE);
                                    minPackOkSim1.setText("ADD");
                                    minsPlanPackSim1.setVisibility(View.VISIBLE);
                                    minsBalanceSim1.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim1.setVisibility(View.GONE);
                                    minsUpdateSim1.setVisibility(View.GONE);
                                    minsReloadSim1.setVisibility(View.GONE);
                                    minsBalanceSim1.setText("No Pack");

                                }
                                    else if(prefs.getInt("minsPackPlanSIM1",0)==3){
                                    //Local and STD
                                    checkMinsSim1.setVisibility(View.GONE);
                                    minPackOkSim1.setVisibility(View.VISIBLE);
                                    minPackOkSim1.setText("ADD");
                                    minsPlanPackSim1.setVisibility(View.VISIBLE);
                                    minsBalanceSim1.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim1.setVisibility(View.GONE);
                                    minsUpdateSim1.setVisibility(View.GONE);
                                    minsReloadSim1.setVisibility(View.GONE);
                                    minsBalanceSim1.setText("No Pack");

                                }

                                else if(prefs.getInt("minsPackPlanSIM1",0)==0){
                                    //No mins pack chosen
                                    checkMinsSim1.setVisibility(View.VISIBLE);
                                    // Plan 0 brings back the check prompt with an OK button and
                                    // hides the value views, as for data.
                                    minPackOkSim1.setVisibility(View.VISIBLE);
                                    minPackOkSim1.setText("OK");
                                    minsPlanPackSim1.setVisibility(View.GONE);
                                    minsBalanceSim1.setVisibility(View.GONE);
                                    minsBalanceExpSim1.setVisibility(View.GONE);
                                    minsUpdateSim1.setVisibility(View.GONE);
                                    minsReloadSim1.setVisibility(View.GONE);
                                    minsReloadSim1.setVisibility(View.GONE);



                                }
                                } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {

                                    if(prefs.getInt("minsPackPlanSIM2",0)==1){
                                    //STD
                                    checkMinsSim2.setVisibility(View.GONE);
                                    minPackOkSim2.setVisibility(View.VISIBLE);
                                    minPackOkSim2.setText("ADD");
                                    minsPlanPackSim2.setVisibility(View.VISIBLE);
                                    minsBalanceSim2.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim2.setVisibility(View.GONE);
                                    minsUpdateSim2.setVisibility(View.GONE);
                                    minsReloadSim2.setVisibility(View.GONE);
                                    minsBalanceSim2.setText("No Pack");


                                }
                                    else if(prefs.getInt("minsPackPlanSIM2",0)==2){
                                    //Local
                                    checkMinsSim2.setVisibility(View.GONE);
                                    minPackOkSim2.setVisibility(View.VISIBLE);
                                    minPackOkSim2.setText("ADD");
                                    minsPlanPackSim2.setVisibility(View.VISIBLE);
                                    minsBalanceSim2.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim2.setVisibility(View.GONE);
                                    minsUpdateSim2.setVisibility(View.GONE);
                                    minsReloadSim2.setVisibility(View.GONE);
                                    minsBalanceSim1.setText("No Pack");

                                }
                                    else if(prefs.getInt("minsPackPlanSIM2",0)==2){
                                    //Local and STD
                                    checkMinsSim2.setVisibility(View.GONE);
                                    minPackOkSim2.setVisibility(View.VISIBLE);
                                    minPackOkSim2.setText("ADD");
                                    minsPlanPackSim2.setVisibility(View.VISIBLE);
                                    minsBalanceSim2.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim2.setVisibility(View.GONE);
                                    minsUpdateSim2.setVisibility(View.GONE);
                                    minsReloadSim2.setVisibility(View.GONE);
                                    minsBalanceSim1.setText("No Pack");

                                }

                                else if(prefs.getInt("minsPackPlanSIM2",0)==0){
                                    //No mins pack chosen
                                    checkMinsSim2.setVisibility(View.VISIBLE);
                                    minPackOkSim2.setVisibility(View.VISIBLE);
                                    minPackOkSim2.setText("OK");
                                    minsPlanPackSim2.setVisibility(View.GONE);
                                    minsBalanceSim2.setVisibility(View.GONE);
                                    minsBalanceExpSim2.setVisibility(View.GONE);
                                    minsUpdateSim2.setVisibility(View.GONE);
                                    minsReloadSim2.setVisibility(View.GONE);
                                    minsReloadSim2.setVisibility(View.GONE);



                                }
                                }
                            }



                        }

                    } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {
                        // The slot 1 block applies the slot 0 rules to the Sim2 views, reading
                        // dataPackPlanSIM2, minsPackPlanSIM2 and subIdSim2.
                        pullDownPanelSim2.setVisibility(View.VISIBLE);

                        // Operator not supported
                        if (cursor.getString(cursor.getColumnIndexOrThrow("simSupport")) != null &&
                                cursor.getString(cursor.getColumnIndexOrThrow("simSupport")).contains("1")) {
                            // Same simSupport rules as slot 0: contains 1 is tested before
                            // contains 2, and a null value falls through to the normal panel.
                            panelSim2.setVisibility(View.GONE);
                            errorScreenSim2.setVisibility(View.VISIBLE);

                            //Set Operator Icon
                            if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                iconSim2.setImageResource(R.drawable.sim1);
                            } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {
                                iconSim2.setImageResource(R.drawable.sim2);
                            }

                            //Set Operator Name
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorName")) != null) {
                                operatorNameSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            }


                            // With the icon GONE, the listener on settingSim2Layout cannot fire
                            // for this slot.
                            settingSim2Layout.setVisibility(View.GONE);


                            //Set Strings
                            headerSim2.setText("Not Supported SIM ");
                            subLineHeaderSim2.setText("We don't support your operator for now. \n We will soon cover it.");
                        } else if (cursor.getString(cursor.getColumnIndexOrThrow("simSupport")) != null &&
                                cursor.getString(cursor.getColumnIndexOrThrow("simSupport")).contains("2")) {
                            // Postpaid SIM not supported
                            panelSim2.setVisibility(View.GONE);
                            errorScreenSim2.setVisibility(View.VISIBLE);

                            //Set Operator Icon
                            if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                iconSim2.setImageResource(R.drawable.sim1);
                            } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {
                                iconSim2.setImageResource(R.drawable.sim2);
                            }

                            //Set Operator Name
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorName")) != null) {
                                operatorNameSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            }


                            settingSim2Layout.setVisibility(View.GONE);


                            //Set Strings
                            headerSim2.setText("Not Supported SIM ");
                            subLineHeaderSim2.setText("We don't support Postpaid SIM");
                        } else {
                                panelSim2.setVisibility(View.VISIBLE);
                                // As for slot 0, INVISIBLE keeps the error screen's space while
                                // the panel shows.
                                errorScreenSim2.setVisibility(View.INVISIBLE);


                                if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                    iconSim2.setImageResource(R.drawable.sim1);
                                } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {
                                    // Within this block the row's Slot is 1, so iconSim2 gets
                                    // R.drawable.sim2.
                                    iconSim2.setImageResource(R.drawable.sim2);
                                }


                                if (cursor.getString(cursor.getColumnIndexOrThrow("operatorName")) != null) {
                                    operatorNameSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                                }


                                if (cursor.getString(cursor.getColumnIndexOrThrow("subId")) != null) {
                                    // Because the cursor is ordered by Slot, this runs after the
                                    // slot 0 row of the same pass. If that row was supported and
                                    // had a subId, apply has already set triggerUSSD to 1 in
                                    // memory, so slot 1 gets no automatic balance request.
                                    subIdSim2 = cursor.getString(cursor.getColumnIndexOrThrow("subId"));
                                    Log.d("SIMSLOTSubId", "" + subIdSim2);

                                    //Trigger USSDs
                                    if (prefs.getInt("triggerUSSD", 0) == 0) {
                                        new UssdDialer(getApplicationContext(), subIdSim2, "balanceCode", "BMAIN','POST','UNKN','RANDOM");
                                        prefsEditor.putInt("triggerUSSD", 1);
                                        prefsEditor.apply();
                                    }


                                }

                                //Balance Set
                                if (cursor.getString(cursor.getColumnIndexOrThrow("balance")) != null) {
                                    balanceOkSim2.setVisibility(View.GONE);
                                    checkTalktimeSim2.setVisibility(View.GONE);
                                    talktimeSim2.setVisibility(View.VISIBLE);
                                    balanceSim2.setVisibility(View.VISIBLE);
                                    balanceExpSim2.setVisibility(View.VISIBLE);
                                    balanceUpdateSim2.setVisibility(View.VISIBLE);
                                    balanceReloadSim2.setVisibility(View.VISIBLE);

                                    try {
                                        // Same formatting as slot 0: 7 shows as ₹ 7.00, and
                                        // unparseable text shows ₹ 0.0.
                                        balanceSim2.setText("₹ " + decimalFormat.format(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("balance")))));
                                    } catch (NumberFormatException n) {
                                        balanceSim2.setText("₹ 0.0");
                                    }


                                    // Here the null test sits outside the try, the reverse of slot
                                    // 0, with the same result: a parse failure is caught and
                                    // logged, and the view keeps its text.
                                    if (cursor.getString(cursor.getColumnIndexOrThrow("balanceUpdateTime")) != null) {
                                        try {
                                            long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("balanceUpdateTime")));
                                            String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                            balanceUpdateSim2.setText("Updated \n" + agoTime);
                                        } catch (Exception E) {
                                            Log.d("Err", E.getMessage());
                                        }

                                    }

                                    // The expiry uses the same MMM dd yyyy pattern and default
                                    // locale as slot 0.
                                    if (cursor.getString(cursor.getColumnIndexOrThrow("balanceExpiryDate")) != null) {

                                        try {

                                            Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("balanceExpiryDate")));
                                            long expiryTinyUpdate = date.getTime();
                                            Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                            String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                            balanceExpSim2.setText("Validity: " + expInAgo);
                                        } catch (ParseException | java.text.ParseException p) {
                                            //Error
                                            Log.d("Error", p.getMessage());
                                        }
                                    }

                                } else {
                                    //Update Buttons



                                    // Else If Balance is Not Found;
                                    balanceOkSim2.setVisibility(View.VISIBLE);
                                    // With no balance, the check prompt and OK button show. That
                                    // button's listener builds a balance UssdDialer for subIdSim2.
                                    checkTalktimeSim2.setVisibility(View.VISIBLE);
                                    talktimeSim2.setVisibility(View.GONE);
                                    balanceSim2.setVisibility(View.GONE);
                                    balanceExpSim2.setVisibility(View.GONE);
                                    balanceUpdateSim2.setVisibility(View.GONE);
                                    balanceReloadSim2.setVisibility(View.GONE);

                                }


                                // As for slot 0, 2G wins over 3G when both data columns are set.
                                if (cursor.getString(cursor.getColumnIndexOrThrow("data2G")) != null ||
                                        cursor.getString(cursor.getColumnIndexOrThrow("data3G")) != null) {
                                    checkDataSim2.setVisibility(View.GONE);
                                    netPackOkSim2.setVisibility(View.GONE);
                                    dataPlanPackSim2.setVisibility(View.VISIBLE);
                                    dataBalanceSim2.setVisibility(View.VISIBLE);
                                    dataBalanceExpSim2.setVisibility(View.VISIBLE);
                                    dataUpdateSim2.setVisibility(View.VISIBLE);
                                    dataReloadSim2.setVisibility(View.VISIBLE);


                                    if (cursor.getString(cursor.getColumnIndexOrThrow("data2G")) != null) {
                                        // The amount and unit are joined without a space here too.
                                        dataBalanceSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("data2G")) + cursor.getString(cursor.getColumnIndexOrThrow("data2GUnit")));
                                        try {

                                            if (cursor.getString(cursor.getColumnIndexOrThrow("date2GUpdateTime")) != null) {
                                                long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date2GUpdateTime")));
                                                String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                                dataUpdateSim2.setText("Updated \n" + agoTime);
                                            }
                                        } catch (Exception E) {
                                            Log.d("Err", E.getMessage());
                                        }

                                        try {
                                            if (cursor.getString(cursor.getColumnIndexOrThrow("data2GExpiryDate")) != null) {

                                                Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("data2GExpiryDate")));
                                                long expiryTinyUpdate = date.getTime();
                                                Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                                String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                                dataBalanceExpSim2.setText("Validity: " + expInAgo);
                                            }
                                        } catch (ParseException | java.text.ParseException p) {
                                            //Error
                                            Log.d("Error", p.getMessage());
                                        }


                                    } else if (cursor.getString(cursor.getColumnIndexOrThrow("data3G")) != null) {
                                        // Reached only when data2G is null and data3G is set.
                                        dataBalanceSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("data3G")) + cursor.getString(cursor.getColumnIndexOrThrow("data3GUnit")));
                                        try {

                                            if (cursor.getString(cursor.getColumnIndexOrThrow("date3GUpdateTime")) != null) {
                                                long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date3GUpdateTime")));
                                                String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                                dataUpdateSim2.setText("Updated \n" + agoTime);
                                            }
                                        } catch (Exception E) {
                                            Log.d("Err", E.getMessage());
                                        }

                                        try {
                                            if (cursor.getString(cursor.getColumnIndexOrThrow("data3GExpiryDate")) != null) {

                                                Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("data3GExpiryDate")));
                                                long expiryTinyUpdate = date.getTime();
                                                Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                                String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                                dataBalanceExpSim2.setText("Validity: " + expInAgo);
                                            }
                                        } catch (ParseException | java.text.ParseException p) {
                                            //Error
                                            Log.d("Error", p.getMessage());
                                        }


                                    }
                                } else {
                                    if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {

                                        if (prefs.getInt("dataPackPlanSIM1", 0) == 1) {
                                            //2G Data
                                            checkDataSim1.setVisibility(View.GONE);
                                            netPackOkSim1.setVisibility(View.VISIBLE);
                                            netPackOkSim1.setText("ADD");
                                            dataPlanPackSim1.setVisibility(View.VISIBLE);
                                            dataBalanceSim1.setVisibility(View.VISIBLE);
                                            dataBalanceExpSim1.setVisibility(View.GONE);
                                            dataUpdateSim1.setVisibility(View.GONE);
                                            dataReloadSim1.setVisibility(View.GONE);
                                            dataBalanceSim1.setText("No Pack");

                                        } else if (prefs.getInt("dataPackPlanSIM1", 0) == 2) {
                                            //3G Data
                                            checkDataSim1.setVisibility(View.GONE);
                                            netPackOkSim1.setVisibility(View.VISIBLE);
                                            netPackOkSim1.setText("ADD");
                                            dataPlanPackSim1.setVisibility(View.VISIBLE);
                                            dataBalanceSim1.setVisibility(View.VISIBLE);
                                            dataBalanceExpSim1.setVisibility(View.GONE);
                                            dataUpdateSim1.setVisibility(View.GONE);
                                            dataReloadSim1.setVisibility(View.GONE);
                                            dataBalanceSim1.setText("No Pack");

                                        } else if (prefs.getInt("dataPackPlanSIM1", 0) == 0) {
                                            //Neither 2g Nor 3G
                                            checkDataSim1.setVisibility(View.VISIBLE);
                                            netPackOkSim1.setVisibility(View.VISIBLE);
                                            netPackOkSim1.setText("OK");
                                            dataPlanPackSim1.setVisibility(View.GONE);
                                            dataBalanceSim1.setVisibility(View.GONE);
                                            dataBalanceExpSim1.setVisibility(View.GONE);
                                            dataUpdateSim1.setVisibility(View.GONE);
                                            dataReloadSim1.setVisibility(View.GONE);
                                            dataReloadSim1.setVisibility(View.GONE);


                                        }

                                    } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {


                                        // dataPackPlanSIM2 uses the same codes as dataPackPlanSIM1
                                        // and is written by showDataDialog when selectedSlot is 1.
                                        if (prefs.getInt("dataPackPlanSIM2", 0) == 1) {
                                            //2G Data
                                            checkDataSim2.setVisibility(View.GONE);
                                            netPackOkSim2.setVisibility(View.VISIBLE);
                                            netPackOkSim2.setText("ADD");
                                            dataPlanPackSim2.setVisibility(View.VISIBLE);
                                            dataBalanceSim2.setVisibility(View.VISIBLE);
                                            dataBalanceExpSim2.setVisibility(View.GONE);
                                            dataUpdateSim2.setVisibility(View.GONE);
                                            dataReloadSim2.setVisibility(View.GONE);
                                            dataBalanceSim2.setText("No Pack");

                                        } else if (prefs.getInt("dataPackPlanSIM2", 0) == 2) {
                                            //3G Data
                                            checkDataSim2.setVisibility(View.GONE);
                                            netPackOkSim2.setVisibility(View.VISIBLE);
                                            netPackOkSim2.setText("ADD");
                                            dataPlanPackSim2.setVisibility(View.VISIBLE);
                                            dataBalanceSim2.setVisibility(View.VISIBLE);
                                            dataBalanceExpSim2.setVisibility(View.GONE);
                                            dataUpdateSim2.setVisibility(View.GONE);
                                            dataReloadSim2.setVisibility(View.GONE);
                                            dataBalanceSim2.setText("No Pack");
                                        } else if (prefs.getInt("dataPackPlanSIM2", 0) == 0) {
                                            //Neither 2g Nor 3G
                                            checkDataSim2.setVisibility(View.VISIBLE);
                                            // Plan 0 for slot 1 shows the OK prompt and hides each
                                            // data value view.
                                            netPackOkSim2.setVisibility(View.VISIBLE);
                                            netPackOkSim2.setText("OK");
                                            dataPlanPackSim2.setVisibility(View.GONE);
                                            dataBalanceSim2.setVisibility(View.GONE);
                                            dataBalanceExpSim2.setVisibility(View.GONE);
                                            dataUpdateSim2.setVisibility(View.GONE);
                                            dataReloadSim2.setVisibility(View.GONE);
                                            dataReloadSim2.setVisibility(View.GONE);

                                        }


                                    }
                                }


                                //Mins Data Set
                                if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocal")) != null ||
                                        cursor.getString(cursor.getColumnIndexOrThrow("minsSTD")) != null || cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTD")) != null) {
                                    // Slot 1 minutes use the same order as slot 0: Local first,
                                    // then STD, then the combined column.
                                    checkMinsSim2.setVisibility(View.GONE);
                                    minPackOkSim2.setVisibility(View.GONE);
                                    minsPlanPackSim2.setVisibility(View.VISIBLE);
                                    minsBalanceSim2.setVisibility(View.VISIBLE);
                                    minsBalanceExpSim2.setVisibility(View.VISIBLE);
                                    minsUpdateSim2.setVisibility(View.VISIBLE);
                                    minsReloadSim2.setVisibility(View.VISIBLE);

                                    if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocal")) != null) {
                                        // 150 local minutes show as 150Mins.
                                        minsBalanceSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("minsLocal")) + "Mins");
                                        try {

                                            if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalUpdateTime")) != null) {
                                                long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalUpdateTime")));
                                                String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                                minsUpdateSim2.setText("Updated \n" + agoTime);
                                            }
                                        } catch (Exception E) {
                                            Log.d("Err", E.getMessage());
                                        }

                                        try {
                                            if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalExpiryDate")) != null) {

                                                Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalExpiryDate")));
                                                long expiryTinyUpdate = date.getTime();
                                                Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                                String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                                minsBalanceExpSim2.setText("Validity: " + expInAgo);
                                            }
                                        } catch (ParseException | java.text.ParseException p) {
                                            //Error
                                            Log.d("Error", p.getMessage());
                                        }


                                    } else if (cursor.getString(cursor.getColumnIndexOrThrow("minsSTD")) != null) {
                                        minsBalanceSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("minsSTD")) + "Mins");
                                        try {

                                            if (cursor.getString(cursor.getColumnIndexOrThrow("minsSTDUpdateTime")) != null) {
                                                long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("minsSTDUpdateTime")));
                                                String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                                minsUpdateSim2.setText("Updated \n" + agoTime);
                                            }
                                        } catch (Exception E) {
                                            Log.d("Err", E.getMessage());
                                        }

                                        try {
                                            if (cursor.getString(cursor.getColumnIndexOrThrow("minsSTDExpiryDate")) != null) {

                                                Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("minsSTDExpiryDate")));
                                                long expiryTinyUpdate = date.getTime();
                                                Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                                String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                                minsBalanceExpSim2.setText("Validity: " + expInAgo);
                                            }
                                        } catch (ParseException | java.text.ParseException p) {
                                            //Error
                                            Log.d("Error", p.getMessage());
                                        }


                                    } else if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTD")) != null) {
                                        minsBalanceSim2.setText(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTD")) + "Mins");
                                        try {

                                            if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDUpdateTime")) != null) {
                                                long timeFromUpdate = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDUpdateTime")));
                                                String agoTime = (String) DateUtils.getRelativeTimeSpanString(timeFromUpdate, System.currentTimeMillis(), 0L);
                                                minsUpdateSim2.setText("Updated \n" + agoTime);
                                            }
                                        } catch (Exception E) {
                                            Log.d("Err", E.getMessage());
                                        }

                                        try {
                                            if (cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDExpiryDate")) != null) {

                                                Date date = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).parse(cursor.getString(cursor.getColumnIndexOrThrow("minsLocalAndSTDExpiryDate")));
                                                long expiryTinyUpdate = date.getTime();
                                                Timestamp expiryThen = new Timestamp(expiryTinyUpdate);
                                                String expInAgo = (String) DateUtils.getRelativeTimeSpanString(expiryTinyUpdate, System.currentTimeMillis(), 0L);
                                                minsBalanceExpSim2.setText("Validity: " + expInAgo);
                                            }
                                        } catch (ParseException | java.text.ParseException p) {
                                            //Error
                                            Log.d("Error", p.getMessage());
                                        }


                                    }

                                } else {
                                    //Minutes Else Set
                                    if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("0")) {
                                        if (prefs.getInt("minsPackPlanSIM1", 0) == 1) {
                                            //STD
                                            checkMinsSim1.setVisibility(View.GONE);
                                            minPackOkSim1.setVisibility(View.VISIBLE);
                                            minPackOkSim1.setText("ADD");
                                            minsPlanPackSim1.setVisibility(View.VISIBLE);
                                            minsBalanceSim1.setVisibility(View.VISIBLE);
                                            minsBalanceExpSim1.setVisibility(View.GONE);
                                            minsUpdateSim1.setVisibility(View.GONE);
                                            minsReloadSim1.setVisibility(View.GONE);
                                            minsBalanceSim1.setText("No Pack");


                                        } else if (prefs.getInt("minsPackPlanSIM1", 0) == 2) {
                                            //Local
                                            checkMinsSim1.setVisibility(View.GONE);
                                            minPackOkSim1.setVisibility(View.VISIBLE);
                                            minPackOkSim1.setText("ADD");
                                            minsPlanPackSim1.setVisibility(View.VISIBLE);
                                            minsBalanceSim1.setVisibility(View.VISIBLE);
                                            minsBalanceExpSim1.setVisibility(View.GONE);
                                            minsUpdateSim1.setVisibility(View.GONE);
                                            minsReloadSim1.setVisibility(View.GONE);
                                            minsBalanceSim1.setText("No Pack");

                                        } else if (prefs.getInt("minsPackPlanSIM1", 0) == 2) {
                                            //Local and STD
                                            checkMinsSim1.setVisibility(View.GONE);
                                            minPackOkSim1.setVisibility(View.VISIBLE);
                                            minPackOkSim1.setText("ADD");
                                            minsPlanPackSim1.setVisibility(View.VISIBLE);
                                            minsBalanceSim1.setVisibility(View.VISIBLE);
                                            minsBalanceExpSim1.setVisibility(View.GONE);
                                            minsUpdateSim1.setVisibility(View.GONE);
                                            minsReloadSim1.setVisibility(View.GONE);
                                            minsBalanceSim1.setText("No Pack");

                                        } else if (prefs.getInt("minsPackPlanSIM1", 0) == 0) {
                                            //No mins pack chosen
                                            checkMinsSim1.setVisibility(View.VISIBLE);
                                            minPackOkSim1.setVisibility(View.VISIBLE);
                                            minPackOkSim1.setText("OK");
                                            minsPlanPackSim1.setVisibility(View.GONE);
                                            minsBalanceSim1.setVisibility(View.GONE);
                                            minsBalanceExpSim1.setVisibility(View.GONE);
                                            minsUpdateSim1.setVisibility(View.GONE);
                                            minsReloadSim1.setVisibility(View.GONE);


                                        }
                                    } else if (cursor.getString(cursor.getColumnIndexOrThrow("Slot")).equals("1")) {

                                        // For slot 1, codes 1, 2 and 3 each give No Pack with ADD,
                                        // and only 0 gives the OK prompt.
                                        if (prefs.getInt("minsPackPlanSIM2", 0) == 1) {
                                            //STD
                                            checkMinsSim2.setVisibility(View.GONE);
                                            minPackOkSim2.setVisibility(View.VISIBLE);
                                            minPackOkSim2.setText("ADD");
                                            minsPlanPackSim2.setVisibility(View.VISIBLE);
                                            minsBalanceSim2.setVisibility(View.VISIBLE);
                                            minsBalanceExpSim2.setVisibility(View.GONE);
                                            minsUpdateSim2.setVisibility(View.GONE);
                                            minsReloadSim2.setVisibility(View.GONE);
                                            minsBalanceSim2.setText("No Pack");


                                        } else if (prefs.getInt("minsPackPlanSIM2", 0) == 2) {
                                            //Local
                                            checkMinsSim2.setVisibility(View.GONE);
                                            minPackOkSim2.setVisibility(View.VISIBLE);
                                            minPackOkSim2.setText("ADD");
                                            minsPlanPackSim2.setVisibility(View.VISIBLE);
                                            minsBalanceSim2.setVisibility(View.VISIBLE);
                                            minsBalanceExpSim2.setVisibility(View.GONE);
                                            minsUpdateSim2.setVisibility(View.GONE);
                                            minsReloadSim2.setVisibility(View.GONE);
                                            minsBalanceSim2.setText("No Pack");

                                        } else if (prefs.getInt("minsPackPlanSIM2", 0) == 3) {
                                            //Local and STD
                                            checkMinsSim2.setVisibility(View.GONE);
                                            minPackOkSim2.setVisibility(View.VISIBLE);
                                            minPackOkSim2.setText("ADD");
                                            minsPlanPackSim2.setVisibility(View.VISIBLE);
                                            minsBalanceSim2.setVisibility(View.VISIBLE);
                                            minsBalanceExpSim2.setVisibility(View.GONE);
                                            minsUpdateSim2.setVisibility(View.GONE);
                                            minsReloadSim2.setVisibility(View.GONE);
                                            minsBalanceSim2.setText("No Pack");

                                        } else if (prefs.getInt("minsPackPlanSIM2", 0) == 0) {
                                            //No mins pack chosen
                                            checkMinsSim2.setVisibility(View.VISIBLE);
                                            // Plan 0 for slot 1 hides each minute value view and
                                            // shows the OK prompt.
                                            minPackOkSim2.setVisibility(View.VISIBLE);
                                            minPackOkSim2.setText("OK");
                                            minsPlanPackSim2.setVisibility(View.GONE);
                                            minsBalanceSim2.setVisibility(View.GONE);
                                            minsBalanceExpSim2.setVisibility(View.GONE);
                                            minsUpdateSim2.setVisibility(View.GONE);
                                            minsReloadSim2.setVisibility(View.GONE);
                                            minsReloadSim2.setVisibility(View.GONE);


                                        }
                                    }
                                }


                            }

                    }



                // Advancing inside the loop is what ends it, because after the last row
                // isAfterLast turns true. Each row is visited once per pass.
                cursor.moveToNext();
            }
    }


    @Override
    public void onDestroy() {

        // super.onDestroy runs first, and the static reference and the cursor are released after
        // it.
        super.onDestroy();
        // Clears the static reference when it still holds this screen's panel.
        if (panelView == panelSim)
            panelView = null;
        // Closes the cursor left by the last redraw. balanceObserver was already unregistered in
        // onPause, so no later onChange reopens one.
        if (cursor != null)
            cursor.close();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no redraw runs while the screen is paused
        // and the observer is registered at most once at a time.
        getContentResolver().unregisterContentObserver(balanceObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is registered with notifyForDescendants false, so balanceObserver only hears
        // notifications on userInfoUri itself. A change notified only on the "/1" child URI that
        // the cursor below is bound to does not reach it. Registration happens on every resume, and
        // onPause unregisters it.
        getContentResolver().registerContentObserver(DBContentProvider.userInfoUri, false, balanceObserver);

        // The trigger table is queried with no projection, selection or order. With exactly one
        // row, an update with the selection _id = 1 sets activityPagePosition to 1. With none, a
        // row holding 1 is inserted. With two or more rows, nothing is written. onStop writes 0
        // the same way, so the column reads 1 between resume and stop.
        Cursor triggerRows = getApplicationContext().getContentResolver().query(DBContentProvider.triggerVariableUri, null, null,
                null, null);
        if (triggerRows.getCount() == 1) {
            ContentValues triggerUSSDAlert = new ContentValues();
            triggerUSSDAlert.put("activityPagePosition", "1");
            getApplicationContext().getContentResolver().update(DBContentProvider.triggerVariableUri, triggerUSSDAlert,
                    "_id = 1", null);
        } else if (triggerRows.getCount() == 0) {
            ContentValues triggerUSSDAlert = new ContentValues();
            triggerUSSDAlert.put("activityPagePosition", "1");
            getApplicationContext().getContentResolver().insert(DBContentProvider.triggerVariableUri, triggerUSSDAlert);
        }
        // Closing here matters because onResume runs on each return to the screen and would
        // otherwise leave one cursor open per resume.
        triggerRows.close();



        // This is the first redraw after onCreate. It fills the cursor that both dialogs scan, so
        // a dialog can only run after it.
        refresh();
        // Both statics are reset on each resume: SettingScreen.activeSettingView is cleared and
        // panelView points back at this instance's panelSim.
        SettingScreen.activeSettingView=null;
        panelView=panelSim;

        //Setting OS Alarm Operator Info Update
        try {
            // The key is written before the alarm is set, so the alarm is scheduled at most once
            // per MyPref file, on the first resume that finds the key missing. If a later step
            // throws, the catch swallows it and the key stays written. The stored value is a fixed
            // string, and only whether the key exists is read here.
            if (prefs.getString("onLaunchCreationTime", null) == null) {

                prefsEditor.putString("onLaunchCreationTime", "1493108160567");
                prefsEditor.apply();
                Intent i = new Intent(getApplicationContext(), OpInfoTableUpdateService.class);

                // The PendingIntent is a broadcast addressed to OpInfoTableUpdateService with
                // request code 234324243 and flags 0. The regex alarm below uses the same request
                // code, but its Intent names a different class, so the two PendingIntents stay
                // distinct and neither replaces the other.
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
                        234324243, i, 0);

                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP takes a wall-clock time and wakes the device when it fires. set
                // schedules one delivery SyncIntervals.oneWeek after now, read as milliseconds
                // because it is added to currentTimeMillis, and nothing here repeats it.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SyncIntervals.oneWeek, pi);


            }
        }
        catch (Exception e){

    }



        //Setting OS Alarm Regex Table Update
        try {
            // The regex table alarm follows the same once-only pattern under its own key. Each
            // block has its own catch, so an exception in the first does not stop this one.
            if (prefs.getString("onLaunchCreationTimeUpdateRegex", null) == null) {

                prefsEditor.putString("onLaunchCreationTimeUpdateRegex", "1493108160567");
                prefsEditor.apply();
                Intent i = new Intent(getApplicationContext(), RegexTableUpdateService.class);

                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
                        234324243, i, 0);

                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // The delay is SyncIntervals.fourHours milliseconds, and like the first alarm this
                // is a single delivery.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SyncIntervals.fourHours, pi);

            }
        }
        catch (Exception e){

        }






    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the onResume write: the same row count decides between updating _id = 1 and
        // inserting, this time with activityPagePosition 0.
        Cursor triggerRows = getApplicationContext().getContentResolver().query(DBContentProvider.triggerVariableUri, null, null, null,
                null);
        if (triggerRows.getCount() == 1) {
            ContentValues triggerUSSDAlert = new ContentValues();
            triggerUSSDAlert.put("activityPagePosition", "0");
            getApplicationContext().getContentResolver().update(DBContentProvider.triggerVariableUri, triggerUSSDAlert,
                    "_id = 1", null);
        } else if (triggerRows.getCount() == 0) {
            ContentValues triggerUSSDAlert = new ContentValues();
            triggerUSSDAlert.put("activityPagePosition", "0");
            getApplicationContext().getContentResolver().insert(DBContentProvider.triggerVariableUri, triggerUSSDAlert);
        }
        triggerRows.close();
    }

    /**
     * Opens a dialog with 2G, 3G and none options for the slot that owns subId. It finds the slot
     * by scanning the current cursor and presets the radio buttons from the stored plan. On OK it
     * stores the new code, builds a UssdDialer for a 2G or 3G choice and redraws. Cancel only
     * dismisses, leaving preferences unchanged.
     */
    public void showDataDialog(Context context, final String subId){

        // Dialog needs an Activity context to get a window token; each caller here passes
        // SIMBalanceActivity.this.
        final Dialog dialog = new Dialog(context);

        // requestWindowFeature must come before setContentView, or the window throws
        // AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_data_code);
        dialog.setTitle("");
        RelativeLayout confirmOK = (RelativeLayout) dialog.findViewById(R.id.alertOKButton);
        RelativeLayout cancelOK = (RelativeLayout) dialog.findViewById(R.id.alertCancelButton);
        final RadioButton threeGRadio = (RadioButton) dialog.findViewById(R.id.threeG);
        final RadioButton twoGRadio = (RadioButton) dialog.findViewById(R.id.twoG);
        final RadioButton none = (RadioButton) dialog.findViewById(R.id.none);


        cancelOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });


        Log.d("SIMSLOTSubr", subId+"");
        // Rewinds the shared cursor, which needs updateBalanceViews to have run. The redraw loop
        // finished after the last row, so the scan must start from the top.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // A row whose subId is null matches no subId.
            if (subId.equals(cursor.getString(cursor.getColumnIndexOrThrow("subId")))) {
                // With two rows and subId equal to slot 1's subId, the scan sets selectedSlot to
                // 1. If both rows held the same subId, the later row, slot 1, would win, because
                // the loop does not stop at a match.
                selectedSlot = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("Slot")));
            }
        cursor.moveToNext();
        }
        Log.d("SIMSLOT",selectedSlot+"");

    // Only plans 1 and 2 preset a radio button. For plan 0 none is touched, so the layout's own
    // checked state applies.
    if(selectedSlot==0) {

        if (prefs.getInt("dataPackPlanSIM1", 0) == 2) {
            threeGRadio.setChecked(true);
            twoGRadio.setChecked(false);
            none.setChecked(false);


        }
       else if (prefs.getInt("dataPackPlanSIM1", 0) == 1) {
            threeGRadio.setChecked(false);
            twoGRadio.setChecked(true);
            none.setChecked(false);


        }

    }

        else  if(selectedSlot==1){

        if (prefs.getInt("dataPackPlanSIM2", 0) == 2) {
            threeGRadio.setChecked(true);
            twoGRadio.setChecked(false);
            none.setChecked(false);


        }
        else if (prefs.getInt("dataPackPlanSIM2", 0) == 1) {
            threeGRadio.setChecked(false);
            twoGRadio.setChecked(true);
            none.setChecked(false);

        }

    }
        // The listener reads selectedSlot when OK is tapped, not when the dialog opened, so a scan
        // by another dialog in between decides which slot's key is written.
        confirmOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialer is built with the subIdSim1 field, while the scan above used the
                // subId argument.
                if(selectedSlot==0){
                    if (none.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM1", 0);

                    }
                    else if (twoGRadio.isChecked()) {
                        // Choosing 2G stores 1 and builds a 2G UssdDialer at once. Choosing none
                        // stores 0 and builds nothing.
                        prefsEditor.putInt("dataPackPlanSIM1", 1);
                        //Trigger 2G Fetch
                        new UssdDialer(getApplicationContext(),subIdSim1,"data2GCode","D2G','DATA','POST','UNKN','RANDOM");
                    } else if (threeGRadio.isChecked()) {
                        // Choosing 3G stores 2, the code the data reload icon reads as 3G.
                        prefsEditor.putInt("dataPackPlanSIM1", 2);

                        //Trigger 3G Fetch
                        new UssdDialer(getApplicationContext(),subIdSim1,"data3GCode","D3G','DATA','POST','UNKN','RANDOM");
                    }

                }
                else if (selectedSlot==1){

                    // Slot 1 writes dataPackPlanSIM2 and dials with subIdSim2, with the same code
                    // per choice.
                    if (none.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM2", 0);


                    }else if (twoGRadio.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM2", 1);

                        //Trigger 2G Fetch
                        new UssdDialer(getApplicationContext(),subIdSim2,"data2GCode","D2G','DATA','POST','UNKN','RANDOM");

                    } else if (threeGRadio.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM2", 2);

                        //Trigger 3G Fetch
                        new UssdDialer(getApplicationContext(),subIdSim2,"data3GCode","D3G','DATA','POST','UNKN','RANDOM");

                    }
                }
                // One apply after the branch writes whichever key was set. refresh then redraws,
                // so a newly chosen pack with no value yet shows No Pack with ADD.
                prefsEditor.apply();
                dialog.dismiss();
                refresh();

            }
        });
        if (dialog != null)
            dialog.show();
    }


    /**
     * This dialog mirrors showDataDialog for minute packs. It looks up the slot from the cursor by
     * subId the same way, so it has the same need: the cursor must be filled. The minute plan
     * codes are 0 for none, 1 for STD, 2 for Local and 3 for Local and STD.
     */
    public void showMinsDialog(Context context, final String subId){

        // Built the same way as the data dialog, from the change_mins_code layout, with four radio
        // buttons instead of three.
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_mins_code);
        dialog.setTitle("");
        RelativeLayout confirmOK = (RelativeLayout) dialog.findViewById(R.id.alertOKButton);
        RelativeLayout cancelOK = (RelativeLayout) dialog.findViewById(R.id.alertCancelButton);
        final RadioButton localRadio = (RadioButton) dialog.findViewById(R.id.localM);
        final RadioButton stdRadio = (RadioButton) dialog.findViewById(R.id.STDM);
        final RadioButton localStdRadio=(RadioButton) dialog.findViewById(R.id.LAndSTDM);
        final RadioButton none = (RadioButton) dialog.findViewById(R.id.none);


        // Cancel dismisses without writing any preference.
        cancelOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });


        Log.d("SIMSLOTSubr",subId+"");
        // If subId matches no row, selectedSlot keeps its last value, which may be the slot the
        // data dialog found earlier.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (subId.equals(cursor.getString(cursor.getColumnIndexOrThrow("subId")))) {
                selectedSlot = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("Slot")));
            }
            cursor.moveToNext();
        }
        Log.d("SIMSLOT",selectedSlot+"");

        // For each slot, a stored code of 1, 2 or 3 checks exactly one radio button and clears the
        // rest, while code 0 touches none.
        if(selectedSlot==0) {

            if (prefs.getInt("minsPackPlanSIM1", 0) == 1) {
                stdRadio.setChecked(true);
                localRadio.setChecked(false);
                localStdRadio.setChecked(false);
                none.setChecked(false);



            } else if (prefs.getInt("minsPackPlanSIM1", 0) == 2) {
                stdRadio.setChecked(false);
                localRadio.setChecked(true);
                localStdRadio.setChecked(false);
                none.setChecked(false);


            }else if (prefs.getInt("minsPackPlanSIM1", 0) == 3) {
                stdRadio.setChecked(false);
                localRadio.setChecked(false);
                localStdRadio.setChecked(true);
                none.setChecked(false);


            }

        }
        else  if(selectedSlot==1){

            if (prefs.getInt("minsPackPlanSIM2", 0) == 1) {
                stdRadio.setChecked(true);
                localRadio.setChecked(false);
                localStdRadio.setChecked(false);
                none.setChecked(false);



            }
            else if (prefs.getInt("minsPackPlanSIM2", 0) == 2) {
                stdRadio.setChecked(false);
                localRadio.setChecked(true);
                localStdRadio.setChecked(false);
                none.setChecked(false);



            } else if (prefs.getInt("minsPackPlanSIM2", 0) == 3) {
                stdRadio.setChecked(false);
                localRadio.setChecked(false);
                localStdRadio.setChecked(true);
                none.setChecked(false);



            }

        }
        confirmOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each choice other than none builds one UssdDialer with the same code name that
                // the minute reload icon uses for that plan, so both build the same kind of dialer
                // for a given plan.
                if(selectedSlot==0){
                    if (none.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM1", 0);


                    }
                    else if (localRadio.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM1", 2);
                        //Trigger Local Fetch
                        new UssdDialer(getApplicationContext(),subIdSim1,"localCallsCode","CLOC','POST','UNKN','RANDOM");
                    } else if (stdRadio.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM1", 1);
                        //Trigger STD Fetch
                        new UssdDialer(getApplicationContext(),subIdSim1,"stdCallsCode","CSTD','POST','UNKN','RANDOM");
                    }
                    else if (localStdRadio.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM1", 3);
                        //Trigger Local and STD Fetch
                        new UssdDialer(getApplicationContext(),subIdSim1,"localAndStdCallsCode","CLNS','POST','UNKN','RANDOM");
                    }

                }
                else if (selectedSlot==1){

                    // Slot 1 writes minsPackPlanSIM2 and dials with subIdSim2, mapping each choice
                    // to the same code as slot 0.
                    if (none.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM2", 0);


                    }else if (localRadio.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM2", 2);
                        //Trigger Local Fetch
                        new UssdDialer(getApplicationContext(),subIdSim2,"localCallsCode","CLOC','POST','UNKN','RANDOM");

                    } else if (stdRadio.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM2", 1);
                        //Trigger STD Fetch
                        new UssdDialer(getApplicationContext(),subIdSim2,"stdCallsCode","CSTD','POST','UNKN','RANDOM");

                    }
                    else if (localStdRadio.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM2", 3);
                        //Trigger Local and STD Fetch
                        new UssdDialer(getApplicationContext(),subIdSim2,"localAndStdCallsCode","CLNS','POST','UNKN','RANDOM");

                    }
                }
                // As in the data dialog: one apply, then dismiss, then a redraw that shows No Pack
                // with ADD until a value for the new plan is stored.
                prefsEditor.apply();
                dialog.dismiss();
                refresh();
            }
        });


        dialog.show();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before any findViewById below; a lookup made earlier would return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        setTitle("Prepaid Balance & Usage");


        // prefs and prefsEditor are set before any listener is attached and before onResume reads
        // them. Every pack code and one-shot flag used in this class lives in this MyPref file.
        prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        prefsEditor=prefs.edit();



        //Layouts
        pullDownPanelSim1= (RelativeLayout) findViewById(R.id.pullDownPanelSIM1);
        pullDownPanelSim2= (RelativeLayout) findViewById(R.id.pullDownPanelSIM2);

        homeBackLayout= (RelativeLayout) findViewById(R.id.homeScreenBackPress);

        tryAgainLayout=(RelativeLayout)findViewById(R.id.tryAgainNoSIM);


        //TextViews
        operatorNameSim1=(TextView)findViewById(R.id.operatorNameSIM1);
        operatorNameSim2=(TextView)findViewById(R.id.operatorNameSIM2);


        checkTalktimeSim1 =(TextView)findViewById(R.id.checkTalktimeTxtSIM1);
        checkTalktimeSim2=(TextView)findViewById(R.id.checkTalktimeTxtSIM2);

        talktimeSim1 =(TextView)findViewById(R.id.talktimeTxtSIM1);
        talktimeSim2=(TextView)findViewById(R.id.talktimeTxtSIM2);

        balanceExpSim1=(TextView)findViewById(R.id.balanceExpTimeTxtSIM1);
        balanceExpSim2=(TextView)findViewById(R.id.balanceExpTimeTxtSIM2);


        balanceSim1=(TextView)findViewById(R.id.balanceTxtSIM1);
        balanceSim2=(TextView)findViewById(R.id.balanceTxtSIM2);

        balanceUpdateSim1=(TextView)findViewById(R.id.balanceUpdateTimeTxtSIM1);
        balanceUpdateSim2=(TextView)findViewById(R.id.balanceUpdateTimeTxtSIM2);


        checkDataSim1=(TextView)findViewById(R.id.checkDataTxtSIM1);
        dataPlanPackSim1=(TextView)findViewById(R.id.dataPlanPackTxtSIM1);
        dataBalanceSim1=(TextView)findViewById(R.id.dataBalanceTxtSIM1);
        dataBalanceExpSim1=(TextView)findViewById(R.id.dataBalanceExpTxtSIM1);
        dataUpdateSim1=(TextView)findViewById(R.id.dataUpdateTxtSIM1);

        checkDataSim2=(TextView)findViewById(R.id.checkDataTxtSIM2);
        dataPlanPackSim2=(TextView)findViewById(R.id.dataPlanPackTxtSIM2);
        dataBalanceSim2=(TextView)findViewById(R.id.dataBalanceTxtSIM2);
        dataBalanceExpSim2=(TextView)findViewById(R.id.dataBalanceExpTxtSIM2);
        dataUpdateSim2=(TextView)findViewById(R.id.dataUpdateTxtSIM2);


        //No Sim text view
        noSimText1=(TextView)findViewById(R.id.nosimtext1);
        noSimText2=(TextView)findViewById(R.id.nosimtext2);
        noSimText2=(TextView)findViewById(R.id.nosimtext2);



        checkMinsSim1=(TextView)findViewById(R.id.checkMinsTxtSIM1);
        minsPlanPackSim1=(TextView)findViewById(R.id.minsPlanPackTxtSIM1);
        minsBalanceSim1=(TextView)findViewById(R.id.minsBalanceTxtSIM1);
        minsBalanceExpSim1=(TextView)findViewById(R.id.minsBalanceExpTxtSIM1);
        minsUpdateSim1=(TextView)findViewById(R.id.minsUpdateTxtSIM1);

        checkMinsSim2=(TextView)findViewById(R.id.checkMinsTxtSIM2);
        minsPlanPackSim2=(TextView)findViewById(R.id.minsPlanPackTxtSIM2);
        minsBalanceSim2=(TextView)findViewById(R.id.minsBalanceTxtSIM2);
        minsBalanceExpSim2=(TextView)findViewById(R.id.minsBalanceExpTxtSIM2);
        minsUpdateSim2=(TextView)findViewById(R.id.minsUpdateTxtSIM2);



        //Set No Sim UI Elements
        headerSim1=(TextView)findViewById(R.id.headerSIM1);
        subLineHeaderSim1=(TextView)findViewById(R.id.subLineHeaderSIM1);

        headerSim2=(TextView)findViewById(R.id.headerSIM2);
        subLineHeaderSim2=(TextView)findViewById(R.id.subLineHeaderSIM2);



        //Set Button Elements
        balanceOkSim1 =(Button)findViewById(R.id.balanceOkBtnSIM1);
        netPackOkSim1=(Button)findViewById(R.id.netPackOkBtnSIM1);
        minPackOkSim1=(Button)findViewById(R.id.minPackOkBtnSIM1);


        balanceOkSim2 =(Button)findViewById(R.id.balanceOkBtnSIM2);
        netPackOkSim2=(Button)findViewById(R.id.netPackOkBtnSIM2);
        minPackOkSim2=(Button)findViewById(R.id.minPackOkBtnSIM2);


        //Image View
        iconSim1=(ImageView)findViewById(R.id.iconSIM1);
        iconSim2=(ImageView)findViewById(R.id.iconSIM2);


        dataReloadSim1=(ImageView)findViewById(R.id.dataReloadImgVSIM1);
        dataReloadSim2=(ImageView)findViewById(R.id.dataReloadImgVSIM2);

        minsReloadSim1=(ImageView)findViewById(R.id.minsReloadImgVSIM1);
        minsReloadSim2=(ImageView)findViewById(R.id.minsReloadImgVSIM2);

        balanceReloadSim1=(ImageView)findViewById(R.id.balanceReloadImgVSIM1);
        balanceReloadSim2=(ImageView)findViewById(R.id.balanceReloadImgVSIM2);

        postpaidIconSim1=(ImageView)findViewById(R.id.postpaidSIM1);
        postpaidIconSim2=(ImageView)findViewById(R.id.postpaidSIM2);


        settingSim1Layout=(RelativeLayout)findViewById(R.id.settingIconSIM1);
        settingSim2Layout=(RelativeLayout)findViewById(R.id.settingIconSIM2);

        //ImageView for the flip animation
        flipAnimView=(ImageView)findViewById(R.id.flipanim);

        simInfoScroll=(ScrollView)findViewById(R.id.simInfo);
        panelSim1=(LinearLayout)findViewById(R.id.panelLinSIM1);
        errorScreenSim1=(LinearLayout)findViewById(R.id.errorScreenSIM1);

        errorScreenSim2=(LinearLayout)findViewById(R.id.errorScreenSIM2);
        panelSim2=(LinearLayout)findViewById(R.id.panelLinSIM2);
        panelSim=(LinearLayout)findViewById(R.id.PanelSIM);

        RelativeLayout panelRel=(RelativeLayout)findViewById(R.id.panelRel);

        noSimInfoLayout=(RelativeLayout)findViewById(R.id.noSIMInfo);


        // Same static reset as in onResume, so panelView is set even before the first resume.
        SettingScreen.activeSettingView=null;
        panelView=panelSim;

        homeBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();


            }
        });

        //Sim 1 Buttons
        balanceOkSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // balanceOk and the balance reload icon both build a balance UssdDialer for
                // subIdSim1. Here the field is passed as is, so a null stays null, unlike the
                // dialog and settings calls that convert it with +"".
                new UssdDialer(getApplicationContext(),subIdSim1,"balanceCode","BMAIN','POST','UNKN','RANDOM");
            }
        });
        balanceReloadSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new UssdDialer(getApplicationContext(),subIdSim1,"balanceCode","BMAIN','POST','UNKN','RANDOM");

            }
        });
        netPackOkSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // subIdSim1+"" turns the field into a String before the dialog scans for it, so a
                // null field is searched as the text null.
                showDataDialog(SIMBalanceActivity.this,subIdSim1+"");

            }
        });
        dataReloadSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data reload icon re-requests the stored pack: plan 2 builds a 3G UssdDialer,
                // plan 1 builds a 2G one, and plan 0 opens the data dialog instead.
                if(prefs.getInt("dataPackPlanSIM1",0)==2){
                    new UssdDialer(getApplicationContext(),subIdSim1,"data3GCode","D3G','DATA','POST','UNKN','RANDOM");
                }
                else if(prefs.getInt("dataPackPlanSIM1",0)==1){
                    new UssdDialer(getApplicationContext(),subIdSim1,"data2GCode","D2G','DATA','POST','UNKN','RANDOM");
                }
                else if(prefs.getInt("dataPackPlanSIM1",0)==0){
                    showDataDialog(SIMBalanceActivity.this,subIdSim1+"");

                }
            }
        });

        tryAgainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only schedules this activity's end, so the startActivity after it still
                // runs.
                Intent i = new Intent(getApplicationContext(), TourScreen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(i);

            }
        });









        //Sim 2 Buttons
        balanceOkSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot 1 balance button and reload icon build the same balance UssdDialer with
                // subIdSim2.
                new UssdDialer(getApplicationContext(),subIdSim2,"balanceCode","BMAIN','POST','UNKN','RANDOM");
            }
        });
        balanceReloadSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UssdDialer(getApplicationContext(),subIdSim2,"balanceCode","BMAIN','POST','UNKN','RANDOM");

            }
        });




        netPackOkSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the data dialog for slot 1, and the dialog finds the slot again from the
                // cursor by this subId.
                showDataDialog(SIMBalanceActivity.this,subIdSim2+"");

            }
        });
        dataReloadSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Slot 1 data reload uses dataPackPlanSIM2 with the same mapping as slot 0: 2 for
                // 3G, 1 for 2G, and 0 for the dialog.
                if(prefs.getInt("dataPackPlanSIM2",0)==2){

                    new UssdDialer(getApplicationContext(),subIdSim2,"data3GCode","D3G','DATA','POST','UNKN','RANDOM");
                }
                else if(prefs.getInt("dataPackPlanSIM2",0)==1){
                    new UssdDialer(getApplicationContext(),subIdSim2,"data2GCode","D2G','DATA','POST','UNKN','RANDOM");
                }
                else if(prefs.getInt("dataPackPlanSIM2",0)==0){
                    showDataDialog(SIMBalanceActivity.this,subIdSim2+"");
                }
            }
        });

        // Minute reload icons map plan 1 to stdCallsCode, 2 to localCallsCode and 3 to
        // localAndStdCallsCode. Plan 0 does nothing, unlike the data reload icon, which opens its
        // dialog.
        minsReloadSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getInt("minsPackPlanSIM1", 0) == 1) {
                    new UssdDialer(getApplicationContext(), subIdSim1, "stdCallsCode", "CSTD','POST','UNKN','RANDOM");

                } else if (prefs.getInt("minsPackPlanSIM1", 0) == 2) {
                    new UssdDialer(getApplicationContext(), subIdSim1, "localCallsCode", "CLOC','POST','UNKN','RANDOM");


                } else if (prefs.getInt("minsPackPlanSIM1", 0) == 3) {
                    new UssdDialer(getApplicationContext(), subIdSim1, "localAndStdCallsCode", "CLNS','POST','UNKN','RANDOM");


                }
            }
        });
        // Slot 1 uses minsPackPlanSIM2 and subIdSim2 with the same mapping.
        minsReloadSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getInt("minsPackPlanSIM2", 0) == 1) {
                    new UssdDialer(getApplicationContext(), subIdSim2, "stdCallsCode", "CSTD','POST','UNKN','RANDOM");

                } else if (prefs.getInt("minsPackPlanSIM2", 0) == 2) {
                    new UssdDialer(getApplicationContext(), subIdSim2, "localCallsCode", "CLOC','POST','UNKN','RANDOM");


                } else if (prefs.getInt("minsPackPlanSIM2", 0) == 3) {
                    new UssdDialer(getApplicationContext(), subIdSim2, "localAndStdCallsCode", "CLNS','POST','UNKN','RANDOM");


                }
            }
        });

        minPackOkSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minute buttons open showMinsDialog with the slot's subId as text.
                showMinsDialog(SIMBalanceActivity.this,subIdSim1+"");

            }
        });

        minPackOkSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMinsDialog(SIMBalanceActivity.this,subIdSim2+"");

            }
        });

        settingSim1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SettingScreen gets the slot's subId as the subId extra, as text, so a null field
                // arrives as the text null. This screen finishes before the new one starts, as
                // with TourScreen.
                Intent i=new Intent(SIMBalanceActivity.this,SettingScreen.class);
                i.putExtra("subId",subIdSim1+"");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(i);
            }
        });

        settingSim2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Slot 1 settings pass subIdSim2 the same way.
                Intent i=new Intent(SIMBalanceActivity.this,SettingScreen.class);
                i.putExtra("subId",subIdSim2+"");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(i);

            }
        });






}
}
