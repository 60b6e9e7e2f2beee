/*
 * Invites the user to rate the app and reports the choice to the hosting CamActivity. Each button
 * logs its own click name. The ok button also opens the market page, never also hides ads, and not
 * now only logs. Cancelling closes the dialog without logging anything.
 */
package com.ralrarex.splitcam2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Dialog asking the user to rate the app.
 */
public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CamActivity, because the listeners call its logging, market and ad
        // methods.
        final CamActivity activity = (CamActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources resources = activity.getResources();
        // Cancelable, so a back press closes the dialog without any of the three logs.
        builder
            .setMessage(resources.getString(R.string.help_rate))
            .setCancelable(true)
            .setPositiveButton(
                resources.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.logButtonClick("rate_yes");
                        activity.openMarket();
                    }
                })
            .setNeutralButton(
                resources.getString(R.string.never),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.logButtonClick("rate_never");
                        activity.hideAds();
                    }
                })
            .setNegativeButton(
                resources.getString(R.string.not_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Not now records the click and nothing else.
                        activity.logButtonClick("rate_no");
                    }
                })
        ;

        return builder.create();
    }

}
