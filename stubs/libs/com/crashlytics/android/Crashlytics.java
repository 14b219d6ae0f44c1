/*
 * Stand-in for the Crashlytics kit of Fabric, which is not served here; it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
