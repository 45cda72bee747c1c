package com.lorradex.platformer;

/**
 * Mode 0 runs the posted task named by the string; any other mode passes the string to the
 * captureFrontPhoto result delivery.
 */
public final class WebViewRunnable implements java.lang.Runnable {
    public final int mode;
    public final WebViewActivity activity;
    public final java.lang.String name;

    public WebViewRunnable(WebViewActivity webViewActivity, java.lang.String str, int mode) {
        this.mode = mode;
        this.activity = webViewActivity;
        this.name = str;
    }

    @java.lang.Override
    public final void run() {
        switch (this.mode) {
            case 0:
                WebViewActivity.runPostedTask(this.activity, this.name);
                return;
            default:
                WebViewActivity$captureFrontPhoto$1$1.deliverResult(this.activity, this.name);
                return;
        }
    }
}
