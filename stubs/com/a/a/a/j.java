package com.a.a.a;

import android.content.Context;

import com.a.a.n;
import com.android.volley.toolbox.Volley;

/**
 * Stand-in for the shrunk name of Volley's toolbox Volley class: a(Context) starts a new request
 * queue through Volley 1.2.1.
 */
public class j {

    public static n a(Context context) {
        return new n(Volley.newRequestQueue(context));
    }
}
