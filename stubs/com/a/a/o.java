package com.a.a;

/**
 * Stand-in for the shrunk name of Volley's Response: holds its two callback interfaces, which the
 * request in com.a.a.a.i hands on to Volley 1.2.1.
 */
public class o {

    /** The success listener: a(T) gets the parsed response. */
    public interface b<T> {
        void a(T response);
    }

    /** The error listener: a(t) gets the failure. */
    public interface a_2 {
        void a(t error);
    }
}
