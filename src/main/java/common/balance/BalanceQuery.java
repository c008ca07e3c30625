/*
 * Matches a received message text against regular expressions stored per operator and, on a match,
 * copies the captured values into the user's SIM record. The constructor reads settings row 1 and
 * the SIM's operator row on the calling thread, builds the snackbar prefix and starts
 * RegexMatchTask, so constructing the object starts the whole run. The task tries patterns newest
 * first, then most used, until one matches the whole cleaned text. onPostExecute then either
 * stores the captured groups, records the pattern's use and schedules a sync, or shows a retry
 * message. Text that no pattern fits is sent to an error record along with a code from a bundled
 * operator database. The fields, errorState above all, are shared by the task's worker thread, the
 * UI thread and a 10-second timeout timer.
 */
package common.balance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;

import com.pelreno.R;
import com.pelreno.SIMBalanceActivity;
import com.pelreno.SettingScreen;

import common.database.DBContentProvider;
import common.database.OpInfoDatabase;
import common.notification.SimBalanceNotification;
import common.report.SmsResultReporter;
import common.sync.SyncIntervals;
import common.sync_receivers.ErrorRecordHandler;
import common.sync_receivers.SuccessDataBaseSyncService;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance handles one received message. It keeps the context and the lookup results in fields
 * that the nested task and the helper methods read and overwrite as the run goes on.
 */
public class BalanceQuery {


    /**
     * Used for every content provider query, the operator database, alarms and snackbar colours.
     * It is also handed to the reporter and the error handler.
     */
    private Context context;

    /**
     * Built once in showLoadingIndicator as a single space carrying an icon. Every user message
     * (retry, timeout, no data) is appended to this same builder before a snackbar shows it.
     */
    private SpannableStringBuilder messageBuilder;

    /**
     * Read from settings row 1. parseAndStoreBalance replaces it with the subId of the SIM whose
     * operator owns the matched pattern, before updating that SIM.
     */
    private String subId;
    /**
     * Comma-separated list placed inside packType in ('...') in the page 1 and 2 query, so its
     * entries carry their own inner quotes. Its first entry, with quotes removed, is the tag
     * passed on for reports and error records. Example: X','Y gives packType in ('X','Y') and the
     * tag X.
     */
    private String patternGroup;
    /**
     * Names the operator database column whose value is sent with error records. It also decides
     * which data columns the generic P_DATA tags fill: data3GCode, data2GCode, or both for any
     * other value.
     */
    private String patternType;
    /**
     * Values 1 and 2 search only the current operator's patterns of the pattern group, and any
     * other value searches both SIM operators' patterns. 0 also sets flag 2 on error records, and
     * it is the one value whose failures are not reported.
     */
    private int pagePosition;
    /**
     * operatorName and mccmnc come from the last user-info row read, which under mccmnc DESC is
     * the row with the smallest mccmnc. On page 0 a match replaces mccmnc with the matched
     * operator's value.
     */
    private String operatorName;
    private String mccmnc;
    /**
     * Starts as the SIM's operator from the constructor. On page 0 the task resets it to the first
     * SIM row, and any match replaces it with the pattern's own operatorId, which the report and
     * the final SIM update then use.
     */
    private int operatorId = 0;
    private String firstMccmnc;
    private String secondMccmnc;

    private String receivedMessage;
    /**
     * 0 until the task decides, 1 after a pattern matched, 2 when no pattern matched or none
     * exist.
     */
    private int resultState = 0;
    /**
     * Operator of the second SIM row on page 0. It stays 0 when only one row exists, so the
     * pattern query then also asks for operatorId 0.
     */
    private int secondOperatorId = 0;
    /**
     * 0 when idle, 2 after a pattern failed while no match is known yet, 3 once the timeout
     * snackbar has been shown. A value of 3 blocks the retry snackbars, and the timer shows its
     * message only on 2.
     */
    private int errorState = 0;

    private Snackbar snackbar;
    /**
     * Flag sent with error records. It stays 1 unless forwardToSyncService runs while pagePosition
     * is 0, which sets 2 for the rest of this object's life.
     */
    private String resultFlag = "1";

