/*
 * Drives the WebView's page lifecycle for WebViewActivity, writing load state into the activity's
 * fields and calling its helpers. onPageStarted resets the load flags, shows progress and arms a
 * single timeout. onPageFinished or a main-frame error then settles the flags, the splash, the
 * refresh spinner and the no-internet dialog. shouldInterceptRequest serves local assets and
 * splices the interceptor scripts into HTML ones. It also routes plain-http requests, and
 * proxy-path requests on the asset host, through fetchProxyResource. Navigation decisions are
 * handed to handleExternalNavigation.
 */
package com.lorradex.platformer

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lorradex.platformer.WebViewActivityKt.CLEARTEXT_INTERCEPTOR_SCRIPT
import com.lorradex.platformer.WebViewActivityKt.DOWNLOAD_INTERCEPTOR_SCRIPT
import com.lorradex.platformer.WebViewActivityKt.PAGE_LOAD_TIMEOUT_MS

import java.io.ByteArrayInputStream

import kotlin.math.max

/**
 * isUrlMode gates the progress bar and the no-internet dialog; isLocalMode turns on asset serving
 * in shouldInterceptRequest.
 */
class PageWebViewClient(
    private val activity: WebViewActivity,
    private val isUrlMode: Boolean,
    private val isLocalMode: Boolean
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        view?.setBackgroundColor(activity.currentWebBgColor)
        // Both flags are cleared on every load, so onPageFinished and the error callbacks judge
        // only the current page.
        activity.pageLoadFinished = false
        activity.lastPageLoadFailed = false
        
        // The two interceptors are injected here and again in onPageFinished, so each load gets
        // them at both its start and its end.
        activity.injectCleartextInterceptor()
        activity.injectBlobDownloadInterceptor()
        
        // The bar appears only in URL mode with the loading indicator enabled, starting at 10;
        // otherwise it is hidden.
        if (isUrlMode && activity.displayConfig.loadingIndicator) {
            activity.progressBar.visibility = View.VISIBLE
            activity.progressBar.progress = 10
        } else {
            activity.progressBar.visibility = View.GONE
        }
        
        // Removing the runnable first keeps at most one timeout pending, even when a new page
        // starts before the last one finished; onPageFinished cancels it.
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
        activity.pageLoadHandler.postDelayed(activity.pageLoadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS)
        
        Log.d("WebViewActivity", "WebView page started: $url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The load is marked finished and the pending timeout is removed, so that runnable no
        // longer fires for this load.
        activity.pageLoadFinished = true
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
        activity.progressBar.visibility = View.GONE
        
        if (activity.displayConfig.hasSplash) {
            // The splash stays for at least splashDuration seconds, clamped to 1..15 and counted
            // from splashStartTime. For example, a duration of 3 with 1200 ms elapsed gives an
            // 1800 ms delay, while 5000 ms elapsed gives 0 and it hides at once.
            val elapsed = System.currentTimeMillis() - activity.splashStartTime
            val delayRequired = max(0L, activity.displayConfig.splashDuration.coerceIn(1, 15) * 1000L - elapsed)
            
            // Any earlier pending dismiss is removed, so repeated page finishes leave only one
            // hideSplash scheduled.
            activity.splashDismissRunnable?.let { activity.splashHandler.removeCallbacks(it) }
            activity.splashDismissRunnable = Runnable {
                activity.hideSplash()
            }
            activity.splashHandler.postDelayed(activity.splashDismissRunnable!!, delayRequired)
        } else {
            activity.hideSplash()
        }
        
        activity.swipeRefreshLayout.isRefreshing = false
        
        // The dialog is dismissed only when this load had no main-frame error and the network is
        // reported connected; otherwise it stays up.
        if (!activity.lastPageLoadFailed && activity.isNetworkConnected()) {
            if (activity.noInternetDialog?.isShowing == true) {
                activity.noInternetDialog?.dismiss()
                activity.noInternetDialog = null
            }
        }
        
        activity.emitDeepLink()
        activity.injectCleartextInterceptor()
        activity.injectBlobDownloadInterceptor()
        activity.adMobBridge?.onPageLoaded()
        Log.d("WebViewActivity", "WebView page finished: $url")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        Log.d("WebViewActivity", "WebView error on ${request?.url}: ${error?.description} (${error?.errorCode})")
        
        // Subresource failures are only logged. A main-frame failure stops the spinner and marks
        // the load failed. It then shows the no-internet dialog (URL mode with that option on) or
        // passes an error message to onPageLoadFailed.
        if (request?.isForMainFrame == true) {
            activity.swipeRefreshLayout.isRefreshing = false
            activity.lastPageLoadFailed = true
            
            if (isUrlMode && activity.displayConfig.noInternetDialog) {
                activity.showNoInternetDialog()
            } else {
                val errorMsg = activity.getString(R.string.error_page_load, error?.description ?: "")
                activity.onPageLoadFailed(errorMsg)
            }
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        Log.d("WebViewActivity", "WebView HTTP error on ${request?.url}: ${errorResponse?.statusCode}")
        
        // Only main-frame HTTP errors are reported, with the status code in the message. Unlike
        // onReceivedError this leaves lastPageLoadFailed unset, so onPageFinished can still
        // dismiss the no-internet dialog.
        if (request?.isForMainFrame == true) {
            val errorMsg = activity.getString(R.string.error_server, errorResponse?.statusCode?.toString() ?: "")
            activity.onPageLoadFailed(errorMsg)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning true stops the WebView from loading the URL itself; false lets it proceed.
        return activity.handleExternalNavigation(request?.url)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val requestUrl = request?.url ?: return super.shouldInterceptRequest(view, request)

        // In local mode the asset loader answers first; a null result falls through to the proxy
        // checks below.
        if (isLocalMode) {
            val res = activity.assetLoader?.shouldInterceptRequest(requestUrl)

            if (res != null) {
                val path = requestUrl.path ?: ""
                // A response counts as HTML by its MIME type, a .html or trailing-slash path, or
                // the bare /assets/www path, and only when it has a body to read.
                if ((res.mimeType?.contains("html", ignoreCase = true) == true ||
                            path.endsWith(".html", ignoreCase = true) ||
                            path.endsWith("/") ||
                            path == "/assets/www") && res.data != null
                ) {
                    try {
                        // use closes the asset stream once the whole body has been read into
                        // memory.
                        val originalHtml = String(res.data!!.use { it.readBytes() }, Charsets.UTF_8)
                        val interceptorScriptWrapped = "\n<script>\n$CLEARTEXT_INTERCEPTOR_SCRIPT\n$DOWNLOAD_INTERCEPTOR_SCRIPT\n</script>\n"
                        // Insert the scripts right after <head>, else wrap them in a new head after <html>, else prepend them
                        val headIndex = originalHtml.indexOf("<head>", ignoreCase = true)
                        val modifiedHtml = if (headIndex != -1) {
                            // 6 is the length of "<head>", so the scripts land just inside the
                            // opening tag. A tag written with attributes does not match and falls
                            // to the next case.
                            val insertAt = headIndex + 6
                            originalHtml.substring(0, insertAt) + interceptorScriptWrapped + originalHtml.substring(insertAt)
                        } else {
                            val htmlIndex = originalHtml.indexOf("<html>", ignoreCase = true)
                            if (htmlIndex != -1) {
                                val insertAt = htmlIndex + 6
                                originalHtml.substring(0, insertAt) + "<head>" + interceptorScriptWrapped + "</head>" +
                                        originalHtml.substring(insertAt)
                            } else {
                                interceptorScriptWrapped + originalHtml
                            }
                        }

                        val headers = res.responseHeaders?.toMutableMap() ?: mutableMapOf()
                        // The body differs from the asset, so caching is switched off for it while
                        // the other headers are kept.
                        headers["Cache-Control"] = "no-cache, no-store, must-revalidate"

                        return WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            res.statusCode.coerceAtLeast(200),
                            res.reasonPhrase ?: "OK",
                            headers,
                            ByteArrayInputStream(modifiedHtml.toByteArray(Charsets.UTF_8))
                        )
                    } catch (e: Exception) {
                        Log.e("WebViewActivity", "Failed to inject cleartext script into HTML: ${e.message}", e)
                        try {
                            // Maps the request path back to an asset under www/. For example,
                            // "/assets/www/" becomes "www/" after /assets/, then "" after
                            // stripping www/, so "www/index.html" is opened. A path without
                            // "/assets/" is kept whole by substringAfter.
                            var assetPath = path
                            assetPath = assetPath.substringAfter("/assets/")
                            assetPath = assetPath.removePrefix("www/").removePrefix("/")
                            if (assetPath.isBlank()) {
                                assetPath = "index.html"
                            }
                            val fullAssetPath = "www/$assetPath"
                            val directStream = activity.assets.open(fullAssetPath)
                            return WebResourceResponse("text/html", "UTF-8", 200, "OK", null, directStream)
                        } catch (retryEx: Exception) {
                            // If the direct open also fails, the loader's response is returned as
                            // it stands.
                            return res
                        }
                    }
                }
                // Non-HTML assets are served unchanged.
                return res
            }
        }

        val path = requestUrl.path ?: ""
        val host = requestUrl.host?.lowercase() ?: ""

        // A proxy-path request on the asset host carries its target in the url query parameter.
        // Any other http URL off that host is itself the target, while https requests are never
        // proxied here.
        val isProxyRequest = host == "appassets.androidplatform.net" && path.startsWith("/__cleartext_proxy__")
        val isRealHttp = requestUrl.scheme?.equals("http", ignoreCase = true) == true && host != "appassets.androidplatform.net"

        if (isProxyRequest || isRealHttp) {
            val targetUrlString = if (isProxyRequest) {
                requestUrl.getQueryParameter("url")
            } else {
                requestUrl.toString()
            }

            if (!targetUrlString.isNullOrBlank()) {
                val response = activity.fetchProxyResource(targetUrlString, request)
                // A null or blank target, or a null fetch result, falls back to the default
                // WebView handling.
                if (response != null) {
                    return response
                }
            }
        }

        return super.shouldInterceptRequest(view, request)
    }
}
