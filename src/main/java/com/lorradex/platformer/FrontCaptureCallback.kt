package com.lorradex.platformer

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import kotlin.jvm.internal.Ref

/** CameraX [ImageCapture.OnImageSavedCallback] for FRONT-mode `takePicture` — unbinds the use case and delivers the captured file. */
internal class FrontCaptureCallback(
  private val activity: WebViewActivity,
  private val provider: Ref.ObjectRef<ProcessCameraProvider>,
  private val callbackId: String,
  private val file: File,
) : ImageCapture.OnImageSavedCallback {
  override fun onImageSaved(output: ImageCapture.OutputFileResults) {
    // Unbind the camera before handing the file to the page.
    activity.unbindCamera(provider.element)
    activity.deliverPhotoFile(callbackId, file)
  }
  override fun onError(exc: ImageCaptureException) {
    Log.e("WebViewActivity", "Front camera capture failed", exc)
    activity.unbindCamera(provider.element)
    // The partial output is deleted, and a failed delete is ignored so the page still gets its
    // failure result.
    runCatching { file.delete() }
    reportFrontCaptureFailure(activity, callbackId)
  }

  companion object {
    /** Reports a front-camera capture failure back to the page on the UI thread. */
    fun reportFrontCaptureFailure(activity: WebViewActivity, callbackId: String) {
      // takePicture is given the main executor, so this already runs on the UI thread and the
      // report runs at once.
      activity.runOnUiThread {
        activity.androidApi.onCameraResult(
          callbackId,
          false,
          null,
          "front_capture_failed",
        )
      }
    }
  }
}
