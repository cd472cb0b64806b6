// Stand-in for the Pokkt ad SDK: no network, no real ads. Caching always succeeds, showing a
// cached ad reports it displayed and then closed (a video completes before it closes), and a
// banner is a plain "Ad" text. Every delegate call is posted to the main looper.
package com.pokkt;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.pokkt.sdk.banners.PokktBannerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Interstitials and videos share one set of cached keys, each built from the format, the screen
 * name and the rewarded flag. Showing an ad removes its key, so each cache call allows exactly one
 * show. No skipped, gratified or availability callback is ever made, so a rewarded ad never
 * reports a reward, unlike the real SDK, which gratifies the user when a rewarded ad completes.
 */
public final class PokktAds {
    private static final String TAG = "PokktAds";

    private PokktAds() {
    }

    public static void setThirdPartyUserId(String thirdPartyUserId) {
        if (Debugging.isEnabled())
            Log.d(TAG, "third-party user id " + thirdPartyUserId);
    }

    /**
     * Only logs the app id when debugging is on; the security key and the activity are ignored,
     * and no setup happens.
     */
    public static void setPokktConfig(String appId, String securityKey, Activity activity) {
        if (Debugging.isEnabled())
            Log.d(TAG, "configured for app " + appId);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Keys of the cached interstitials and videos. A key is added when caching is reported and
     * removed when the ad is shown.
     */
    private static final Set<String> cached = new HashSet<>();

    private static String key(String format, String screenName, boolean isRewarded) {
        return format + "/" + screenName + (isRewarded ? "/rewarded" : "/nonrewarded");
    }

    private static void cache(final String key, final Runnable completed) {
        post(() -> {
            cached.add(key);
            completed.run();
        });
    }

    /**
     * Plays the ad when it was cached, else reports it failed.
     */
    private static void show(final String key, final Runnable played, final Runnable failed) {
        post(() -> (cached.remove(key) ? played : failed).run());
    }

    public static final class Debugging {
        private static boolean enabled;

        private Debugging() {
        }

        /**
         * The context is ignored, and the flag only controls this stub's own log lines.
         */
        public static void shouldDebug(Context context, boolean shouldDebug) {
            enabled = shouldDebug;
        }

        public static boolean isEnabled() {
            return enabled;
        }
    }

    public static final class Interstitial {
        private static InterstitialDelegate delegate;

        public interface InterstitialDelegate {
            void interstitialCachingCompleted(String screenName, boolean isRewarded, double vc);

            void interstitialCachingFailed(String screenName, boolean isRewarded, String errorMessage);

            void interstitialDisplayed(String screenName, boolean isRewarded);

            void interstitialFailedToShow(String screenName, boolean isRewarded, String errorMessage);

            void interstitialClosed(String screenName, boolean isRewarded);

            void interstitialSkipped(String screenName, boolean isRewarded);

            void interstitialCompleted(String screenName, boolean isRewarded);

            void interstitialGratified(String screenName, boolean isRewarded, double vc);

            void interstitialAvailabilityStatus(String screenName, boolean isRewarded, boolean available);
        }

        private Interstitial() {
        }

        public static void setDelegate(InterstitialDelegate delegate) {
            Interstitial.delegate = delegate;
        }

        public static void cacheRewarded(String screenName) {
            cache(screenName, true);
        }

        public static void cacheNonRewarded(String screenName) {
            cache(screenName, false);
        }

        public static void showRewarded(String screenName) {
            show(screenName, true);
        }

        public static void showNonRewarded(String screenName) {
            show(screenName, false);
        }

        private static void cache(final String screenName, final boolean isRewarded) {
            PokktAds.cache(key("interstitial", screenName, isRewarded), () -> {
                // No ad carries virtual currency here, so the reported value is 0.
                if (delegate != null)
                    delegate.interstitialCachingCompleted(screenName, isRewarded, 0);
            });
        }

        private static void show(final String screenName, final boolean isRewarded) {
            PokktAds.show(key("interstitial", screenName, isRewarded), () -> {
                if (delegate != null) {
                    delegate.interstitialDisplayed(screenName, isRewarded);
                    delegate.interstitialClosed(screenName, isRewarded);
                }
            }, () -> {
                if (delegate != null)
                    delegate.interstitialFailedToShow(screenName, isRewarded, "No ad cached for " + screenName);
            });
        }
    }

    public static final class VideoAd {
        private static VideoAdDelegate delegate;

        public interface VideoAdDelegate {
            void videoAdCachingCompleted(String screenName, boolean isRewarded, double vc);

            void videoAdCachingFailed(String screenName, boolean isRewarded, String errorMessage);

            void videoAdDisplayed(String screenName, boolean isRewarded);

            void videoAdFailedToShow(String screenName, boolean isRewarded, String errorMessage);

            void videoAdClosed(String screenName, boolean isRewarded);

            void videoAdSkipped(String screenName, boolean isRewarded);

            void videoAdCompleted(String screenName, boolean isRewarded);

            void videoAdGratified(String screenName, boolean isRewarded, double vc);

            void videoAdAvailabilityStatus(String screenName, boolean isRewarded, boolean available);
        }

        private VideoAd() {
        }

        public static void setDelegate(VideoAdDelegate delegate) {
            VideoAd.delegate = delegate;
        }

        public static void cacheRewarded(String screenName) {
            cache(screenName, true);
        }

        public static void cacheNonRewarded(String screenName) {
            cache(screenName, false);
        }

        public static void showRewarded(String screenName) {
            show(screenName, true);
        }

        public static void showNonRewarded(String screenName) {
            show(screenName, false);
        }

        private static void cache(final String screenName, final boolean isRewarded) {
            PokktAds.cache(key("video", screenName, isRewarded), () -> {
                if (delegate != null)
                    delegate.videoAdCachingCompleted(screenName, isRewarded, 0);
            });
        }

        private static void show(final String screenName, final boolean isRewarded) {
            PokktAds.show(key("video", screenName, isRewarded), () -> {
                if (delegate != null) {
                    delegate.videoAdDisplayed(screenName, isRewarded);
                    delegate.videoAdCompleted(screenName, isRewarded);
                    delegate.videoAdClosed(screenName, isRewarded);
                }
            }, () -> {
                if (delegate != null)
                    delegate.videoAdFailedToShow(screenName, isRewarded, "No ad cached for " + screenName);
            });
        }
    }

    public static final class Banner {
        private static BannerAdDelegate delegate;

        public interface BannerAdDelegate {
            void bannerLoaded(String screenName);

            void bannerLoadFailed(String screenName, String errorMessage);
        }

        private Banner() {
        }

        public static void setDelegate(BannerAdDelegate delegate) {
            Banner.delegate = delegate;
        }

        /**
         * Replaces whatever the banner view holds with one plain "Ad" text.
         */
        public static void loadBanner(final String screenName, final PokktBannerView bannerView) {
            post(new Runnable() {
                @Override
                public void run() {
                    TextView ad = new TextView(bannerView.getContext());
                    ad.setText("Ad");
                    bannerView.removeAllViews();
                    bannerView.addView(ad);
                    if (delegate != null)
                        delegate.bannerLoaded(screenName);
                }
            });
        }

        public static void destroy(PokktBannerView bannerView) {
            bannerView.removeAllViews();
        }
    }
}