    /**
     * Runs two content provider queries on the caller's thread before starting the background
     * task. The fields the task reads (subId, patternGroup, pagePosition, operatorId, mccmnc) are
     * therefore already set when it starts.
     */
    public BalanceQuery(Context context, String receivedMessage) {

        this.context = context;
        this.receivedMessage = receivedMessage;

        // get sub id and pattern settings
        Cursor cursor =
                context.getContentResolver().query(DBContentProvider.triggerVariableUri, new String[]{
                                "_id",
                                "subId",
                                "patternGroup",
                                "patternType",
                                "CloseUSSDMsgStatus",
                                "asccessbilityStatus",
                                "securityStatus",
                                "activityPagePosition"
                        }
                        , "_id = 1", null, null);

        assert cursor != null;
        // result will only one row
        cursor.moveToFirst();

        // Visits at most the one row with _id 1. A null column leaves its field at the default:
        // null, or 0 for pagePosition.
        while (!cursor.isAfterLast()) {

            if (cursor.getString(cursor.getColumnIndexOrThrow("subId")) != null)
                subId = cursor.getString(cursor.getColumnIndexOrThrow("subId"));

            if (cursor.getString(cursor.getColumnIndexOrThrow("patternGroup")) != null)
                patternGroup =
                        cursor.getString(cursor.getColumnIndexOrThrow("patternGroup"));

            if (cursor.getString(cursor.getColumnIndexOrThrow("patternType")) != null)
                patternType =
                        cursor.getString(cursor.getColumnIndexOrThrow("patternType"));

            // The page position is stored as text, so a value that is not a whole number makes
            // parseInt throw and the constructor fail.
            if (cursor.getString(cursor.getColumnIndexOrThrow
                    ("activityPagePosition")) != null)
                pagePosition = Integer.parseInt
                        (cursor.getString(cursor.getColumnIndexOrThrow
                                ("activityPagePosition")));

            cursor.moveToNext();
        }

        cursor.close();

        // query getting user sim operator id
        Cursor simCursor =
                context.getContentResolver().query
                        (Uri.parse(DBContentProvider.userInfoUri + "/1"), new String[]

                                        {"operatorId", "mccmnc",
                                                "operatorName"}

                                , "subId = " + subId, null,
                                "mccmnc DESC");

        assert simCursor != null;
        simCursor.moveToFirst();

        // When several rows share the subId, the loop keeps the last one. With no row, operatorId
        // stays 0 and mccmnc and operatorName stay null.
        while (!simCursor.isAfterLast()) {

            operatorId =
                    Integer.parseInt
                            (simCursor.getString
                                    (simCursor.getColumnIndexOrThrow
                                            ("operatorId")));

            operatorName =
                    simCursor.getString(simCursor.getColumnIndexOrThrow("operatorName"));

            mccmnc =
                    simCursor.getString(simCursor.getColumnIndexOrThrow("mccmnc"));

            simCursor.moveToNext();
        }

        simCursor.close();

        // Called last because the task it starts reads the fields filled above.
        showLoadingIndicator(context, patternGroup, receivedMessage, operatorId, subId);

    }

    /**
     * doInBackground runs on a worker thread, while onPreExecute, onPostExecute and the timer run
     * on the UI thread. All of them read and write the outer object's fields without locking.
     */
    private class RegexMatchTask extends AsyncTask<String, Void, String> {

        /**
         * Opened in doInBackground and closed only at the end of onPostExecute. After a match it
         * stays on the matched row, so that row's resultGroup, packType and _id can be read there.
         */
        Cursor tempCursor;
        /**
         * After a match, this holds the matcher whose capture groups parseAndStoreBalance reads;
         * otherwise it holds the last failed one.
         */
        Matcher tempMatcher;

