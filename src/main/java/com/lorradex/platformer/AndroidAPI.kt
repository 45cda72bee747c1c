/*
 * Connects a page running in the activity's WebView to device features such as sensors, location,
 * notifications, files, audio, the camera, ads and HTTP. Each @JavascriptInterface method is
 * called from the page's bridge thread. It checks or gates its input, then either returns a value
 * directly or posts work to the main thread or to a new background thread. Results go back as
 * named events through emit, usually carrying the page's callbackId, and the activity reports the
 * outcome of work it performs through the public on… methods. State persists between calls: torch
 * and notification requests wait in pending fields for onPermissionResult, one single-location
 * request waits for a position or a timeout, sensors are keyed by lowercase type, and at most one
 * audio recorder lives in mediaRecorder.
 */
package com.lorradex.platformer

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.lorradex.platformer.AndroidAPIKt.isSafeAppFileName
import com.lorradex.platformer.AndroidAPIKt.normalizeScreenBrightness
import com.lorradex.platformer.AndroidAPIKt.parseVibratePattern
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * JavaScript bridge exposed to the WebView's page as AndroidAPI (INTERFACE_NAME).
 * Pro gate: fail closed when !isPro. Do not rely on UI-only hiding.
 */
class AndroidAPI(
    private val activity: WebViewActivity,
    private val isPro: Boolean = false,
    private val adMobBridge: AdMobBridge? = null
) {
    /**
     * Time limits, the notification channel id and the size cap that the bridge methods below
     * share.
     */
    companion object {
        private const val TAG = "AndroidAPI"
        /**
         * The script built in downloadBlobUrl refers to this object by the literal name
         * AndroidAPI, which matches this value, so the two must change together.
         */
        const val INTERFACE_NAME = "AndroidAPI"
        /**
         * postNotification creates the channel under this id and passes the same id to the
         * builder; on API 26+ both must match for the post to land in a channel.
         */
        private const val NOTIF_CHANNEL = "lorradex_channel"
        /**
         * getLocation waits this long (15 s) for a live reading before finishSingleLocation
         * reports "timeout".
         */
        private const val LOCATION_TIMEOUT_MS = 15_000L
        /**
         * lastKnownLocation ignores a cached position older than 60 s, so getLocation falls back
         * to a live request.
         */
        private const val LOCATION_FRESH_MS = 60_000L
        /**
         * 16 × 1024 × 1024 = 16,777,216 bytes; applies to decoded share data and to audio files
         * read into base64.
         */
        const val MAX_BASE64_FILE_BYTES = 16 * 1024 * 1024L
    }

    /**
     * The activity itself serves as the Context, so system services and startActivity calls use an
     * activity context.
     */
    private val context: Context get() = activity
    /**
     * runOnUiThread, emit and the location timeout all post to this handler, so their blocks run
     * on the UI thread in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val sensorManager by lazy {
        activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    /**
     * Keyed by the lowercase sensor name, so "Light" and "light" share one entry; it is only read
     * and written inside blocks that run on the main thread.
     */
    private val activeSensors = mutableMapOf<String, SensorHolder>()

    private val locationManager by lazy {
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    // Only the newest location-updates listener is kept.
    private var locationListener: LocationListener? = null

    /**
     * Both belong to the one outstanding getLocation request and are cleared together in
     * finishSingleLocation.
     */
    private var singleLocationListener: LocationListener? = null
    private var locationTimeoutRunnable: Runnable? = null

    private val notificationManager by lazy {
        activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val clipboard by lazy {
        activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private val geocoder by lazy {
        Geocoder(context)
    }

    /**
     * Torch state requested while CAMERA permission was missing; onPermissionResult with
     * callbackId "torch" consumes it, and a second request before the answer overwrites the first.
     */
    private var pendingTorchEnabled: Boolean? = null
    /**
     * Keeps the registered listener so stopSensor and stopAllSensors can unregister it later.
     */
    data class SensorHolder(val type: Int, val listener: SensorEventListener, val callbackId: String)
    /**
     * Title, message and bigText held until POST_NOTIFICATIONS is answered; only the latest
     * pending notification is kept.
     */
    private var pendingNotification: Triple<String, String, String>? = null
    /**
     * Non-null while a getLocation request is outstanding; finishSingleLocation takes and clears
     * it first, so each request gets at most one locationResult.
     */
    private var pendingLocationCallbackId: String? = null
    /**
     * Set together with mediaRecorder when a recording starts; stopAudioRecording and
     * releaseRecorderQuietly clear both.
     */
    private var audioRecordingFile: File? = null
    private var mediaRecorder: MediaRecorder? = null

    /**
     * Emits proRequired with an error message when not Pro, then returns isPro so callers can
     * return early; some callers also emit their own feature-specific failure event.
     */
    private fun ensurePro(): Boolean {
        if (!isPro) {
            val json = JSONObject()
            json.put("error", "This API requires Pro")
            emit("proRequired", json)
        }
        return isPro
    }

    /**
     * Always posts, even when already on the main thread, so the block runs after the current
     * message rather than inline.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainHandler.post { block() }
    }

    /**
     * JSONObject.toString yields a valid JavaScript object literal, and JSONObject.quote turns the
     * event name into an escaped string literal. For example, emit("torchResult",
     * {"enabled":true}) calls window.onAndroidEvent("torchResult", payload) if defined, then
     * dispatches a CustomEvent named torchResult whose detail is the payload. It can be called
     * from any thread.
     */
    internal fun emit(event: String, data: JSONObject) {
        val js = data.toString()
        val script = """
            (function() {
                try {
                    var eventName = ${JSONObject.quote(event)};
                    var payload = $js;
                    if (window.onAndroidEvent) {
                        window.onAndroidEvent(eventName, payload);
                    }
                    window.dispatchEvent(new CustomEvent(eventName, { detail: payload }));
                } catch(e) {
                    console.error('Error dispatching Android event:', e);
                }
            })();
        """.trimIndent()
        // evaluateJavascript has to run on the UI thread; posting also keeps events in the order
        // emit was called.
        mainHandler.post {
            activity.webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Synchronous check that the page receives as a boolean return value.
     */
    @JavascriptInterface
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The answer comes back through onPermissionResult, which emits permissionResult carrying this
     * callbackId.
     */
    @JavascriptInterface
    fun requestPermission(permission: String, callbackId: String) {
        runOnUiThread {
            activity.requestPermission(permission, callbackId)
        }
    }

    @JavascriptInterface
    fun requestPermissions(permissionsJson: String, callbackId: String) {
        // Malformed JSON becomes an empty array instead of throwing into the bridge; optString
        // turns non-string entries into text, so ["a",1] yields "a" and "1".
        val arr = try { JSONArray(permissionsJson) } catch (_: Exception) { JSONArray() }
        val list = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            list.add(arr.optString(i))
        }
        runOnUiThread {
            activity.requestPermissions(list.toTypedArray(), callbackId)
        }
    }

    /**
     * Any exception becomes false.
     */
    @JavascriptInterface
    fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        return try {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Durations below 1 ms are raised to 1, so vibrate(0) or a negative value buzzes for 1 ms.
     * With no vibrator it returns without an event, unlike vibratePattern.
     */
    @JavascriptInterface
    fun vibrate(ms: Int) {
        try {
            val v = defaultVibrator() ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms.coerceAtLeast(1).toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(ms.coerceAtLeast(1).toLong())
            }
        } catch (e: Exception) {
            Log.w(TAG, "vibrate failed: ${e.message}")
        }
    }

    @JavascriptInterface
    fun vibratePattern(patternJson: String, repeat: Int) {
        // A null or empty result from parseVibratePattern ends the call with an invalid_pattern
        // event that echoes the raw input.
        val timings = parseVibratePattern(patternJson)
        if (timings == null || timings.isEmpty()) {
            emit("vibrateResult", JSONObject().apply {
                put("success", false)
                put("error", "invalid_pattern")
                put("pattern", patternJson)
            })
            return
        }
        try {
            val v = defaultVibrator() ?: run {
                emit("vibrateResult", JSONObject().apply {
                    put("success", false)
                    put("error", "no_vibrator")
                })
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // repeat is the waveform index to loop from, and -1 plays the pattern once.
                v.vibrate(VibrationEffect.createWaveform(timings, repeat))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(timings, repeat)
            }
            // success means the pattern was handed to the vibrator; steps is the number of timing
            // entries.
            emit("vibrateResult", JSONObject().apply {
                put("success", true)
                put("steps", timings.size)
                put("repeat", repeat)
                put("error", "")
            })
        } catch (e: Exception) {
            emit("vibrateResult", JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "vibrate_failed")
            })
        }
    }

    @JavascriptInterface
    fun cancelVibrate() {
        try {
            defaultVibrator()?.cancel()
        } catch (e: Exception) {
            Log.w(TAG, "cancelVibrate failed: ${e.message}")
        }
    }

    /**
     * Always asks the activity for the back camera.
     */
    @JavascriptInterface
    fun capturePhoto(callbackId: String) {
        runOnUiThread {
            activity.capturePhoto(callbackId, useFrontCamera = false)
        }
    }

    /**
     * Only "front", in any letter case, selects the front camera; every other value, including ""
     * or "back", passes useFrontCamera = false.
     */
    @JavascriptInterface
    fun capturePhoto(callbackId: String, facing: String) {
        runOnUiThread {
            activity.capturePhoto(callbackId, facing.equals("front", ignoreCase = true))
        }
    }

    /**
     * Returns a JSON string that the page must parse.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        val info = JSONObject()
        info.put("model", Build.MODEL)
        info.put("manufacturer", Build.MANUFACTURER)
        info.put("androidVersion", Build.VERSION.RELEASE)
        info.put("sdk", Build.VERSION.SDK_INT)
        return info.toString()
    }

    /**
     * If the package lookup fails, an error key is added, but isPro, deviceSdk and targetSdk are
     * still filled in.
     */
    @JavascriptInterface
    fun getAppInfo(): String {
        val info = JSONObject()
        try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, 0)
            info.put("packageName", context.packageName)
            info.put("versionName", pi.versionName ?: "")
            // longVersionCode exists from API 28 (P); older devices widen the int versionCode to a
            // Long.
            info.put("versionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong())
            info.put("appName", context.applicationInfo.loadLabel(pm).toString())
        } catch (e: Exception) {
            info.put("error", e.message ?: "package_info_failed")
        }
        info.put("isPro", isPro)
        info.put("deviceSdk", Build.VERSION.SDK_INT)
        info.put("targetSdk", context.applicationInfo.targetSdkVersion)
        return info.toString()
    }

    @JavascriptInterface
    fun getLaunchDeepLink(): String {
        // null from the activity becomes "" because the bridge return type is non-null String.
        return activity.getLaunchDeepLink() ?: ""
    }

    /**
     * success means startActivity returned without throwing, not that the user changed anything; a
     * missing settings screen lands in the catch.
     */
    @JavascriptInterface
    fun openAppSettings() {
        runOnUiThread {
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", context.packageName, null)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                emit("appSettingsResult", JSONObject().apply {
                    put("screen", "app")
                    put("success", true)
                    put("error", "")
                })
            } catch (e: Exception) {
                emit("appSettingsResult", JSONObject().apply {
                    put("screen", "app")
                    put("success", false)
                    put("error", e.message ?: "settings_unavailable")
                })
            }
        }
    }

    @JavascriptInterface
    fun openNotificationSettings() {
        runOnUiThread {
            try {
                // API 26+ opens the per-app notification screen through EXTRA_APP_PACKAGE; older
                // versions fall back to the app details screen. Both report screen
                // "notifications".
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    }
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivity(intent)
                emit("appSettingsResult", JSONObject().apply {
                    put("screen", "notifications")
                    put("success", true)
                    put("error", "")
                })
            } catch (e: Exception) {
                emit("appSettingsResult", JSONObject().apply {
                    put("screen", "notifications")
                    put("success", false)
                    put("error", e.message ?: "settings_unavailable")
                })
            }
        }
    }

    @JavascriptInterface
    fun openExactAlarmSettings() {
        runOnUiThread {
            try {
                // The exact-alarm request screen exists from API 31 (S); earlier devices get the
                // app details screen instead.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivity(intent)
                emit("appSettingsResult", JSONObject().apply {
                    put("screen", "exact_alarm")
                    put("success", true)
                    put("error", "")
                })
            } catch (e: Exception) {
                emit("appSettingsResult", JSONObject().apply {
                    put("screen", "exact_alarm")
                    put("success", false)
                    put("error", e.message ?: "settings_unavailable")
                })
            }
        }
    }

    @JavascriptInterface
    fun canScheduleExactAlarms(): Boolean {
        return AlarmReceiver.canScheduleExactAlarms(context)
    }

    /**
     * Without CAMERA permission, the requested state is parked and permission is requested under
     * callbackId "torch". onPermissionResult then either calls applyTorch or emits a
     * permission_denied torchResult.
     */
    @JavascriptInterface
    fun setTorch(enabled: Boolean) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingTorchEnabled = enabled
            runOnUiThread {
                activity.requestPermission(Manifest.permission.CAMERA, "torch")
            }
            return
        }
        applyTorch(enabled)
    }

    /** Turns the flashlight on or off and reports the outcome as a torchResult event. */
    private fun applyTorch(enabled: Boolean) {
        // The safe cast yields null instead of throwing, which is reported as an unavailable
        // CameraManager.
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        if (cameraManager == null) {
            emitTorchResult(enabled, success = false, error = "CameraManager not available")
            return
        }
        try {
            val id = findTorchCameraId(cameraManager)
            if (id == null) {
                emitTorchResult(enabled, success = false, error = "No camera with flashlight found")
                return
            }
            // Uses the first matching camera id from findTorchCameraId and reports success once
            // setTorchMode returns.
            cameraManager.setTorchMode(id, enabled)
            emitTorchResult(enabled, success = true, error = null)
        } catch (e: CameraAccessException) {
            emitTorchResult(enabled, success = false, error = e.message)
        }
    }

    /**
     * Prefers a back-facing camera with a flash, then any camera with a flash. If only the front
     * camera has one, its id is returned; if none has one, or a lookup throws, the result is null.
     */
    private fun findTorchCameraId(cameraManager: CameraManager): String? {
        return try {
            cameraManager.cameraIdList.firstOrNull { id ->
                val chars = cameraManager.getCameraCharacteristics(id)
                val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                hasFlash && facing == CameraCharacteristics.LENS_FACING_BACK
            } ?: cameraManager.cameraIdList.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing error is sent as JSON null here, whereas most other result events send "".
     */
    private fun emitTorchResult(enabled: Boolean, success: Boolean, error: String?) {
        emit("torchResult", JSONObject().apply {
            put("enabled", enabled)
            put("success", success)
            put("error", error ?: JSONObject.NULL)
        })
    }

    /**
     * VibratorManager exists from API 31 (S); earlier versions read the legacy vibrator service.
     */
    private fun defaultVibrator(): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * Transport checks run in order, so a network reporting both Wi-Fi and cellular is labelled
     * "wifi". The result is "none" with no active network or capabilities, and "unknown" when the
     * service is missing or a call throws.
     */
    @JavascriptInterface
    fun getNetworkType(): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
            val network = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(network) ?: return "none"
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "other"
                else -> "none"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * Defaults to true when the service is missing or a call throws, but returns false with no
     * active network. Only the INTERNET capability is checked.
     */
    @JavascriptInterface
    fun isOnline(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            true
        }
    }

    /**
     * normalizeScreenBrightness runs on the calling thread. The attributes object must be assigned
     * back to the window for the change to take effect, and the override applies only to this
     * window.
     */
    @JavascriptInterface
    fun setScreenBrightness(brightness: Float) {
        val normalized = normalizeScreenBrightness(brightness)
        runOnUiThread {
            try {
                val lp = activity.window.attributes
                lp.screenBrightness = normalized
                activity.window.attributes = lp
                emitScreenSetting("brightness", normalized, success = true, error = null)
            } catch (e: Exception) {
                Log.w(TAG, "setScreenBrightness failed: ${e.message}")
                emitScreenSetting("brightness", normalized, success = false, error = e.message ?: "brightness_failed")
            }
        }
    }

    /**
     * Reads the system-wide brightness setting, not the window override set above; returns -1 when
     * the read throws.
     */
    @JavascriptInterface
    fun getScreenBrightness(): Int {
        return try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * The flag belongs to the activity's window; the event reports the state as 1 or 0.
     */
    @JavascriptInterface
    fun keepScreenOn(enabled: Boolean) {
        runOnUiThread {
            try {
                if (enabled) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                emitScreenSetting("keepScreenOn", if (enabled) 1f else 0f, success = true, error = null)
            } catch (e: Exception) {
                Log.w(TAG, "keepScreenOn failed: ${e.message}")
                emitScreenSetting("keepScreenOn", if (enabled) 1f else 0f, success = false, error = e.message ?: "keep_screen_on_failed")
            }
        }
    }

    /**
     * value is a Float, so keepScreenOn reports 1.0 or 0.0 and brightness reports the normalized
     * level.
     */
    private fun emitScreenSetting(setting: String, value: Float, success: Boolean, error: String?) {
        emit("screenSettingResult", JSONObject().apply {
            put("setting", setting)
            put("value", value)
            put("success", success)
            put("error", error ?: "")
        })
    }

    /**
     * repeatIntervalMs 0 makes this a one-shot notification.
     */
    @JavascriptInterface
    fun scheduleNotification(id: String, title: String, message: String, delayMs: Long) {
        scheduleNotification(id, title, message, delayMs, 0L)
    }

    /**
     * repeatIntervalMs: 0 = one-shot after delayMs, >0 = ms between repeats.
     */
    @JavascriptInterface
    fun scheduleNotification(id: String, title: String, message: String, delayMs: Long, repeatIntervalMs: Long) {
        // Non-Pro callers receive both proRequired from ensurePro and a failed
        // scheduledNotificationResult.
        if (!ensurePro()) {
            emit("scheduledNotificationResult", JSONObject().apply {
                put("id", id)
                put("success", false)
                put("error", "pro_required")
            })
            return
        }
        // Negative delays are clamped to 0, so delayMs = -500 schedules the trigger at the current
        // time.
        val safeDelay = if (delayMs >= 0L) delayMs else 0L
        val triggerAtMs = System.currentTimeMillis() + safeDelay
        // The outcome's success and exact flags drive both the warnings and the reported result.
        val outcome = AlarmReceiver.scheduleAlarm(
            context, id, title, message, triggerAtMs, repeatIntervalMs
        )
        // Warnings are added only on success and joined with commas, for example
        // "inexact_alarm,notification_permission_missing"; the field is "" when there are none.
        val warnings = mutableListOf<String>()
        if (outcome.success && !outcome.exact) warnings.add("inexact_alarm")
        if (outcome.success && !hasNotificationPermission()) {
            warnings.add("notification_permission_missing")
        }
        emit("scheduledNotificationResult", JSONObject().apply {
            put("id", id)
            put("success", outcome.success)
            put("exact", outcome.exact)
            put("triggerAt", triggerAtMs)
            put("warning", warnings.joinToString(","))
            put("error", if (outcome.success) "" else "alarm_failed")
        })
    }

    /**
     * Below API 33 (TIRAMISU) no runtime notification permission exists, so it counts as granted.
     */
    private fun hasNotificationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * A non-Pro call only gets proRequired, with no scheduledNotificationResult.
     */
    @JavascriptInterface
    fun cancelScheduledNotification(id: String) {
        if (!ensurePro()) return
        try {
            AlarmReceiver.cancelAlarm(context, id)
            emit("scheduledNotificationResult", JSONObject().apply {
                put("id", id)
                put("cancelled", true)
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            emit("scheduledNotificationResult", JSONObject().apply {
                put("id", id)
                put("cancelled", false)
                put("success", false)
                put("error", e.message ?: "cancel_failed")
            })
        }
    }

    /**
     * Passes an empty bigText, which postNotification treats as no expanded style.
     */
    @JavascriptInterface
    fun showNotification(title: String, message: String) {
        showNotification(title, message, "")
    }

    @JavascriptInterface
    fun showNotification(title: String, message: String, bigText: String) {
        // On API 33+ without permission, the notification is parked and permission is requested
        // under callbackId "notification"; onPermissionResult posts it if granted or emits a
        // permission_denied notificationResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                pendingNotification = Triple(title, message, bigText)
                runOnUiThread {
                    activity.requestPermission(Manifest.permission.POST_NOTIFICATIONS, "notification")
                }
                return
            }
        }
        postNotification(title, message, bigText)
    }

    /**
     * id should be the notificationId that a successful post reported in notificationResult.
     */
    @JavascriptInterface
    fun cancelNotification(id: Int) {
        try {
            notificationManager.cancel(id)
            emit("notificationResult", JSONObject().apply {
                put("action", "cancel")
                put("notificationId", id)
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            Log.w(TAG, "cancelNotification failed: ${e.message}")
            emit("notificationResult", JSONObject().apply {
                put("action", "cancel")
                put("notificationId", id)
                put("success", false)
                put("error", "cancel_failed")
            })
        }
    }

    /**
     * Cancels every notification this app has shown.
     */
    @JavascriptInterface
    fun cancelAllNotifications() {
        try {
            notificationManager.cancelAll()
            emit("notificationResult", JSONObject().apply {
                put("action", "cancelAll")
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            emit("notificationResult", JSONObject().apply {
                put("action", "cancelAll")
                put("success", false)
                put("error", e.message ?: "cancel_failed")
            })
        }
    }

    /**
     * Creating the channel on every post is harmless, because re-creating an existing channel
     * keeps the user's settings for it. The channel name is the app's label.
     */
    private fun postNotification(title: String, message: String, bigText: String) {
        try {
            // Channel API is API 26+. On older devices we post without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    NOTIF_CHANNEL,
                    context.applicationInfo.loadLabel(context.packageManager).toString(),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
            // A blank bigText posts a plain notification; otherwise the expanded view shows
            // bigText.
            if (bigText.isNotBlank()) {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            }

            // Id derived from the current time.
            val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
            notificationManager.notify(id, builder.build())
            emit("notificationResult", JSONObject().apply {
                put("action", "post")
                put("notificationId", id)
                put("success", true)
                put("error", "")
            })
        } catch (e: Exception) {
            Log.e(TAG, "showNotification failed", e)
            emit("notificationResult", JSONObject().apply {
                put("action", "post")
                put("success", false)
                put("error", e.message ?: "notification_failed")
            })
        }
    }

    @JavascriptInterface
    fun writeFile(fileName: String, content: String, mimeType: String?, callbackId: String) {
        if (!ensurePro()) return
        runOnUiThread {
            activity.createFile(fileName, mimeType ?: "*/*", content, callbackId)
        }
    }

    /**
     * The file lives under filesDir; missing parent directories are created, writeText overwrites
     * with UTF-8, and any failure returns false.
     */
    @JavascriptInterface
    fun writeAppFile(fileName: String, content: String): Boolean {
        if (!isSafeAppFileName(fileName)) return false
        return try {
            val file = File(context.filesDir, fileName)
            file.parentFile?.mkdirs()
            file.writeText(content)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns "" for a rejected name, a missing file or a read error, so the page cannot tell an
     * empty file from a failure.
     */
    @JavascriptInterface
    fun readAppFile(fileName: String): String {
        if (!isSafeAppFileName(fileName)) return ""
        return try {
            val file = File(context.filesDir, fileName)
            FileInputStream(file).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * File.delete returns false for a missing file and for a non-empty directory.
     */
    @JavascriptInterface
    fun deleteAppFile(fileName: String): Boolean {
        if (!isSafeAppFileName(fileName)) return false
        return try {
            File(context.filesDir, fileName).delete()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Walks filesDir recursively, lists only regular files, and makes names relative to it, so
     * <filesDir>/saves/slot1.json appears as "saves/slot1.json". A failure partway returns the
     * entries collected so far.
     */
    @JavascriptInterface
    fun listAppFiles(): String {
        val arr = JSONArray()
        try {
            val root = context.filesDir
            val rootPath = root.absolutePath
            root.walk().filter { it.isFile }.forEach { f ->
                val name = f.absolutePath.removePrefix(rootPath).trimStart('/')
                val obj = JSONObject()
                obj.put("name", name)
                obj.put("size", f.length())
                obj.put("lastModified", f.lastModified())
                arr.put(obj)
            }
        } catch (e: Exception) {
            Log.w(TAG, "listAppFiles failed: ${e.message}")
        }
        return arr.toString()
    }

    /**
     * Failures are swallowed with no event; the clip label is "text".
     */
    @JavascriptInterface
    fun copyToClipboard(text: String) {
        runOnUiThread {
            try {
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
            } catch (_: Exception) {}
        }
    }

    /**
     * Reads only the first item of the primary clip; non-text items and failures yield "".
     */
    @JavascriptInterface
    fun pasteFromClipboard(): String {
        return try {
            if (clipboard.hasPrimaryClip()) {
                clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            } else ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * success means the chooser was launched, not that anything was shared.
     */
    @JavascriptInterface
    fun shareText(text: String) {
        runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                context.startActivity(Intent.createChooser(intent, "Share"))
                emitShareResult("text", true, null)
            } catch (e: Exception) {
                emitShareResult("text", false, e.message ?: "launch_failed")
            }
        }
    }

    /**
     * A path containing '/' is used as given but must resolve under filesDir or cacheDir. A bare
     * name must pass isSafeAppFileName and resolves under filesDir, so "photo.png" maps to
     * <filesDir>/photo.png.
     */
    @JavascriptInterface
    fun shareFile(filePath: String, mimeType: String?) {
        runOnUiThread {
            try {
                val file = when {
                    // return@runOnUiThread leaves the posted block, so no share is attempted after
                    // the error event.
                    filePath.contains('/') -> File(filePath).takeIf { isInsideAppStorage(it) } ?: run {
                        emitShareResult("file", false, "invalid_file_name")
                        return@runOnUiThread
                    }
                    !isSafeAppFileName(filePath) -> {
                        emitShareResult("file", false, "invalid_file_name")
                        return@runOnUiThread
                    }
                    else -> File(context.filesDir, filePath)
                }
                if (!file.exists()) {
                    emitShareResult("file", false, "not_found")
                    return@runOnUiThread
                }
                // The authority packageName + ".fileprovider" must match a provider declared for
                // the app; getUriForFile throws IllegalArgumentException for a file outside its
                // configured paths, and the catch reports that as a share failure.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = mimeType?.takeIf { it.isNotBlank() } ?: "*/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the app the user picks read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(intent, "Share"))
                emitShareResult("file", true, null)
            } catch (e: Exception) {
                emitShareResult("file", false, e.message ?: "share_failed")
            }
        }
    }

    /**
     * The name is checked on the calling thread; decoding and writing run on a new thread so large
     * payloads stay off the bridge thread.
     */
    @JavascriptInterface
    fun shareFileFromBase64(fileName: String, base64Data: String, mimeType: String) {
        if (!isSafeAppFileName(fileName)) {
            emitShareResult("file", false, "invalid_file_name")
            return
        }
        Thread {
            try {
                // Strips a data-URL header, so "data:image/png;base64,AAAA" becomes "AAAA"; input
                // without a comma is used whole.
                val clean = base64Data.substringAfter(",", base64Data)
                // Base64.decode throws IllegalArgumentException on bad input, which the outer
                // catch reports.
                val bytes = Base64.decode(clean, Base64.DEFAULT)
                if (bytes.isEmpty()) {
                    emitShareResult("file", false, "empty_data")
                    return@Thread
                }
                if (bytes.size > MAX_BASE64_FILE_BYTES) {
                    emitShareResult("file", false, "file_too_large")
                    return@Thread
                }
                // The file is written to cacheDir with a "shared_" prefix and the last path
                // segment, so "report.pdf" becomes <cacheDir>/shared_report.pdf; sharing the same
                // name again overwrites it.
                val sharedFile = File(context.cacheDir, "shared_${fileName.substringAfterLast('/', fileName)}")
                sharedFile.parentFile?.mkdirs()
                sharedFile.writeBytes(bytes)
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    sharedFile
                )
                // Starting the chooser activity happens on the UI thread; the earlier
                // decode-and-write stays on the worker thread.
                runOnUiThread {
                    try {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = mimeType.ifBlank { "*/*" }
                            putExtra(Intent.EXTRA_STREAM, uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(intent, "Share"))
                        emitShareResult("file", true, null)
                    } catch (e: Exception) {
                        emitShareResult("file", false, e.message ?: "launch_failed")
                    }
                }
            } catch (e: Exception) {
                emitShareResult("file", false, e.message ?: "write_failed")
            }
        }.start()
    }

    /**
     * canonicalFile resolves ".." and symbolic links before the comparison, so filesDir/../other
     * is rejected. Appending the separator stops a sibling such as "files2" from matching "files",
     * and the directory itself never matches, only entries beneath it.
     */
    private fun isInsideAppStorage(file: File): Boolean {
        val path = file.canonicalFile.path
        return listOf(context.filesDir, context.cacheDir).any { dir ->
            path.startsWith(dir.canonicalFile.path + File.separator)
        }
    }

    /**
     * error null becomes "".
     */
    private fun emitShareResult(kind: String, success: Boolean, error: String?) {
        emit("shareResult", JSONObject().apply {
            put("kind", kind)
            put("success", success)
            put("error", error ?: "")
        })
    }

    /**
     * Runs on a new thread and follows 301, 302, 303, 307 and 308 redirects by hand, up to five
     * hops. A relative Location such as /next is resolved against the current URL.
     */
    @JavascriptInterface
    fun httpGet(url: String, callbackId: String) {
        Thread {
            try {
                var currentUrl = url
                var conn: HttpURLConnection
                var redirects = 0
                while (true) {
                    val currentUrlObj = URL(currentUrl)
                    conn = currentUrlObj.openConnection() as HttpURLConnection
                    // Automatic redirects are turned off so that this loop decides which redirects
                    // to follow and counts them.
                    conn.instanceFollowRedirects = false
                    conn.connectTimeout = 15000
                    conn.readTimeout = 30000
                    try {
                        // Any Throwable while reading the WebView user agent is ignored, and the
                        // request goes out with the connection's default agent.
                        conn.setRequestProperty("User-Agent", activity.webView.settings.userAgentString)
                    } catch (_: Throwable) {
                    }

                    conn.connect()
                    val code = conn.responseCode
                    val shouldRedirect = code in 301..303 || code == 307 || code == 308
                    // After five followed redirects, a sixth redirect response is not followed;
                    // its own status and body become the result, with success false.
                    if (!shouldRedirect || redirects >= 5) break
                    val location = conn.getHeaderField("Location")
                    // A redirect without a Location header is returned as it is.
                    if (location.isNullOrBlank()) break
                    currentUrl = URL(currentUrlObj, location).toString()
                    redirects++
                    conn.disconnect()
                }

                val code = conn.responseCode
                // Non-2xx bodies come from errorStream; when that is null, inputStream is tried,
                // and for error statuses it throws an IOException that the catch reports.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                val json = JSONObject()
                json.put("callbackId", callbackId)
                json.put("status", conn.responseCode)
                json.put("body", body)
                // Non-2xx responses still carry status and body, but success is false.
                json.put("success", conn.responseCode in 200..299)
                emit("httpResult", json)
            } catch (e: Exception) {
                val json = JSONObject()
                json.put("callbackId", callbackId)
                json.put("success", false)
                json.put("error", e.message ?: "Network error")
                emit("httpResult", json)
            }
        }.start()
    }

    /**
     * data: URLs go straight to the activity. blob: URLs are only readable inside the page, so a
     * script fetches the blob there, converts it with FileReader to a data URL, and calls
     * onBlobDownloaded or onBlobDownloadError on this object. JSONObject.quote embeds the three
     * strings as escaped JavaScript literals.
     */
    @JavascriptInterface
    fun downloadBlobUrl(blobUrl: String, fileName: String, mimeType: String) {
        if (blobUrl.startsWith("data:")) {
            activity.downloadDataUri(blobUrl, fileName, mimeType)
            return
        }
        val quotedUrl = JSONObject.quote(blobUrl)
        val quotedName = JSONObject.quote(fileName)
        val quotedMime = JSONObject.quote(mimeType)
        // Reads the blob in the page and hands it back as a data URL.
        val script = """
            (function() {
                const url = $quotedUrl;
                fetch(url)
                    .then(response => response.blob())
                    .then(blob => {
                        const reader = new FileReader();
                        reader.onloadend = function() {
                            if (typeof AndroidAPI !== 'undefined' && AndroidAPI.onBlobDownloaded) {
                                AndroidAPI.onBlobDownloaded(reader.result, $quotedName, blob.type || $quotedMime);
                            }
                        };
                        reader.onerror = function() {
                            if (typeof AndroidAPI !== 'undefined' && AndroidAPI.onBlobDownloadError) {
                                AndroidAPI.onBlobDownloadError('Failed to read blob');
                            }
                        };
                        reader.readAsDataURL(blob);
                    })
                    .catch(error => {
                        if (typeof AndroidAPI !== 'undefined' && AndroidAPI.onBlobDownloadError) {
                            AndroidAPI.onBlobDownloadError(error.message || 'Failed to fetch blob');
                        }
                    });
            })();
        """.trimIndent()
        // Activity.runOnUiThread runs the block inline when already on the UI thread, unlike this
        // class's runOnUiThread, which always posts.
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Same activity path that onBlobDownloaded uses for converted blobs.
     */
    @JavascriptInterface
    fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUri, fileName, mimeType)
    }

    /**
     * Pro is checked on the bridge thread and everything else runs on the main thread. Unknown
     * names, a missing ACTIVITY_RECOGNITION grant for the step counter, and absent hardware each
     * emit sensorError with the callbackId.
     */
    @JavascriptInterface
    fun startSensor(sensorType: String, callbackId: String) {
        if (!ensurePro()) return
        runOnUiThread {
            val type = sensorTypeToInt(sensorType)
            if (type == -1) {
                val json = JSONObject()
                json.put("callbackId", callbackId)
                json.put("sensor", sensorType)
                json.put("error", "Unknown sensor type")
                emit("sensorError", json)
                return@runOnUiThread
            }

            if (type == Sensor.TYPE_STEP_COUNTER && !hasPermission("android.permission.ACTIVITY_RECOGNITION")) {
                val json = JSONObject()
                json.put("callbackId", callbackId)
                json.put("sensor", sensorType)
                json.put("error", "Activity recognition permission not granted")
                emit("sensorError", json)
                return@runOnUiThread
            }

            // Because this block already runs on the main looper, stopSensor unregisters any
            // listener for the same type inline, so each type has at most one listener.
            stopSensor(sensorType)

            val sensor = sensorManager.getDefaultSensor(type)
            if (sensor == null) {
                val json = JSONObject()
                json.put("callbackId", callbackId)
                json.put("sensor", sensorType)
                json.put("error", "Sensor not available on this device")
                emit("sensorError", json)
                return@runOnUiThread
            }

            val listener = SensorListener(this, callbackId, sensorType)
            // The holder is stored under the lowercase name before registration so stopSensor can
            // find it.
            activeSensors[sensorType.lowercase()] = SensorHolder(type, listener, callbackId)
            // registerListener's boolean result is not checked; SENSOR_DELAY_UI sets the delivery
            // rate.
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Matching ignores letter case; "orientation" maps to the rotation vector and "magnetometer"
     * to the magnetic-field sensor. -1 marks an unknown name.
     */
    private fun sensorTypeToInt(sensorType: String): Int {
        return when (sensorType.lowercase()) {
            "accelerometer" -> Sensor.TYPE_ACCELEROMETER
            "gyroscope" -> Sensor.TYPE_GYROSCOPE
            "light" -> Sensor.TYPE_LIGHT
            "magnetometer" -> Sensor.TYPE_MAGNETIC_FIELD
            "orientation" -> Sensor.TYPE_ROTATION_VECTOR
            "proximity" -> Sensor.TYPE_PROXIMITY
            "stepcounter" -> Sensor.TYPE_STEP_COUNTER
            else -> -1
        }
    }

    /**
     * Unknown or inactive sensor names do nothing and emit no event.
     */
    @JavascriptInterface
    fun stopSensor(sensorType: String) {
        if (!ensurePro()) return
        // A call from the page's bridge thread runs on the UI thread, after the start posted before it.
        if (Looper.myLooper() != Looper.getMainLooper()) return runOnUiThread { stopSensor(sensorType) }
        activeSensors.remove(sensorType.lowercase())?.let {
            sensorManager.unregisterListener(it.listener)
        }
    }

    @JavascriptInterface
    fun stopAllSensors() {
        if (!ensurePro()) return
        // A call from the page's bridge thread runs on the UI thread, after the starts posted before it.
        if (Looper.myLooper() != Looper.getMainLooper()) return runOnUiThread { stopAllSensors() }
        activeSensors.values.forEach {
            sensorManager.unregisterListener(it.listener)
        }
        // The map is emptied only after every listener has been unregistered.
        activeSensors.clear()
    }

    /**
     * Pro and permission failures are answered at once from the bridge thread; either fine or
     * coarse permission is enough. The rest runs on the main thread and always ends in
     * finishSingleLocation.
     */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun getLocation(callbackId: String) {
        if (!ensurePro()) {
            emitLocationResult(callbackId, null, "pro_required")
            return
        }
        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            emitLocationResult(callbackId, null, "permission_denied")
            return
        }

        runOnUiThread {
            // A newer request ends the older one with "superseded", so the older callbackId still
            // receives a result.
            if (pendingLocationCallbackId != null) {
                finishSingleLocation(null, "superseded")
            }
            // Set before any check below, so finishSingleLocation can find the callbackId on every
            // exit path.
            pendingLocationCallbackId = callbackId
            try {
                // GPS is preferred over network, and the fast path still needs an enabled
                // provider.
                val provider = enabledLocationProvider()
                if (provider == null) {
                    finishSingleLocation(null, "provider_disabled")
                    return@runOnUiThread
                }

                // Fast path: reuse a recent last-known fix.
                val last = lastKnownLocation()
                // The cached-position path answers immediately with fromLastKnown true and
                // registers no listener.
                if (last != null) {
                    finishSingleLocation(last, null, fromLastKnown = true)
                    return@runOnUiThread
                }

                singleLocationListener = GetLocationListener(this)
                // With a null Looper the callback arrives on the calling thread's looper, which is
                // the main one here.
                locationManager.requestSingleUpdate(provider, singleLocationListener!!, null)
                locationTimeoutRunnable = Runnable {
                    finishSingleLocation(null, "timeout")
                }
                // Fires after 15 s unless finishSingleLocation removes it first.
                mainHandler.postDelayed(locationTimeoutRunnable!!, LOCATION_TIMEOUT_MS)
            } catch (e: SecurityException) {
                finishSingleLocation(null, "permission_revoked")
            } catch (e: Exception) {
                finishSingleLocation(null, e.message ?: "location_failed")
            }
        }
    }

    /**
     * Reports through locationUpdate events with the given callbackId and emits a status-only
     * event such as "started:gps" before any position arrives. Starting again replaces the
     * previous listener, whose callbackId then gets no more events.
     */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun startLocationUpdates(callbackId: String) {
        if (!ensurePro()) {
            emitLocationUpdate(callbackId, null, "pro_required", null)
            return
        }
        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            emitLocationUpdate(callbackId, null, "permission_denied", null)
            return
        }

        runOnUiThread {
            try {
                // Called from the main thread, so the previous listener is removed inline before
                // the new one is registered.
                stopLocationUpdates()
                val provider = enabledLocationProvider()
                if (provider == null) {
                    emitLocationUpdate(callbackId, null, "provider_disabled", null)
                    return@runOnUiThread
                }
                locationListener = StartLocationUpdatesListener(this, callbackId)
                // Updates come at most every 1000 ms and only after at least 1 m of movement,
                // delivered on the main looper this block runs on.
                locationManager.requestLocationUpdates(provider, 1000L, 1f, locationListener!!)
                emitLocationUpdate(callbackId, null, null, "started:$provider")
            } catch (e: SecurityException) {
                emitLocationUpdate(callbackId, null, "permission_revoked", null)
            } catch (e: Exception) {
                emitLocationUpdate(callbackId, null, e.message ?: "updates_failed", null)
            }
        }
    }

    /**
     * Emits no event; without an active listener it does nothing.
     */
    @JavascriptInterface
    fun stopLocationUpdates() {
        if (!ensurePro()) return
        // A call from the page's bridge thread runs on the UI thread, after the start posted before it.
        if (Looper.myLooper() != Looper.getMainLooper()) return runOnUiThread { stopLocationUpdates() }
        locationListener?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (_: Exception) {
            }
            locationListener = null
        }
    }

    /**
     * Returns the provider name to use, GPS before network, or null when both are disabled.
     */
    private fun enabledLocationProvider(): String? {
        return when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            else -> null
        }
    }

    /**
     * Takes the newest cached position from gps, network and passive, skipping providers that
     * throw SecurityException. A position 45 s old is returned; one 90 s old yields null.
     */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? {
        val candidates = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        ).mapNotNull { provider ->
            try {
                locationManager.getLastKnownLocation(provider)
            } catch (_: SecurityException) {
                null
            }
        }
        val best = candidates.maxByOrNull { it.time } ?: return null
        val age = System.currentTimeMillis() - best.time
        return if (age <= LOCATION_FRESH_MS) best else null
    }

    /**
     * Idempotent: after the first call takes the callbackId, later calls return at once, so the
     * timeout, the listener and a superseding request cannot emit twice. It also cancels the
     * timeout and removes the single-update listener.
     */
    internal fun finishSingleLocation(
        location: Location?,
        error: String?,
        fromLastKnown: Boolean = false
    ) {
        val callbackId = pendingLocationCallbackId ?: return
        pendingLocationCallbackId = null
        locationTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        locationTimeoutRunnable = null
        singleLocationListener?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (_: Exception) {
            }
        }
        singleLocationListener = null
        emitLocationResult(callbackId, location, error, fromLastKnown)
    }

    /**
     * Three shapes: a position gives success true with coordinates; no position and no error gives
     * a status-only success; an error gives success false. status and error are always present, as
     * "" when absent.
     */
    fun emitLocationUpdate(callbackId: String, location: Location?, error: String?, status: String?) {
        val json = JSONObject()
        json.put("callbackId", callbackId)
        if (location != null) {
            json.put("success", true)
            json.put("latitude", location.latitude)
            json.put("longitude", location.longitude)
            json.put("accuracy", location.accuracy.toDouble())
            json.put("provider", location.provider)
            json.put("time", location.time)
        } else if (error == null) {
            json.put("success", true)
        } else {
            json.put("success", false)
        }
        json.put("status", status ?: "")
        json.put("error", error ?: "")
        emit("locationUpdate", json)
    }

    /**
     * fromLastKnown appears only when a position is present.
     */
    private fun emitLocationResult(
        callbackId: String,
        location: Location?,
        error: String?,
        fromLastKnown: Boolean = false
    ) {
        val json = JSONObject()
        json.put("callbackId", callbackId)
        if (location != null) {
            json.put("success", true)
            json.put("latitude", location.latitude)
            json.put("longitude", location.longitude)
            json.put("accuracy", location.accuracy.toDouble())
            json.put("provider", location.provider)
            json.put("time", location.time)
            json.put("fromLastKnown", fromLastKnown)
        } else {
            json.put("success", false)
        }
        json.put("error", error ?: "")
        emit("locationResult", json)
    }

    /**
     * The injected blob script calls this with a data URL; it uses the same activity path as data:
     * URIs.
     */
    @JavascriptInterface
    fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUrl, fileName, mimeType)
    }

    /**
     * The message is logged and forwarded to the page as blobDownloadError.
     */
    @JavascriptInterface
    fun onBlobDownloadError(message: String) {
        Log.e(TAG, "Blob download error: $message")
        val json = JSONObject()
        json.put("message", message)
        emit("blobDownloadError", json)
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its last
     * intent without subscribing. The percentage uses integer division: level 37 with scale 50
     * gives 74, and a missing value gives -1.
     */
    @JavascriptInterface
    fun getBatteryLevel(): Int {
        val batteryStatus = context.registerReceiver(
            null,
            IntentFilter(
                Intent.ACTION_BATTERY_CHANGED
            )
        )
        val level = batteryStatus?.getIntExtra(
            BatteryManager.EXTRA_LEVEL,
            -1
        ) ?: -1
        val scale = batteryStatus?.getIntExtra(
            BatteryManager.EXTRA_SCALE,
            -1
        ) ?: -1
        if (level < 0 || scale <= 0) return -1
        return (level * 100) / scale
    }

    /**
     * The toast must be shown from the UI thread, hence the post.
     */
    @JavascriptInterface
    fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Pro and geocoder availability are checked on the calling thread; getFromLocation blocks, so
     * the lookup runs on a new thread and asks for at most one result.
     */
    @JavascriptInterface
    fun getAddress(latitude: Double, longitude: Double, callbackId: String) {
        if (!ensurePro()) {
            emitAddressResult(callbackId, latitude, longitude, "", "", "pro_required")
            return
        }
        if (!Geocoder.isPresent()) {
            emitAddressResult(
                callbackId, latitude, longitude,
                address = "", countryCode = "",
                error = "geocoder_unavailable"
            )
            return
        }
        Thread {
            try {
                @Suppress("DEPRECATION")
                val results = geocoder.getFromLocation(latitude, longitude, 1)
                if (results.isNullOrEmpty()) {
                    emitAddressResult(callbackId, latitude, longitude, "", "", "no_result")
                    return@Thread
                }
                val addr = results[0]
                val parts = mutableListOf<String>()
                // maxAddressLineIndex is -1 when there are no lines, so the loop is skipped. Lines
                // "A" and "B" become "A, B", and with no lines the locality is used.
                for (i in 0..addr.maxAddressLineIndex) {
                    val line = addr.getAddressLine(i)
                    if (!line.isNullOrBlank()) parts.add(line)
                }
                // Uses the address's country code, then its locale's country, then "".
                val countryCode = addr.countryCode
                    ?: addr.locale?.country
                    ?: ""
                emitAddressResult(
                    callbackId, latitude, longitude,
                    address = parts.joinToString(", ").ifEmpty { addr.locality ?: "" },
                    countryCode = countryCode,
                    error = null
                )
            } catch (e: Exception) {
                emitAddressResult(
                    callbackId, latitude, longitude,
                    address = "", countryCode = "",
                    error = e.message ?: "geocode_failed"
                )
            }
        }.start()
    }

    private fun emitAddressResult(
        callbackId: String,
        latitude: Double,
        longitude: Double,
        address: String,
        countryCode: String,
        error: String?
    ) {
        val json = JSONObject()
        json.put("callbackId", callbackId)
        // success needs no error and a non-empty address, so a result with neither lines nor
        // locality reports success false with an empty error.
        json.put("success", error == null && address.isNotEmpty())
        json.put("latitude", latitude)
        json.put("longitude", longitude)
        json.put("address", address)
        json.put("countryCode", countryCode)
        json.put("error", error ?: "")
        emit("addressResult", json)
    }

    /**
     * These three overloads route to adsLoadBanner, which supplies the configured id and the
     * "bottom" position when they are missing.
     */
    @JavascriptInterface
    fun loadBannerAd() {
        adsLoadBanner()
    }

    @JavascriptInterface
    fun loadBannerAd(adUnitId: String) {
        adsLoadBanner(adUnitId)
    }

    @JavascriptInterface
    fun loadBannerAd(adUnitId: String, position: String) {
        adsLoadBanner(adUnitId, position)
    }

    /**
     * With no adMobBridge nothing happens and no event is emitted.
     */
    @JavascriptInterface
    fun showBannerAd() {
        adMobBridge?.showBanner()
    }

    @JavascriptInterface
    fun showBannerAd(position: String) {
        // The position is set before showing, so the banner appears where requested.
        if (adMobBridge != null) {
            adMobBridge.setBannerPosition(position)
            adMobBridge.showBanner()
        }
    }

    @JavascriptInterface
    fun hideBannerAd() {
        adsHideBanner()
    }

    /**
     * false when no adMobBridge is present.
     */
    @JavascriptInterface
    fun isBannerAdLoaded(): Boolean {
        return adMobBridge?.isBannerLoaded() ?: false
    }

    @JavascriptInterface
    fun loadInterstitialAd() {
        adsLoadInterstitial("")
    }

    @JavascriptInterface
    fun loadInterstitialAd(adUnitId: String) {
        adsLoadInterstitial(adUnitId)
    }

    @JavascriptInterface
    fun showInterstitialAd() {
        adsShowInterstitial()
    }

    @JavascriptInterface
    fun isInterstitialAdLoaded(): Boolean {
        return adMobBridge?.isInterstitialLoaded() ?: false
    }

    @JavascriptInterface
    fun loadRewardedAd() {
        adsLoadRewarded("")
    }

    @JavascriptInterface
    fun loadRewardedAd(adUnitId: String) {
        adsLoadRewarded(adUnitId)
    }

    /**
     * Ends in showRewardedAd(""), where the blank name becomes null.
     */
    @JavascriptInterface
    fun showRewardedAd() {
        adsShowRewarded("")
    }

    @JavascriptInterface
    fun showRewardedAd(callbackName: String) {
        if (adMobBridge != null) {
            // Surrounding spaces are trimmed and a blank name becomes null.
            val name = callbackName.trim().takeIf { it.isNotBlank() }
            adMobBridge.showRewarded(name)
        } else {
            val json = JSONObject()
            json.put("message", "AdMob not configured")
            emit("adFailedToShow", json)
        }
    }

    @JavascriptInterface
    fun isRewardedAdLoaded(): Boolean {
        return adMobBridge?.isRewardedLoaded() ?: false
    }

    // ==================== Ads API ====================

    @JavascriptInterface
    fun adsInitialize() {
        // Only reports whether the bridge is enabled, false when there is none; nothing is set up
        // here.
        val json = JSONObject()
        json.put("initialized", adMobBridge?.isEnabled() ?: false)
        emit("adResult", json)
    }

    @JavascriptInterface
    fun adsLoadBanner(adUnitId: String, position: String) {
        // A blank id falls back to the configured banner id; if both are blank, adFailedToLoad is
        // emitted. A non-blank id with no adMobBridge does nothing.
        val unitId = adUnitId.trim().ifBlank { adMobBridge?.getBannerId() ?: "" }
        if (unitId.isNotBlank()) {
            adMobBridge?.loadBanner(unitId, position)
        } else {
            val json = JSONObject()
            json.put("message", "Banner Ad Unit ID not configured")
            emit("adFailedToLoad", json)
        }
    }

    @JavascriptInterface
    fun adsLoadBanner(adUnitId: String) {
        adsLoadBanner(adUnitId, "bottom")
    }

    @JavascriptInterface
    fun adsLoadBanner() {
        adsLoadBanner("", "bottom")
    }

    @JavascriptInterface
    fun adsShowBanner(position: String) {
        showBannerAd(position)
    }

    @JavascriptInterface
    fun adsShowBanner() {
        showBannerAd()
    }

    @JavascriptInterface
    fun adsHideBanner() {
        adMobBridge?.hideBanner()
    }

    @JavascriptInterface
    fun adsLoadInterstitial(adUnitId: String) {
        // Same fallback rule as the banner, using the configured interstitial id.
        val unitId = adUnitId.trim().ifBlank { adMobBridge?.getInterstitialId() ?: "" }
        if (unitId.isNotBlank()) {
            adMobBridge?.loadInterstitial(unitId)
        } else {
            val json = JSONObject()
            json.put("message", "Interstitial Ad Unit ID not configured")
            emit("adFailedToLoad", json)
        }
    }

    @JavascriptInterface
    fun adsLoadInterstitial() {
        adsLoadInterstitial("")
    }

    @JavascriptInterface
    fun adsShowInterstitial() {
        // Unlike showBannerAd, a missing adMobBridge is reported as adFailedToShow.
        if (adMobBridge != null) {
            adMobBridge.showInterstitial()
        } else {
            val json = JSONObject()
            json.put("message", "AdMob not configured")
            emit("adFailedToShow", json)
        }
    }

    @JavascriptInterface
    fun adsLoadRewarded(adUnitId: String) {
        // Same fallback rule, using the configured rewarded id.
        val unitId = adUnitId.trim().ifBlank { adMobBridge?.getRewardedId() ?: "" }
        if (unitId.isNotBlank()) {
            adMobBridge?.loadRewarded(unitId)
        } else {
            val json = JSONObject()
            json.put("message", "Rewarded Ad Unit ID not configured")
            emit("adFailedToLoad", json)
        }
    }

    @JavascriptInterface
    fun adsLoadRewarded() {
        adsLoadRewarded("")
    }

    @JavascriptInterface
    fun adsShowRewarded(callbackName: String) {
        showRewardedAd(callbackName)
    }

    @JavascriptInterface
    fun adsShowRewarded() {
        adsShowRewarded("")
    }

    /**
     * On API 33+ the activity asks and onPermissionResult answers; a callbackId of "notification"
     * would also release any parked notification there. Older versions reply immediately with
     * granted true.
     */
    @JavascriptInterface
    fun requestNotificationPermission(callbackId: String) {
        // Android 13+ gates notifications; older versions are implicitly allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runOnUiThread {
                activity.requestPermission(
                    Manifest.permission.POST_NOTIFICATIONS, callbackId
                )
            }
        } else {
            emit("permissionResult", JSONObject().apply {
                put("callbackId", callbackId)
                put("permission", "android.permission.POST_NOTIFICATIONS")
                put("granted", true)
            })
        }
    }

    /**
     * Non-Pro calls are answered through cameraPreviewResult; otherwise the activity handles the
     * request and reports through onCameraPreviewResult.
     */
    @JavascriptInterface
    fun startCameraPreview() {
        if (!ensurePro()) {
            onCameraPreviewResult(success = false, active = false, error = "pro_required")
            return
        }
        runOnUiThread {
            activity.startCameraPreview()
        }
    }

    @JavascriptInterface
    fun stopCameraPreview() {
        if (!ensurePro()) {
            onCameraPreviewResult(success = false, active = false, error = "pro_required")
            return
        }
        runOnUiThread {
            activity.stopCameraPreview()
        }
    }

    /**
     * Reads from cacheDir, where startAudioRecording writes. A 16 MiB file encodes to about 22.4
     * million base64 characters, and NO_WRAP keeps them on one line.
     */
    @JavascriptInterface
    fun getAudioFileBase64(fileName: String, callbackId: String) {
        if (!isSafeAppFileName(fileName)) {
            emitAudioFileResult(callbackId, fileName, "", 0L, "invalid_file_name")
            return
        }
        Thread {
            val file = File(context.cacheDir, fileName)
            if (!file.exists()) {
                emitAudioFileResult(callbackId, fileName, "", 0L, "not_found")
                return@Thread
            }
            if (file.length() > MAX_BASE64_FILE_BYTES) {
                // The size is still reported when the file is too large.
                emitAudioFileResult(callbackId, fileName, "", file.length(), "file_too_large")
                return@Thread
            }
            try {
                val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                emitAudioFileResult(callbackId, fileName, base64, file.length(), null)
            } catch (e: Exception) {
                emitAudioFileResult(callbackId, fileName, "", file.length(), e.message ?: "read_failed")
            }
        }.start()
    }

    /**
     * Pro, name and RECORD_AUDIO are checked on the calling thread; setup runs on the main thread.
     * A recorder already running is discarded, and the event then carries the
     * previous_recording_discarded warning.
     */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun startAudioRecording(fileName: String) {
        if (!ensurePro()) {
            emitAudioStart(fileName, success = false, error = "pro_required", warning = null)
            return
        }
        if (!isSafeAppFileName(fileName)) {
            emitAudioStart(fileName, success = false, error = "invalid_file_name", warning = null)
            return
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            emitAudioStart(fileName, success = false, error = "permission_denied", warning = null)
            return
        }
        runOnUiThread {
            try {
                val hadPrevious = releaseRecorderQuietly()
                val outputFile = File(context.cacheDir, fileName)
                outputFile.parentFile?.mkdirs()
                // Set before the recorder starts; every failure path below clears it again.
                audioRecordingFile = outputFile

                // MediaRecorder(Context) exists from API 31 (S); older versions use the deprecated
                // no-argument constructor.
                @Suppress("DEPRECATION")
                val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(context)
                } else {
                    MediaRecorder()
                }
                try {
                    // MediaRecorder requires this order of source, format, encoder, output file,
                    // prepare and start; calls out of order throw IllegalStateException. The
                    // result is an MPEG-4 file with AAC audio.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    recorder.setOutputFile(outputFile.absolutePath)
                    recorder.prepare()
                    recorder.start()
                    // Stored only after start succeeds, so a failed start leaves no recorder to
                    // stop later.
                    mediaRecorder = recorder
                    emitAudioStart(
                        fileName,
                        success = true,
                        error = null,
                        warning = if (hadPrevious) "previous_recording_discarded" else null
                    )
                } catch (e: Exception) {
                    try {
                        recorder.release()
                    } catch (_: Exception) {
                    }
                    audioRecordingFile = null
                    Log.e(TAG, "startAudioRecording failed", e)
                    emitAudioStart(
                        fileName,
                        success = false,
                        error = "start_failed",
                        warning = null
                    )
                }
            } catch (e: Exception) {
                audioRecordingFile = null
                Log.e(TAG, "startAudioRecording setup failed", e)
                emitAudioStart(fileName, success = false, error = e.message ?: "start_failed", warning = null)
            }
        }
    }

    /** Stops any in-progress recorder. Returns true if there was one to discard. */
    private fun releaseRecorderQuietly(): Boolean {
        // stop can throw, for example when called right after start with no data, so each step is
        // wrapped separately; the discarded file is left on disk.
        val recorder = mediaRecorder ?: return false
        mediaRecorder = null
        audioRecordingFile = null
        try {
            recorder.stop()
        } catch (_: Exception) {
        }
        try {
            recorder.release()
        } catch (_: Exception) {
        }
        return true
    }

    /**
     * Both fields are cleared before stopping, so a second call reports no_active_recording. A
     * failed stop deletes the partial file.
     */
    @JavascriptInterface
    fun stopAudioRecording(callbackId: String) {
        if (!ensurePro()) {
            emitAudioStop(callbackId, file = null, error = "pro_required")
            return
        }
        runOnUiThread {
            val recorder = mediaRecorder
            val file = audioRecordingFile
            mediaRecorder = null
            audioRecordingFile = null
            if (recorder == null) {
                emitAudioStop(callbackId, null, "no_active_recording")
                return@runOnUiThread
            }
            var error: String? = null
            try {
                recorder.stop()
            } catch (e: Exception) {
                Log.e(TAG, "stopAudioRecording failed", e)
                error = "stop_failed"
            } finally {
                try {
                    recorder.release()
                } catch (_: Exception) {
                }
            }
            if (error != null && file != null) {
                try {
                    file.delete()
                } catch (_: Throwable) {
                }
            }
            emitAudioStop(callbackId, file, error)
        }
    }

    /**
     * warning and error become "" when null.
     */
    private fun emitAudioStart(
        fileName: String,
        success: Boolean,
        error: String?,
        warning: String?
    ) {
        emit("audioRecordingStartResult", JSONObject().apply {
            put("fileName", fileName)
            put("success", success)
            put("warning", warning ?: "")
            put("error", error ?: "")
        })
    }

    /**
     * ok requires no error and an existing, non-empty file; otherwise the error defaults to
     * "empty_recording". After a failed stop deletes the file, size reports 0. mimeType matches
     * the MPEG-4 output.
     */
    private fun emitAudioStop(callbackId: String, file: File?, error: String?) {
        val ok = error == null && file != null && file.exists() && file.length() > 0L
        emit("audioRecordingResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("success", ok)
            put("path", if (ok) file!!.absolutePath else "")
            put("fileName", file?.name ?: "")
            put("size", file?.length() ?: 0L)
            put("mimeType", "audio/mp4")
            put("error", error ?: if (ok) "" else "empty_recording")
        })
    }

    /**
     * success needs no error and non-empty base64, so an empty file reports success false with an
     * empty error.
     */
    private fun emitAudioFileResult(
        callbackId: String,
        fileName: String,
        base64: String,
        size: Long,
        error: String?
    ) {
        emit("audioFileResult", JSONObject().apply {
            put("callbackId", callbackId)
            put("fileName", fileName)
            put("success", error == null && base64.isNotEmpty())
            put("base64", base64)
            put("mimeType", "audio/mp4")
            put("size", size)
            put("error", error ?: "")
        })
    }

    /**
     * Public so the activity can report preview state; also used for the non-Pro replies above.
     */
    fun onCameraPreviewResult(success: Boolean, active: Boolean, error: String?) {
        val json = JSONObject()
        json.put("success", success)
        json.put("active", active)
        json.put("error", error ?: "")
        emit("cameraPreviewResult", json)
    }

    /**
     * A null base64 is sent as "".
     */
    fun onCameraResult(callbackId: String, success: Boolean, base64: String?, error: String? = null) {
        val json = JSONObject()
        json.put("callbackId", callbackId)
        json.put("success", success)
        json.put("base64", base64 ?: "")
        json.put("error", error ?: "")
        emit("cameraResult", json)
    }

    /**
     * Reports the outcome of a download handed to the activity.
     */
    fun onDownloadResult(fileName: String, success: Boolean, error: String?) {
        val json = JSONObject()
        json.put("fileName", fileName)
        json.put("success", success)
        json.put("error", error ?: "")
        emit("downloadResult", json)
    }

    /**
     * Reports the outcome of writeFile with its callbackId.
     */
    fun onFileWritten(callbackId: String, success: Boolean, error: String?) {
        val json = JSONObject()
        json.put("callbackId", callbackId)
        json.put("success", success)
        json.put("error", error ?: "")
        emit("fileWritten", json)
    }

    /**
     * The internal ids "torch" and "notification" first finish their parked request and clear it,
     * even when nothing was parked. A generic permissionResult is then emitted for every
     * callbackId, including those two.
     */
    fun onPermissionResult(callbackId: String, permission: String, granted: Boolean) {
        if (callbackId == "torch") {
            val enabled = pendingTorchEnabled
            pendingTorchEnabled = null
            if (granted) {
                if (enabled != null) applyTorch(enabled)
            } else if (enabled != null) {
                emitTorchResult(enabled, success = false, error = "permission_denied")
            }
        }
        if (callbackId == "notification") {
            val pending = pendingNotification
            pendingNotification = null
            if (granted) {
                if (pending != null) postNotification(pending.first, pending.second, pending.third)
            } else if (pending != null) {
                emit("notificationResult", JSONObject().apply {
                    put("action", "post")
                    put("success", false)
                    put("error", "permission_denied")
                })
            }
        }
        val json = JSONObject()
        json.put("callbackId", callbackId)
        json.put("permission", permission)
        json.put("granted", granted)
        emit("permissionResult", json)
    }

    /**
     * The map becomes a JSON object keyed by permission name, such as
     * {"android.permission.CAMERA":true}.
     */
    fun onPermissionsResult(callbackId: String, results: Map<String, Boolean>) {
        val resultsJson = JSONObject()
        for ((permission, granted) in results) {
            resultsJson.put(permission, granted)
        }
        val json = JSONObject()
        json.put("callbackId", callbackId)
        json.put("results", resultsJson)
        emit("permissionsResult", json)
    }

    /**
     * Pro only; non-Pro callers get only proRequired. The image is always stored as PNG, whatever
     * extension fileName carries.
     */
    @JavascriptInterface
    fun saveToGallery(fileName: String, base64Image: String, callbackId: String) {
        if (!ensurePro()) return
        // Decoding and re-encoding a photo-sized image is slow and may run out of memory: that runs off the
        // UI thread, and any failure answers the page.
        Thread {
            try {
                // Undecodable data is reported with the message "Invalid image data".
                val bitmap = base64ToBitmap(base64Image) ?: throw IllegalArgumentException("Invalid image data")

                val resolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From API 29 (Q) the entry stays pending while it is written and goes
                        // under Pictures; older versions set neither column.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                }

                // Create a new image entry
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    ?: throw IOException("Failed to create MediaStore entry")

                // PNG is lossless, so the quality value 100 has no effect.
                resolver.openOutputStream(uri)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                }

                // Clearing IS_PENDING makes the finished image visible to other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                }

                val json = JSONObject()
                json.put("callbackId", callbackId)
                json.put("success", true)
                json.put("uri", uri.toString())
                emit("gallerySaveResult", json)
            } catch (e: Throwable) {
                val json = JSONObject()
                json.put("callbackId", callbackId)
                json.put("success", false)
                // JSONObject.put with a null value removes the key, so a failure with no message
                // has no error field.
                json.put("error", e.message)
                emit("gallerySaveResult", json)
            }
        }.start()
    }

    /**
     * Pro only; the activity handles the picker and reports through onFilePicked.
     */
    @JavascriptInterface
    fun pickFile(mimeType: String, callbackId: String) {
        if (!ensurePro()) return
        runOnUiThread {
            activity.pickFile(mimeType, callbackId)
        }
    }

    /**
     * success needs non-null content and no error.
     */
    fun onFilePicked(callbackId: String, content: String?, error: String?) {
        val json = JSONObject()
        json.put("callbackId", callbackId)
        json.put("success", content != null && error == null)
        json.put("content", content ?: "")
        json.put("error", error ?: "")
        emit("filePicked", json)
    }

    /**
     * Strips a data-URL header before decoding; bad base64 yields null, and decodeByteArray also
     * returns null for bytes that are not an image.
     */
    private fun base64ToBitmap(base64: String): Bitmap? {
        return try {
            val clean = base64.substringAfter(",", base64)
            val bytes = Base64.decode(clean, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Decode / scale / compress can be expensive or OOM for large base64 inputs —
     * runs off the JS thread and emits [imageCompressResult] when done.
     */
    @JavascriptInterface
    fun compressImage(base64Data: String, maxWidth: Int, quality: Int, callbackId: String) {
        // Both bitmaps are declared outside the try so the finally block can recycle them on every
        // exit path.
        Thread {
            var scaled: Bitmap? = null
            var decoded: Bitmap? = null
            try {
                val clean = base64Data.substringAfter(",", base64Data)
                // A bare header such as "data:image/png;base64," leaves nothing to decode.
                if (clean.isEmpty()) {
                    emitImageResult(callbackId, "", 0, 0, 0L, "invalid_data")
                    return@Thread
                }
                val bytes = Base64.decode(clean, Base64.DEFAULT)

                // Pass 1: bounds only (no pixel allocation). Used for cheap scale to cap dimension.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, only the dimensions are read; a non-image leaves
                // them at -1, which is rejected below.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                    emitImageResult(callbackId, "", 0, 0, bytes.size.toLong(), "decode_failed")
                    return@Thread
                }

                // A maxWidth outside 16..10,000 falls back to 1280.
                val targetW = if (maxWidth in 16..10_000) maxWidth else 1280

                // inSampleSize is power-of-2; do coarse downsampling during decode to bound
                // peak heap, then fine-scale with one matrix op if still wider than target.
                var sample = 1
                val srcW = opts.outWidth
                // Example: with a source 4000 wide and a target of 1280, 4000/2 = 2000 ≥ 1280
                // gives sample 2, then 4000/4 = 1000 < 1280 stops. The decoded width is about
                // 2000.
                while (srcW / (sample * 2) >= targetW) sample *= 2

                val bmpOpts = BitmapFactory.Options().apply { inSampleSize = sample }
                decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bmpOpts)
                    ?: run {
                        emitImageResult(callbackId, "", 0, 0, bytes.size.toLong(), "decode_failed")
                        return@Thread
                    }

                // Only width is bounded: 2000×1500 scales by 0.64 to 1280×960, and a narrower
                // image is never enlarged.
                val scale = if (decoded.width > targetW) targetW.toFloat() / decoded.width else 1f
                val outW = (decoded.width * scale).toInt().coerceAtLeast(1)
                val outH = (decoded.height * scale).toInt().coerceAtLeast(1)
                scaled = if (scale < 1f) Bitmap.createScaledBitmap(decoded, outW, outH, true) else decoded

                val out = ByteArrayOutputStream()
                // Quality is clamped, so 0 becomes 1 and 150 becomes 100.
                val q = quality.coerceIn(1, 100)
                val ok = scaled.compress(Bitmap.CompressFormat.JPEG, q, out)
                val b64 = if (ok) Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) else ""
                if (b64.isEmpty()) {
                    // bytes carries the input size on failure and the JPEG size on success.
                    emitImageResult(callbackId, "", outW, outH, bytes.size.toLong(), "compress_failed")
                } else {
                    emitImageResult(
                        callbackId,
                        "data:image/jpeg;base64,$b64",
                        outW,
                        outH,
                        out.size().toLong(),
                        null
                    )
                }
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "compressImage OOM", e)
                emitImageResult(callbackId, "", 0, 0, 0L, "image_too_large")
            } catch (e: Exception) {
                emitImageResult(callbackId, "", 0, 0, 0L, e.message ?: "compress_failed")
            } finally {
                // decoded may be aliased by scaled when scale==1 — avoid double-recycle.
                try {
                    if (scaled != null && scaled !== decoded) scaled.recycle()
                } catch (_: Exception) {}
                try { decoded?.recycle() } catch (_: Exception) {}
            }
        }.start()
    }

    /**
     * success needs no error and a non-empty data URL.
     */
    private fun emitImageResult(callbackId: String, base64: String, width: Int, height: Int, bytes: Long, error: String?) {
        val json = JSONObject()
        json.put("callbackId", callbackId)
        json.put("success", error == null && base64.isNotEmpty())
        json.put("base64", base64)
        json.put("width", width)
        json.put("height", height)
        json.put("bytes", bytes)
        json.put("error", error ?: "")
        emit("imageCompressResult", json)
    }
}
