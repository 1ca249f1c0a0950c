/*
 * Checks that the options menu items and the exit dialog shown on Back lead to the right outside
 * intents: share and rate through AppShare's links, feedback by mail, the forum page, the
 * developer page and the about text. It then turns on Robolectric's activity check, under which
 * only intents with a registered resolver can start, to cover the fallbacks taken when no app
 * handles a link.
 */
package com.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.PopupMenu;

import ara.android.unlockscreenpro.R;

import com.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndExitTest {

    /**
     * The web listing link for this package: the share text must end with it, and rating falls
     * back to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=ara.android.unlockscreenpro";

    private MainActivity activity;

    /**
     * Each call takes the next started intent from the shadow's queue, so the checks must follow
     * the order in which the app started them.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void browserOpens(String url) {
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for exactly this VIEW link, so under the activity check it resolves
        // while other links, such as the market one, still fail.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /**
     * Share must open a chooser that wraps a SEND intent whose text ends with the listing link;
     * rate must try the market link first.
     */
    private void assertShareAndRate(Runnable share, Runnable rate) {
        share.run();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
        rate.run();
        assertEquals(Uri.parse("market://details?id=ara.android.unlockscreenpro"), next().getData());
    }

    @Test
    public void menuItemsRunThroughTheirOnClick() {
        activity = Host.launch();
        // The PopupMenu only supplies a real Menu for onCreateOptionsMenu to inflate into; it is
        // never shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.status_text)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertShareAndRate(() -> menu.performIdentifierAction(R.id.share_btn, 0),
                () -> menu.performIdentifierAction(R.id.rate_btn, 0));

        menu.performIdentifierAction(R.id.feedback, 0);
        assertEquals(activity.getString(R.string.choose_email), Host.message(Host.dialog()));
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the email choice starts a chooser, and the wrapped intent carries the mail
        // type message/rfc822.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        menu.performIdentifierAction(R.id.forum, 0);
        // With no Facebook app installed, the forum item opens MainActivity.FACEBOOK_URL directly.
        assertEquals(Uri.parse(MainActivity.FACEBOOK_URL), next().getData());
        // No app for the market link, the chooser or the Facebook app: fallbacks and a toast.
        browserOpens(STORE);
        browserOpens("https://www.facebook.com/ExamplePage-100000000000000/");
        // From here on, startActivity throws for any intent that resolves to nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu.performIdentifierAction(R.id.rate_btn, 0);
        // The market link has no resolver, so rating falls back to the web listing.
        assertEquals(Uri.parse(STORE), next().getData());
        menu.performIdentifierAction(R.id.feedback, 0);
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        // The mail chooser cannot start either, so a toast is shown instead.
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        // With a Facebook package of this versionCode installed, getFacebookUrl returns the
        // facewebmodal deep link.
        assertEquals("fb://facewebmodal/f?href=" + MainActivity.FACEBOOK_URL, activity.getFacebookUrl());
        menu.performIdentifierAction(R.id.forum, 0);
        // That deep link has no registered resolver, so the forum item still ends on the web page
        // registered earlier.
        assertEquals(Uri.parse("https://www.facebook.com/ExamplePage-100000000000000/"), next().getData());

        menu.performIdentifierAction(R.id.about, 0);
        // The about message joins the app name with the installed versionName.
        assertEquals("Volume Unlock Pro, version 1.0", Host.message(Host.dialog()));
    }

    @Test
    public void backOpensExitDialogWhoseButtonsWork() {
        activity = Host.launch();
        // onKeyDown returns true for Back, so the default finish does not happen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The exit dialog fragment is committed asynchronously, and idling the main looper lets it
        // attach and show.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(exit.getDialog().isShowing());
        assertShareAndRate(() -> exit.getDialog().findViewById(R.id.share).performClick(),
                () -> exit.getDialog().findViewById(R.id.rate).performClick());
        exit.getDialog().findViewById(R.id.more).performClick();
        // More opens the developer's page on the store.
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"), next().getData());
        exit.getDialog().findViewById(R.id.exit).performClick();
        // Exit finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