        @Override
        protected String doInBackground(String... params) {

            // regex for case insensitive matching
            String regex = "([A-z])+";

            // compile into regex pattern
            tempMatcher =
                    Pattern
                            .compile(regex, Pattern.CASE_INSENSITIVE)
                            .matcher(receivedMessage.replace("[", "").replace
                                    ("]", ""));

            int count = 0;
            while (tempMatcher.find()) {

                if (count == 0)
                    tempMatcher.group(0);
                else if (count == 1)
                    tempMatcher.group(0);
                else if (count == 2) {
                    tempMatcher.group(0);
                    break;
                }

                count++;
            }

            // Pages 1 and 2 search only the current operator's patterns whose packType is in the
            // pattern group, ordered newest first and then most used.
            if (pagePosition == 1 || pagePosition == 2) {

                tempCursor = context.getContentResolver()
                        .query
                                (Uri.parse(DBContentProvider.messagePatternUri + "/" + operatorId)
                                        , new String[]{
                                                "regexp"
                                                , "packType"
                                                , "operatorId"
                                                , "resultGroup"
                                                , "_id"
                                        }
                                        , "packType in ('" + patternGroup + "')"
                                        , null,
                                        "createdDate DESC, usageCounter DESC");
            } else {

                // Any other page searches the patterns of the first two SIM rows, taken in mccmnc
                // DESC order.
                Cursor idCursor =
                        context.getContentResolver().query
                                (Uri.parse(DBContentProvider.userInfoUri + "/1")
                                        , new String[]{
                                                "subId"
                                                , "operatorId"
                                                , "mccmnc"
                                        }
                                        , null, null
                                        , "mccmnc DESC");

                assert idCursor != null;
                idCursor.moveToFirst();

                while (!idCursor.isAfterLast()) {

                    // Row 0 becomes the primary operator and row 1 the second; any further rows
                    // are ignored.
                    if (idCursor.getPosition() == 0) {
                        operatorId =
                                Integer.parseInt(idCursor.getString
                                        (idCursor.getColumnIndexOrThrow
                                                ("operatorId")));

                        firstMccmnc = idCursor.getString
                                (idCursor.getColumnIndexOrThrow("mccmnc"));
                    }

                    else if (idCursor.getPosition() == 1) {
                        secondOperatorId =
                                Integer.parseInt(idCursor.getString
                                        (idCursor.getColumnIndexOrThrow
                                                ("operatorId")));

                        secondMccmnc = idCursor.getString
                                (idCursor.getColumnIndexOrThrow("mccmnc"));
                    }

                    idCursor.moveToNext();
                }

                idCursor.close();

                // The patterns of both operators; when both SIMs share one operator, its own.
                tempCursor = context.getContentResolver()
                            .query(DBContentProvider.messagePatternUri, new String[]
                                            {
                                                    "regexp"
                                                    , "packType"
                                                    , "operatorId"
                                                    , "resultGroup"
                                                    , "_id"
                                            }
                                    , "operatorId = " +
                                            operatorId + " OR operatorId = " + secondOperatorId
                                    , null
                                     ,
                                    "createdDate DESC, usageCounter DESC");
            }

            assert tempCursor != null;
            // On an empty result the cursor is already after the last row, so the loop is skipped
            // and onPostExecute handles the count of 0.
            tempCursor.moveToFirst();

            Log.d("TotalRegex", tempCursor.getCount() + "");

            while (!tempCursor.isAfterLast()) {

                Log.d("regexC", tempCursor
                        .getString(tempCursor.getColumnIndexOrThrow("regexp")));

                // has the regex pattern, and attempt match it with string
                tempMatcher = Pattern.compile(tempCursor
                        .getString(tempCursor.getColumnIndexOrThrow("regexp")))
                        .matcher(receivedMessage
                                .replace("\n", " ").replace("[", "")
                                .replace("]", "")
                                .replace(", Cancel, Send", "")
                                .replace(", OK", ""));

                // matches() needs the whole cleaned text to fit the pattern. Newlines become
                // spaces, and brackets and the trailing button labels are removed, so Bal
                // [10]\nleft, OK is tested as Bal 10 left.
                if (tempMatcher.matches()) {

                    Log.d("Matcher", "PATTERN MATCHES!");
                    Log.d("Matcher", tempCursor
                            .getString(tempCursor.getColumnIndexOrThrow("regexp")));

                    // Adopts the operator that owns the matched pattern, which on page 0 tells
                    // which SIM's operator the text came from.
                    operatorId = Integer.parseInt(tempCursor
                            .getString(tempCursor.getColumnIndexOrThrow("operatorId")));

                    // On page 0 the mccmnc is looked up for that operator. If several rows match,
                    // the last under mccmnc DESC wins; with none, mccmnc keeps its earlier value.
                    if (pagePosition == 0) {
                        // get operator mccmnc
                        Cursor idCursor =
                                context.getContentResolver().query(
                                        Uri.parse(DBContentProvider.userInfoUri + "/1"),
                                        new String[]{
                                                "operatorId"
                                                , "mccmnc"
                                                , "operatorName"
                                        }
                                        , "operatorId LIKE '" + operatorId + "'"
                                        , null
                                        , "mccmnc DESC");

                        assert idCursor != null;
                        idCursor.moveToFirst();

                        Log.d("MccMnnc", idCursor.getCount() + "");

                        while (!idCursor.isAfterLast()) {

                            mccmnc = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow("mccmnc"));

                            idCursor.moveToNext();
                        }

                        idCursor.close();
                    }

                    Log.d("MccMnnc", mccmnc);

                    // Resetting errorState to 0 disarms the pending timer, and break leaves
                    // tempCursor on the matched row for onPostExecute.
                    resultState = 1;
                    errorState = 0;

                    break;

                } else {

                    // The first failure arms the timeout timer, but a 3 from an already shown
                    // timeout is kept.
                    if (errorState == 0)
                        errorState = 2;

                    Log.d("Matcher", "PATTERN DOES NOT MATCH!");

                    // True only on the last row, after every pattern failed. With 3 patterns that
                    // is position 2, since 3 == 2 + 1.
                    if (tempCursor.getCount() == tempCursor.getPosition() + 1)
                    {
                        Log.d("error", tempCursor.getCount() + " _ " + tempCursor.getPosition());
                        resultState = 2;
                        Log.d("testLog2", pagePosition + "");

                        // The tag for the error record is the first pattern group entry without
                        // its quotes.
                        List<String> patternGroupList = new ArrayList<>
                                (Arrays.asList(patternGroup.split(",")));

                        forwardToSyncService(
                                context,
                                receivedMessage,
                                patternGroupList.get(0).replace("'", "")
                        );
                    }

                    tempCursor.moveToNext();
                }

            }

