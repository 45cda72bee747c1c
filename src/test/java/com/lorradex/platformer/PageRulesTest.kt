/*
 * Covers the rules and branches behind the page jobs: splash clamping, progress and timeout, which
 * load errors surface, the no-internet dialog, intent: link fallbacks, proxy failure, and the
 * cleartext interceptor script run in Rhino. It also covers data-URI downloads, file chooser edge
 * cases, permission and geolocation rules, and a launch without a deep link. The url client runs
 * in URL mode over the same activity, error builds a host-lookup WebResourceError with the given
 * description, and pass advances the main looper.
 */
package com.lorradex.platformer

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.*
import org.junit.Test
import org.mozilla.javascript.Context as JsContext
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit.MILLISECONDS

/** The rules and branches the page jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PageRulesTest {
    private val a by lazy { launchApp().get() }
    private val web get() = shadowOf(a.webView)
    private val url by lazy { PageWebViewClient(a, isUrlMode = true, isLocalMode = false) }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun pass(ms: Long) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)
    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = text
    }

    @Test
    fun splashDurationIsClampedToOneToFifteenSecondsOrSkipped() {
        val splash = a.findViewById<View>(R.id.splash_view)
        // A duration of 0 seconds is raised to 1000 ms and 99 is lowered to 15000 ms; the splash
        // is visible 400 ms before that time and gone at it.
        for ((seconds, shown) in listOf(0 to 1000L, 99 to 15000L)) {
            splash.visibility = View.VISIBLE
            a.displayConfig = a.displayConfig.copy(splashDuration = seconds)
            a.splashStartTime = System.currentTimeMillis()
            web.webViewClient.onPageFinished(a.webView, WEB_PAGE)
            pass(shown - 400)
            assertEquals(View.VISIBLE, splash.visibility)
            pass(400)
            assertEquals(View.GONE, splash.visibility)
        }
        splash.visibility = View.VISIBLE
        // With hasSplash false, the splash hides at once when the page finishes.
        a.displayConfig = a.displayConfig.copy(hasSplash = false)
        web.webViewClient.onPageFinished(a.webView, WEB_PAGE)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun progressOnlyInUrlModeAndTimeoutOnlyBeforeFinish() {
        val local = web.webViewClient
        // In local mode, starting a page injects DOWNLOAD_INTERCEPTOR_SCRIPT.
        local.onPageStarted(a.webView, WebViewActivity.LOCAL_URL, null)
        assertEquals(WebViewActivityKt.DOWNLOAD_INTERCEPTOR_SCRIPT, web.lastEvaluatedJavascript)
        // Local mode never shows the progress bar, whatever the progress.
        web.webChromeClient.onProgressChanged(a.webView, 50)
        assertEquals(View.GONE, a.progressBar.visibility)
        local.onPageFinished(a.webView, WebViewActivity.LOCAL_URL)
        pass(20000)
        // Once the page has finished, running the timeout by hand neither marks a failure nor
        // shows the timeout toast.
        a.pageLoadTimeoutRunnable.run()
        assertFalse(a.lastPageLoadFailed)
        assertNotEquals(a.getString(R.string.page_load_timeout), toast())
        // With loadingIndicator off, even URL mode keeps the progress bar hidden.
        a.displayConfig = a.displayConfig.copy(loadingIndicator = false)
        url.onPageStarted(a.webView, WEB_PAGE, null)
        assertEquals(View.GONE, a.progressBar.visibility)
    }

    @Test
    fun loadErrorsOfThePageAreShownAndSubResourceErrorsAreNot() {
        val local = web.webViewClient
        // Subresource errors, network or HTTP, produce no toast.
        local.onReceivedError(a.webView, PageRequest(WEB_PAGE + "x.png", mainFrame = false), error("lost"))
        local.onReceivedHttpError(a.webView, PageRequest(WEB_PAGE + "x.png", mainFrame = false), WebResourceResponse("text/html", null, 404, "Not Found", null, null))
        assertNull(toast())
        // A main-frame error shows its description in a toast and marks the load failed.
        local.onReceivedError(a.webView, PageRequest(WEB_PAGE), error("net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(a.getString(R.string.error_page_load, "net::ERR_NAME_NOT_RESOLVED"), toast())
        assertTrue(a.lastPageLoadFailed)
        // A main-frame HTTP error shows its status code, and the splash is hidden after an error.
        local.onReceivedHttpError(a.webView, PageRequest(WEB_PAGE), WebResourceResponse("text/html", null, 503, "Unavailable", null, null))
        assertEquals(a.getString(R.string.error_server, "503"), toast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.splash_view).visibility)
    }

    @Test
    fun noInternetDialogRetriesAndClosesWhenAPageFinishesOnline() {
        // A main-frame error in URL mode opens the no-internet dialog and keeps it in
        // a.noInternetDialog.
        url.onReceivedError(a.webView, PageRequest(WEB_PAGE), error("offline"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && a.noInternetDialog === dialog)
        // The retry button dismisses the dialog and reloads once.
        dialog.findViewById<View>(R.id.ios_button_single).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(1, web.reloadInvocations)
        url.onReceivedError(a.webView, PageRequest(WEB_PAGE), error("offline"))
        url.onPageStarted(a.webView, WEB_PAGE, null)
        // A finish while the device is still offline leaves the dialog open.
        url.onPageFinished(a.webView, WEB_PAGE)
        assertTrue(a.noInternetDialog!!.isShowing)
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Giving the active network the internet capability lets the next finish close the dialog
        // and clear the field.
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        url.onPageFinished(a.webView, WEB_PAGE)
        assertNull(a.noInternetDialog)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A URL-mode start that met no network never loaded: retry loads the URL.
        a.webViewSettings = a.webViewSettings.copy(isLocalMode = false, url = WEB_PAGE)
        // A fresh WebView has nothing loaded, so retry has to load the URL rather than reload.
        a.webView = WebView(a)
        a.showNoInternetDialog()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_button_single).performClick()
        assertEquals(WEB_PAGE, shadowOf(a.webView).lastLoadedUrl)
    }

    @Test
    fun intentLinksFallBackWhenTheirAppIsMissing() {
        // Each link must be overridden; returns the activity it started, or null if none.
        fun open(link: String): Intent? {
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(a.webView, PageRequest(link)))
            return shadowOf(a).nextStartedActivity
        }
        val scan = "intent://scan/#Intent;scheme=zxing;package="
        // A missing app with browser_fallback_url starts nothing and loads the decoded fallback
        // URL in the WebView.
        assertNull(open(scan + "com.missing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffb;end"))
        assertEquals("https://example.com/fb", web.lastLoadedUrl)
        // Without a fallback, a missing app leads to its market details page.
        assertEquals("market://details?id=com.missing", open(scan + "com.missing;end")!!.dataString)
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.scanner" })
        // An installed app gets the intent rebuilt from the scheme and path, limited to that
        // package and marked BROWSABLE.
        val app = open(scan + "com.scanner;end")!!
        assertEquals(listOf("zxing://scan/", "com.scanner", true), listOf(app.dataString, app.`package`, app.hasCategory(Intent.CATEGORY_BROWSABLE)))
        // mailto: and market: links open with their data unchanged.
        for (link in listOf("mailto:a@example.com", "market://details?id=com.scanner")) assertEquals(link, open(link)!!.dataString)
    }

    @Test
    fun aFailedProxyFetchIsLeftToTheWebView() {
        // Nothing listens on port 1, so the fetch fails and null hands the request back to the
        // WebView.
        assertNull(web.webViewClient.shouldInterceptRequest(a.webView, PageRequest("http://127.0.0.1:1/closed", mainFrame = false)))
    }

    @Test
    fun theCleartextScriptProxiesParsedSourcesAndLeavesProxiedOnesAlone() {
        // A minimal DOM in JavaScript: MutationObserver captures the script's callback, and
        // Element counts writes to its src property.
        val page = """
            var window = this, observed, sets = 0;
            function MutationObserver(cb) { observed = cb; }
            MutationObserver.prototype.observe = function() {};
            var document = { readyState: 'complete', documentElement: {}, querySelectorAll: function() { return []; } };
            function Element(tag, src) {
                this.tagName = tag; this.attrs = src ? { src: src } : {};
                Object.defineProperty(this, 'src', { set: function(v) { sets++; this.attrs.src = v; } });
            }
            Element.prototype.nodeType = 1;
            Element.prototype.setAttribute = function(n, v) { this.attrs[n] = String(v); };
            Element.prototype.getAttribute = function(n) { return n in this.attrs ? this.attrs[n] : null; };
        """ + WebViewActivityKt.CLEARTEXT_INTERCEPTOR_SCRIPT + """
            var scripted = new Element('IFRAME'), parsed = new Element('IMG', 'http://example.com/a.png');
            scripted.setAttribute('src', 'http://example.com/frame');
            observed([{ type: 'childList', addedNodes: [scripted, parsed] }]);
            sets + ' ' + parsed.attrs.src;
        """
        // Rhino runs in interpreted ES6 mode, and exit in finally releases the Context entered on
        // this thread.
        val js = JsContext.enter().apply { languageVersion = JsContext.VERSION_ES6; isInterpretedMode = true }
        try {
            // Exactly one src property write occurs, and the parsed IMG ends with the proxy URL
            // holding its original URL-encoded.
            assertEquals("1 https://appassets.androidplatform.net/__cleartext_proxy__/?url=http%3A%2F%2Fexample.com%2Fa.png",
                JsContext.toString(js.evaluateString(js.initStandardObjects(), page, "page", 1, null)))
        } finally {
            JsContext.exit()
        }
    }

    @Test
    fun downloadsOfBadOrPlainDataUrisAndDataLinks() {
        // Streams for Downloads ids 1 and 2 collect the two successful saves in order, so the
        // failed one writes to neither.
        val saved = List(2) { ByteArrayOutputStream() }
        shadowOf(a.contentResolver).setNextDatabaseIdForInserts(0)
        saved.forEachIndexed { i, out -> shadowOf(a.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${i + 1}"), out) }
        // A malformed Base64 payload fails: the name gets .txt from text/plain, and a failure
        // toast is shown.
        a.androidApi.downloadDataUri("data:text/plain;base64,A===", "bad", "text/plain")
        val failed = a.awaitEvent("downloadResult")
        assertEquals("bad.txt" to false, failed.getString("fileName") to failed.getBoolean("success"))
        assertEquals(a.getString(R.string.download_failed, "bad.txt"), toast())
        // A plain data URI is percent-decoded, and with an empty MIME type the data URI's text/csv
        // gives the .csv extension.
        a.androidApi.onBlobDownloaded("data:text/csv,a%2Cb", "table", "")
        assertEquals("table.csv", a.awaitEvent("downloadResult").getString("fileName"))
        // A data: URL reaching the download listener is saved locally under its
        // Content-Disposition name.
        web.downloadListener.onDownloadStart("data:application/json,%7B%7D", "UA", "attachment; filename=\"x.json\"", "application/json", 2)
        assertEquals("x.json" to true, a.awaitEvent("downloadResult").let { it.getString("fileName") to it.getBoolean("success") })
        assertEquals(listOf("a,b", "{}"), saved.map { it.toString() })
    }

    @Test
    fun fileChooserAnswersCancelPicksAndEmptyPhotos() {
        val answers = mutableListOf<List<Uri>?>()
        // Opens the chooser in mode 1, multiple files, optionally writes the camera photo, then
        // returns the chooser intent.
        fun choose(accept: String, resultCode: Int, data: Intent?, photo: ByteArray? = null): Intent {
            assertTrue(web.webChromeClient.onShowFileChooser(a.webView, { answers += it?.toList() }, FileChooserParamsFake(accept, 1)))
            val chooser = shadowOf(a).nextStartedActivityForResult.intent
            photo?.let { a.pendingWebCaptureFile!!.writeBytes(it) }
            shadowOf(a).receiveResult(chooser, resultCode, data)
            return chooser
        }
        // Cancelling answers null and deletes the pending capture file.
        choose("image/*", Activity.RESULT_CANCELED, null, byteArrayOf(1))
        assertTrue(a.cacheDir.listFiles()!!.none { it.name.startsWith("web_capture") })
        // An empty photo also answers null.
        choose("image/*", Activity.RESULT_OK, null, byteArrayOf())
        val one = Uri.parse("content://docs/1")
        val two = Uri.parse("content://docs/2")
        // The ".pdf" accept type becomes application/pdf with multiple selection allowed, and a
        // non-image chooser offers no camera intent.
        val pdf = choose(".pdf", Activity.RESULT_OK, Intent().setData(one))
        val content = pdf.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("application/pdf", true, null), listOf(content.type, content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false), pdf.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)))
        // ClipData with two items answers with both Uris.
        choose("*/*", Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } })
        // Opening a second chooser while the first is pending answers the first with null.
        web.webChromeClient.onShowFileChooser(a.webView, { answers += it?.toList() }, FileChooserParamsFake("image/*"))
        web.webChromeClient.onShowFileChooser(a.webView, { }, FileChooserParamsFake("image/*"))
        assertEquals(listOf(null, null, listOf(one), listOf(one, two), null), answers)
    }

    @Test
    fun askedWebPermissionsGrantTheRequestAndGeolocationFollowsTheSettings() {
        val mic = WebPermissionRequestFake(arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX))
        // MIDI sysex needs no runtime permission, so only RECORD_AUDIO is asked for; once it is
        // granted, only audio capture is granted.
        web.webChromeClient.onPermissionRequest(mic)
        val asked = shadowOf(a).lastRequestedPermission
        shadowOf(a.application).grantPermissions(*asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(arrayOf(RESOURCE_AUDIO_CAPTURE), mic.answer)
        var geo: Boolean? = null
        // With geolocationEnabled false, the prompt is denied.
        WebViewChromeClient(a, false, a.webViewSettings.copy(geolocationEnabled = false)).onGeolocationPermissionsShowPrompt(WEB_PAGE) { _, allow, _ -> geo = allow }
        assertEquals(false, geo)
    }

    @Test
    fun withoutADeepLinkThePageGetsNone() {
        // Without a deep link, getLaunchDeepLink returns an empty string and no deepLink event is
        // sent.
        assertEquals("", a.androidApi.getLaunchDeepLink())
        web.webViewClient.onPageFinished(a.webView, WebViewActivity.LOCAL_URL)
        assertTrue(a.events().none { it.first == "deepLink" })
    }
}
