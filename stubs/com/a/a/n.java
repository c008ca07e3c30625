package com.a.a;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Stand-in for the shrunk name of Volley's RequestQueue: a(request) adds the request to the Volley
 * 1.2.1 queue that it wraps.
 */
public class n {

    private final RequestQueue queue;

    public n(RequestQueue queue) {
        this.queue = queue;
    }

    public <T> Request<T> a(Request<T> request) {
        return queue.add(request);
    }
}
