// Stand-in for the Crashlytics kit handed to Fabric.with: an empty kit.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
