package com.google.android.material.datepicker;

import android.view.View;

import com.lorradex.platformer.IosDialogHelper;

import core.Unit;
import functions.Function0;

/**
 * The no-internet dialog's retry-button listener; the mode is kept as the dialog helper passes it.
 */
public final class r_2 implements View.OnClickListener {
    public final int mode;
    public final Function0<Unit> onRetry;

    public r_2(int mode, Function0<Unit> onRetry) {
        this.mode = mode;
        this.onRetry = onRetry;
    }

    @Override
    public final void onClick(View view) {
        IosDialogHelper.onNoInternetRetry(this.onRetry, view);
    }
}
