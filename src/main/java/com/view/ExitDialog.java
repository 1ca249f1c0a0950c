/*
 * Shows a title-less dialog with four buttons and routes each tap by view id. Share and rate go to
 * AppShare, the third button opens a store developer page in whatever app handles the link, and
 * exit finishes the host MainActivity. The activity passed in is kept for these callbacks.
 */
package com.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ara.android.unlockscreenpro.R;

import com.talvelor.AppShare;

@SuppressLint("ValidFragment")
public class ExitDialog extends DialogFragment implements View.OnClickListener {
    private View rootView;
    private MainActivity activity;

    /**
     * Keeps the host so that share, rate and exit can act on it after the dialog is shown.
     */
    public ExitDialog(MainActivity activity) {
        this.activity = activity;
    }

    private void bindButtons() {
        rootView.findViewById(R.id.share).setOnClickListener(this);
        rootView.findViewById(R.id.rate).setOnClickListener(this);
        rootView.findViewById(R.id.more).setOnClickListener(this);
        rootView.findViewById(R.id.exit).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_exit, container, true);
        // Window features can only be requested before the dialog's content is set, and
        // onCreateView runs before that point, so removing the title here takes effect.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        bindButtons();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Any id other than the four bound buttons falls through without doing anything.
        switch (v.getId()) {
            case R.id.share:
                AppShare.shareApp(activity);
                break;
            case R.id.rate:
                AppShare.rateApp(activity);
                break;
            case R.id.more:
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
                startActivity(intent);
                break;
            case R.id.exit:
                // Closes the whole host activity rather than only this dialog, which is how the
                // back-key path in MainActivity ends up leaving the app.
                activity.finish();
                break;
        }
    }
}
