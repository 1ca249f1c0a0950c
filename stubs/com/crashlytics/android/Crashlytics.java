// Stand-in for the Crashlytics kit that MainActivity hands to Fabric.with; no registry here serves it.
package com.crashlytics.android;

/**
 * Empty here, unlike the real Crashlytics, which has static methods such as logException.
 */
public class Crashlytics {
}
