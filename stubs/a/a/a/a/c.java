package a.a.a.a;

import android.content.Context;

/**
 * Plain stand-in for the crash-report service's start-up call (no registry here serves it): it
 * does nothing, so the app runs without crash reporting.
 */
public class c {

    public static void a(Context context, com.b.a.a_2... kits) {
    }
}
