package com.lorradex.platformer

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** A page request as the WebView hands it to its client. */
class PageRequest(private val url: String, private val mainFrame: Boolean = true, private val method: String = "GET") : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** Starts WebViewActivity as the manifest launches it, from the shipped config. */
fun launchApp(): ActivityController<WebViewActivity> {
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    return Robolectric.buildActivity(WebViewActivity::class.java).setup()
}

fun idle() = ShadowLooper.idleMainLooper()

private val EVENT = Regex("""var eventName = ("[^"]*");\s*var payload = (.*);\n""")

/** Runs the main looper's due tasks one by one; returns the events AndroidAPI sent to the page meanwhile. */
fun WebViewActivity.events(): List<Pair<String, JSONObject>> {
    val looper = shadowOf(Looper.getMainLooper())
    val web = shadowOf(webView)
    val out = mutableListOf<Pair<String, JSONObject>>()
    var last = web.lastEvaluatedJavascript
    while (!looper.isIdle) {
        looper.runOneTask()
        val js = web.lastEvaluatedJavascript
        if (js != null && js !== last) {
            last = js
            EVENT.find(js)?.let { out += JSONObject("{\"n\":${it.groupValues[1]}}").getString("n") to JSONObject(it.groupValues[2]) }
        }
    }
    return out
}

/** Waits (also for background threads) until the page gets [name]; returns its payload. */
fun WebViewActivity.awaitEvent(name: String): JSONObject {
    repeat(500) {
        events().firstOrNull { it.first == name }?.let { return it.second }
        Thread.sleep(10)
    }
    throw AssertionError("no $name event")
}
