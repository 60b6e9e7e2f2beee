/*
 * Asks the user for consent and reports the answer to the hosting activity, which must implement
 * Observer. Each of the three buttons reports one result code: agree, disagree, or unknown for the
 * "more" button. Cancelling the dialog also reports disagree. The observer is bound in onAttach
 * and cleared in onDetach.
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
 * Consent dialog.
 */
public class ConsentDialog extends DialogFragment {

    /**
     * Result codes passed to Observer.onConsentResult.
     */
    static final int CONSENT_AGREE = 1;
    static final int CONSENT_DISAGREE = 2;
    static final int CONSENT_UNKNOWN = 3;

    public interface Observer {

        void onConsentResult(int value);

    }

    /**
     * Shows a new instance under the tag dlgConsent; the activity must also implement Observer, or
     * attaching fails.
     */
    public static void showConsent(BaseActivity activity) {
        new ConsentDialog().show(activity.getFragmentManager(), "dlgConsent");
    }

    Observer observer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with ClassCastException, so a wrong host is caught before any
        // button can be pressed.
        if (activity instanceof Observer) {
            observer = (Observer)activity;
        }
        else {
            throw new ClassCastException(
                    "Activity must implement ConsentDialog.Observer"
            );
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Resources resources = activity.getResources();
        String text = resources.getString(R.string.msg_consent);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
            .setMessage(text)
            .setPositiveButton(
                resources.getString(R.string.but_consent_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        observer.onConsentResult(CONSENT_AGREE);
                    }
                })
            .setNeutralButton(
                resources.getString(R.string.but_consent_more),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The "more" button reports unknown rather than a yes or a no.
                        observer.onConsentResult(CONSENT_UNKNOWN);
                    }
                })
            .setNegativeButton(
                resources.getString(R.string.but_consent_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        observer.onConsentResult(CONSENT_DISAGREE);
                    }
                })
        ;
        return builder.create();
    }

    /**
     * A back press or an outside touch counts as a refusal.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        observer.onConsentResult(CONSENT_DISAGREE);
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment no longer holds on to the activity.
        observer = null;
        super.onDetach();
    }

}
