/*
 * Builds a WebView shell from an encrypted JSON config asset and connects the page's native
 * requests to activity-result launchers, camera code and downloads. onCreate decrypts and parses
 * the config into DisplayConfig and WebViewSettings. It then creates the optional AdMobBridge and
 * then AndroidAPI, configures the WebView, and finally loads either the local asset page or the
 * remote URL. Native requests store a callback id in a pending field and launch a contract; the
 * matching launcher callback clears that field and replies through androidApi. Main-looper
 * handlers carry the splash dismissal and the page-load timeout, and onDestroy cancels both.
 */
package com.lorradex.platformer

import android.app.Dialog
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewAssetLoader
import com.google.android.gms.ads.AdSize
import com.lorradex.platformer.WebViewActivityKt.CLEARTEXT_INTERCEPTOR_SCRIPT
import com.lorradex.platformer.WebViewActivityKt.DOWNLOAD_INTERCEPTOR_SCRIPT
import com.lorradex.platformer.WebViewActivityKt.resolveDownloadName
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * Hosts the page: reads the encrypted config asset, shows the splash until the page finishes,
 * loads the remote URL or the local assets/www page and registers the AndroidAPI bridge.
 */
class WebViewActivity : ComponentActivity() {

    /**
     * Display and ad options read once in onCreate; the whole object is handed to AdMobBridge when
     * ads are enabled.
     */
    data class DisplayConfig(
        val loadingIndicator: Boolean,
        val hasSplash: Boolean,
        val splashDuration: Int,
        val noInternetDialog: Boolean,
        val admobEnabled: Boolean,
        val admobAppId: String,
        val admobUseTestAds: Boolean,
        val admobTestDeviceIds: List<String>,
        val admobBannerEnabled: Boolean,
        val admobBannerUnitId: String,
        val admobBannerPosition: String,
        val admobShowBannerOnStart: Boolean,
        val admobInterstitialEnabled: Boolean,
        val admobInterstitialUnitId: String,
        val admobInterstitialPageCount: Int,
        val admobInterstitialIntervalSeconds: Int,
        val admobAutoLoadInterstitial: Boolean,
        val admobRewardedEnabled: Boolean,
        val admobRewardedUnitId: String,
        val admobAutoLoadRewarded: Boolean
    ) {
        companion object {
            /**
             * Every key is optional: a missing key takes the default given here, or else false, 0
             * or an empty string from the opt* methods. So {} yields splash, loading indicator and
             * no-internet dialog on, a splashDuration of 2, banner position "bottom" and every ad
             * feature off.
             */
            fun fromJson(json: JSONObject): DisplayConfig {
                // Null when the key is missing or is not an array; the range below is then 0 until
                // 0, so testIds!! is never reached. ["A","B"] gives listOf("A","B").
                val testIds = json.optJSONArray("admobTestDeviceIds")
                return DisplayConfig(
                    loadingIndicator = json.optBoolean("loadingIndicator", true),
                    hasSplash = json.optBoolean("hasSplash", true),
                    splashDuration = json.optInt("splashDuration", 2),
                    noInternetDialog = json.optBoolean("noInternetDialog", true),
                    admobEnabled = json.optBoolean("admobEnabled"),
                    admobAppId = json.optString("admobAppId"),
                    admobUseTestAds = json.optBoolean("admobUseTestAds"),
                    admobTestDeviceIds = (0 until (testIds?.length() ?: 0)).map { testIds!!.getString(it) },
                    admobBannerEnabled = json.optBoolean("admobBannerEnabled"),
                    admobBannerUnitId = json.optString("admobBannerUnitId"),
                    admobBannerPosition = json.optString("admobBannerPosition", "bottom"),
                    admobShowBannerOnStart = json.optBoolean("admobShowBannerOnStart"),
                    admobInterstitialEnabled = json.optBoolean("admobInterstitialEnabled"),
                    admobInterstitialUnitId = json.optString("admobInterstitialUnitId"),
                    admobInterstitialPageCount = json.optInt("admobInterstitialPageCount"),
                    admobInterstitialIntervalSeconds = json.optInt("admobInterstitialIntervalSeconds"),
                    admobAutoLoadInterstitial = json.optBoolean("admobAutoLoadInterstitial"),
                    admobRewardedEnabled = json.optBoolean("admobRewardedEnabled"),
                    admobRewardedUnitId = json.optString("admobRewardedUnitId"),
                    admobAutoLoadRewarded = json.optBoolean("admobAutoLoadRewarded")
                )
            }
        }
    }

