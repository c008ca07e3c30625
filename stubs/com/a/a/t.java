package com.a.a;

import com.android.volley.VolleyError;

/**
 * Stand-in for the shrunk name of Volley's VolleyError: wraps the error that Volley 1.2.1 reports.
 */
public class t extends VolleyError {

    public t(VolleyError cause) {
        super(cause);
    }
}