            return null;
        }

        /**
         * The Handler is created on the UI thread and runs the check 10000 ms (10 seconds) later.
         * It shows the timeout message only if errorState is still 2 then, meaning patterns
         * failed, nothing matched and onPostExecute has not cleared the state.
         */
        protected void onPreExecute() {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (errorState == 2) {
                        showTimeoutSnackbar();
                    }
                }
            }, 10000);
        }

        @Override
        protected void onPostExecute(String result) {

            // No patterns at all, so the background loop never ran. The error record is therefore
            // forwarded here, once, on the UI thread, after the retry message unless the timeout
            // message was already shown.
            if (tempCursor.getCount() == 0) {

                resultState = 2;

                // Only one snackbar appears: on the balance screen's panel if it is showing,
                // otherwise on the settings view.
                if (SIMBalanceActivity.panelView != null && !(errorState == 3)) {

                    messageBuilder.append
                            ("    Please try again later.");

                    snackbar = Snackbar
                            .make(SIMBalanceActivity.panelView, messageBuilder,
                                    Snackbar.LENGTH_LONG);

                    snackbar.getView().setBackgroundColor(ContextCompat.getColor
                            (context, R.color.orange));

                    snackbar.show();
                } else if (SettingScreen.activeSettingView != null && !(errorState == 3)) {

                    messageBuilder.append
                            ("    Please try again later.");

                    snackbar = Snackbar
                            .make(SettingScreen.activeSettingView, messageBuilder,
                                    Snackbar.LENGTH_LONG);

                    snackbar.getView().setBackgroundColor(ContextCompat.getColor
                            (context, R.color.orange));

                    snackbar.show();
                }

                Log.d("testLog1", pagePosition + "");

                List<String> patternGroupList = new ArrayList<>
                        (Arrays.asList(patternGroup.split(",")));

                forwardToSyncService(
                        context,
                        receivedMessage,
                        patternGroupList.get(0).replace("'", "")
                );

            } else if (tempCursor.getCount() != 0) {

                // tempCursor still sits on the matched row, so these reads return that pattern's
                // values.
                if (resultState == 1) {

                    parseAndStoreBalance(context
                            , tempMatcher
                            , tempCursor.getString
                                    (tempCursor.getColumnIndexOrThrow("resultGroup"))
                            , tempCursor.getString
                                    (tempCursor.getColumnIndexOrThrow("packType"))
                            , subId);

                    // record currently used regex with operator and last used date time
                    recordUsageAndScheduleSync(context,
                            tempCursor.getString(tempCursor.getColumnIndexOrThrow("_id")));


                } else if (resultState == 2) {

                    // Unmatched text was already forwarded in doInBackground, so only the message
                    // is shown here.
                    if (SIMBalanceActivity.panelView != null && !(errorState == 3)) {

                        messageBuilder.append
                                ("    Please try again later.");

                        snackbar = Snackbar
                                .make(SIMBalanceActivity.panelView, messageBuilder,
                                        Snackbar.LENGTH_LONG);

                        snackbar.getView().setBackgroundColor(ContextCompat.getColor
                                (context, R.color.orange));

                        snackbar.show();
                    } else if (SettingScreen.activeSettingView != null && !(errorState == 3)) {

                        messageBuilder.append
                                ("    Please try again later.");

                        snackbar = Snackbar
                                .make(SettingScreen.activeSettingView, messageBuilder,
                                        Snackbar.LENGTH_LONG);

                        snackbar.getView().setBackgroundColor(ContextCompat.getColor
                                (context, R.color.orange));

                        snackbar.show();
                    }

                }
            }

        /*
         *
         * FOR RESULT REPORT:
         *
         * return 2 if it does not match
         * return 1 if it matches
         *
         */

            if (pagePosition > 0 && resultState == 1 || pagePosition > 0 &&
                    resultState == 2 || pagePosition == 0 &&
                    resultState == 1) {

                // Reached for any match, and for a failure only when pagePosition is above 0; a
                // failure on page 0 is not reported. The report carries the matched or stored
                // operatorId and mccmnc.
                List<String> patternGroupList = new ArrayList<>
                        (Arrays.asList(patternGroup.split(",")));

                new SmsResultReporter(context, patternGroupList.get(0).replace("'", "")
                        , operatorId, mccmnc, resultState, subId);
            }

            // Cleared last, so the checks above still see 3 when the timeout message was shown,
            // and the timer no longer finds 2.
            errorState = 0;
            // Closes the cursor left open by doInBackground.
            tempCursor.close();
        }
    }

    /**
     * Called from the UI-thread timer. Even when neither view is showing it sets errorState to 3,
     * which keeps onPostExecute from adding its retry message afterwards.
     */
    private void showTimeoutSnackbar() {

        if (SIMBalanceActivity.panelView != null && errorState == 2) {

            messageBuilder.append
                    ("    It's look like server is taking to long to response. Please try again later.");

            snackbar = Snackbar.make(SIMBalanceActivity.panelView, messageBuilder,
                    Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(ContextCompat.getColor
                    (context, R.color.orange));

            snackbar.show();
        } else if (SettingScreen.activeSettingView != null && errorState == 2) {

            messageBuilder.append
                    ("    It's look like server is taking to long to response. Please try again later.");

            snackbar = Snackbar.make(SettingScreen.activeSettingView,
                    messageBuilder,
                    Snackbar.LENGTH_LONG);

            snackbar.getView().setBackgroundColor(ContextCompat.getColor
                    (context, R.color.orange));

            snackbar.show();
        }

        errorState = 3;
    }

    /**
     * Runs on a new thread, so the provider writes and the alarm setup stay off the caller's
     * thread. patternId is the matched pattern's _id.
     */
    private void recordUsageAndScheduleSync(final Context c, final String patternId)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // get last pattern usage count
                Cursor cursor =
                        context.getContentResolver()
                                .query(DBContentProvider.lastUsedRegexUri,
                                        new String[]{"max(lastUsedCount)"},
                                        null, null, null);

                // The new rank is one above the current highest lastUsedCount, so 7 becomes 8. It
                // stays 1 if the query returns no row.
                int count = 1;

                assert cursor != null;
                if (cursor.moveToNext())
                    count = cursor.getInt(0) + 1;

                cursor.close();

                DateFormat formatter = new SimpleDateFormat
                        ("yyyy-MM-dd HH:mm:ss");

                ContentValues cv = new ContentValues();

                cv.put("_id", patternId);

                // The time is formatted in the device's default time zone, with a 24-hour clock,
                // so 2 p.m. appears as 14:00:00.
                cv.put("lastUsed"
                        , formatter.format(new Date()));

                cv.put("lastUsedCount", count);

                c.getContentResolver().insert(
                        DBContentProvider.lastUsedRegexUri, cv);


                // schedule the success sync
                Intent intent = new Intent(c, SuccessDataBaseSyncService.class);

                // The fixed request code 100 and FLAG_UPDATE_CURRENT yield the same PendingIntent
                // on each call, so set() replaces any earlier pending sync instead of adding
                // another.
                PendingIntent pendingIntent =
                        PendingIntent.getService(c, 100,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) c.getSystemService
                        (Context.ALARM_SERVICE);

                // The elapsed-realtime clock keeps counting during sleep, and the WAKEUP type
                // wakes the device when the alarm is due.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + SyncIntervals.eightHours, pendingIntent);

            }
        });

        if (!t.isAlive())
            t.start();
    }

    /**
     * Called from doInBackground after the last pattern failed and from onPostExecute when no
     * pattern exists, so it runs on either thread. It looks up a code and hands the cleaned text
     * to ErrorRecordHandler on a new thread.
     */
    private void forwardToSyncService(final Context context
            , final String receivedMessage, final String receivedTag) {

        final String patternTypeValue;

        if (pagePosition == 0)
            resultFlag = "2";

        Cursor simCursor;

        OpInfoDatabase openHelper = new OpInfoDatabase(context);

        // On first use the bundled operator database is copied from assets. If the copy fails,
        // nothing is recorded.
        if (!context.getDatabasePath("opInfo.sqlite").exists()) {

            // Opening through the helper creates the database directory and file, so the
            // FileOutputStream in copyDatabaseFromAssets has a directory to write into; the copy
            // then overwrites the file.
            openHelper.getReadableDatabase();

            if (copyDatabaseFromAssets(context)) {
                Log.d("dbcopy", "Copy database succes");

            } else {
                Log.d("dbcopy", "Copy data error");
                return;
            }
        }

        // Reads the column named by patternType for this SIM's mccmnc. With no row the code stays
        // NA; with several, the last wins.
        simCursor = openHelper.queryOpInfo
                (String.valueOf(mccmnc));

        simCursor.moveToFirst();
        String ussdCode = "NA";

        while (!simCursor.isAfterLast()) {

            ussdCode = simCursor.getString(simCursor.getColumnIndexOrThrow(patternType));
            simCursor.moveToNext();
        }

        simCursor.close();
        openHelper.closeDatabase();
        openHelper.close();

        // operatorName and the code are fixed now, while mccmnc, operatorId and resultFlag are
        // read from the fields when the thread runs.
        final String operatorNameCopy = operatorName;
        patternTypeValue = ussdCode;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The message gets the same cleaning as before matching, so the record holds the
                // exact text the patterns were tried on.
                new ErrorRecordHandler(
                        context
                        , patternTypeValue
                        , receivedTag
                        , receivedMessage
                                .replace("\n", " ").replace("[", "")
                                .replace("]", "")
                                .replace(", Cancel, Send", "")
                                .replace(", OK", "")
                        , mccmnc
                        , operatorNameCopy
                        , operatorId + ""
                        , resultFlag
                );
            }
        });

        if (!t.isAlive())
            t.start();

    }

    /**
     * Must run before any message is appended, since it replaces messageBuilder.
     */
    private void showLoadingIndicator(final Context context, final String patternGroup
            , final String receivedMessage, final int operatorId
            , final String subId) {

        // Setting image indicator

        messageBuilder = new SpannableStringBuilder();

        // The image span covers the single space from index 0 to 1, so the icon replaces it and
        // later text follows the icon.
        messageBuilder.append(" ");

        // Set an image the image span
        messageBuilder.setSpan(new ImageSpan(context, R.drawable.tryagain),
                messageBuilder.length() - 1,
                messageBuilder.length(), 0);

        // Starts the work; the task reads the fields set in the constructor.
        new RegexMatchTask().execute();
    }

    /**
     * The tag at index x in resultGroup names capture group x + 1 of the matched pattern. For
     * N_PNUM|P_BMAIN_CUR_VALUE, group 1 becomes phoneNumber and group 2 the balance. Tags are
     * found with contains, and the collected columns are written to one SIM row at the end.
     */
    private void parseAndStoreBalance(Context context
            , Matcher matcher
            , String resultGroup
            , String packType
            , String subId) {

        // split regex string using "|" character
        String[] splitedString = resultGroup.split("\\|");

        ContentValues cv = new ContentValues();

        Uri uri =
                Uri.parse
                        (DBContentProvider.userInfoUri + "/1");

        // resultGroup must list no more tags than the pattern has groups, since group(x + 1)
        // throws otherwise. A group that did not take part in the match returns null.
        for (int x = 0; x < splitedString.length; x++) {

            // if pack type is POST(postpaid)
            if (packType.contains("POST")) {

                // Postpaid packs only set simSupport to 2; no captured value is stored.
                Log.d("POST", "we not support this op");
                cv.put("simSupport", 2);

                // unknown pack type
            } else if (packType.contains("UNKN")) {

                // Unknown packs show a no-data message and collect no columns.
                if (SIMBalanceActivity.panelView != null) {

                    messageBuilder.append
                            ("    Sorry! No data found for your request.");

                    snackbar = Snackbar
                            .make(SIMBalanceActivity.panelView, messageBuilder,
                                    Snackbar.LENGTH_LONG);

                    snackbar.getView().setBackgroundColor(ContextCompat.getColor
                            (context, R.color.orange));

                    snackbar.show();
                } else if (SettingScreen.activeSettingView != null) {

                    messageBuilder.append
                            ("    Sorry! No data found for your request.");

                    snackbar = Snackbar
                            .make(SettingScreen.activeSettingView, messageBuilder,
                                    Snackbar.LENGTH_LONG);

                    snackbar.getView().setBackgroundColor(ContextCompat.getColor
                            (context, R.color.orange));

                    snackbar.show();
                }

                // HEY! GOT SOME BALANCE!
            } else {

                if (splitedString[x].contains("P_BMAIN_CUR_VALUE")) {
                    // Each value column comes with an update time in epoch milliseconds, taken
                    // when the tag is read.
                    cv.put("balanceUpdateTime", System.currentTimeMillis());
                    cv.put("balance", matcher.group(x + 1));
                    Log.d("balance", matcher.group(x + 1));

                }

                if (splitedString[x].contains("P_BMAIN_EXP_MMMdy")) {
                    cv.put("balanceExpiryDate"
                            , matcher.group(x + 1));

                }

                if (splitedString[x].contains("N_PNUM"))
                    cv.put("phoneNumber", matcher.group(x + 1));

                if (splitedString[x].contains("P_D2G_CUR_VALUE")) {

                    cv.put("date2GUpdateTime", System.currentTimeMillis());
                    cv.put("data2G"
                            , matcher.group(x + 1));
                }

                if (splitedString[x].contains("P_D2G_CUR_UNIT"))
                    cv.put("data2GUnit"
                            , matcher.group(x + 1));

                // P_D2G_EXP_d and P_D2G_EXP_MMM both fill data2GExpiryDate, so the tag that comes
                // later in resultGroup decides the stored value.
                if (splitedString[x].contains("P_D2G_EXP_d"))
                    cv.put("data2GExpiryDate"
                            , matcher.group(x + 1));


                if (splitedString[x].contains("P_D2G_EXP_MMM"))
                    cv.put("data2GExpiryDate"
                            , matcher.group(x + 1));

                if (splitedString[x].contains("P_D3G_CUR_VALUE")) {

                    cv.put("date3GUpdateTime", System.currentTimeMillis());
                    cv.put("data3G"
                            , matcher.group(x + 1));

                }

                // Tags handled only by Log.d, such as this one, store nothing.
                if (splitedString[x].contains("N_TAX_VALUE"))
                    Log.d("value", matcher.group(x + 1));

                if (splitedString[x].contains("P_D3G_EXP_MMMdy"))
                    cv.put("data3GExpiryDate"
                            , matcher.group(x + 1));

                if (splitedString[x].contains("P_D3G_CUR_UNIT"))
                    cv.put("data3GUnit"
                            , matcher.group(x + 1));

                if (splitedString[x].contains("P_D3G_UP_UNIT"))
                    Log.d("value", matcher.group(x + 1));

                if (splitedString[x].contains("P_CLNS_CUR_VALUE")) {
                    cv.put("minsLocalAndSTD"
                            , matcher.group(x + 1));

                    cv.put("minsLocalAndSTDUpdateTime", System.currentTimeMillis());

                }

                // P_CLOC_EXP_DAYS and P_CLNS_EXP_DAYS both write minsLocalExpiryDate; the later
                // tag in resultGroup wins.
                if (splitedString[x].contains("P_CLOC_EXP_DAYS"))
                    cv.put("minsLocalExpiryDate"
                            , matcher.group(x + 1));

                if (splitedString[x].contains("P_CLOC_CUR_VALUE"))
                {
                    cv.put("minsLocal"
                            , matcher.group(x + 1));

                    cv.put("minsLocalUpdateTime", System.currentTimeMillis());
                }



                if (splitedString[x].contains("P_CLNS_EXP_DAYS"))
                    cv.put("minsLocalExpiryDate"
                            , matcher.group(x + 1));

                // N_PRICE_VALUE fills the minsSTD columns.
                if (splitedString[x].contains("N_PRICE_VALUE")) {

                    cv.put("minsSTDUpdateTime", System.currentTimeMillis());
                    cv.put("minsSTD"
                            , matcher.group(x + 1));
                }

                if (splitedString[x].contains("N_TAX_VALUE"))
                    Log.d("value", matcher.group(x + 1));

                if (splitedString[x].contains("P_CSTD_EXP_DAYS"))
                    cv.put("minsSTDExpiryDate"
                            , matcher.group(x + 1));

                if (splitedString[x].contains("P_CSTD_UP_m"))
                    Log.d("value", matcher.group(x + 1));

                if (splitedString[x].contains("P_DATA_UP_VALUE"))
                    Log.d("value", matcher.group(x + 1));

                if (splitedString[x].contains("P_DATA_UP_UNIT"))
                    Log.d("value", matcher.group(x + 1));

                // Generic data tags go to the 3G or 2G columns named by patternType, and to both
                // when patternType names neither.
                if (splitedString[x].contains("P_DATA_CUR_VALUE")) {

                    if (patternType.equals("data3GCode")) {
                        cv.put("date3GUpdateTime" , System.currentTimeMillis());
                        cv.put("data3G"
                                , matcher.group(x + 1));
                    }

                    else if (patternType.equals("data2GCode")) {
                        cv.put("date2GUpdateTime" , System.currentTimeMillis());
                        cv.put("data2G"
                                , matcher.group(x + 1));
                    }

                    else {
                        cv.put("date3GUpdateTime" , System.currentTimeMillis());
                        cv.put("date2GUpdateTime" , System.currentTimeMillis());
                        cv.put("data3G"
                                , matcher.group(x + 1));
                        cv.put("data2G"
                                , matcher.group(x + 1));
                    }
                }

                if (splitedString[x].contains("P_DATA_CUR_UNIT")) {

                    if (patternType.equals("data3GCode"))
                        cv.put("data3GUnit"
                                , matcher.group(x + 1));

                    else if (patternType.equals("data2GCode"))
                        cv.put("data2GUnit"
                                , matcher.group(x + 1));

                    else {
                        cv.put("data3GUnit"
                                , matcher.group(x + 1));
                        cv.put("data2GUnit"
                                , matcher.group(x + 1));
                    }
                }

                // Without braces, the whole if/else chain below is this if's body, so nothing is
                // written unless the tag is present.
                if (splitedString[x].contains("P_DATA_EXP_MMMdy"))

                    if (patternType.equals("data3GCode")) {
                        cv.put("data3GExpiryDate"
                                , matcher.group(x + 1));
                    }

                    else if (patternType.equals("data2GCode"))
                        cv.put("data2GExpiryDate"
                                , matcher.group(x + 1));

                    else {
                        cv.put("data3GExpiryDate"
                                , matcher.group(x + 1));
                        cv.put("data2GExpiryDate"
                                , matcher.group(x + 1));
                    }
            }
        }

        // Skipped when no column was collected, which happens for unknown packs.
        if (cv.size() != 0) {
            // Finds the SIM whose operator owns the matched pattern. The last row under mccmnc
            // DESC sets subId; with no row, the subId from settings stays.
            Cursor cursor = context.getContentResolver().query(Uri.parse
                            (DBContentProvider.userInfoUri + "/1"), new String[]
                            {"subId"}, "operatorId"
                            + " LIKE " + operatorId, null,
                    "mccmnc DESC");

            assert cursor != null;
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                subId = cursor.getString(cursor.getColumnIndexOrThrow ("subId"));

                cursor.moveToNext();
            }
            cursor.close();

            // Updates only that SIM's row, then notifies observers of userInfoUri so that screens
            // reading it reload.
            context.getContentResolver().update
                    (uri, cv, "subId LIKE " + subId, null);

            context.getContentResolver().notifyChange(DBContentProvider.userInfoUri, null);
        }

        SharedPreferences prefs = context.getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);

        prefs.edit();
        // A notification is built unless notificationSetting holds a non-zero value; a missing key
        // counts as 0.
        if (prefs.getInt("notificationSetting", 0) == 0)
            new SimBalanceNotification(context, 2);
    }

    /**
     * Copies the asset in 1024-byte chunks over the database file until read reports no more
     * bytes. Any exception is printed and makes it return false, and try-with-resources closes
     * both streams either way.
     */
    private boolean copyDatabaseFromAssets(Context context) {
        boolean copyResult;
        try (InputStream mInput = context.getAssets().open
                    ("opInfo.sqlite");

            OutputStream mOutput = new FileOutputStream
                    (context.getDatabasePath("opInfo.sqlite").getPath())) {

            byte[] mBuffer = new byte[1024];

            int mLength;

            while ((mLength = mInput.read(mBuffer)) > 0) {
                mOutput.write(mBuffer, 0, mLength);
            }

            mOutput.flush();
            mOutput.close();
            copyResult = true;
        } catch (Exception mException) {
            mException.printStackTrace();
            copyResult = false;
        }

        return copyResult;
    }

}
