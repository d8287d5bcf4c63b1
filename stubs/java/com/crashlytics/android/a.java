// Stand-in for the crash-reporting kit handed to io.a.a.a.c.a: an empty kit.
package com.crashlytics.android;

public class a {
    public a() {
    }
}
