/*
 * Runs the page jobs of WebViewActivity under Robolectric: splash, loading UI, back handling, link
 * routing, cleartext fetching, downloads, fullscreen video, the file chooser, web permissions and
 * deep links. Tests reach the activity's WebView through its shadow and call the installed
 * WebViewClient and WebChromeClient callbacks directly. They then check views, started intents,
 * toasts and bridge events. The two fakes implement the abstract WebView types, so permission and
 * chooser callbacks can be driven without a page.
 */
package com.lorradex.platformer

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Outline
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX
import android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebChromeClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.TimeUnit.SECONDS

/**
 * The origin every fake permission request reports, and the site URL the tests treat as loaded.
 */
const val WEB_PAGE = "https://example.com/"

/**
 * Records the client's answer: grant stores the granted resources and deny stores an empty array,
 * so a denial is told apart from no answer (null).
 */
class WebPermissionRequestFake(private val res: Array<String>) : PermissionRequest() {
    var answer: Array<String>? = null
    override fun getOrigin(): Uri = Uri.parse(WEB_PAGE)
    override fun getResources() = res
    override fun grant(resources: Array<String>) { answer = resources }
    override fun deny() { answer = emptyArray() }
}

/**
 * Offers one accept type, with single-file MODE_OPEN as the default mode.
 */
class FileChooserParamsFake(private val accept: String, private val mode: Int = MODE_OPEN) : WebChromeClient.FileChooserParams() {
    override fun getMode() = mode
    override fun getAcceptTypes() = arrayOf(accept)
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent()
}

