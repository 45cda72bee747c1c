/*
 * Drives the Pro-only bridge jobs under Robolectric against a launched WebViewActivity. The first
 * test checks the activity's own bridge: each job answers with a proRequired gate event, and jobs
 * that have a result event also send an error of "pro_required". The other tests build a second
 * AndroidAPI with isPro = true and run it through documents, sensors, location, camera preview,
 * audio, gallery saving and image compression. Each test calls a bridge method and then feeds in a
 * result through a Robolectric shadow, such as an activity result, a sensor event, a simulated fix
 * or a registered content stream. It then compares the JSON event the bridge emits. Calling
 * a.events() after a request drains earlier events, so the next ev() sees only the reply.
 */
package com.lorradex.platformer

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Locale

/** Pro jobs 22, 26, 27, 29-31 on a Pro bridge over the app's activity, and the Pro gate of the app's own bridge. */
@RunWith(RobolectricTestRunner::class)
class BridgeProJobsTest {
    /**
     * Launches the app, takes its activity and drains the startup events, so every test begins
     * with an empty event list; the check at the end of the location test relies on events()
     * consuming what it returns.
     */
    private val a = launchApp().get().also { it.events() }
    /**
     * A Pro bridge over the same activity and its ad bridge; the Pro tests call this one, while
     * a.androidApi stays gated.
     */
    private val api = AndroidAPI(a, isPro = true, adMobBridge = a.adMobBridge)

    /**
     * Waits for the named event and returns its JSON text, so tests compare whole payloads,
     * including key order and org.json's escaping.
     */
    private fun ev(name: String) = a.awaitEvent(name).toString()
    /**
     * Runtime permissions start denied on the shadow application, which is why each job first
     * answers permission_denied until this is called.
     */
    private fun grant(vararg p: String) = shadowOf(a.application).grantPermissions(*p)

    @Test
    fun proJobsAnswerProRequiredInTheApp() {
        // Ten gated calls, so ten proRequired events are expected below.
        a.androidApi.run {
            writeFile("a.txt", "x", "text/plain", "w"); pickFile("*/*", "p"); startSensor("light", "s"); saveToGallery("g.png", "", "g")
            getLocation("l"); startLocationUpdates("u"); getAddress(1.0, 2.0, "g"); startCameraPreview(); startAudioRecording("r.m4a"); stopAudioRecording("r")
        }
        // Splits the gate events from the result events; writeFile, pickFile, startSensor and
        // saveToGallery add no result event, so the other six calls give the six result events
        // listed.
        val (gate, results) = a.events().partition { it.first == "proRequired" }
        assertEquals(10, gate.size)
        assertEquals(listOf("locationResult", "locationUpdate", "addressResult", "cameraPreviewResult", "audioRecordingStartResult", "audioRecordingResult"), results.map { it.first })
        assertTrue(results.all { it.second.getString("error") == "pro_required" })
        // No gated call got as far as launching a system picker.
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun documents() {
        // One document Uri serves as both the write target and the pick source, with a stream
        // registered for each direction on the next line.
        val doc = Uri.parse("content://com.android.providers.downloads.documents/document/5")
        val written = ByteArrayOutputStream()
        shadowOf(a.contentResolver).run { registerOutputStream(doc, written); registerInputStream(doc, "picked".byteInputStream()) }
        // writeFile only launches ACTION_CREATE_DOCUMENT titled with the file name; the text
        // reaches `written` once receiveResult hands back the Uri.
        api.writeFile("n.txt", "hello", "text/plain", "w1"); a.events()
        var req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "n.txt", req.action to req.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(a).receiveResult(req, RESULT_OK, Intent().setData(doc))
        assertEquals("""{"callbackId":"w1","success":true,"error":""}""", ev("fileWritten"))
        assertEquals("hello", written.toString())
        api.pickFile("text/plain", "k1"); a.events()
        req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "text/plain", req.action to req.type)
        shadowOf(a).receiveResult(req, RESULT_OK, Intent().setData(doc))
        assertEquals("""{"callbackId":"k1","success":true,"content":"picked","error":""}""", ev("filePicked"))
        // A cancelled picker gives success false, empty content and the error "cancelled".
        api.pickFile("*/*", "k2"); a.events()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertEquals("""{"callbackId":"k2","success":false,"content":"","error":"cancelled"}""", ev("filePicked"))
    }

