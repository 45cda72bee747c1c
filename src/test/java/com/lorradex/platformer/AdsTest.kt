/*
 * Drives the AdMob bridge through the activity's androidApi the way the page would, with the
 * looper clock as time. The tests follow banner gravity, margins and content padding as insets and
 * position change. They also cover interstitial timing by interval, page count and frequency cap,
 * rewards sent to a page callback, unit ID choice, and the failure events the page receives.
 */
package com.lorradex.platformer

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Instrumented so that the bridge's System.currentTimeMillis follows the looper clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lorradex.platformer"])
class AdsTest {
    /**
     * Only event names, in emission order; reading events also empties them, which the later
     * single() checks rely on.
     */
    private fun WebViewActivity.names() = events().map { it.first }
    /**
     * Advances the clock the bridge reads, so interval timers fire without real waiting.
     */
    private fun advance(s: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(s))

    @Test
    fun bannerFromThePageSitsAboveTheBarsAndPadsTheContent() {
        val c = launchApp()
        val a = c.get()
        val api = a.androidApi
        assertTrue(api.isBannerAdLoaded() && api.isInterstitialAdLoaded() && api.isRewardedAdLoaded())
        api.showBannerAd()
        a.events()
        val content = a.findViewById<FrameLayout>(android.R.id.content)
        // The banner sits directly under android.R.id.content, exactly once.
        val ad = (0 until content.childCount).map(content::getChildAt).filterIsInstance<AdView>().single()
        val main = a.findViewById<View>(R.id.main_content_container)
        // Banner height is 50dp in pixels, for example 100 at density 2.0.
        val h = (50 * a.resources.displayMetrics.density).toInt()
        fun place() = (ad.layoutParams as FrameLayout.LayoutParams)
            .let { listOf(it.gravity, it.topMargin, it.bottomMargin, main.paddingTop, main.paddingBottom, ad.visibility) }
        val bottom = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // At the bottom with no insets there is no margin, and the content is padded at the bottom
        // by the banner height.
        assertEquals(listOf(bottom, 0, 0, 0, h, View.VISIBLE), place())
        val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(a.findViewById(R.id.root_layout), bars)
        a.events()
        // The 48px bottom bar becomes the banner's bottom margin; the 24px top bar does not matter
        // while the banner is at the bottom.
        assertEquals(listOf(bottom, 0, 48, 0, h, View.VISIBLE), place())
        api.showBannerAd("top")
        a.events()
        // Moving to the top swaps both: the margin becomes the 24px top inset and the padding
        // moves to the top.
        assertEquals(listOf(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 24, 0, h, 0, View.VISIBLE), place())
        api.hideBannerAd()
        a.events()
        // Hiding clears the padding but keeps the gravity and top margin.
        assertEquals(listOf(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 24, 0, 0, 0, View.GONE), place())
        c.pause().stop().destroy()
        idle()
        // Destroying the activity detaches the banner and drops every loaded ad.
        assertNull(ad.parent)
        assertFalse(api.isBannerAdLoaded() || api.isInterstitialAdLoaded() || api.isRewardedAdLoaded())
    }

    @Test
    fun interstitialByIntervalPageCountAndCapAndRewardedToThePageCallback() {
        val c = launchApp()
        val a = c.get()
        val api = a.androidApi
        // One full interstitial cycle: shown, dismissed, then the next one loaded.
        val shown = listOf("adShowedFullScreenContent", "adDismissed", "adLoaded")
        advance(60)
        assertEquals(shown, a.names())
        advance(59)
        api.showInterstitialAd()
        // A manual show 59 seconds after the last one is refused with a reason.
        assertEquals("adSkipped" to "frequency_capped", a.events().single().let { it.first to it.second.getString("reason") })
        c.pause()
        advance(1)
        // While paused, the timer shows nothing even at 60 seconds since the last show.
        assertEquals(emptyList<String>(), a.names())
        val client = shadowOf(a.webView).webViewClient
        // Two page loads show nothing; the third shows an interstitial even though the activity is
        // paused.
        repeat(2) { client.onPageFinished(a.webView, WebViewActivity.LOCAL_URL) }
        assertEquals(emptyList<String>(), a.names())
        client.onPageFinished(a.webView, WebViewActivity.LOCAL_URL)
        assertEquals(shown, a.names())
        c.resume()
        advance(60)
        assertEquals(shown, a.names())

        api.showRewardedAd("onReward")
        repeat(2) { shadowOf(Looper.getMainLooper()).runOneTask() }
        // The callback is checked for existence before it is called with amount 1 and type reward.
        assertEquals("window.onReward && window.onReward(1, \"reward\")", shadowOf(a.webView).lastEvaluatedJavascript)
        val events = a.events()
        assertEquals(listOf("adShowedFullScreenContent", "rewardEarned", "adDismissed", "adLoaded"), events.map { it.first })
        assertEquals("reward 1", events[1].second.let { "${it.getString("type")} ${it.getInt("amount")}" })
    }

