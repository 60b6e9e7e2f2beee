/*
 * Lets the user pick one of three timer options with radio buttons, then starts the timer on the
 * hosting CamActivity. The selected index, 0 to 2, comes in through setArguments under sel, is
 * kept across recreation by onSaveInstanceState, and decides which button starts checked. Pressing
 * start maps the checked button back to an index and passes it to startTimer.
 */
package com.ralrarex.splitcam2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Photo countdown timer dialog.
 */
public class TimerDialog extends DialogFragment
        implements View.OnClickListener  {

    /**
     * An empty View click handler; nothing in the dialog is wired to it.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Index of the chosen option: 0, 1 and 2 map to radio_one, radio_two and radio_three.
     */
    int selected;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selected = savedInstanceState.getInt("sel");
        }

        final CamActivity activity = (CamActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources resources = activity.getResources();
        View view = activity.getLayoutInflater().inflate(R.layout.radio, null);

        // A value outside 0 to 2 leaves checkedId at -1, so no button starts checked.
        int checkedId = -1;
        switch (selected) {
            case 0:
                checkedId = R.id.radio_one; break;
            case 1:
                checkedId = R.id.radio_two; break;
            case 2:
                checkedId = R.id.radio_three; break;
        }
        final RadioGroup radioGroup =
                (RadioGroup) view.findViewById(R.id.radio_group);
        if (checkedId >= 0) {
            RadioButton radioButton = (RadioButton) radioGroup
                    .findViewById(checkedId);
            radioButton.setChecked(true);
        }

        builder
                .setView(view)
                .setPositiveButton(
                        resources.getText(R.string.start_timer),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // If no button is checked, selected keeps its previous value.
                                switch (radioGroup.getCheckedRadioButtonId()) {
                                    case R.id.radio_one:
                                        selected = 0; break;
                                    case R.id.radio_two:
                                        selected = 1; break;
                                    case R.id.radio_three:
                                        selected = 2; break;
                                }
                                activity.startTimer(selected);
                            }
                        })
        ;

        return builder.create();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("sel", selected);
    }

    @Override
    public void setArguments(Bundle args) {
        // A missing sel key gives 0, so the first option starts checked.
        this.selected = args.getInt("sel");
    }

}
