package com.lorradex.platformer;

/**
 * Delivers on the UI thread the result of a front-camera capture that could not start: no camera
 * could be bound, so the page gets a failed cameraResult for the callback id.
 */
public final class WebViewActivity$captureFrontPhoto$1$1 {
    private WebViewActivity$captureFrontPhoto$1$1() {
    }

    public static void deliverResult(WebViewActivity activity, String callbackId) {
        activity.androidApi.onCameraResult(callbackId, false, null, "front_camera_unavailable");
    }
}
