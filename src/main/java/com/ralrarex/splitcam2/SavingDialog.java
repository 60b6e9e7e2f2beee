/*
 * Shows a progress dialog with the saving message that the user cannot cancel with back; it stays
 * open until the caller dismisses it.
 */
package com.ralrarex.splitcam2;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Progress dialog shown while saving.
 */
public class SavingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Resources resources = activity.getResources();
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(resources.getString(R.string.msg_saving));
        progressDialog.setCancelable(false);
        return progressDialog;
    }

}
