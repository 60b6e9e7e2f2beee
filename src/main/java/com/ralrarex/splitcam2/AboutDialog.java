package com.ralrarex.splitcam2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

/**
 * About dialog with a link to the privacy policy.
 */
public class AboutDialog extends DialogFragment {

    /**
     * Hands the URL to whichever activity handles ACTION_VIEW for it, usually a browser.
     */
    void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CamActivity, or this cast throws a ClassCastException.
        final CamActivity activity = (CamActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources resources = activity.getResources();

        String appName = resources.getString(R.string.app_name);
        String copyright = resources.getString(R.string.copyright);

        // The message joins the two strings with a newline, so "App" and "(c)" show as two
        // separate lines.
        builder
            .setMessage(String.format("%s\n%s", appName, copyright))
            .setCancelable(true)
            .setNeutralButton(
                resources.getString(R.string.privacy),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openUrl(resources.getString(R.string.url_privacy));
                    }
                })
            .setNegativeButton(
                resources.getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    // An empty listener is enough, because pressing the button already dismisses
                    // the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
        ;

        return builder.create();
    }

}
