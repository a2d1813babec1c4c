package com.melsatro.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.R;
import com.melsatro.preferences.Preferences;

/**
 * Asks the user to rate the app in the store. Once the user rated or refused, the dialog is never
 * shown again; "Later" leaves it to be asked on a later visit.
 */
public class RateHelper {
    /**
     * Values of Preferences' rate state.
     */
    private static final int RATE_STATE_ASK_LATER = 0;
    private static final int RATE_STATE_NEVER_ASK = 1;

    /**
     * Shows the rate dialog unless the user already rated or refused.
     */
    public static void showRateDialogIfNecessary(final Activity activity) {
        if (Preferences.getInstance().loadRateState(activity) == RATE_STATE_NEVER_ASK) {
            return;
        }

        new MaterialDialog.Builder(activity)
                .title(R.string.rate_dialog_title)
                .content(R.string.rate_dialog_content)
                .positiveText(R.string.rate_dialog_rate)
                .negativeText(R.string.rate_dialog_no_thanks)
                .neutralText(R.string.rate_dialog_later)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Stored before the store opens, so the dialog stays away even if no
                        // store app is installed.
                        Preferences.getInstance().storeRateState(activity, RATE_STATE_NEVER_ASK);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No app handles market:// links; there is nowhere to rate.
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Preferences.getInstance().storeRateState(activity, RATE_STATE_NEVER_ASK);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Preferences.getInstance().storeRateState(activity, RATE_STATE_ASK_LATER);
                    }
                })
                .show();
    }
}