    /** [url] is loaded in URL mode; local mode serves assets/www through [assetLoader]. */
    data class WebViewSettings(val url: String, val isLocalMode: Boolean, val geolocationEnabled: Boolean) {
        companion object {
            /**
             * Only a mode of exactly "local" selects local mode; a missing, differently cased or
             * other value means URL mode.
             */
            fun fromJson(json: JSONObject) = WebViewSettings(
                url = json.optString("url"),
                isLocalMode = json.optString("mode") == "local",
                geolocationEnabled = json.optBoolean("geolocationEnabled")
            )
        }
    }

    /**
     * These lateinit fields are assigned in onCreate, and reading one earlier throws
     * UninitializedPropertyAccessException. That is why androidApi must exist before setUpWebView
     * registers it.
     */
    lateinit var displayConfig: DisplayConfig
    lateinit var webViewSettings: WebViewSettings
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var androidApi: AndroidAPI
    /**
     * Null unless admobEnabled; every use goes through ?. so the activity runs without ads.
     */
    var adMobBridge: AdMobBridge? = null
    /**
     * Set only in local mode.
     */
    var assetLoader: WebViewAssetLoader? = null
    private lateinit var splashView: View
    private lateinit var previewView: PreviewView

    /**
     * Starts white and is applied as the WebView background in setUpWebView.
     */
    var currentWebBgColor: Int = Color.WHITE
    var pageLoadFinished = false
    var lastPageLoadFailed = false
    /**
     * Main-looper handler, so the timeout runs on the UI thread where the WebView may be touched;
     * onDestroy removes it.
     */
    val pageLoadHandler = Handler(Looper.getMainLooper())
    /**
     * Carries POSTED_PAGE_LOAD_TIMEOUT, the only name runPostedTask reacts to.
     */
    val pageLoadTimeoutRunnable: Runnable = WebViewRunnable(this, POSTED_PAGE_LOAD_TIMEOUT, 0)
    val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a dismissal is pending; hideSplash and onDestroy cancel it.
     */
    var splashDismissRunnable: Runnable? = null
    /**
     * Set only when the splash is shown; it stays 0 otherwise.
     */
    var splashStartTime = 0L
    /**
     * Kept so showNoInternetDialog can refuse a second dialog and onDestroy can dismiss it.
     */
    var noInternetDialog: Dialog? = null
    /**
     * Insets.NONE until the root layout's inset listener first runs.
     */
    var systemBarInsets: Insets = Insets.NONE
    /**
     * 0 when there is no action bar or it is hidden.
     */
    val topActionBarHeight: Int
        get() = actionBar?.takeIf { it.isShowing }?.height ?: 0

