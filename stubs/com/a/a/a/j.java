package com.a.a.a;

import android.content.Context;

import com.a.a.n;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Stand-in for the shrunk name of Volley's toolbox Volley class: a(Context) starts a new Volley
 * 1.2.1 request queue, as Volley.newRequestQueue does on API 9 and later (that class also names
 * the Apache HTTP client, which the host lacks).
 */
public class j {

    public static n a(Context context) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        queue.start();
        return new n(queue);
    }
}
