/*
 * Asks the user to confirm quitting: yes finishes the hosting activity, while no or cancelling
 * just closes the dialog.
 */
package com.ralrarex.splitcam2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Exit confirmation dialog.
 */
public class QuitDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Held in a final variable so the yes listener can finish the activity that created the
        // dialog.
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources resources = activity.getResources();
        // Cancelable, so a back press or an outside touch acts like no.
        builder
            .setMessage(resources.getString(R.string.msg_quit_confirm))
            .setCancelable(true)
            .setPositiveButton(
                resources.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                })
            .setNegativeButton(
                resources.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    // Empty, because the button only needs to dismiss the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
        ;

        return builder.create();
    }


}