    /**
     * customVideoView and customViewCallback are set together for a fullscreen video and cleared
     * together by hideCustomView.
     */
    var customVideoView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Answered once per chooser by fileChooserLauncher, with null on cancel, and then dropped.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The camera target for the chooser's capture option, kept until the chooser result decides
     * whether it is used or deleted.
     */
    var pendingWebCaptureFile: File? = null
    var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Makes emitDeepLink send the launch link at most once per activity instance.
     */
    private var deepLinkEmitted = false
    /**
     * Each pending field holds one request of its kind; starting another before the result arrives
     * replaces the stored id.
     */
    private var pendingPermissionCallbackId: String? = null
    private var pendingPermission: String? = null
    private var pendingPermissionsCallbackId: String? = null
    private var pendingPhotoCallbackId: String? = null
    private var pendingPhotoFile: File? = null
    /**
     * Callback id paired with the text to write, held in memory until the document picker returns.
     */
    private var pendingFileWrite: Pair<String, String>? = null
    private var pendingPickCallbackId: String? = null
    /**
     * Kept so stopCameraPreview can unbind just the preview use case.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraPreview: Preview? = null

    /**
     * A non-OK result gives null; otherwise the answer is every clipData item, then the single
     * data URI, then the capture file through FileProvider if the camera wrote bytes to it.
     * Example: a photo taken in the chooser has null data and a 52000-byte file, so one content
     * URI is returned.
     */
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val capture = pendingWebCaptureFile
        // Cleared first so a later chooser never sees this run's file.
        pendingWebCaptureFile = null
        val data = result.data
        // A picked file comes back in the data; with none, a photo the camera wrote is the answer.
        val uris = if (result.resultCode != RESULT_OK) null else data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
            ?: data?.data?.let { arrayOf(it) }
            ?: capture?.takeIf { it.length() > 0 }?.let { arrayOf(fileUri(it)) }
        // With no answer, the unused or empty capture file is removed from the cache.
        if (uris == null) capture?.delete()
        // Null tells the WebView the chooser was cancelled; the callback is then dropped for the
        // next chooser.
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    val webPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val request = pendingWebPermissionRequest ?: return@registerForActivityResult
        pendingWebPermissionRequest = null
        // Grants only if at least one permission was asked and all came back true. An empty map,
        // as from an interrupted request, or any refusal denies the whole request; for example
        // CAMERA true and RECORD_AUDIO false means deny.
        if (results.isNotEmpty() && results.values.all { it }) request.grant(WebViewChromeClient.grantableResources(request)) else request.deny()
    }

    /**
     * Without a pending id the result is ignored.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val callbackId = pendingPermissionCallbackId ?: return@registerForActivityResult
        // Replies before clearing, so the permission name is still at hand for the reply.
        androidApi.onPermissionResult(callbackId, pendingPermission ?: "", granted)
        pendingPermissionCallbackId = null
        pendingPermission = null
    }

    /**
     * Passes the full permission-to-granted map to androidApi.
     */
    private val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val callbackId = pendingPermissionsCallbackId ?: return@registerForActivityResult
        pendingPermissionsCallbackId = null
        androidApi.onPermissionsResult(callbackId, results)
    }

    /**
     * The length check below also covers a camera app that reports success without writing
     * anything.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val callbackId = pendingPhotoCallbackId ?: return@registerForActivityResult
        val file = pendingPhotoFile
        pendingPhotoCallbackId = null
        pendingPhotoFile = null
        // Both the flag and some content are required; anything else counts as cancelled and the
        // file is removed.
        if (saved && file != null && file.length() > 0) {
            deliverPhotoFile(callbackId, file)
        } else {
            file?.delete()
            androidApi.onCameraResult(callbackId, false, null, "cancelled")
        }
    }

    private val createFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val (callbackId, content) = pendingFileWrite ?: return@registerForActivityResult
        pendingFileWrite = null
        val uri = result.data?.data
        if (result.resultCode != RESULT_OK || uri == null) {
            androidApi.onFileWritten(callbackId, false, "cancelled")
            return@registerForActivityResult
        }
        try {
            // Writes the text as UTF-8. A null stream trips !!, and like any write error it is
            // reported with the exception message, or "write_failed" when that is null.
            contentResolver.openOutputStream(uri)!!.use { it.write(content.toByteArray()) }
            androidApi.onFileWritten(callbackId, true, null)
        } catch (e: Exception) {
            androidApi.onFileWritten(callbackId, false, e.message ?: "write_failed")
        }
    }

    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callbackId = pendingPickCallbackId ?: return@registerForActivityResult
        pendingPickCallbackId = null
        val uri = result.data?.data
        if (result.resultCode != RESULT_OK || uri == null) {
            androidApi.onFilePicked(callbackId, null, "cancelled")
            return@registerForActivityResult
        }
        try {
            // Reads the whole document into memory as UTF-8 text.
            val content = contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            androidApi.onFilePicked(callbackId, content, null)
        } catch (e: Exception) {
            androidApi.onFilePicked(callbackId, null, e.message ?: "read_failed")
        }
    }

    /**
     * Order matters: the config comes before any view work, the bridge before the AndroidAPI that
     * receives it, AndroidAPI before setUpWebView registers it, and loadContent runs last once the
     * clients are in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Text that is not valid JSON after decryption throws JSONException out of onCreate.
        val config = JSONObject(String(ConfigCrypto.INSTANCE.decryptConfig(assets.open(CONFIG_ASSET)), Charsets.UTF_8))
        displayConfig = DisplayConfig.fromJson(config)
        webViewSettings = WebViewSettings.fromJson(config)
        setContentView(R.layout.activity_webview)
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        splashView = findViewById(R.id.splash_view)
        previewView = findViewById(R.id.preview_view)

        if (displayConfig.hasSplash) {
            splashStartTime = System.currentTimeMillis()
            findViewById<ImageView>(R.id.splash_icon_view).apply {
                // Rounds the icon's corners by 22 dp in pixels, e.g. 22 × 3.0 density = 66 px.
                outlineProvider = RoundedOutlineProvider(SPLASH_ICON_RADIUS_DP * resources.displayMetrics.density)
                clipToOutline = true
            }
        } else {
            splashView.visibility = View.GONE
        }

        // Each inset pass stores the system-bar insets and re-lays the ad banner; returning the
        // insets unchanged leaves them for child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout)) { _, insets ->
            systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            adMobBridge?.updateBannerMargins()
            insets
        }

        if (displayConfig.admobEnabled) {
            // The lambda reads androidApi only when an event fires, and by then the next line has
            // assigned it.
            adMobBridge = AdMobBridge(this, displayConfig) { event, data -> androidApi.emit(event, data) }
        }
        androidApi = AndroidAPI(this, adMobBridge = adMobBridge)
        setUpWebView(webViewSettings)

        // API 33+ uses the dispatcher callback; older versions reach handleBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                ApiCompat.toBackCallback(OnBackInvokedCallback { handleBack() })
            )
        }
        loadContent()
    }

    /**
     * JavaScript must be on for page scripts to reach the AndroidAPI bridge; media may start
     * playing without a tap.
     */
    private fun setUpWebView(settings: WebViewSettings) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.setGeolocationEnabled(settings.geolocationEnabled)
        webView.setBackgroundColor(currentWebBgColor)
        if (settings.isLocalMode) {
            assetLoader = WebViewAssetLoader.Builder()
                .setDomain(LOCAL_HOST)
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
                .build()
        }
        // Registered before the first load so the interface is present on that first page.
        webView.addJavascriptInterface(androidApi, AndroidAPI.INTERFACE_NAME)
        webView.webViewClient = PageWebViewClient(this, !settings.isLocalMode, settings.isLocalMode)
        webView.webChromeClient = WebViewChromeClient(this, !settings.isLocalMode, settings)
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // blob: and data: URLs exist only inside the page, and DownloadManager fetches only
            // over http(s), so these go back through the page via androidApi.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                androidApi.downloadBlobUrl(url, name, mimeType ?: "")
            } else {
                downloadWithManager(url, userAgent, resolveDownloadName(name, mimeType), mimeType)
            }
        }
        // Pull-to-refresh reloads the current page; onPageLoadFailed stops the spinner if that
        // reload fails.
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
    }

    /**
     * Local mode never checks connectivity because its page comes from assets. In URL mode the
     * no-internet dialog replaces the load when it is enabled and the device is offline.
     */
    private fun loadContent() {
        when {
            webViewSettings.isLocalMode -> webView.loadUrl(LOCAL_URL)
            displayConfig.noInternetDialog && !isNetworkConnected() -> showNoInternetDialog()
            else -> webView.loadUrl(webViewSettings.url)
        }
    }

    /**
     * Delegates to androidApi so the activity and the page share one connectivity check.
     */
    fun isNetworkConnected(): Boolean = androidApi.isOnline()

    fun showNoInternetDialog() {
        // Prevents stacking dialogs on repeated calls.
        if (noInternetDialog?.isShowing == true) return
        // Hides the splash so it does not stay up behind the dialog.
        hideSplash()
        // The retry action clears the field first, so a retry while still offline can open a fresh
        // dialog through loadContent.
        noInternetDialog = IosDialogHelper.INSTANCE.showNoInternet(this) {
            noInternetDialog?.dismiss()
            noInternetDialog = null
            // A null url means nothing has loaded yet, so the full loadContent path runs again;
            // otherwise the current page reloads.
            if (webView.url == null) loadContent() else webView.reload()
        }
    }

    /**
     * Leaves the screen usable after a failure: splash gone, progress bar hidden, refresh spinner
     * stopped and the message shown as a long toast.
     */
    fun onPageLoadFailed(message: String) {
        Log.w(TAG, "Page load failed: $message")
        hideSplash()
        progressBar.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun onPageLoadTimeout() {
        // A timeout firing after a finished load does nothing.
        if (pageLoadFinished) return
        // Marks the load as failed, stops it, and reports the timeout text through
        // onPageLoadFailed.
        lastPageLoadFailed = true
        webView.stopLoading()
        onPageLoadFailed(getString(R.string.page_load_timeout))
    }

    fun hideSplash() {
        // Cancels a pending dismissal so it cannot run later; repeated calls only hide an already
        // hidden view.
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        splashDismissRunnable = null
        splashView.visibility = View.GONE
    }

    fun injectCleartextInterceptor() {
        // Both injectors run their script in the currently loaded document with no result
        // callback, so each new page needs a fresh injection.
        webView.evaluateJavascript(CLEARTEXT_INTERCEPTOR_SCRIPT, null)
    }

    fun injectBlobDownloadInterceptor() {
        webView.evaluateJavascript(DOWNLOAD_INTERCEPTOR_SCRIPT, null)
    }

    fun getLaunchDeepLink(): String? = intent?.dataString

    /** Sends the launch deep link to the page once, after the first page has finished. */
    fun emitDeepLink() {
        // The link is the launch intent's data string; with no link nothing is sent and the flag
        // stays unset.
        val link = getLaunchDeepLink() ?: return
        if (deepLinkEmitted) return
        deepLinkEmitted = true
        androidApi.emit("deepLink", JSONObject().put("url", link))
    }

    /** Returns true when the URL is not loaded as is: it went to another app, to its browser_fallback_url, or had no app to go to. */
    fun handleExternalNavigation(uri: Uri?): Boolean {
        // Lowercased so "HTTPS" or "Intent" also match; a null uri or one with no scheme is left
        // to the WebView.
        val scheme = uri?.scheme?.lowercase() ?: return false
        if (scheme in WEB_SCHEMES) return false
        try {
            if (scheme == "intent") {
                // URI_INTENT_SCHEME parses intent: URLs; a malformed one throws, and the catch
                // below handles it.
                val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                val pkg = intent.`package`
                if (pkg != null && !isPackageInstalled(pkg)) {
                    val fallback = intent.getStringExtra("browser_fallback_url")
                    if (fallback != null) {
                        webView.loadUrl(fallback)
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
                    }
                    return true
                }
                // Clearing component and selector and adding BROWSABLE means the system resolves
                // only activities that accept browser links, never a component named in the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                startActivity(intent)
            } else {
                // Other schemes such as tel: go to whichever app handles ACTION_VIEW.
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } catch (e: Exception) {
            // A missing handler or a parse error is only logged. The method still returns true, so
            // the WebView does not try to load the scheme.
            Log.w(TAG, "No app opens $uri", e)
        }
        return true
    }

    /**
     * API 33+ needs the PackageInfoFlags overload, reached through the two helpers. Only
     * NameNotFoundException means not installed; other exceptions reach the caller.
     */
    private fun isPackageInstalled(packageName: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageInfoLookup.requirePackageInfo(packageManager, packageName, ApiCompat.emptyPackageInfoFlags())
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** Fetches an http:// resource natively for the WebView; null lets the WebView load it itself. */
    fun fetchProxyResource(targetUrl: String, request: WebResourceRequest?): WebResourceResponse? = try {
        // Copies the intercepted request's method and headers; a null request means GET with no
        // headers. No request body is sent.
        val conn = URL(targetUrl).openConnection() as HttpURLConnection
        conn.requestMethod = request?.method ?: "GET"
        request?.requestHeaders?.forEach { (name, value) -> conn.setRequestProperty(name, value) }
        // 15 s to connect and 30 s to read; a timeout throws and the method returns null.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        val code = conn.responseCode
        // Status 400 or above reads errorStream, which may be null; an empty stream is then used
        // so the WebView still gets the error status.
        val stream = if (code >= 400) conn.errorStream ?: ByteArrayInputStream(ByteArray(0)) else conn.inputStream
        val contentType = conn.contentType ?: "application/octet-stream"
        // headerFields holds the status line under a null key, which is dropped here; repeated
        // headers are joined with commas.
        val headers = conn.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }.toMutableMap()
        // A wildcard CORS header lets page scripts read the response.
        headers["Access-Control-Allow-Origin"] = "*"
        // "text/html; charset=utf-8" gives MIME "text/html" and encoding "utf-8"; without charset=
        // the encoding is null. The constructor rejects 3xx codes and empty reason phrases, and
        // that throw also ends in null.
        WebResourceResponse(
            contentType.substringBefore(';').trim(),
            contentType.substringAfter("charset=", "").trim().ifEmpty { null },
            code,
            conn.responseMessage ?: "OK",
            headers,
            stream
        )
    } catch (e: Exception) {
        Log.w(TAG, "Proxy fetch of $targetUrl failed", e)
        null
    }

    /** Saves a data: URI under resolveDownloadName in Downloads and reports it to the page. */
    fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
        // Everything before the first comma, e.g. "data:image/png;base64"; with no comma it is the
        // whole string.
        val header = dataUri.substringBefore(',')
        // The data URI's own type wins; the page's type (the script defaults it to JSON) fills in for a typeless URI.
        val type = header.removePrefix("data:").substringBefore(';').ifBlank { mimeType }
        val name = resolveDownloadName(fileName, type)
        try {
            val payload = dataUri.substringAfter(',', "")
            // A ";base64" payload is Base64-decoded, and bad Base64 throws into the catch. Any
            // other payload is percent-decoded and encoded as UTF-8. A URI with no comma has an
            // empty payload and saves an empty file.
            val bytes = if (header.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT) else Uri.decode(payload).toByteArray()
            // On API 29+ the file goes through MediaStore into Downloads with no file path; older
            // versions write straight into the public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, type)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("Failed to create Downloads entry")
                contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            } else {
                @Suppress("DEPRECATION")
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).writeBytes(bytes)
            }
            // Success and failure both reach the page and a toast.
            androidApi.onDownloadResult(name, true, null)
            toast(getString(R.string.download_completed, name))
        } catch (e: Exception) {
            Log.e(TAG, "Download of $name failed", e)
            androidApi.onDownloadResult(name, false, e.message ?: "download_failed")
            toast(getString(R.string.download_failed, name))
        }
    }

    /**
     * The WebView's cookies for the URL are added, so a download tied to the page's session can
     * authenticate. A non-http(s) URL makes the Request constructor throw, which is reported as a
     * failure. On success only a "started" toast is shown and the page is not told.
     */
    private fun downloadWithManager(url: String, userAgent: String?, name: String, mimeType: String?) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast(getString(R.string.download_started, name))
        } catch (e: Exception) {
            Log.e(TAG, "Download of $url failed", e)
            androidApi.onDownloadResult(name, false, e.message ?: "download_failed")
            toast(getString(R.string.download_failed, name))
        }
    }

    /**
     * runOnUiThread lets download code on any thread show the toast.
     */
    private fun toast(text: String) = runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }

    /**
     * The authority must match a FileProvider declared as <package>.fileprovider; a file outside
     * its configured paths throws IllegalArgumentException.
     */
    private fun fileUri(file: File): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)

    /** A file in the cache for the chooser's camera option; null drops that option. */
    fun prepareWebCaptureUri(): Uri? = try {
        // The file is only named here. The camera app creates it, and fileChooserLauncher uses it
        // or deletes it depending on its length.
        val file = File(cacheDir, "web_capture_${System.currentTimeMillis()}.jpg")
        pendingWebCaptureFile = file
        fileUri(file)
    } catch (e: Exception) {
        Log.w(TAG, "No capture file for the file chooser", e)
        pendingWebCaptureFile = null
        null
    }

    fun hideCustomView() {
        // Does nothing when no fullscreen view is showing.
        val view = customVideoView ?: return
        // Undoes fullscreen by removing the video view, showing the page again and bringing back
        // the system bars, then tells the WebView through onCustomViewHidden.
        findViewById<FrameLayout>(R.id.root_layout).removeView(view)
        findViewById<View>(R.id.main_content_container).visibility = View.VISIBLE
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        customViewCallback?.onCustomViewHidden()
        customVideoView = null
        customViewCallback = null
    }

    /** A fullscreen video closes first, then the web history goes back, else the app asks to exit. */
    private fun handleBack() {
        when {
            customVideoView != null -> hideCustomView()
            webView.canGoBack() -> webView.goBack()
            else -> IosDialogHelper.INSTANCE.showExitConfirmation(this) {
                // The activity closes only after the user confirms.
                finish()
            }
        }
    }

    @Deprecated("Back before API 33; later versions use the registered OnBackInvokedCallback.")
    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Stores the name and id before launching, because the launcher reads both when the result
     * arrives.
     */
    fun requestPermission(permission: String, callbackId: String) {
        pendingPermission = permission
        pendingPermissionCallbackId = callbackId
        permissionLauncher.launch(permission)
    }

    fun requestPermissions(permissions: Array<String>, callbackId: String) {
        pendingPermissionsCallbackId = callbackId
        permissionsLauncher.launch(permissions)
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user choose the location; fileName is only the suggested
     * title.
     */
    fun createFile(fileName: String, mimeType: String, content: String, callbackId: String) {
        pendingFileWrite = callbackId to content
        createFileLauncher.launch(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType).putExtra(Intent.EXTRA_TITLE, fileName)
        )
    }

    fun pickFile(mimeType: String, callbackId: String) {
        pendingPickCallbackId = callbackId
        pickFileLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType))
    }

    /** The back camera goes through the camera app; the front one through CameraX. */
    fun capturePhoto(callbackId: String, useFrontCamera: Boolean) {
        if (useFrontCamera) {
            captureFrontPhoto(callbackId)
            return
        }
        try {
            // The camera app writes into this cache file through its FileProvider URI.
            val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
            val uri = fileUri(file)
            // Pending state is set before the launch so the result callback can find it.
            pendingPhotoCallbackId = callbackId
            pendingPhotoFile = file
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            pendingPhotoCallbackId = null
            pendingPhotoFile = null
            androidApi.onCameraResult(callbackId, false, null, e.message ?: "camera_unavailable")
        }
    }

    private fun captureFrontPhoto(callbackId: String) {
        // The listener runs on the main executor, which CameraX binding requires.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // The holder gives the catch block and FrontCaptureCallback the same reference. If
            // getting the provider failed, it is still empty and unbindCamera receives null.
            val provider = Ref.ObjectRef<ProcessCameraProvider>()
            try {
                provider.element = future.get()
                val capture = ImageCapture.Builder().build()
                // Binds ImageCapture with the front camera to this activity's lifecycle.
                provider.element.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, capture)
                val file = File(cacheDir, "front_${System.currentTimeMillis()}.jpg")
                capture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    ContextCompat.getMainExecutor(this),
                    FrontCaptureCallback(this, provider, callbackId, file)
                )
            } catch (e: Exception) {
                Log.e(TAG, "Front camera unavailable", e)
                // Releases any bound camera and posts the failure reply to the UI thread through
                // WebViewRunnable mode 1.
                unbindCamera(provider.element)
                runOnUiThread(WebViewRunnable(this, callbackId, 1))
            }
        }, ContextCompat.getMainExecutor(this))
    }

    fun unbindCamera(provider: ProcessCameraProvider?) {
        // unbindAll releases every use case bound to the provider, including a preview started by
        // startCameraPreview.
        runOnUiThread { provider?.unbindAll() }
    }

    fun deliverPhotoFile(callbackId: String, file: File) {
        try {
            // NO_WRAP keeps the Base64 free of line breaks. Every 3 bytes become 4 characters, so
            // a 300 KB photo is sent as about 400 KB of text.
            androidApi.onCameraResult(callbackId, true, Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
        } catch (e: Exception) {
            androidApi.onCameraResult(callbackId, false, null, e.message ?: "read_failed")
        } finally {
            // The cache file is deleted whether or not reading succeeded.
            file.delete()
        }
    }

    fun startCameraPreview() {
        // Only checks the camera permission and never asks for it; a missing grant is reported as
        // permission_denied.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            androidApi.onCameraPreviewResult(false, false, "permission_denied")
            return
        }
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // Shows the back camera in previewView, tied to the activity lifecycle; the
                // provider and preview are kept for stopCameraPreview.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
                cameraProvider = provider
                cameraPreview = preview
                previewView.visibility = View.VISIBLE
                androidApi.onCameraPreviewResult(true, true, null)
            } catch (e: Exception) {
                Log.e(TAG, "Camera preview failed", e)
                androidApi.onCameraPreviewResult(false, false, e.message ?: "preview_failed")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    fun stopCameraPreview() {
        // Unbinds only the preview use case. It reports stopped even when no preview was running.
        cameraPreview?.let { cameraProvider?.unbind(it) }
        cameraPreview = null
        previewView.visibility = View.GONE
        androidApi.onCameraPreviewResult(true, false, null)
    }

    /** Keeps the page clear of a shown banner by padding the content on the banner's side. */
    fun updateBannerPadding(show: Boolean, top: Boolean) {
        // The 50 dp standard banner height in pixels, e.g. 50 × 2.625 density = 131 px; hiding
        // gives 0, which clears the padding.
        val height = if (show) (AdSize.BANNER.height * resources.displayMetrics.density).toInt() else 0
        // Pads only the banner's side and zeroes the other, so a change of position moves the
        // space.
        findViewById<View>(R.id.main_content_container).setPadding(0, if (top) height else 0, 0, if (top) 0 else height)
    }

    override fun onResume() {
        super.onResume()
        // The bridge resumes after the activity and pauses before it.
        adMobBridge?.onResume()
    }

    override fun onPause() {
        adMobBridge?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        adMobBridge?.destroy()
        // Removing pending callbacks keeps the timeout and splash dismissal from running on a
        // destroyed activity, and dismissing the dialog keeps its window from leaking.
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        noInternetDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WebViewActivity"
        /**
         * The asset written by EncryptConfig and decrypted in onCreate.
         */
        const val CONFIG_ASSET = "app_config.enc"
        const val LOCAL_HOST = "appassets.androidplatform.net"
        /**
         * The /assets/ handler matches this path and serves the asset www/index.html.
         */
        const val LOCAL_URL = "https://$LOCAL_HOST/assets/www/index.html"
        private const val POSTED_PAGE_LOAD_TIMEOUT = "pageLoadTimeout"
        private const val SPLASH_ICON_RADIUS_DP = 22f
        /**
         * Compared against the lowercased scheme; any scheme not listed is treated as external.
         */
        private val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript", "file")

        /** Runs a task that the activity posted under [name] (WebViewRunnable mode 0). */
        @JvmStatic
        fun runPostedTask(activity: WebViewActivity, name: String) {
            // Any other name is ignored.
            if (name == POSTED_PAGE_LOAD_TIMEOUT) activity.onPageLoadTimeout()
        }

        /** Tells the page that a front-camera capture could not start (WebViewRunnable's other mode). */
        @JvmStatic
        fun deliverFrontCaptureUnavailable(activity: WebViewActivity, callbackId: String) {
            activity.androidApi.onCameraResult(callbackId, false, null, "front_camera_unavailable")
        }
    }
}