    @Test
    fun sensors() {
        val sm = shadowOf(a.getSystemService(SensorManager::class.java))
        // Only an accelerometer and a light sensor are registered, so a known type can still be
        // missing.
        val accel = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build().also { sm.addSensor(it) }
        sm.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_LIGHT).build())
        // "barometer" is rejected as an unknown name and "gyroscope" as absent; s1 starts quietly
        // and sends nothing until data arrives.
        api.startSensor("accelerometer", "s1"); api.startSensor("barometer", "s2"); api.startSensor("gyroscope", "s3")
        assertEquals(listOf("s2" to "Unknown sensor type", "s3" to "Sensor not available on this device"),
            a.events().map { it.second.getString("callbackId") to it.second.getString("error") })
        // Whole float values come out as JSON integers (1, -3), and the timestamp and accuracy
        // pass through unchanged.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(1f, 2.5f, -3f)).setTimestamp(9).setAccuracy(3).build())
        assertEquals("""{"callbackId":"s1","sensor":"accelerometer","values":[1,2.5,-3],"timestamp":9,"accuracy":3}""", ev("sensorData"))
        // stopSensor unregisters the listener; stopAllSensors later removes both the accelerometer
        // and light listeners at once.
        api.stopSensor("accelerometer")
        assertTrue(sm.listeners.isEmpty())
        api.startSensor("accelerometer", "s4"); api.startSensor("light", "s5"); a.events()
        assertEquals(2, sm.listeners.size)
        api.stopAllSensors()
        assertTrue(sm.listeners.isEmpty())
    }

    @Test
    fun location() {
        // Without ACCESS_FINE_LOCATION the request fails at once.
        api.getLocation("l0")
        assertEquals("""{"callbackId":"l0","success":false,"error":"permission_denied"}""", ev("locationResult"))
        grant(ACCESS_FINE_LOCATION)
        // GPS is enabled but has no fix yet, so t1 can only end by timing out.
        val lm = shadowOf(a.getSystemService(LocationManager::class.java)).apply { setProviderEnabled(GPS_PROVIDER, true) }
        fun fix(lat: Double) = Location(GPS_PROVIDER).apply { latitude = lat; longitude = 11.5; time = System.currentTimeMillis() }
        api.getLocation("t1"); a.events()
        // Advancing the clock 15 seconds with no fix makes the request report "timeout".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        assertEquals("""{"callbackId":"t1","success":false,"error":"timeout"}""", ev("locationResult"))
        api.getLocation("l1"); a.events()
        // A live fix answers l1 with fromLastKnown false and latitude 48 rendered as an integer.
        lm.simulateLocation(fix(48.0))
        JSONObject(ev("locationResult")).run { assertEquals(listOf("l1", "true", "48", "false"), listOf("callbackId", "success", "latitude", "fromLastKnown").map { getString(it) }) }
        // No fix is simulated for l2, so its answer can only come from the fix stored from l1,
        // marked fromLastKnown true.
        api.getLocation("l2")
        assertEquals(true, JSONObject(ev("locationResult")).getBoolean("fromLastKnown"))
        // Starting updates first reports the provider it listens on as "started:gps"; after that,
        // each fix arrives as a locationUpdate carrying the callbackId.
        api.startLocationUpdates("u1")
        assertEquals("started:gps", JSONObject(ev("locationUpdate")).getString("status"))
        lm.simulateLocation(fix(49.0))
        assertEquals("u1" to 49.0, JSONObject(ev("locationUpdate")).run { getString("callbackId") to getDouble("latitude") })
        // After stopLocationUpdates, a new fix produces no event at all.
        api.stopLocationUpdates()
        lm.simulateLocation(fix(50.0))
        assertTrue(a.events().isEmpty())

        // The geocoder is a lazy delegated property, so reflection reads its backing Lazy to reach
        // the Geocoder instance and seed its shadow.
        val geocoder = AndroidAPI::class.java.getDeclaredField("geocoder\$delegate").apply { isAccessible = true }.get(api) as Lazy<*>
        shadowOf(geocoder.value as Geocoder).setFromLocation(listOf(Address(Locale.GERMANY).apply { setAddressLine(0, "Marienplatz 1"); setAddressLine(1, "München") }))
        api.getAddress(48.0, 11.5, "g1")
        // The address lines are joined with ", ", and countryCode comes from the address locale,
        // GERMANY giving "DE".
        assertEquals("""{"callbackId":"g1","success":true,"latitude":48,"longitude":11.5,"address":"Marienplatz 1, München","countryCode":"DE","error":""}""", ev("addressResult"))
    }

    @Test
    fun cameraPreview() {
        api.startCameraPreview()
        // Without CAMERA permission the preview reports permission_denied and stays inactive.
        assertEquals("""{"success":false,"active":false,"error":"permission_denied"}""", ev("cameraPreviewResult"))
        grant(CAMERA)
        api.startCameraPreview()
        // With the permission granted the preview still fails under Robolectric: success and
        // active are false, an error text is given, and the preview view stays GONE.
        JSONObject(ev("cameraPreviewResult")).run { assertEquals("false false true", "${getBoolean("success")} ${getBoolean("active")} ${getString("error").isNotBlank()}") }
        assertEquals(View.GONE, a.findViewById<View>(R.id.preview_view).visibility)
        api.stopCameraPreview()
        // Stopping reports success with active false even though no preview ran.
        assertEquals("""{"success":true,"active":false,"error":""}""", ev("cameraPreviewResult"))
    }

    @Test
    fun audio() {
        // Both calls lack permission, yet the second reports invalid_file_name, so the name check
        // runs before the permission check.
        api.startAudioRecording("rec.m4a"); api.startAudioRecording("../rec.m4a")
        assertEquals(listOf("permission_denied", "invalid_file_name"), a.events().map { it.second.getString("error") })
        grant(RECORD_AUDIO)
        api.startAudioRecording("rec.m4a")
        assertEquals("""{"fileName":"rec.m4a","success":true,"warning":"","error":""}""", ev("audioRecordingStartResult"))
        // The test writes three bytes to cacheDir/rec.m4a, so stopping reports that path and a
        // size of 3.
        val file = File(a.cacheDir, "rec.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        api.stopAudioRecording("a1")
        JSONObject(ev("audioRecordingResult")).run { assertEquals(listOf("a1", "true", file.path, "3", ""), listOf("callbackId", "success", "path", "size", "error").map { getString(it) }) }
        api.getAudioFileBase64("rec.m4a", "b1")
        // The bytes 1, 2, 3 written above come back in Base64 as "AQID".
        assertEquals("AQID", JSONObject(ev("audioFileResult")).getString("base64"))
        // A second stop has no recording left to end.
        api.stopAudioRecording("a2")
        assertEquals("no_active_recording", JSONObject(ev("audioRecordingResult")).getString("error"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun galleryAndCompress() {
        // A 40x20 PNG encoded as Base64 serves as the input image for both jobs.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        val saved = ByteArrayOutputStream()
        // The first MediaStore image insert gets id 1, and its stream collects the saved bytes.
        shadowOf(a.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved)
        api.saveToGallery("g.png", "data:image/png;base64,$b64", "g1")
        // Saving runs off the UI thread, so the test polls up to 500 times at 10 ms (about 5 s)
        // for bytes to appear.
        repeat(500) { if (saved.size() == 0) Thread.sleep(10) }
        assertTrue("saved off the UI thread", saved.size() > 0)
        // org.json escapes the slashes in the returned content Uri.
        assertEquals("""{"callbackId":"g1","success":true,"uri":"content:\/\/media\/external\/images\/media\/1"}""", ev("gallerySaveResult"))
        // The saved image keeps its width of 40, so gallery saving does not rescale.
        assertEquals(40, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).width)

        // Compresses at quality 80 and returns the imageCompressResult payload.
        fun compress(data: String, maxWidth: Int) = api.compressImage(data, maxWidth, 80, "c").let { JSONObject(ev("imageCompressResult")) }
        // A maxWidth of 16 scales 40x20 to 16x8, keeping the 2:1 ratio, and returns a JPEG data
        // URL.
        compress(b64, 16).run {
            assertEquals("16x8", "${getInt("width")}x${getInt("height")}")
            val jpeg = Base64.decode(getString("base64").removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
            assertEquals(16, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        }
        // With maxWidth 15 the image is not scaled and keeps its width of 40.
        assertEquals(40, compress(b64, 15).getInt("width"))
        // "AAAA" is valid Base64 but not an image, so decoding fails; "data:," has an empty
        // payload and is rejected as invalid data.
        assertEquals("decode_failed", compress("AAAA", 16).getString("error"))
        assertEquals("invalid_data", compress("data:,", 16).getString("error"))
    }
}
