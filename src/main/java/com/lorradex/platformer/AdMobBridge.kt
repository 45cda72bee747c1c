/*
 * Bridges the Google Mobile Ads SDK to a web page hosted by WebViewActivity, so the page can load
 * and show banner, interstitial and rewarded ads and be told what happened. Outcomes go back
 * through the emit callback as an event name plus a JSONObject payload, such as adLoaded,
 * adFailedToLoad, adDismissed or rewardEarned. Construction initializes the SDK and preloads each
 * ad type that resolves to a unit ID. After that, loads and shows are started by public calls, by
 * onPageLoaded counting, or by a repeating timer on the main looper. Loaded ads live in nullable
 * fields that act as ready flags: they are set on load and cleared on dismiss, failure or destroy.
 * Almost every view or SDK action is posted to the main thread, so these fields change in posting
 * order.
 */
package com.lorradex.platformer

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import org.json.JSONObject

/**
 * Reads its settings from config on every call rather than caching them, so unit IDs, intervals
 * and enable flags are looked up afresh each time.
 */
class AdMobBridge(
    private val activity: WebViewActivity,
    private val config: WebViewActivity.DisplayConfig,
    private val emit: (String, JSONObject) -> Unit
) {
    private val TAG = "AdMobBridge"
    /**
     * Backs runOnUiThread and the auto-show timer. Since both share this one handler, posted
     * blocks and timer ticks run in the order they were queued.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null from the moment loadBanner builds the view, before the ad request finishes.
     * isBannerLoaded therefore means a banner view exists, not that an ad has arrived.
     */
    private var bannerAdView: AdView? = null
    /**
     * Non-null only between a successful load and the ad's dismissal or show failure.
     * showInterstitial and onPageLoaded treat it as the "ready to show" flag.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null

    /**
     * Always holds exactly "top" or "bottom". The attach, margin and padding code only tests it
     * against "top".
     */
    private var bannerPosition: String = "bottom"
    /**
     * Starts at 0, so the first frequency check passes whatever the interval is. It is updated
     * only when an interstitial is really shown.
     */
    private var lastInterstitialShowTime: Long = 0L
    private var pageLoadCounter: Int = 0

    /**
     * Kept as one instance so removeCallbacks can cancel the exact runnable that postDelayed
     * queued.
     */
    private val autoShowRunnable = Runnable { autoShowInterstitialTick() }

    /**
     * Does nothing unless isEnabled is true. Any exception thrown during setup is reported as
     * adInitFailed instead of escaping the constructor.
     */
    init {
        if (isEnabled()) {
            try {
                val testIds = config.admobTestDeviceIds
                // The request configuration is set before initialize and before any load below, so
                // every request made here is covered by the test device list.
                if (testIds.isNotEmpty()) {
                    val requestConfiguration = RequestConfiguration.Builder()
                        .setTestDeviceIds(testIds)
                        .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }

                MobileAds.initialize(activity) { status ->
                    val statusMap = status.adapterStatusMap
                    // Counts adapters whose state is anything other than READY. For example, 3
                    // adapters with 1 not ready emit success=false, adapterCount=3,
                    // notInitialized=1 and an error field.
                    val notInitialized = statusMap.values.count {
                        it.initializationState != com.google.android.gms.ads.initialization.AdapterStatus.State.READY
                    }
                    val json = JSONObject()
                    json.put("success", notInitialized == 0)
                    json.put("adapterCount", statusMap.size)
                    json.put("notInitialized", notInitialized)
                    if (notInitialized > 0) json.put("error", "adapter_not_initialized")
                    emit("admobInitialized", json)
                }

                // loadBanner posts its block before showBanner posts its own. The handler runs
                // them in order, so bannerAdView is already set when showBanner's block runs and
                // the banner is attached.
                val bannerId = getBannerId()
                if (bannerId != null) {
                    loadBanner(bannerId, config.admobBannerPosition)
                    if (config.admobShowBannerOnStart) {
                        showBanner()
                    }
                }

                val interstitialId = getInterstitialId()
                if (interstitialId != null) {
                    loadInterstitial(interstitialId)
                    // The first auto-show tick is scheduled only when an interstitial unit ID
                    // exists.
                    scheduleAutoShowInterstitial()
                }

                val rewardedId = getRewardedId()
                if (rewardedId != null) {
                    loadRewarded(rewardedId)
                }
            } catch (e: Throwable) {
                // Falls back to the exception's class name when it has no message, so the error
                // field is never null.
                Log.e(TAG, "Ad initialization failed", e)
                val json = JSONObject()
                json.put("error", e.message ?: e.javaClass.simpleName)
                emit("adInitFailed", json)
            }
        }
    }

    // --- Public API ---

    fun isInterstitialLoaded(): Boolean = interstitialAd != null
    fun isRewardedLoaded(): Boolean = rewardedAd != null
    fun isBannerLoaded(): Boolean = bannerAdView != null

    /**
     * Test ads need no app ID. Otherwise a non-blank app ID is required along with the master
     * enable flag.
     */
    fun isEnabled(): Boolean {
        return config.admobEnabled && (config.admobUseTestAds || config.admobAppId.isNotBlank())
    }

    /**
     * Order of precedence: the master switch, then test mode with a fixed built-in ID, then the
     * configured unit ID with whitespace trimmed, then the built-in ID if only the banner flag is
     * set. The interstitial and rewarded resolvers below follow the same pattern.
     */
    fun getBannerId(): String? = when {
        !config.admobEnabled -> null
        config.admobUseTestAds -> "ca-app-pub-3940256099942544/6300978111"
        config.admobBannerUnitId.isNotBlank() -> config.admobBannerUnitId.trim()
        config.admobBannerEnabled -> "ca-app-pub-3940256099942544/6300978111"
        else -> null
    }

    fun getInterstitialId(): String? = when {
        !config.admobEnabled -> null
        config.admobUseTestAds -> "ca-app-pub-3940256099942544/1033173712"
        config.admobInterstitialUnitId.isNotBlank() -> config.admobInterstitialUnitId.trim()
        config.admobInterstitialEnabled -> "ca-app-pub-3940256099942544/1033173712"
        else -> null
    }

    fun getRewardedId(): String? = when {
        !config.admobEnabled -> null
        config.admobUseTestAds -> "ca-app-pub-3940256099942544/5224354917"
        config.admobRewardedUnitId.isNotBlank() -> config.admobRewardedUnitId.trim()
        config.admobRewardedEnabled -> "ca-app-pub-3940256099942544/5224354917"
        else -> null
    }

    /**
     * Any existing banner is destroyed first, so at most one AdView is held. The new view is
     * stored but not attached here; showBanner attaches it.
     */
    fun loadBanner(adUnitId: String, position: String) {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "banner")
            return
        }
        runOnUiThread {
            removeBanner()
            // Unknown positions fall back to the configured one, normalized to "top"/"bottom"
            bannerPosition = if (position == "top" || (position != "bottom" && config.admobBannerPosition == "top")) "top" else "bottom"

            val adView = AdView(activity).apply {
                this.adUnitId = adUnitId
                setAdSize(AdSize.BANNER)
            }
            bannerAdView = adView

            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    emit("adLoaded", adEventJson("banner", adUnitId))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    val json = adEventJson("banner", adUnitId)
                    json.put("code", error.code)
                    json.put("message", error.message)
                    emit("adFailedToLoad", json)
                }
            }

            // Load results arrive through the listener above. A failure still leaves bannerAdView
            // set.
            adView.loadAd(buildAdRequest())
        }
    }

    /**
     * When no banner view exists yet, this only starts a load and returns. The banner appears on a
     * later showBanner call, once bannerAdView is set.
     */
    fun showBanner() {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.", "banner")
            return
        }
        runOnUiThread {
            val adView = bannerAdView ?: run {
                val bannerId = getBannerId()
                if (bannerId != null) {
                    loadBanner(bannerId, bannerPosition)
                } else {
                    emitAdError("adFailedToLoad", "Banner ad is not enabled in Project Settings.", "banner")
                }
                return@runOnUiThread
            }
            // Prefers the activity's content frame. If that lookup fails, it uses the webview's
            // parent when that parent is a FrameLayout. If neither is found, the banner is made
            // visible but never attached.
            val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
                ?: activity.findViewById<View>(R.id.webview)?.let { it.parent as? FrameLayout }
            rootView?.let { attachBanner(it, adView) }
            adView.visibility = View.VISIBLE
            // Runs even when attachBanner returned early because the view already had a parent, so
            // padding is restored after a hideBanner.
            activity.updateBannerPadding(show = true, top = bannerPosition == "top")
        }
    }

    /**
     * Only hides the view and clears padding. The AdView stays attached and loaded, so showBanner
     * can show it again without a new request.
     */
    fun hideBanner() {
        runOnUiThread {
            bannerAdView?.visibility = View.GONE
            activity.updateBannerPadding(show = false, top = bannerPosition == "top")
        }
    }

    /**
     * Compares case-insensitively, unlike loadBanner, and maps any non-"top" value to "bottom".
     */
    fun setBannerPosition(position: String) {
        runOnUiThread {
            val newPos = if (position.equals("top", ignoreCase = true)) "top" else "bottom"
            if (bannerPosition == newPos) return@runOnUiThread
            bannerPosition = newPos
            val adView = bannerAdView ?: return@runOnUiThread
            // If the banner was never attached, only the stored position changes. It takes effect
            // when showBanner attaches the view.
            val parent = adView.parent as? FrameLayout ?: return@runOnUiThread
            parent.removeView(adView)
            attachBanner(parent, adView)
        }
    }

    /**
     * Does not clear an ad already held. A successful load replaces interstitialAd, and a failed
     * load clears it.
     */
    fun loadInterstitial(adUnitId: String) {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "interstitial")
            return
        }
        runOnUiThread {
            InterstitialAd.load(activity, adUnitId, buildAdRequest(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The full-screen callback is attached before the ad can be shown, so
                    // dismissal and failure can reset this field and trigger a reload.
                    interstitialAd = ad
                    ad.fullScreenContentCallback = fullScreenCallback("interstitial", adUnitId)
                    emit("adLoaded", adEventJson("interstitial", adUnitId))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    val json = adEventJson("interstitial", adUnitId)
                    json.put("code", error.code)
                    json.put("message", error.message)
                    emit("adFailedToLoad", json)
                }
            })
        }
    }

    /**
     * The enable check and frequency cap run on the caller's thread. The choice of what to do is
     * made later, inside the posted block.
     */
    fun showInterstitial() {
        if (!isEnabled()) {
            emitAdError("adFailedToShow", "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.", "interstitial")
            return
        }
        // For example, with a 60-second interval and a show 45 seconds ago, this emits adSkipped
        // with reason frequency_capped and an empty adUnitId.
        if (!canShowInterstitialNow()) {
            val json = adEventJson("interstitial", "")
            json.put("reason", "frequency_capped")
            emit("adSkipped", json)
            return
        }
        runOnUiThread {
            val ad = interstitialAd
            val intId = getInterstitialId()
            if (ad != null) {
                // The timestamp is recorded before show, so the cap counts from the show attempt
                // even if the SDK later reports a show failure.
                lastInterstitialShowTime = System.currentTimeMillis()
                ad.show(activity)
            } else if (intId != null) {
                // When no ad is ready, this starts a load and reports adFailedToShow right away.
                // The caller has to try again after adLoaded.
                loadInterstitial(intId)
                val json = adEventJson("interstitial", intId)
                json.put("message", "Interstitial ad is loading in background. Please try again in a few seconds.")
                emit("adFailedToShow", json)
            } else {
                val json = adEventJson("interstitial", "")
                json.put("message", "Interstitial ad is not enabled in Project Settings.")
                emit("adFailedToShow", json)
            }
        }
    }

    /**
     * Follows the same rules as loadInterstitial: rewardedAd is replaced on success and cleared on
     * failure.
     */
    fun loadRewarded(adUnitId: String) {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "rewarded")
            return
        }
        runOnUiThread {
            RewardedAd.load(activity, adUnitId, buildAdRequest(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    ad.fullScreenContentCallback = fullScreenCallback("rewarded", adUnitId)
                    emit("adLoaded", adEventJson("rewarded", adUnitId))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                    val json = adEventJson("rewarded", adUnitId)
                    json.put("code", error.code)
                    json.put("message", error.message)
                    emit("adFailedToLoad", json)
                }
            })
        }
    }

    /**
     * Unlike the other show methods, the enable check runs inside the posted block. This method
     * has no frequency cap.
     */
    fun showRewarded(callbackName: String? = null) {
        runOnUiThread {
            if (!isEnabled()) {
                emitAdError("adFailedToShow", "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.", "rewarded")
                return@runOnUiThread
            }
            val ad = rewardedAd
            val rewardedId = getRewardedId()
            if (ad != null) {
                // The lambda runs only when the SDK grants the reward. rewardEarned is emitted
                // first, then the page's optional callback is invoked.
                ad.show(activity) { reward: RewardItem ->
                    val json = JSONObject()
                    json.put("type", reward.type)
                    json.put("amount", reward.amount)
                    emit("rewardEarned", json)
                    // Invoke the page's JS callback by name, if one was given
                    if (callbackName != null) {
                        val amount = reward.amount
                        // quote turns the reward type into a valid JS string literal, while amount
                        // is inserted as a bare number.
                        val quotedType = JSONObject.quote(reward.type)
                        activity.webView.evaluateJavascript("window.$callbackName && window.$callbackName($amount, $quotedType)", null)
                    }
                }
            } else if (rewardedId != null) {
                loadRewarded(rewardedId)
                val json = adEventJson("rewarded", rewardedId)
                json.put("message", "Rewarded ad is loading in background. Please try again in a few seconds.")
                emit("adFailedToShow", json)
            } else {
                val json = adEventJson("rewarded", "")
                json.put("message", "Rewarded ad is not enabled in Project Settings.")
                emit("adFailedToShow", json)
            }
        }
    }

    /**
     * The timer is cancelled at once, but the banner and the ad references are released in a
     * posted block, after any blocks already queued.
     */
    fun destroy() {
        mainHandler.removeCallbacks(autoShowRunnable)
        runOnUiThread {
            removeBanner()
            interstitialAd = null
            rewardedAd = null
        }
    }

    // --- Lifecycle & Page Callbacks ---

    fun onPageLoaded() {
        // A count of 0 or less turns page counting off entirely, and the counter is left
        // untouched.
        val count = config.admobInterstitialPageCount
        if (count > 0) {
            pageLoadCounter++
            if (pageLoadCounter >= count) {
                pageLoadCounter = 0
                val intId = getInterstitialId()
                if (intId != null) {
                    if (interstitialAd != null) {
                        showInterstitial()
                    } else {
                        loadInterstitial(intId)
                    }
                }
            }
        }
    }

    /**
     * Restarts the timer with a full interval from now, not from where it stopped in onPause.
     */
    fun onResume() {
        bannerAdView?.resume()
        scheduleAutoShowInterstitial()
    }

    /**
     * Cancels the pending tick, so no interstitial is shown automatically while paused.
     */
    fun onPause() {
        mainHandler.removeCallbacks(autoShowRunnable)
        bannerAdView?.pause()
    }

    // --- Private Helpers ---

    private fun buildAdRequest(): AdRequest = AdRequest.Builder().build()

    /**
     * For example, 30 seconds becomes 30000 ms. A show is allowed once that much time has passed
     * since the last show, or always when the interval is 0 or negative.
     */
    private fun canShowInterstitialNow(): Boolean {
        val intervalMs = config.admobInterstitialIntervalSeconds * 1000L
        if (intervalMs <= 0) return true
        return (System.currentTimeMillis() - lastInterstitialShowTime) >= intervalMs
    }

    private fun scheduleAutoShowInterstitial() {
        val intervalMs = config.admobInterstitialIntervalSeconds * 1000L
        if (intervalMs > 0) {
            // Cancels any pending tick first, so repeated calls from init, onResume and each tick
            // never leave two timers running.
            mainHandler.removeCallbacks(autoShowRunnable)
            mainHandler.postDelayed(autoShowRunnable, intervalMs)
        }
    }

    /**
     * Ticks stop for good, without rescheduling, when no interstitial unit ID resolves.
     */
    private fun autoShowInterstitialTick() {
        val intId = getInterstitialId() ?: return
        if (canShowInterstitialNow()) {
            if (interstitialAd != null) {
                showInterstitial()
            } else {
                loadInterstitial(intId)
            }
        }
        // Reschedules on every tick, whether it showed, loaded or was capped. For example, after a
        // page-count show at 20 s with a 30 s interval, the 30 s tick is capped and the next one
        // falls at 60 s.
        scheduleAutoShowInterstitial()
    }

    /**
     * The adUnitId field is an empty string where no unit applies, such as config errors and
     * frequency skips.
     */
    private fun adEventJson(type: String, adUnitId: String): JSONObject {
        val json = JSONObject()
        json.put("type", type)
        json.put("adUnitId", adUnitId)
        return json
    }

    private fun emitAdError(event: String, message: String, type: String) {
        val json = adEventJson(type, "")
        json.put("message", message)
        emit(event, json)
    }

    /**
     * Always posts, even when already on the main thread, so the block runs after the caller
     * returns and after anything posted earlier.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Builds fresh layout params each time from the current position and insets.
     */
    private fun attachBanner(parent: FrameLayout, adView: AdView) {
        // Returns early when the view already has a parent, which prevents addView from throwing
        // on a second attach.
        if (adView.parent != null) return
        val top = bannerPosition == "top"
        val insets = activity.systemBarInsets
        val actionBarHeight = activity.topActionBarHeight

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
            if (top) {
                // A top banner sits below the action bar when its height is positive, otherwise
                // below the top system bar inset.
                topMargin = if (actionBarHeight > 0) actionBarHeight else insets.top
            } else {
                bottomMargin = insets.bottom
            }
        }
        parent.addView(adView, params)
        activity.updateBannerPadding(show = true, top = top)
    }

    private fun removeBanner() {
        bannerAdView?.let { adView ->
            (adView.parent as? FrameLayout)?.removeView(adView)
            adView.destroy()
        }
        bannerAdView = null
        // Padding is cleared even when no banner existed, so the web content returns to full size.
        activity.updateBannerPadding(show = false, top = bannerPosition == "top")
    }

    /**
     * Public so callers can re-apply margins after the insets or the action bar height change.
     */
    fun updateBannerMargins() {
        runOnUiThread {
            val adView = bannerAdView ?: return@runOnUiThread
            val top = bannerPosition == "top"
            val insets = activity.systemBarInsets
            val actionBarHeight = activity.topActionBarHeight
            val params = adView.layoutParams as? FrameLayout.LayoutParams ?: return@runOnUiThread
            params.gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
            if (top) {
                params.topMargin = if (actionBarHeight > 0) actionBarHeight else insets.top
                // The opposite margin is zeroed because these params are reused. A margin left
                // over from the previous position would otherwise remain.
                params.bottomMargin = 0
            } else {
                params.topMargin = 0
                params.bottomMargin = insets.bottom
            }
            adView.layoutParams = params
        }
    }

    /**
     * One callback is created per loaded ad. The type string decides which field is cleared and
     * which reload is started.
     */
    private fun fullScreenCallback(type: String, adUnitId: String) = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            emit("adShowedFullScreenContent", adEventJson(type, adUnitId))
        }

        override fun onAdDismissedFullScreenContent() {
            emit("adDismissed", adEventJson(type, adUnitId))
            if (type == "interstitial") {
                interstitialAd = null
                val intId = getInterstitialId()
                // An interstitial is reloaded after dismissal only when some trigger would need
                // it: the auto-load flag, the timer interval or page counting.
                if (intId != null && (config.admobAutoLoadInterstitial || config.admobInterstitialIntervalSeconds > 0 || config.admobInterstitialPageCount > 0)) {
                    loadInterstitial(intId)
                }
            }
            if (type == "rewarded") {
                rewardedAd = null
                val rewardedId = getRewardedId()
                // A rewarded ad is reloaded when auto-load is set or rewarded ads are enabled. In
                // test mode with neither flag set, no reload is started.
                if (rewardedId != null && (config.admobAutoLoadRewarded || config.admobRewardedEnabled)) {
                    loadRewarded(rewardedId)
                }
            }
        }

        // Unlike dismissal, a show failure always reloads when a unit ID resolves, whatever the
        // auto-load flags say.
        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            val json = adEventJson(type, adUnitId)
            json.put("code", error.code)
            json.put("message", error.message)
            emit("adFailedToShow", json)
            if (type == "interstitial") {
                interstitialAd = null
                getInterstitialId()?.let { loadInterstitial(it) }
            }
            if (type == "rewarded") {
                rewardedAd = null
                getRewardedId()?.let { loadRewarded(it) }
            }
        }

        override fun onAdImpression() {}
        override fun onAdClicked() {}
    }

    /**
     * Each wrapper returns the Unit result of its method typed as Any.
     */
    companion object {
        // The bridge's own actions as static calls, for AdMobValueSupplier, AdMobCountSupplier and
        // AdMobStringSupplier.
        @JvmStatic
        fun runShowBanner(bridge: AdMobBridge): Any = bridge.showBanner()

        @JvmStatic
        fun runDestroy(bridge: AdMobBridge): Any = bridge.destroy()

        @JvmStatic
        fun runUpdateBannerMargins(bridge: AdMobBridge): Any = bridge.updateBannerMargins()

        @JvmStatic
        fun runShowInterstitial(bridge: AdMobBridge): Any = bridge.showInterstitial()

        @JvmStatic
        fun runShowRewarded(bridge: AdMobBridge, callbackName: String?): Any = bridge.showRewarded(callbackName)

        @JvmStatic
        fun runSetBannerPosition(bridge: AdMobBridge, position: String): Any = bridge.setBannerPosition(position)
    }
}
