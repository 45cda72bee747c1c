package com.google.android.material.datepicker;

import android.app.Dialog;
import android.view.View;

import com.lorradex.platformer.IosDialogHelper;

/**
 * The exit dialog's cancel-button listener; the mode is kept as the dialog helper passes it.
 */
public final class s implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public s(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        IosDialogHelper.onExitCancel(this.dialog, view);
    }
}
