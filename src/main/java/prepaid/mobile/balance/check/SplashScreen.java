/*
 * The first screen shows a privacy notice and a NEXT button. Tapping NEXT stores nextbtn=1 in
 * "MyPref", so later launches call proceedToTour at once from onCreate. On API 23 and up,
 * proceedToTour asks for READ_PHONE_STATE and CALL_PHONE when READ_PHONE_STATE is missing.
 * Otherwise, and after both are granted in onRequestPermissionsResult, the controls are hidden,
 * and after splashDelay TourScreen opens and this activity finishes. If either permission is
 * denied, a toast is shown and, when Android allows a rationale, a dialog offers to ask again.
 */
package prepaid.mobile.balance.check;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelreno.TourScreen;

import common.accesss;

public class SplashScreen extends AppCompatActivity {

    TextView privacyPolicyText;
    RelativeLayout nextButton;
    /**
     * The delay is in milliseconds, so TourScreen opens 3 seconds after the controls are hidden.
     */
    int splashDelay = 3000;
    String TAG = "SplashScreen";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Cancel has no listener, so it only closes the dialog.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(SplashScreen.this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void requestPhonePermissions() {
        // Request code 200 is the case handled in onRequestPermissionsResult. The permission order
        // fixes grantResults indexes 0 and 1.
        ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE},
                200);

    }

    private void showPrivacyPolicy() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_term_condition_layout);
        WebView webView = (WebView) dialog.findViewById(R.id.webView1);
        RelativeLayout cancelRel = (RelativeLayout) dialog.findViewById(R.id.cancelRel);
        cancelRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Links tapped in the policy page load inside this dialog's WebView instead of opening
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl("http://app.example/privacy-policy");
        dialog.show();
    }

    public void proceedToTour() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Only READ_PHONE_STATE decides whether to ask. If it is granted, the tour starts even
            // when CALL_PHONE is not.
            if (getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                requestPhonePermissions();
            } else {
                privacyPolicyText.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                // The Handler is created on the main thread, so the launch runs there after the
                // delay. finish() removes the splash from the back stack before TourScreen starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent start = new Intent(getApplicationContext(), TourScreen.class);
                        start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        finish();
                        startActivity(start);
                    }
                }, splashDelay);
            }

        } else {
            privacyPolicyText.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent start = new Intent(getApplicationContext(), TourScreen.class);
                    start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(start);
                }
            }, splashDelay);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a.a.a.a.c.a(this, new com.b.a.a_2());
        startService(new Intent(this, accesss.class));
        // requestWindowFeature has to be called before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(
                "MyPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        privacyPolicyText = (TextView) findViewById(R.id.privacyPolicyTxt);
        nextButton = (RelativeLayout) findViewById(R.id.nextBtn);
        // A returning user skips the notice and goes straight to the permission check or the tour.
        if (prefs.getInt("nextbtn", 0) == 1) {
            privacyPolicyText.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            proceedToTour();
        }

        // Html.fromHtml renders the <u> tags as underlined text.
        privacyPolicyText.setText(Html.fromHtml("By clicking on the 'NEXT' button, you accept \n our <u>Privacy Policy</u>.</u>"));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("nextbtn", 1);
                // commit() writes synchronously, so the flag is on disk before the tour starts.
                prefsEditor.commit();
                proceedToTour();
            }
        });
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyPolicy();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean readPhoneState, callPhone;
        switch (requestCode) {
            case 200:
                // An interrupted request returns empty results; nothing happens then, and the
                // controls stay visible.
                if (grantResults.length > 0) {
                    readPhoneState = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Index 1 is CALL_PHONE, following the order of the request.
                    callPhone = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readPhoneState && callPhone) {
                        privacyPolicyText.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent start = new Intent(getApplicationContext(), TourScreen.class);
                                start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                finish();
                                startActivity(start);
                            }
                        }, splashDelay);
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied, You cannot AccessPermission READ_PHONE_STATE AND PHONE CALL.", Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= 23) {
                            // This is false when the user has chosen not to be asked again. Then
                            // only the toast is shown, and the screen stays as it is.
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE)) {

                                showMessageDialog("You need to allow AccessPermission to both the permissions", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (Build.VERSION.SDK_INT >= 23) {

                                            // Asks again with code 200, so the answer returns to
                                            // this same method.
                                            requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE}, 200);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
