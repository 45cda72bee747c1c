/*
 * A Runnable that forwards its activity and name to one of two static WebViewActivity methods.
 * Mode 0 calls runPostedTask, and any other mode calls deliverFrontCaptureUnavailable. All three
 * fields are final and fixed at construction.
 */
package com.lorradex.platformer;

public final class WebViewRunnable implements Runnable {
    public final int mode;
    public final WebViewActivity activity;
    public final String name;

    public WebViewRunnable(WebViewActivity activity, String name, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.name = name;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                WebViewActivity.runPostedTask(this.activity, this.name);
                return;
            default:
                WebViewActivity.deliverFrontCaptureUnavailable(this.activity, this.name);
                return;
        }
    }
}
