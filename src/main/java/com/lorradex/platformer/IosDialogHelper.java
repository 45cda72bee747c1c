/*
 * Shows two styled modal dialogs, an exit confirmation and a no-internet notice, both inflated
 * from the same alert layout. Each show method inflates the layout and colors it for the current
 * day or night mode through applyIosTheme. It then switches between the two-button row and the
 * single button, wires the clicks to the caller's callbacks and plays a short scale-and-fade
 * entrance. Neither shows anything when the activity is finishing or destroyed, and the
 * no-internet dialog is returned because only the caller can close it.
 */
package com.lorradex.platformer;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class IosDialogHelper {
    public static final IosDialogHelper INSTANCE = new IosDialogHelper();

    private IosDialogHelper() {
    }

    /**
     * Reads night mode from the activity's configuration and applies the dark or light background
     * and palette to the inflated view. Title, message and the horizontal divider must exist. The
     * vertical divider and the three buttons are skipped when the layout lacks them, so either
     * button arrangement can be themed.
     */
    private final void applyIosTheme(View view, final Activity activity) {
        int nightMode = activity.getResources().getConfiguration().uiMode;
        // Only the night bits of uiMode are compared, so other mode flags in the same field do not
        // affect the choice.
        boolean isDark = (nightMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        TextView title = view.findViewById(R.id.ios_dialog_title);
        Intrinsics.checkNotNullExpressionValue(title, "findViewById(...)");
        TextView message = view.findViewById(R.id.ios_dialog_message);
        Intrinsics.checkNotNullExpressionValue(message, "findViewById(...)");
        View dividerHorizontal = view.findViewById(R.id.ios_divider_horizontal);
        Intrinsics.checkNotNullExpressionValue(dividerHorizontal, "findViewById(...)");
        View dividerVertical = view.findViewById(R.id.ios_divider_vertical);
        TextView cancelBtn = view.findViewById(R.id.ios_button_cancel);
        TextView confirmBtn = view.findViewById(R.id.ios_button_confirm);
        TextView singleBtn = view.findViewById(R.id.ios_button_single);
        if (isDark) {
            view.setBackgroundResource(R.drawable.bg_ios_dialog_dark);
            title.setTextColor(Color.WHITE);
            message.setTextColor(Color.parseColor("#D1D1D6"));
            dividerHorizontal.setBackgroundColor(Color.parseColor("#38FFFFFF"));
            if (dividerVertical != null) {
                dividerVertical.setBackgroundColor(Color.parseColor("#38FFFFFF"));
            }
            if (cancelBtn != null) cancelBtn.setTextColor(Color.parseColor("#0A84FF"));
            // In both palettes the confirm button gets a separate accent from cancel and the
            // single button.
            if (confirmBtn != null) confirmBtn.setTextColor(Color.parseColor("#FF453A"));
            if (singleBtn != null) singleBtn.setTextColor(Color.parseColor("#0A84FF"));
        } else {
            view.setBackgroundResource(R.drawable.bg_ios_dialog_light);
            title.setTextColor(Color.BLACK);
            message.setTextColor(Color.parseColor("#4A4A4E"));
            dividerHorizontal.setBackgroundColor(Color.parseColor("#28000000"));
            if (dividerVertical != null) {
                dividerVertical.setBackgroundColor(Color.parseColor("#28000000"));
            }
            if (cancelBtn != null) cancelBtn.setTextColor(Color.parseColor("#007AFF"));
            if (confirmBtn != null) confirmBtn.setTextColor(Color.parseColor("#FF3B30"));
            if (singleBtn != null) singleBtn.setTextColor(Color.parseColor("#007AFF"));
        }
    }

    /**
     * Runs the retry callback without dismissing, so the no-internet dialog stays up until the
     * caller closes it.
     */
    public static void onNoInternetRetry(Function0<Unit> onRetry, View view) {
        onRetry.invoke();
    }

    public static void onExitCancel(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Dismisses before calling back, so the dialog is already gone if the callback finishes the
     * activity.
     */
    private static void onExitConfirm(Dialog dialog, Function0<Unit> onConfirmExit, View view) {
        dialog.dismiss();
        onConfirmExit.invoke();
    }

    public final void showExitConfirmation(final Activity activity, final Function0<Unit> onConfirmExit) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onConfirmExit, "onConfirmExit");
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        // FEATURE_NO_TITLE must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflating with a null parent drops the root layout's params; the dialog supplies its own
        // once setContentView runs.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null);
        applyIosTheme(view, activity);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the view's own themed background drawable show
            // instead of the default dialog frame, and 0.45 sets how much the activity behind is
            // dimmed.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.45f);
        }
        TextView title = view.findViewById(R.id.ios_dialog_title);
        Intrinsics.checkNotNullExpressionValue(title, "findViewById(...)");
        TextView message = view.findViewById(R.id.ios_dialog_message);
        Intrinsics.checkNotNullExpressionValue(message, "findViewById(...)");
        View twoButtonsContainer = view.findViewById(R.id.ios_two_buttons_container);
        Intrinsics.checkNotNullExpressionValue(twoButtonsContainer, "findViewById(...)");
        View singleButtonView = view.findViewById(R.id.ios_button_single);
        Intrinsics.checkNotNullExpressionValue(singleButtonView, "findViewById(...)");
        TextView cancelBtn = view.findViewById(R.id.ios_button_cancel);
        Intrinsics.checkNotNullExpressionValue(cancelBtn, "findViewById(...)");
        TextView confirmBtn = view.findViewById(R.id.ios_button_confirm);
        Intrinsics.checkNotNullExpressionValue(confirmBtn, "findViewById(...)");
        title.setText(R.string.ios_dialog_exit_title);
        message.setText(R.string.ios_dialog_exit_message);
        // The shared layout holds both button arrangements; this dialog shows the two-button row
        // and hides the single button.
        twoButtonsContainer.setVisibility(View.VISIBLE);
        singleButtonView.setVisibility(View.GONE);
        cancelBtn.setText(R.string.ios_dialog_cancel);
        confirmBtn.setText(R.string.ios_dialog_exit);
        // Cancel only dismisses. The exit dialog keeps Dialog's default cancelable behavior, so
        // back or an outside tap also closes it without calling onConfirmExit.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                IosDialogHelper.onExitCancel(dialog, view2);
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                IosDialogHelper.onExitConfirm(dialog, onConfirmExit, view2);
            }
        });
        // The view starts at 88% scale and fully transparent. The animation starts after show() so
        // it runs on the visible dialog, growing to full size over 220 ms with a slight overshoot
        // past 1.0.
        view.setScaleX(0.88f);
        view.setScaleY(0.88f);
        view.setAlpha(0.0f);
        dialog.show();
        view.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(220L).setInterpolator(new OvershootInterpolator(1.1f)).start();
    }

    /**
     * Returns the shown dialog, or null when the activity is finishing or destroyed.
     */
    public final Dialog showNoInternet(final Activity activity, final Function0<Unit> onRetry) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onRetry, "onRetry");
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null);
        applyIosTheme(view, activity);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.45f);
        }
        TextView title = view.findViewById(R.id.ios_dialog_title);
        Intrinsics.checkNotNullExpressionValue(title, "findViewById(...)");
        TextView message = view.findViewById(R.id.ios_dialog_message);
        Intrinsics.checkNotNullExpressionValue(message, "findViewById(...)");
        View twoButtonsContainer = view.findViewById(R.id.ios_two_buttons_container);
        Intrinsics.checkNotNullExpressionValue(twoButtonsContainer, "findViewById(...)");
        TextView singleBtn = view.findViewById(R.id.ios_button_single);
        Intrinsics.checkNotNullExpressionValue(singleBtn, "findViewById(...)");
        title.setText(R.string.ios_dialog_no_internet_title);
        message.setText(R.string.ios_dialog_no_internet_message);
        // The reverse of the exit dialog: the two-button row is hidden and only the single retry
        // button shows.
        twoButtonsContainer.setVisibility(View.GONE);
        singleBtn.setVisibility(View.VISIBLE);
        singleBtn.setText(R.string.ios_dialog_retry);
        singleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                IosDialogHelper.onNoInternetRetry(onRetry, view2);
            }
        });
        // Back presses and outside taps cannot close this dialog, and retry does not dismiss it,
        // so the caller must keep the returned Dialog and dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.setScaleX(0.88f);
        view.setScaleY(0.88f);
        view.setAlpha(0.0f);
        dialog.show();
        view.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(220L).setInterpolator(new OvershootInterpolator(1.1f)).start();
        return dialog;
    }
}
