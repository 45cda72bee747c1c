/*
 * Launches the app once and checks how it starts. The WebView loads LOCAL_URL with the AndroidAPI
 * bridge under its interface name, the splash is visible, and the local page is served through the
 * client's request interception. NATIVE graphics mode makes the drawn window a real bitmap.
 */
package com.lorradex.platformer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start; also the README's start command, which prints what it loaded and saves its window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsFromTheShippedConfigWithSplashPageAndBridge() {
        val activity = launchApp().get()
        val web = shadowOf(activity.webView)
        assertEquals(WebViewActivity.LOCAL_URL, web.lastLoadedUrl)
        assertSame(activity.androidApi, web.getJavascriptInterface(AndroidAPI.INTERFACE_NAME))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash_view).visibility)

        // Asks the client for LOCAL_URL as the WebView would; the response body holds the page's
        // HTML.
        val page = web.webViewClient.shouldInterceptRequest(activity.webView, PageRequest(WebViewActivity.LOCAL_URL))
        val html = page.data.readBytes().decodeToString()
        // Checks the title and a marker string the served page must contain.
        assertTrue(html.contains("<title>Lorradex Platformer</title>") && html.contains("__lorraDexCleartextHooked"))

        val window = activity.window.decorView
        // Sized from the decor view after launch, so drawing it captures the whole window.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/app-window.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started WebViewActivity: mode=${if (activity.webViewSettings.isLocalMode) "local" else "url"} url=${web.lastLoadedUrl} " +
            "bridge=${AndroidAPI.INTERFACE_NAME} page=${html.length} chars, window saved to target/app-window.png")
    }
}
