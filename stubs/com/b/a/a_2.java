package com.b.a;

/**
 * Plain stand-in for the crash-report kit that the app hands to a.a.a.a.c at start-up; it holds
 * nothing.
 */
public class a_2 {
}
