/*
 * Starts outside activities that point users at this app's store listing: a share chooser whose
 * text ends with the web listing link, and a view intent for rating. Both build their links from
 * the running package name, so they follow whatever package id the build produces.
 */
package com.talvelor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import ara.android.unlockscreenpro.R;

public class AppShare {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text) + STORE_URL + activity.getPackageName());
        // createChooser makes the picker appear even when the user has set a default app for
        // sharing text.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Opens the store app on this app's page, or the store's web page when no app takes the
     * market link.
     */
    public static void rateApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + activity.getPackageName())));
        }
    }
}
