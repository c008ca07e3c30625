package com.pelreno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import common.sim_module.SimInfoCollector;
import common.sync.ErrorHandler;

/**
 * Sets the SIMs up: collects them into userInfo, starts the pattern download while regexload is not
 * 1, then opens the main screen.
 */
public class TourScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SimInfoCollector(getApplicationContext(), 2);

        // RegexSyncer sets regexload to 1 once the patterns are stored; SimChangedReceiver clears
        // it. ErrorHandler gets a token first and then runs RegexSyncer.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        if (prefs.getInt("regexload", 0) != 1) {
            new ErrorHandler(getApplicationContext());
        }

        startActivity(new Intent(this, SIMBalanceActivity.class));
        finish();
    }
}
