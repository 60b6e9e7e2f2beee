/*
 * Shows a non-cancelable error message chosen by an integer code, with a single dismiss button.
 * The code arrives through setArguments under the key error, is saved in onSaveInstanceState, and
 * is read back in onCreateDialog after recreation. Codes -2, -3 and -10 each have their own
 * message. Any other value, including 0, shows the unknown-error text.
 */
package com.ralrarex.splitcam2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Error dialog
 */
public class ErrorDialog extends DialogFragment {

    // error code
    int errorCode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When a saved state exists, its code replaces the one set earlier.
        if (savedInstanceState != null) {
            errorCode = savedInstanceState.getInt("error");
        }
        final CamActivity activity = (CamActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources resources = activity.getResources();

        // The default message for any code not matched below.
        String text = resources.getString(R.string.msg_err_unknown);

        if (errorCode == -2) {
            text = resources.getString(R.string.msg_err_sdcard_full);
        }
        else if (errorCode == -3) {
            text = resources.getString(R.string.msg_err_sdcard_not_available);
        }
        else if (errorCode == -10) {
            text = resources.getString(R.string.msg_err_camera_not_available);
        }

        // Not cancelable, so the button is the only way out. It finishes the activity only for
        // -10. The fragment's own flag is what counts: the builder's is overridden by it.
        setCancelable(false);
        builder
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(
                resources.getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // camera not available: nothing more to do
                        if (errorCode == -10) {
                            activity.finish();
                        }
                    }
                })
        ;

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("error", errorCode);
    }

    @Override
    public void setArguments(Bundle args) {
        // Reads only the error key; if the key is absent the code is 0, which shows the unknown
        // message.
        this.errorCode = args.getInt("error");
    }
}
