package com.x1y9.app.comps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A list of check boxes in an alert dialog. Ticks are written into the given checked array as
 * they change; OK then calls onOk, and Cancel just closes.
 */
public class MultiChoiceDialog {
    private final Context context;
    private final String title;
    private final String[] labels;
    /**
     * This is the caller's array, written in place. Cancel does not undo ticks that were already
     * made.
     */
    private final boolean[] checked;
    private final DialogInterface.OnClickListener onOk;

    public MultiChoiceDialog(Context context, String title, String[] labels, boolean[] checked, DialogInterface.OnClickListener onOk) {
        this.context = context;
        this.title = title;
        this.labels = labels;
        this.checked = checked;
        this.onOk = onOk;
    }

    /**
     * Shows the dialog and returns it.
     */
    public AlertDialog open() {
        // checked needs one entry for each label, because it is indexed by the clicked position.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
