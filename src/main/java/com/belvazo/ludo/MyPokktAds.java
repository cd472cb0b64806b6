/*
 * Wraps the Pokkt ad SDK in static helpers for interstitial, video and banner ads and keeps one
 * shared availability map that the SDK callbacks update. init must run first: it stores the
 * Activity, configures the SDK and registers the three delegate objects below. Callers request
 * caching with loadVideoAd or loadInterstitialAd, check isAdAvailable, then show with showVideoAd
 * or showInterstitialAd. The SDK then reports back through the delegates, which write the map,
 * request a new cache after an ad is used, and show debug toasts on the UI thread of the stored
 * Activity.
 */
package com.belvazo.ludo;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pokkt.PokktAds;
import com.pokkt.sdk.banners.PokktBannerView;

import java.util.HashMap;

public class MyPokktAds {
    /**
     * Key is the screen name plus "_Rewarded" or "_Nonrewarded", and the value is true while a
     * cached ad is ready. Interstitial and video callbacks build the same key, so for one screen
     * name and rewarded flag a video event can overwrite an interstitial entry. Banner callbacks
     * store the bare screen name instead.
     */
    static HashMap<String, Boolean> map = new HashMap<>();
    /**
     * Set only by init and read through getActivity by every callback, with no null check, so init
     * must run before the SDK delivers any callback.
     */
    private static Activity activity;
    /**
     * Optional receiver of video end events; null until setVideoAdsListener is called, and
     * callbacks skip it while null.
     */
    private static PokktVideoAdsListener videoAdsListener;

    /**
     * isSkipped is true when reported from videoAdSkipped and false from videoAdCompleted; it is
     * called on the UI thread.
     */
    public interface PokktVideoAdsListener {
        public void onVideoAdsFinished(boolean isSkipped);
    }

    /**
     * Defaults to debugging off and no third-party user id.
     */
    public static void init(Activity activity, String APP_KEY, String SECURITY_KEY) {
        init(activity, APP_KEY, SECURITY_KEY, false);
    }

    public static void init(Activity activity, String APP_KEY, String SECURITY_KEY, boolean isDebug) {
        init(activity, APP_KEY, SECURITY_KEY, isDebug, null);
    }

    /**
     * The Activity is stored before the delegates are registered, so any callback that arrives
     * after registration finds it through getActivity.
     */
    public static void init(Activity activity, String APP_KEY, String SECURITY_KEY, boolean isDebug, String thirdPartyUid) {
        MyPokktAds.activity = activity;
        PokktAds.setThirdPartyUserId(thirdPartyUid);
        PokktAds.Debugging.shouldDebug(activity, isDebug);
        PokktAds.setPokktConfig(APP_KEY, SECURITY_KEY, activity);
        // From here on, all SDK events for these ad types flow into the delegates below and so
        // into the shared map.
        PokktAds.Interstitial.setDelegate(interstitialDelegate);
        PokktAds.VideoAd.setDelegate(videoDelegate);
        PokktAds.Banner.setDelegate(bannerDelegate);
    }

