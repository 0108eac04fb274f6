/*
 * Keeps at most one preloaded interstitial ad in process-wide state and shows it on request. init
 * applies a request configuration, starts the SDK and, once initialization reports back, starts
 * the first load. showInterstitial consumes the cached ad, clears it on dismissal or show failure
 * and immediately requests the next one. Every path through showInterstitial ends in onAdClosed,
 * so callers can put their follow-up step there whether or not an ad appeared.
 */
package com.example.util

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

object AdMobManager {

    private const val TAG = ""
    
    // Fallback to official Google Test ID
    const val INTERSTITIAL_TEST_ID = ""
    
    const val BANNER_TEST_ID = ""
    const val APP_ID_TEST = ""

    /**
     * Both fields are shared by all callers: a non-null interstitialAd means an ad is ready, and
     * isLoadingInterstitial blocks a second request while one is pending.
     */
    private var interstitialAd: InterstitialAd? = null
    private var isLoadingInterstitial = false

    fun init(context: Context) {
        try {
            // Configure testing device IDs
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(listOf(""))
                .build()
            
            MobileAds.setRequestConfiguration(configuration)

            // Initialization is asynchronous, so the first load starts only when the SDK reports
            // back; exceptions thrown synchronously here are only logged.
            MobileAds.initialize(context) { initializationStatus ->
                Log.d(TAG, "AdMob Initialized: $initializationStatus")
                // Pre-load interstitial ad on startup
                loadInterstitial(context.applicationContext, useTestIdFallback = false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Notice during AdMob initialization: ${e.message}")
        }
    }

    fun loadInterstitial(context: Context, useTestIdFallback: Boolean = false) {
        try {
            // Returning early while an ad is cached or a load is pending keeps one ad at a time,
            // which is why the dismiss handlers clear interstitialAd before asking for a reload.
            if (interstitialAd != null || isLoadingInterstitial) {
                return
            }
            // The flag is set before the asynchronous load call so that a second call arriving
            // meanwhile sees it; each load callback and the catch block reset it.
            isLoadingInterstitial = true

            Log.d(TAG, "INTERSTITIAL_LOAD_STARTED")
            val adRequest = AdRequest.Builder().build()
            
            val adUnitId = INTERSTITIAL_TEST_ID
            
            InterstitialAd.load(
                context.applicationContext,
                adUnitId,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        Log.d(TAG, "INTERSTITIAL_LOADED: Interstitial Ad Loaded successfully with unit: $adUnitId")
                        interstitialAd = ad
                        isLoadingInterstitial = false
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Log.w(TAG, "Interstitial Ad notice: Code ${error.code}, Message: ${error.message}")
                        interstitialAd = null
                        isLoadingInterstitial = false
                        
                        // Retry with the test unit unless it was already used
                        if (!useTestIdFallback && adUnitId != INTERSTITIAL_TEST_ID) {
                            Log.d(TAG, "Retrying Interstitial load with Google Test ID...")
                            loadInterstitial(context, useTestIdFallback = true)
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Notice on Interstitial load: ${e.message}")
            isLoadingInterstitial = false
        }
    }

    fun isInterstitialLoaded(): Boolean = interstitialAd != null

    /**
     * Shows the interstitial ad.
     * @param activity Activity context required to show full screen ad.
     * @param onAdClosed Callback block triggered when ad is closed or dismissed.
     */
    fun showInterstitial(activity: Activity?, onAdClosed: () -> Unit = {}) {
        try {
            // Reading the field once makes the ad that is checked the same ad that is shown, even
            // if a callback replaces the field.
            val ad = interstitialAd
            // A finishing or destroyed activity cannot host the full-screen ad, so that case goes
            // to the not-ready branch.
            if (ad != null && activity != null && !activity.isFinishing && !activity.isDestroyed) {
                Log.d(TAG, "INTERSTITIAL_SHOW")
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Log.d(TAG, "INTERSTITIAL_DISMISSED")
                        interstitialAd = null
                        // Pre-load next interstitial ad immediately after dismissal
                        loadInterstitial(activity, useTestIdFallback = false)
                        onAdClosed()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        Log.w(TAG, "Notice on showing interstitial: Code ${error.code}, Message: ${error.message}")
                        Log.d(TAG, "INTERSTITIAL_DISMISSED")
                        interstitialAd = null
                        loadInterstitial(activity, useTestIdFallback = false)
                        onAdClosed()
                    }
                }
                // From here onAdClosed runs from one of the two callbacks above instead of
                // directly.
                ad.show(activity)
            } else {
                Log.d(TAG, "INTERSTITIAL_NOT_READY")
                // If not ready, pre-load in the background and continue
                if (activity != null) {
                    loadInterstitial(activity, useTestIdFallback = false)
                }
                // This is called right away, so the caller's flow continues without waiting for
                // the background load.
                onAdClosed()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Notice on Interstitial show: ${e.message}")
            // An exception also ends in onAdClosed, so the caller's flow still goes on.
            onAdClosed()
        }
    }
    
    // Alias for showInterstitial
    fun showInterstitialAd(activity: Activity?, onAdClosed: () -> Unit = {}) {
        showInterstitial(activity, onAdClosed)
    }
}
