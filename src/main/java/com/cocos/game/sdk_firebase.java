/*
 * Reports ad revenue to Firebase Analytics, one event per call, through a single instance created
 * on the first getInstance call.
 */
package com.cocos.game;

import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class sdk_firebase {
    private static sdk_firebase inst;

    public static sdk_firebase getInstance() {
        if (inst == null) {
            inst = new sdk_firebase();
        }
        return inst;
    }

    /** Logs an analytics event under the given name carrying the ad's revenue. */
    public void reportAdValue(String eventName, MaxAd ad) {
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, ad.getRevenue());
        // The currency is fixed, so the ad's revenue is always logged as USD.
        params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        // Takes its Context from AppActivity._appActivity, so AppActivity.onCreate must have run
        // first.
        FirebaseAnalytics.getInstance(AppActivity._appActivity).logEvent(eventName, params);
    }
}
