// Stand-in for AppLovin MAX's rewarded ad: no ad network is here. A load always fills; showing a
// ready ad displays it, rewards the user and hides it; showing one that isn't ready fails. The
// ad earns nothing. Callbacks come on the main looper. Only a test's own call makes the next show
// fail or the user close it early.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAd loadedAd;

    public enum Show { WATCHED, CLOSED_EARLY, FAILS }

    private static Show nextShow = Show.WATCHED;

    public static void setNextShowForTesting(Show show) {
        nextShow = show;
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        // A new ad on every call here, unlike AppLovin, which gives one shared instance for each
        // ad unit id.
        return new MaxRewardedAd();
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            loadedAd = new MaxAd(0);
            listener.onAdLoaded(loadedAd);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd(Activity activity) {
        mainHandler.post(() -> {
            MaxAd ad = loadedAd;
            Show show = nextShow;
            nextShow = Show.WATCHED;
            loadedAd = null;
            if (ad == null || show == Show.FAILS) {
                listener.onAdDisplayFailed(ad, new MaxError());
                return;
            }
            listener.onAdDisplayed(ad);
            if (show == Show.WATCHED) {
                listener.onUserRewarded(ad, new MaxReward());
            }
            listener.onAdHidden(ad);
        });
    }
}