    @Test
    fun unitIdsFollowTestAdsConfiguredIdsAndEnabledFlags() {
        val a = launchApp().get()
        // A bridge with a no-op emitter, used only to read the three unit IDs it would pick.
        fun ids(cfg: WebViewActivity.DisplayConfig) = AdMobBridge(a, cfg) { _, _ -> }.let { listOf(it.getBannerId(), it.getInterstitialId(), it.getRewardedId()) }
        val sdk = listOf("ca-app-pub-3940256099942544/6300978111", "ca-app-pub-3940256099942544/1033173712", "ca-app-pub-3940256099942544/5224354917")
        val own = a.displayConfig.copy(admobBannerUnitId = " ca-app-pub-1/1 ", admobInterstitialUnitId = "ca-app-pub-1/2\n", admobRewardedUnitId = "\tca-app-pub-1/3")
        // With test ads on, the configured IDs are ignored.
        assertEquals(sdk, ids(own))
        val live = own.copy(admobUseTestAds = false)
        // With test ads off, the configured IDs are used, trimmed of surrounding space, newline
        // and tab.
        assertEquals(listOf("ca-app-pub-1/1", "ca-app-pub-1/2", "ca-app-pub-1/3"), ids(live))
        val noIds = live.copy(admobBannerUnitId = "", admobInterstitialUnitId = "", admobRewardedUnitId = "")
        // Blank IDs fall back to the test IDs even with test ads off.
        assertEquals(sdk, ids(noIds))
        assertEquals(listOf(null, null, null), ids(noIds.copy(admobBannerEnabled = false, admobInterstitialEnabled = false, admobRewardedEnabled = false)))
        // The master switch off gives null for all three, even with test ads on.
        assertEquals(listOf(null, null, null), ids(own.copy(admobEnabled = false)))
    }

    @Test
    fun notConfiguredDisabledAndFailedLoadsAnswerThePage() {
        val a = launchApp().get()
        lateinit var api: AndroidAPI
        // api is lateinit and read inside the emitter, so each bridge's events go through the
        // AndroidAPI built around it right after.
        fun bridge(cfg: WebViewActivity.DisplayConfig) = AdMobBridge(a, cfg) { e, d -> api.emit(e, d) }.also { api = AndroidAPI(a, adMobBridge = it) }
        // Runs block, then returns each new event as name and message, with an empty message where
        // none is set.
        fun answers(block: () -> Unit) = block().let { a.events().map { "${it.first}: ${it.second.optString("message")}" } }
        api = AndroidAPI(a)
        val none = "adFailedToShow: AdMob not configured"
        assertEquals(listOf(none, none, "adFailedToLoad: Banner Ad Unit ID not configured"),
            answers { api.showInterstitialAd(); api.showRewardedAd("onReward"); api.loadBannerAd() })

        val off = bridge(a.displayConfig.copy(admobUseTestAds = false))
        val disabled = "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads."
        // With test ads off and the stock config, a banner load reports no configuration, while
        // every show reports the disabled message.
        assertEquals(listOf("adFailedToLoad: AdMob not configured", "adFailedToLoad: $disabled", "adFailedToShow: $disabled", "adFailedToShow: $disabled"),
            answers { api.loadBannerAd(); api.showBannerAd(); api.showInterstitialAd(); api.showRewardedAd() })
        assertEquals(listOf("adFailedToShow: $disabled"), answers { AdMobCountSupplier(off, 1).invoke() })

        bridge(a.displayConfig.copy(admobUseTestAds = false, admobAppId = "ca-app-pub-1~1", admobBannerUnitId = " ca-app-pub-1/1 ", admobInterstitialIntervalSeconds = 0))
        val start = a.events()
        // Creating this bridge emits initialization success with one adapter, then a banner event
        // carrying the trimmed ID.
        assertEquals("admobInitialized true 1", start[0].let { "${it.first} ${it.second.getBoolean("success")} ${it.second.getInt("adapterCount")}" })
        assertEquals("banner ca-app-pub-1/1", start[1].second.let { "${it.getString("type")} ${it.getString("adUnitId")}" })
        api.loadInterstitialAd("ca-app-pub-1")
        assertEquals("adFailedToLoad 1", a.events().single().let { "${it.first} ${it.second.getInt("code")}" })
        // Showing with nothing loaded answers with a retry message, and an adLoaded event with no
        // message follows.
        assertEquals(listOf("adFailedToShow: Interstitial ad is loading in background. Please try again in a few seconds.", "adLoaded: "),
            answers { api.showInterstitialAd() })
    }
}
