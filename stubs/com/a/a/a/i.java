package com.a.a.a;

import com.a.a.o;
import com.a.a.t;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the shrunk name of Volley's StringRequest: hands on to Volley 1.2.1. Subclasses
 * override i() for the headers and n() for the form parameters.
 */
public class i extends StringRequest {

    public i(int method, String url, final o.b<String> listener, final o.a_2 errorListener) {
        super(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.a(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new t(error));
            }
        });
    }

    /** The request headers. */
    public Map<String, String> i() {
        return Collections.emptyMap();
    }

    /** The form parameters of a POST; null sends no body. */
    protected Map<String, String> n() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return i();
    }

    @Override
    protected Map<String, String> getParams() {
        return n();
    }
}
