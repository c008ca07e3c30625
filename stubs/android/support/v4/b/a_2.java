package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the shrunk name of the support library's permission helpers: hands on to
 * ActivityCompat and ContextCompat.
 */
public class a_2 {

    /** Asks for the permissions; the answer comes to onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
