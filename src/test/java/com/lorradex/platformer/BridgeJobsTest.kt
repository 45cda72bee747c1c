/*
 * Calls the activity's AndroidAPI as the page would and compares the events it emits, as exact
 * JSON text, with expected results. Permission dialogs opened through the activity's result
 * launcher are answered by answer. Camera, settings and share intents are read back from the
 * shadow activity's started-activity queue. JUnit builds a new instance per test, so each test
 * gets a newly launched activity.
 */
package com.lorradex.platformer

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref

/** Jobs 12-25 and 28: the app's own bridge (activity.androidApi) as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {
    /**
     * Launched per test, with the startup events read and discarded so each test sees only its
     * own.
     */
    private val a = launchApp().get().also { it.events() }
    private val api = a.androidApi

    /**
     * Waits for the named event and returns its JSON text; Android's JSONObject keeps insertion
     * order, so the expected strings fix key order too.
     */
    private fun ev(name: String) = a.awaitEvent(name).toString()
    /**
     * Maps event names to JSON text; when a name repeats, the last event wins.
     */
    private fun all() = a.events().toMap().mapValues { it.value.toString() }

    /** Answers the permission dialog the activity's launcher opened, in the order it asked. */
    private fun answer(vararg granted: Boolean) = shadowOf(a).run {
        val req = nextStartedActivityForResult.intent
        // Echoes back the names the request asked for, so the results pair with them in the same
        // order.
        val names = req.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
        // Results use 0 for granted and -1 for denied, the PackageManager permission codes.
        receiveResult(req, RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted.map { if (it) 0 else -1 }.toIntArray()))
    }

    @Test
    fun permissions() {
        assertFalse(api.hasPermission(CAMERA))
        api.requestPermission(CAMERA, "p1"); a.events(); answer(false)
        // A denied dialog is reported with granted false and the caller's id.
        assertEquals("""{"callbackId":"p1","permission":"$CAMERA","granted":false}""", ev("permissionResult"))
        shadowOf(a.application).grantPermissions(CAMERA)
        assertTrue(api.hasPermission(CAMERA))
        // Already granted, so the answer comes at once with no dialog.
        api.requestPermission(CAMERA, "p2")
        assertEquals("""{"callbackId":"p2","permission":"$CAMERA","granted":true}""", ev("permissionResult"))
        // Permissions go in as a JSON array string; results come back keyed by permission name.
        api.requestPermissions("""["$CAMERA","$RECORD_AUDIO"]""", "p3"); a.events(); answer(true, false)
        assertEquals("""{"callbackId":"p3","results":{"$CAMERA":true,"$RECORD_AUDIO":false}}""", ev("permissionsResult"))
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        assertTrue(api.shouldShowRequestPermissionRationale(RECORD_AUDIO))
        assertFalse(api.shouldShowRequestPermissionRationale(CAMERA))
        api.requestNotificationPermission("n1"); a.events(); answer(true)
        // The notification request reports under POST_NOTIFICATIONS.
        assertEquals("""{"callbackId":"n1","permission":"$POST_NOTIFICATIONS","granted":true}""", ev("permissionResult"))
    }

    @Test
    fun vibration() {
        val v = shadowOf(a.getSystemService(VibratorManager::class.java).defaultVibrator)
        api.vibrate(250)
        assertEquals(250L, v.milliseconds)
        // Surrounding spaces are tolerated; steps counts the pattern entries and repeat is passed
        // to the vibrator as given.
        api.vibratePattern(" [0, 100, 50] ", 1)
        assertEquals("""{"success":true,"steps":3,"repeat":1,"error":""}""", ev("vibrateResult"))
        assertEquals(listOf(0L, 100L, 50L) to 1, v.pattern.toList() to v.repeat)
        api.vibratePattern("[1,,2]", -1)
        // An empty element fails parsing, and the raw pattern is echoed back.
        assertEquals("""{"success":false,"error":"invalid_pattern","pattern":"[1,,2]"}""", ev("vibrateResult"))
        api.cancelVibrate()
        assertFalse(v.isVibrating)
    }

    @Test
    fun photo() {
        api.capturePhoto("c1"); a.events()
        var req = shadowOf(a).nextStartedActivityForResult.intent
        val uri = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera app is launched with an output URI from the app's FileProvider.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to "com.lorradex.platformer.fileprovider", req.action to uri.authority)
        // Writes the photo bytes to the cache file the URI names.
        val file = File(a.cacheDir, uri.lastPathSegment!!).apply { writeText("jpeg") }
        shadowOf(a).receiveResult(req, RESULT_OK, null)
        // On RESULT_OK the file's bytes come back as base64, and the file is then deleted.
        assertEquals("""{"callbackId":"c1","success":true,"base64":"anBlZw==","error":""}""", ev("cameraResult"))
        assertFalse(file.exists())

        api.capturePhoto("c2", "back"); a.events()
        req = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(req, RESULT_CANCELED, null)
        assertEquals("""{"callbackId":"c2","success":false,"base64":"","error":"cancelled"}""", ev("cameraResult"))

        // Uppercase FRONT still selects the front camera, which is unavailable here, so the
        // request fails at once.
        api.capturePhoto("c3", "FRONT")
        assertEquals("""{"callbackId":"c3","success":false,"base64":"","error":"front_camera_unavailable"}""", ev("cameraResult"))
        val part = File(a.cacheDir, "front.jpg").apply { writeText("x") }
        // The front-camera callback is driven directly; an error reports front_capture_failed and
        // deletes the partial file.
        FrontCaptureCallback(a, Ref.ObjectRef(), "c4", part).onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "boom", null))
        assertEquals("""{"callbackId":"c4","success":false,"base64":"","error":"front_capture_failed"}""", ev("cameraResult"))
        assertFalse(part.exists())
        part.writeText("front")
        // A saved image comes back as base64 of the file's bytes.
        FrontCaptureCallback(a, Ref.ObjectRef(), "c5", part).onImageSaved(ImageCapture.OutputFileResults(null))
        assertEquals("""{"callbackId":"c5","success":true,"base64":"ZnJvbnQ=","error":""}""", ev("cameraResult"))
    }

    @Test
    fun info() {
        // sdk reports the running API level.
        assertEquals(35, JSONObject(api.getDeviceInfo()).getInt("sdk"))
        JSONObject(api.getAppInfo()).run {
            assertEquals(listOf("com.lorradex.platformer", "1.0", "false", "34"), listOf("packageName", "versionName", "isPro", "targetSdk").map { getString(it) })
        }
        // With no battery broadcast yet, the level is -1.
        assertEquals(-1, api.getBatteryLevel())
        a.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200))
        // Level is a percentage of scale: 30 of 200 gives 15.
        assertEquals(15, api.getBatteryLevel())
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // The default shadow network reports cellular but not online.
        assertEquals("cellular" to false, api.getNetworkType() to api.isOnline())
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // Wi-Fi transport plus the internet capability gives wifi and online.
        assertEquals("wifi" to true, api.getNetworkType() to api.isOnline())
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("none" to false, api.getNetworkType() to api.isOnline())
        // A plain launch has no deep link, so the result is an empty string.
        assertEquals("", api.getLaunchDeepLink())
        val linked = Robolectric.buildActivity(WebViewActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("lorradex://level/2"))).setup().get()
        assertEquals("lorradex://level/2", linked.androidApi.getLaunchDeepLink())
    }

    @Test
    fun settingsScreens() {
        api.openAppSettings(); api.openNotificationSettings(); api.openExactAlarmSettings()
        assertEquals(listOf("app", "notifications", "exact_alarm").map { """{"screen":"$it","success":true,"error":""}""" },
            a.events().map { it.second.toString() })
        // nextStartedActivity takes the most recent intent first, so reversing restores call
        // order.
        val (app, notif, alarm) = List(3) { shadowOf(a).nextStartedActivity }.reversed()
        // The app-details and exact-alarm screens get a package: URI; the notification screen gets
        // an app-package extra instead.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.lorradex.platformer", app.run { action to dataString })
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to "com.lorradex.platformer", notif.run { action to getStringExtra(Settings.EXTRA_APP_PACKAGE) })
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM to "package:com.lorradex.platformer", alarm.run { action to dataString })
        // The answer follows the AlarmManager flag each time it is asked.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(api.canScheduleExactAlarms())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(api.canScheduleExactAlarms())
    }

    @Test
    fun torch() {
        val cm = a.getSystemService(CameraManager::class.java)
        // One back-facing camera with a flash, id 0.
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        })
        // The torch asks for the camera permission first; granting it turns the torch on.
        api.setTorch(true); a.events(); answer(true)
        assertEquals("""{"enabled":true,"success":true,"error":null}""", all()["torchResult"])
        assertTrue(shadowOf(cm).getTorchMode("0"))
        api.setTorch(false); a.events(); answer(false)
        // Denial reports permission_denied and leaves the torch as it was.
        assertEquals("""{"enabled":false,"success":false,"error":"permission_denied"}""", all()["torchResult"])
        assertTrue(shadowOf(cm).getTorchMode("0"))
        shadowOf(a.application).grantPermissions(CAMERA)
        // With the permission held there is no dialog, and the torch turns off.
        api.setTorch(false)
        assertEquals("""{"enabled":false,"success":true,"error":null}""", ev("torchResult"))
        assertFalse(shadowOf(cm).getTorchMode("0"))
    }

    @Test
    fun screen() {
        api.setScreenBrightness(0.4f); a.events()
        assertEquals(0.4f, a.window.attributes.screenBrightness)
        api.setScreenBrightness(7f); api.keepScreenOn(true)
        // 7 is clamped to 1.0, and keepScreenOn is reported as the value 1, in call order.
        assertEquals(listOf("brightness" to 1.0, "keepScreenOn" to 1.0), a.events().map { it.second.getString("setting") to it.second.getDouble("value") })
        assertEquals(1f, a.window.attributes.screenBrightness)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        api.keepScreenOn(false); a.events()
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON == 0)
        // The getter reads the system brightness setting, not the window's, and gives -1 while
        // that setting is absent.
        assertEquals(-1, api.getScreenBrightness())
        Settings.System.putInt(a.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 77)
        assertEquals(77, api.getScreenBrightness())
    }

    @Test
    fun notifications() {
        val nm = shadowOf(a.getSystemService(NotificationManager::class.java))
        api.showNotification("Title", "Text", "Long text"); a.events(); answer(true)
        // The posted notification's id comes from the result event.
        val id = JSONObject(all()["notificationResult"]!!).getInt("notificationId")
        assertEquals("Title", nm.getNotification(id).extras.getString(Notification.EXTRA_TITLE))
        api.showNotification("T2", "M2"); a.events(); answer(false)
        assertEquals("""{"action":"post","success":false,"error":"permission_denied"}""", all()["notificationResult"])
        api.cancelNotification(id)
        assertEquals("""{"action":"cancel","notificationId":$id,"success":true,"error":""}""", ev("notificationResult"))
        assertEquals(0, nm.size())
        shadowOf(a.application).grantPermissions(POST_NOTIFICATIONS)
        // With the permission held, posting needs no dialog.
        api.showNotification("T3", "M3"); a.events()
        assertEquals(1, nm.size())
        api.cancelAllNotifications()
        assertEquals("""{"action":"cancelAll","success":true,"error":""}""", ev("notificationResult"))
        assertEquals(0, nm.size())
    }

    @Test
    fun appFiles() {
        // Lists files as name and size pairs, with names relative to the app files dir.
        fun names() = JSONArray(api.listAppFiles()).let { l -> (0 until l.length()).map { l.getJSONObject(it).run { getString("name") to getLong("size") } } }
        assertTrue(api.writeAppFile("notes/a.txt", "hi"))
        assertEquals("hi", api.readAppFile("notes/a.txt"))
        // The size is the byte count, 2 for "hi".
        assertTrue("notes/a.txt" to 2L in names())
        // A path climbing out of the files dir is refused, and nothing is written outside it.
        assertFalse(api.writeAppFile("../x", "y"))
        assertFalse(File(a.filesDir.parentFile, "x").exists())
        assertEquals("", api.readAppFile("../notes/a.txt"))
        // A .. segment is refused even when the path would resolve back inside.
        assertFalse(api.deleteAppFile("notes/../notes/a.txt"))
        assertTrue(api.deleteAppFile("notes/a.txt"))
        assertEquals("", api.readAppFile("notes/a.txt"))
        assertFalse(names().any { it.first == "notes/a.txt" })
    }

    @Test
    fun clipboardAndToast() {
        api.copyToClipboard("hello"); api.showToast("Saved")
        a.events()
        // Paste returns the text just copied.
        assertEquals("hello", api.pasteFromClipboard())
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun share() {
        // Every share goes through a chooser, and the actual intent is its EXTRA_INTENT.
        fun shared() = shadowOf(a).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val ok = { k: String -> """{"kind":"$k","success":true,"error":""}""" }
        api.shareText("hey")
        assertEquals(ok("text"), ev("shareResult"))
        assertEquals("hey", shared().getStringExtra(Intent.EXTRA_TEXT))
        api.writeAppFile("s.txt", "data")
        api.shareFile("s.txt", "text/plain")
        assertEquals(ok("file"), ev("shareResult"))
        // Files named relative to the files dir are shared through the FileProvider's files path.
        shared().run { assertEquals("text/plain" to "content://com.lorradex.platformer.fileprovider/files/s.txt", type to getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()) }
        api.shareFile("../s.txt", null); api.shareFile("none.txt", "")
        // A .. name and a missing file fail with these errors, in call order.
        assertEquals(listOf("invalid_file_name", "not_found"), a.events().map { it.second.getString("error") })
        api.shareFileFromBase64("p.png", Base64.encodeToString("png".toByteArray(), Base64.DEFAULT), "image/png")
        assertEquals(ok("file"), ev("shareResult"))
        // Base64 content is decoded into the cache dir under a shared_ prefix and shared from
        // there.
        shared().run { assertEquals("image/png" to "content://com.lorradex.platformer.fileprovider/cache/shared_p.png", type to getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()) }
        assertEquals("png", File(a.cacheDir, "shared_p.png").readText())
    }

    @Test
    fun httpGet() {
        // Port 0 picks any free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ok") { it.sendResponseHeaders(200, 2); it.responseBody.use { b -> b.write("hi".toByteArray()) } }
        // The redirect sends no body (-1) and points at /ok.
        server.createContext("/go") { it.responseHeaders.add("Location", "/ok"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/no") { it.sendResponseHeaders(404, 4); it.responseBody.use { b -> b.write("gone".toByteArray()) } }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            api.httpGet("$base/go", "h1")
            // The redirect is followed, so the result carries /ok's status and body.
            assertEquals("""{"callbackId":"h1","status":200,"body":"hi","success":true}""", ev("httpResult"))
            api.httpGet("$base/no", "h2")
            // A 404 still returns its body, with success false.
            assertEquals("""{"callbackId":"h2","status":404,"body":"gone","success":false}""", ev("httpResult"))
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }
}