    /**
     * Each callback except interstitialGratified writes the map. Displayed, failed-to-show,
     * closed, skipped and completed all mark the key false and call loadInterstitialAd directly on
     * the calling thread. One ad that is shown and then closed can therefore issue more than one
     * cache request.
     */
    static PokktAds.Interstitial.InterstitialDelegate interstitialDelegate = new PokktAds.Interstitial.InterstitialDelegate() {
        @Override
        public void interstitialCachingCompleted(final String screenName, boolean isRewarded, final double ad_vc) {
            // Example: screen "Home", rewarded, gives key "Home_Rewarded" set to true. ad_vc
            // appears only in the debug toast.
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), true);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Interstitial Ad Caching Completed ! Ad vc is: " + ad_vc, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void interstitialCachingFailed(final String screenName, boolean isRewarded, final String errorMessage) {
            // A failed cache marks the ad unavailable but does not retry; a new attempt needs
            // another loadInterstitialAd call.
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Interstitial Ad Download Error " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void interstitialDisplayed(String screenName, boolean isRewarded) {
            // The cached ad is consumed once displayed, so the flag drops to false and a
            // replacement is requested while this one is still on screen.
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            loadInterstitialAd(screenName, isRewarded);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Interstitial Ad Displayed", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void interstitialFailedToShow(String screenName, boolean isRewarded, final String errorMessage) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            loadInterstitialAd(screenName, isRewarded);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Interstitial Ad Show Error " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void interstitialClosed(String screenName, boolean isRewarded) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            loadInterstitialAd(screenName, isRewarded);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Interstitial Ad Closed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void interstitialSkipped(String screenName, boolean isRewarded) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            loadInterstitialAd(screenName, isRewarded);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Interstitial Ad Skipped", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void interstitialCompleted(String screenName, boolean isRewarded) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            loadInterstitialAd(screenName, isRewarded);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Interstitial Ad Completed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The map is left unchanged and vc is only shown in the debug toast; no reward value is
        // passed to application code here.
        @Override
        public void interstitialGratified(String screenName, boolean isRewarded, final double vc) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Points Earned " + vc, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Overwrites the entry with whatever availability the SDK reports, whether true or false.
        @Override
        public void interstitialAvailabilityStatus(String screenName, boolean isRewarded, final boolean available) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), available);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled()) {
                        if (available)
                            Toast.makeText(getActivity(), "Interstitial Ad is Available", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), "Interstitial Ad is not Available", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Returns the stored flag, or false for a key that no callback has written yet. The key format
     * must match the delegates exactly. Because a suffix is always appended, the bare-name banner
     * entries are never read here.
     */
    public static boolean isAdAvailable(String screenName, boolean isRewarded) {
        return map.containsKey(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded")) ? map.get(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded")) : false;
    }

    /**
     * Only starts caching; the map turns true later, in videoAdCachingCompleted.
     */
    public static void loadVideoAd(String SCREEN_KEY, boolean isRewarded) {
        if (isRewarded) PokktAds.VideoAd.cacheRewarded(SCREEN_KEY);
        else PokktAds.VideoAd.cacheNonRewarded(SCREEN_KEY);
    }

    /**
     * Only starts caching; the map turns true later, in interstitialCachingCompleted.
     */
    public static void loadInterstitialAd(String SCREEN_KEY, boolean isRewarded) {
        if (isRewarded) PokktAds.Interstitial.cacheRewarded(SCREEN_KEY);
        else PokktAds.Interstitial.cacheNonRewarded(SCREEN_KEY);
    }

    private static Activity getActivity() {
        return activity;
    }

    /**
     * Does not consult the map, so a show without a ready ad is reported back through
     * videoAdFailedToShow.
     */
    public static void showVideoAd(final String SCREEN_KEY, final boolean isRewarded) {
        if (isRewarded) PokktAds.VideoAd.showRewarded(SCREEN_KEY);
        else PokktAds.VideoAd.showNonRewarded(SCREEN_KEY);
    }

    /**
     * Likewise does not check availability; outcomes arrive through interstitialDelegate.
     */
    public static void showInterstitialAd(String SCREEN_KEY, boolean isRewarded) {
        if (isRewarded) PokktAds.Interstitial.showRewarded(SCREEN_KEY);
        else PokktAds.Interstitial.showNonRewarded(SCREEN_KEY);
    }

    /**
     * Unlike the interstitial delegate, recaching runs inside the UI-thread Runnable and happens
     * only after failed-to-show, closed and skipped. Displayed and completed only mark the key
     * false. Skip and completion also notify videoAdsListener.
     */
    static PokktAds.VideoAd.VideoAdDelegate videoDelegate = new PokktAds.VideoAd.VideoAdDelegate() {
        @Override
        public void videoAdCachingCompleted(final String screenName, boolean isRewarded, final double ad_vc) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), true);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Video Ad Caching Completed ! Ad vc is: " + ad_vc, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void videoAdCachingFailed(String screenName, boolean isRewarded, final String errorMessage) {
            // No retry is made here, so the key stays false until the app calls loadVideoAd again.
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Video Ad Download Error " + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void videoAdDisplayed(String screenName, boolean isRewarded) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Video Ad Displayed", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void videoAdFailedToShow(final String screenName, final boolean isRewarded, final String errorMessage) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Video Ad Show Error " + errorMessage, Toast.LENGTH_LONG).show();
                    // Recaching runs after the debug toast, on the UI thread.
                    loadVideoAd(screenName, isRewarded);
                }
            });
        }

        @Override
        public void videoAdClosed(final String screenName, final boolean isRewarded) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Video Ad Closed", Toast.LENGTH_SHORT).show();
                    loadVideoAd(screenName, isRewarded);
                }
            });
        }

        @Override
        public void videoAdSkipped(final String screenName, final boolean isRewarded) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is told the ad was skipped before the debug toast and before
                    // the replacement ad is requested.
                    if (videoAdsListener != null) videoAdsListener.onVideoAdsFinished(true);
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Video Ad Skipped", Toast.LENGTH_SHORT).show();
                    loadVideoAd(screenName, isRewarded);
                }
            });
        }

        @Override
        public void videoAdCompleted(String screenName, boolean isRewarded) {
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reports a finished, unskipped ad. This callback does not request a new
                    // cache.
                    if (videoAdsListener != null) videoAdsListener.onVideoAdsFinished(false);
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Video Ad Completed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // As with interstitials, the earned value reaches only the debug toast.
        @Override
        public void videoAdGratified(String screenName, boolean isRewarded, final double vc) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled())
                        Toast.makeText(getActivity(), "Points Earned " + vc, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void videoAdAvailabilityStatus(String screenName, boolean isRewarded, final boolean available) {
            // The SDK's answer replaces any earlier value for this key.
            map.put(screenName + (isRewarded ? "_Rewarded" : "_Nonrewarded"), available);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PokktAds.Debugging.isEnabled()) {
                        if (available)
                            Toast.makeText(getActivity(), "Video Ad is Available", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), "Video Ad is not Available", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * The outcome arrives through bannerDelegate, which records it under the bare screen name.
     */
    public static void loadBanner(String SCREEN_KEY, PokktBannerView pokktBannerView) {
        PokktAds.Banner.loadBanner(SCREEN_KEY, pokktBannerView);
    }

    public static void destroyBanner(PokktBannerView pokktBannerView) {
        PokktAds.Banner.destroy(pokktBannerView);
    }

    /**
     * Checks the first child's visibility, not the banner view's own. After hidePokktBannerAd sets
     * the outer view to GONE this can still return true. It returns false while the banner has no
     * children.
     */
    public static boolean isVisible(PokktBannerView pokktBannerView) {
        return pokktBannerView.getChildCount() > 0 && pokktBannerView.getChildAt(0).getVisibility() == View.VISIBLE;
    }

    /**
     * GONE removes the banner from layout; showPokktBannerAd makes it VISIBLE again.
     */
    public static void hidePokktBannerAd(PokktBannerView pokktBannerView) {
        pokktBannerView.setVisibility(View.GONE);
    }

    public static void showPokktBannerAd(PokktBannerView pokktBannerView) {
        pokktBannerView.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches the banner on top of the Activity's content FrameLayout (android.R.id.content),
     * using the Activity passed in rather than the stored one. When lp is null, FrameLayout's
     * default layout params fill the parent in both directions.
     */
    public static void addBanner(Activity activity, PokktBannerView pokktBannerView, FrameLayout.LayoutParams lp) {
        FrameLayout frameLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (lp != null) frameLayout.addView(pokktBannerView, lp);
        else frameLayout.addView(pokktBannerView);
    }

    /**
     * Records load results under the bare screen name with no rewarded suffix. A bare name such as
     * "Home" does not match isAdAvailable keys such as "Home_Rewarded", so banners do not appear
     * there.
     */
    static PokktAds.Banner.BannerAdDelegate bannerDelegate = new PokktAds.Banner.BannerAdDelegate() {
        @Override
        public void bannerLoaded(String screenName) {
            map.put(screenName, true);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void bannerLoadFailed(String screenName, final String errorMessage) {
            map.put(screenName, false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * Replaces any earlier listener; passing null stops skip and completion notifications.
     */
    public static void setVideoAdsListener(PokktVideoAdsListener videoAdsListener) {
        MyPokktAds.videoAdsListener = videoAdsListener;
    }
}
