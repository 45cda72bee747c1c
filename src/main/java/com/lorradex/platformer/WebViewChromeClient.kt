package com.lorradex.platformer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorradex.platformer.WebViewActivityKt.shouldOfferCameraCapture
import java.util.Locale

/**
 * Owns fullscreen-video transitions, WebRTC/media permission prompts, progress reporting, geolocation, and system-file-chooser handoff for the host WebView.
 *
 * Custom-view mode hides the main content, shows the video view, enters immersive fullscreen, and keeps the callback for [onHideCustomView].
 *
 * [onShowFileChooser] builds MIME/capture intents from `accept` attributes and returns `true` when the chooser was launched.
 */
class WebViewChromeClient(
  private val activity: WebViewActivity,
  private val isUrlMode: Boolean,
  private val settings: WebViewActivity.WebViewSettings,
) : WebChromeClient() {
  override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
    // A custom view is already showing: release the new one right away.
    if (activity.customVideoView != null) {
      callback?.onCustomViewHidden()
      return
    }
    activity.customVideoView = view
    activity.customViewCallback = callback

    val frame = activity.findViewById<FrameLayout>(R.id.root_layout)
    val content = activity.findViewById<View>(R.id.main_content_container)
    // INVISIBLE rather than GONE keeps the content laid out at its size while the video covers it.
    content.visibility = View.INVISIBLE

    view?.let {
      it.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
      frame.addView(it)
    }

    // Immersive fullscreen (hide status + navigation bars).
    val window = activity.window
    WindowInsetsControllerCompat(window, window.decorView).apply {
      hide(WindowInsetsCompat.Type.systemBars())
      // A swipe shows the bars only briefly, without leaving immersive mode.
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
  }

  override fun onHideCustomView() {
    activity.hideCustomView()
  }

  /** Forward page console messages to logcat. */
  override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
    consoleMessage?.let {
      Log.d(
        "WebViewActivity",
        "JS console [${it.messageLevel()}] ${it.sourceId()}:${it.lineNumber()} - ${it.message()}",
      )
    }
    return super.onConsoleMessage(consoleMessage)
  }

  // Grant geolocation only when it is enabled in the settings; otherwise deny.
  override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
    if (settings.geolocationEnabled) {
      // The last argument is false, so the decision is not retained and each request prompts
      // again.
      callback?.invoke(origin, true, false)
    } else {
      callback?.invoke(origin, false, false)
    }
  }

  override fun onPermissionRequest(request: PermissionRequest?) {
    // Pending-request state and the launcher are touched only on the main thread.
    activity.runOnUiThread {
      handleWebPermissionRequest(request, activity)
    }
  }

  // The loading indicator is only shown in URL mode when enabled in the display config.
  override fun onProgressChanged(view: WebView?, newProgress: Int) {
    super.onProgressChanged(view, newProgress)
    if (!isUrlMode || !activity.displayConfig.loadingIndicator) return
    if (newProgress < 100) {
      activity.progressBar.visibility = View.VISIBLE
      activity.progressBar.progress = newProgress
    } else {
      activity.progressBar.visibility = View.GONE
    }
  }

  override fun onShowFileChooser(
    webView: WebView?,
    filePathCallback: ValueCallback<Array<Uri>>?,
    fileChooserParams: FileChooserParams?,
  ): Boolean {
    // An earlier callback is settled with null before it is overwritten, so it is never left
    // without a value.
    activity.filePathCallback?.onReceiveValue(null)
    activity.filePathCallback = filePathCallback

    val acceptTypes = fileChooserParams?.acceptTypes
      ?.filter { it.isNotBlank() }
      .orEmpty()
    // Extensions (".png") are mapped to MIME types; MIME types ("image/*") are kept as they are.
    val mimeTypes = acceptTypes
      .mapNotNull { accept ->
        val normalized = accept.trim().lowercase(Locale.ROOT)
        if (normalized.startsWith(".")) {
          val extension = normalized.removePrefix(".")
          MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (extension == "json") "application/json" else "*/*"
        } else if (normalized.contains("/")) {
          normalized
        } else {
          null
        }
      }

    val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      if (mimeTypes.isEmpty()) {
        type = "*/*"
      } else if (mimeTypes.size == 1) {
        type = mimeTypes.first()
      } else {
        type = "*/*"
        putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
      }
      // This is false when the params are null.
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
    }

    // A null uri from prepareWebCaptureUri drops the camera option and leaves only the content
    // picker.
    val cameraUri = if (shouldOfferCameraCapture(mimeTypes)) {
      activity.prepareWebCaptureUri()
    } else {
      null
    }

    val chooserIntent = if (cameraUri != null) {
      Intent.createChooser(contentIntent, "Choose file").apply {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
          putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
          // These grants let the camera app write the photo to the output uri.
          addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
      }
    } else {
      Intent.createChooser(contentIntent, "Choose file")
    }

    // Returning true commits this client to answer filePathCallback later; on failure it is
    // answered with null here and false is returned.
    return try {
      activity.fileChooserLauncher.launch(chooserIntent)
      true
    } catch (error: Exception) {
      Log.e("WebViewActivity", "File chooser launch failed", error)
      // No activity result will come, so the pending capture file is cleared here.
      activity.pendingWebCaptureFile = null
      activity.filePathCallback?.onReceiveValue(null)
      activity.filePathCallback = null
      false
    }
  }

  companion object {
    /** Map each WebRTC [PermissionRequest] resource (VIDEO_CAPTURE/AUDIO_CAPTURE) to its Android permission and request the ones not yet granted via
     * [WebViewActivity.webPermissionLauncher], keeping the request in [WebViewActivity.pendingWebPermissionRequest]; a request that comes while
     * another waits for its answer is denied. If all are already granted, grant the request's [grantableResources] immediately. */
    fun handleWebPermissionRequest(request: PermissionRequest?, activity: WebViewActivity) {
      if (request == null) return
      val androidPerms = mutableListOf<String>()
      // Resources other than video and audio capture add no Android permission.
      request.resources.forEach {
        when (it) {
          PermissionRequest.RESOURCE_VIDEO_CAPTURE -> androidPerms.add(Manifest.permission.CAMERA)
          PermissionRequest.RESOURCE_AUDIO_CAPTURE -> androidPerms.add(Manifest.permission.RECORD_AUDIO)
        }
      }
      // Only missing permissions are asked for; with CAMERA already held, only RECORD_AUDIO is
      // requested.
      val toRequest = androidPerms.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
      if (toRequest.isNotEmpty()) {
        // Android shows one permission prompt at a time; the waiting request keeps it.
        if (activity.pendingWebPermissionRequest != null) return request.deny()
        // The request is kept so the launcher's result can later grant or deny it.
        activity.pendingWebPermissionRequest = request
        activity.webPermissionLauncher.launch(toRequest.toTypedArray())
      } else {
        val resources = grantableResources(request)
        if (resources.isEmpty()) request.deny() else request.grant(resources)
      }
    }

    /** The request's video and audio capture resources: only those, each behind its Android permission, are ever granted. */
    fun grantableResources(request: PermissionRequest): Array<String> =
      request.resources.filter { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }.toTypedArray()
  }
}