/** Jobs 1-10: the page jobs, each run from WebViewActivity as launched. */
@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    /**
     * Lazy, so each test launches its own activity on first use.
     */
    private val a by lazy { launchApp().get() }
    /**
     * A getter, so it always shadows the current a.webView, even after a test replaces it.
     */
    private val web get() = shadowOf(a.webView)

    @Test
    fun startShowsTheRoundedSplashUntilThePageFinishes() {
        val icon = a.findViewById<View>(R.id.splash_icon_view)
        // getOutline fills the given Outline, which is how the corner radius is read back.
        val outline = Outline().also { icon.outlineProvider.getOutline(icon, it) }
        assertTrue(icon.outlineProvider is RoundedOutlineProvider && icon.clipToOutline)
        // The radius is 22 dp converted to pixels with the display density.
        assertEquals(22 * a.resources.displayMetrics.density, outline.radius, 0.01f)
        val splash = a.findViewById<View>(R.id.splash_view)
        // The minimum splash time counts from this start, so the splash is still visible just
        // after the page finishes and gone 2 seconds later.
        a.splashStartTime = System.currentTimeMillis()
        web.webViewClient.onPageFinished(a.webView, WebViewActivity.LOCAL_URL)
        idle()
        assertEquals(View.VISIBLE, splash.visibility)
        ShadowLooper.idleMainLooper(2, SECONDS)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun loadingUiShowsProgressRefreshesAndReportsTimeout() {
        // A URL-mode client built directly, since the installed client runs in local mode and
        // shows no progress.
        val client = PageWebViewClient(a, isUrlMode = true, isLocalMode = false)
        client.onPageStarted(a.webView, WEB_PAGE, null)
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        WebViewChromeClient(a, true, a.webViewSettings).onProgressChanged(a.webView, 60)
        assertEquals(60, a.progressBar.progress)
        // The refresh listener is a private SwipeRefreshLayout field, so reflection fetches it to
        // trigger a pull-to-refresh.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(a.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refreshing is set here so the timeout below must clear it.
        a.swipeRefreshLayout.isRefreshing = true
        assertEquals(1, web.reloadInvocations)
        // With no finish after 20 seconds, the load timeout shows its toast, hides the refresh
        // spinner and progress bar, and marks the load failed.
        ShadowLooper.idleMainLooper(20, SECONDS)
        assertEquals(a.getString(R.string.page_load_timeout), ShadowToast.getTextOfLatestToast())
        assertFalse(a.swipeRefreshLayout.isRefreshing || a.progressBar.visibility == View.VISIBLE)
        assertTrue(a.lastPageLoadFailed)
    }

    @Test
    fun backClosesTheVideoThenGoesBackThenAsksToExit() {
        var hidden = 0
        // The first back press closes the fullscreen video without going back, the second goes
        // back, and the third, with no history left, opens the exit dialog.
        web.webChromeClient.onShowCustomView(View(a)) { hidden++ }
        web.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1 to 0, hidden to web.goBackInvocations)
        a.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        a.onBackPressed()
        // Cancel keeps the activity open; confirm finishes it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_button_cancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing || a.isFinishing)
        a.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_button_confirm).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun externalLinksLeaveTheWebViewAndWebLinksStay() {
        val client = web.webViewClient
        // A same-site https link stays in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, PageRequest(WEB_PAGE + "next")))
        assertNull(shadowOf(a).nextStartedActivity)
        // A tel: link is overridden and handed to ACTION_VIEW with the link as data.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, PageRequest("tel:+4912345")))
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:+4912345", call.action to call.dataString)
    }

    @Test
    fun cleartextRequestsAreFetchedNatively() {
        // A local server on a free port replies with the request path as its body, using 404 for
        // /missing and 200 for everything else.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestURI.path.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val http = "http://127.0.0.1:${server.address.port}"
            // The proxied form carries the real http URL, URL-encoded, in the url parameter of the
            // appassets proxy address.
            val proxied = "https://appassets.androidplatform.net/__cleartext_proxy__/?url=" + URLEncoder.encode("$http/missing", "UTF-8")
            // Both a plain http subresource and a proxied URL are fetched natively, keeping the
            // status, MIME type and charset and adding Access-Control-Allow-Origin "*".
            for ((url, code, path) in listOf(Triple("$http/data", 200, "/data"), Triple(proxied, 404, "/missing"))) {
                val r = web.webViewClient.shouldInterceptRequest(a.webView, PageRequest(url, mainFrame = false))
                assertEquals(listOf(code, "text/plain", "utf-8", "*", path), listOf(r.statusCode, r.mimeType, r.encoding, r.responseHeaders["Access-Control-Allow-Origin"], r.data.readBytes().decodeToString()))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadsSaveDataLinksAndHandOverWebLinks() {
        val resolver = shadowOf(a.contentResolver)
        // Sets the id counter so the first Downloads insert lands on the Uri registered on the
        // next line.
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        // The page's own link, as the injected script hands it over (typeless link: application/json).
        a.androidApi.downloadDataUri("data:text/plain;base64,SGVsbG8=", "hello.txt", "application/json")
        // The stored row uses the data URI's own text/plain rather than the declared
        // application/json, under the Download folder.
        val result = a.awaitEvent("downloadResult")
        assertEquals("hello.txt" to true, result.getString("fileName") to result.getBoolean("success"))
        assertEquals("Hello", saved.toString())
        val row = resolver.insertStatements.last().contentValues
        assertEquals(listOf("hello.txt", "text/plain", "Download"), listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH).map { row.getAsString(it) })
        assertEquals(a.getString(R.string.download_completed, "hello.txt"), ShadowToast.getTextOfLatestToast())

        // A blob URL is not read natively: the bridge evaluates a fetch script in the page, with
        // the URL quoted as a JSON string.
        a.androidApi.downloadBlobUrl("blob:${WEB_PAGE}1", "a.json", "application/json")
        assertTrue(web.lastEvaluatedJavascript.contains("fetch(url)") && web.lastEvaluatedJavascript.contains(JSONObject.quote("blob:${WEB_PAGE}1")))

        // A web link goes to DownloadManager, and the Content-Disposition name "report" gets .pdf
        // from the MIME type.
        web.downloadListener.onDownloadStart(WEB_PAGE + "files/report", "UA", "attachment; filename=\"report\"", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals(listOf(Uri.parse(WEB_PAGE + "files/report"), "application/pdf", "report.pdf"), listOf(request.uri, request.mimeType, request.destination?.lastPathSegment))
        assertEquals(a.getString(R.string.download_started, "report.pdf"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fullscreenVideoShowsAndHides() {
        val video = View(a)
        var hidden = 0
        val content = a.findViewById<View>(R.id.main_content_container)
        // Showing the video hides the page content as INVISIBLE and attaches the video view to
        // root_layout.
        web.webChromeClient.onShowCustomView(video) { hidden++ }
        assertEquals(View.INVISIBLE, content.visibility)
        assertSame(a.findViewById(R.id.root_layout), video.parent)
        // A second video shown while one is up is refused: its callback fires at once and the
        // current view stays.
        web.webChromeClient.onShowCustomView(View(a)) { hidden++ }
        assertEquals(1 to video, hidden to a.customVideoView)
        // Hiding calls the first callback, restores the content and detaches the video.
        web.webChromeClient.onHideCustomView()
        assertEquals(listOf(2, View.VISIBLE, null), listOf(hidden, content.visibility, video.parent))
    }

    @Test
    fun fileChooserOffersTheCameraAndReturnsItsPhoto() {
        var chosen: Array<Uri>? = null
        assertTrue(web.webChromeClient.onShowFileChooser(a.webView, { chosen = it }, FileChooserParamsFake("image/*")))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The photo must be non-empty for RESULT_OK with no data to return the camera Uri.
        a.pendingWebCaptureFile!!.writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), chosen)
    }

    @Test
    fun webPermissionRequestsAreGrantedOrDenied() {
        val app = shadowOf(a.application)
        // Camera is granted and microphone denied, which decides each request below.
        app.grantPermissions(CAMERA)
        app.denyPermissions(RECORD_AUDIO)
        val video = WebPermissionRequestFake(arrayOf(RESOURCE_VIDEO_CAPTURE))
        // A video-only request needs just the granted camera, so it is granted at once.
        web.webChromeClient.onPermissionRequest(video)
        assertArrayEquals(arrayOf(RESOURCE_VIDEO_CAPTURE), video.answer)
        val drm = WebPermissionRequestFake(arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID))
        val midi = WebPermissionRequestFake(arrayOf(RESOURCE_MIDI_SYSEX))
        // Protected media id is dropped while video is kept; MIDI sysex alone leaves nothing to
        // grant, so that request is denied.
        listOf(drm, midi).forEach { web.webChromeClient.onPermissionRequest(it) }
        assertEquals(listOf(listOf(RESOURCE_VIDEO_CAPTURE), emptyList()), listOf(drm, midi).map { it.answer!!.toList() })
        val both = WebPermissionRequestFake(arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE))
        // The missing microphone permission triggers a runtime request for RECORD_AUDIO only;
        // denying it denies the whole request, not just the audio part.
        web.webChromeClient.onPermissionRequest(both)
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertArrayEquals(emptyArray(), both.answer)
        var geo: Boolean? = null
        // With the default settings, the geolocation prompt is allowed.
        web.webChromeClient.onGeolocationPermissionsShowPrompt(WEB_PAGE) { _, allow, _ -> geo = allow }
        assertEquals(true, geo)
    }

    @Test
    fun deepLinkReachesThePageOnceAfterItFinishes() {
        val link = "lorradex://level/3"
        // A launch with a VIEW intent keeps the link for getLaunchDeepLink.
        val app = Robolectric.buildActivity(WebViewActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        assertEquals(link, app.androidApi.getLaunchDeepLink())
        // Drains the launch events so only those after the page finishes are counted.
        app.events()
        val client = shadowOf(app.webView).webViewClient
        // The first finish sends one deepLink event, and a later finish sends none.
        client.onPageFinished(app.webView, WebViewActivity.LOCAL_URL)
        assertEquals(listOf(link), app.events().filter { it.first == "deepLink" }.map { it.second.getString("url") })
        client.onPageFinished(app.webView, WebViewActivity.LOCAL_URL)
        assertTrue(app.events().none { it.first == "deepLink" })
    }
}
