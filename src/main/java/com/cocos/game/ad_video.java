/*
 * Drives one rewarded video ad through load, show and reload, with static flags that allow only
 * one load, delay or show at a time. init starts a silent load. _showRewardVideo shows a ready ad,
 * or loads with _isCanShow set so that onAdLoaded shows it. The listener reports each outcome to
 * the game script through js_call and schedules the next load through _closeAndLoadNewVideo. Each
 * failure raises fail_load_count and sets the reload wait to fail_load_delay. Once failures reach
 * limit_load_count in a row, the wait becomes max_load_delay until a load succeeds.
 */
package com.cocos.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.Timer;

public class ad_video {
    /**
     * Copied from the isShow argument on every load. When true, onAdLoaded shows the ad at once
     * and the failure callbacks show a toast.
     */
    public static boolean _isCanShow;

    /**
     * True while a delayed reload posted by _closeAndLoadNewVideo is waiting. It blocks both
     * further reloads and show requests.
     */
    public static boolean _isInDelay;

    /**
     * True from the start of a load until the listener reports the ad as loaded or failed.
     */
    public static boolean _isInLoad;

    /**
     * True from showAd until the ad is hidden, the user is rewarded, or display fails.
     */
    public static boolean _isInShow;

    /**
     * This class only ever sets this flag, each time the unavailable-video toast is posted to the
     * UI thread.
     */
    public static boolean _isInTips;

    public static Timer _scheduler;

    /**
     * Seconds to wait before reloading after a reward. No initializer sets it here, so it starts
     * at 0, which makes that reload immediate.
     */
    public static int close_load_delay;

    /**
     * Counts failures in a row. onAdLoaded resets it to 0.
     */
    public static int fail_load_count;

    public static int fail_load_delay;

    public static boolean isWatchOver;

    public static int limit_load_count;

    /**
     * Seconds that _closeAndLoadNewVideo waits. The listener sets it to fail_load_delay after a
     * failure and to close_load_delay after a reward.
     */
    public static int load_delay;

    public static int max_load_delay;

    public static MaxRewardedAd rewardedAd;

    static {
        // Delays are in seconds: 6 after an ordinary failure, and 20 once three failures have come
        // in a row.
        fail_load_delay = 6;
        limit_load_count = 3;
        max_load_delay = 20;
    }

    /**
     * Schedules the next background load, unless a load, show or delay is already under way, so
     * overlapping triggers collapse into one. Example: after the third failure fail_load_count is
     * 3, which reaches limit_load_count, so the wait is 20 seconds instead of 6.
     */
    public static void _closeAndLoadNewVideo() {
        Log.d(GameConfig.TAG, "_closeAndLoadNewVideo..." + _isInLoad + _isInShow + _isInDelay);
        if (_isInLoad || _isInShow || _isInDelay){
            return;
        }
        int delay = load_delay;
        if (fail_load_count >= limit_load_count) {
            delay = max_load_delay;
        }
        Log.d(GameConfig.TAG, "delay: " + delay);
        if (delay <= 0) {
            _loadRewardVideo(false);
        }  else {
            // Set before posting so that calls arriving during the wait return early. The runnable
            // clears it just before it loads.
            _isInDelay = true;
            // new Handler() binds to the calling thread's Looper, so the caller's thread must have
            // one. The delay is converted from seconds to milliseconds.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _isInDelay = false;
                    _loadRewardVideo(false);
                }
            },delay*1000);
        }
    }

    /**
     * Loads the rewarded ad, and asks for it to be shown once loaded when isShow is true. With no
     * network it clears the load and delay flags, reports failure, and shows a toast even for a
     * silent load. The first call creates the ad and attaches the listener. Later calls only call
     * loadAd on the existing object.
     */
    public static void _loadRewardVideo(boolean isShow) {

        Log.d(GameConfig.TAG, "start loadRewardVideo... "+ isShow);
        AppActivity activity = AppActivity._appActivity;
        if (!isNetworkConnect()) {
            _isInLoad = false;
            _isInDelay = false;
            js_call.videoFail();
            Toast.makeText(activity, "No videos available, please try again later!", Toast.LENGTH_SHORT).show();
            return;
        }
        _isInLoad = true;
        _isCanShow = isShow;

        if (rewardedAd != null){
            Log.d(GameConfig.TAG, "loadRewardVideo reload...");
            rewardedAd.loadAd();
            return;
        }
        // This branch runs again after onUserRewarded nulls rewardedAd. It fetches the instance
        // for GameConfig.Video_ID and attaches a new listener.
        rewardedAd = MaxRewardedAd.getInstance( GameConfig.Video_ID );
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(final MaxAd maxAd) {
                // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
                Log.d(GameConfig.TAG, "video onAdLoaded.");
                // Clears the busy flags and the failure count and tells the script a video is
                // ready. It then shows the video only when this load came from a show request.
                _isInLoad = false;
                _isInShow = false;
                fail_load_count = 0;
                js_call.loadRewardVideoSuccess();
                Log.d(GameConfig.TAG, "isShow: " + ad_video._isCanShow);
                if (!ad_video._isCanShow) {
                    return;
                }
                ad_video.showVideo();

            }

            @Override
            public void onAdDisplayed(final MaxAd maxAd) {
                Log.d(GameConfig.TAG, "video onAdDisplayed.");
            }

            @Override
            public void onAdHidden(final MaxAd maxAd) {
                // Rewarded ad is hidden
                Log.d(GameConfig.TAG, "video onAdHidden.");
                // Only clears the flags; no reload starts here. The next load comes from
                // onUserRewarded or from the failure callbacks.
                _isInShow = false;
                _isInLoad = false;
                _isInDelay = false;
            }

            @Override
            public void onAdClicked(final MaxAd ad) {
                Log.d(GameConfig.TAG, "video onAdClicked.");
            }
            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                // Rewarded ad failed to load
                Log.d(GameConfig.TAG, "==voide onAdFailedToLoad ");
                // Both flags must be cleared before _closeAndLoadNewVideo is called, or it would
                // return early and no retry would be scheduled.
                _isInLoad = false;
                _isInDelay = false;
                js_call.videoFail();
                if (_isCanShow){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ad_video._isInTips = true;
                            Toast.makeText(activity, "No videos available, please try again later!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The delay and count are set before the reload call because _closeAndLoadNewVideo
                // reads both to choose its wait.
                ad_video.load_delay = ad_video.fail_load_delay;
                ad_video.fail_load_count += 1;
                ad_video._closeAndLoadNewVideo();
            }

            @Override
            public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
                // Rewarded ad failed to display. We recommend loading the next ad
                _isInShow = false;
                // Handled like a load failure. _isInShow is also cleared so that the retry is not
                // blocked.
                _isInLoad = false;
                _isInDelay = false;
                js_call.videoFail();
                if (_isCanShow){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ad_video._isInTips = true;
                            Toast.makeText(activity, "No videos available, please try again later!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                ad_video.load_delay = ad_video.fail_load_delay;
                ad_video.fail_load_count += 1;
                ad_video._closeAndLoadNewVideo();
            }

            @Override
            public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {
                // Rewarded ad was displayed and user should receive the reward
                Log.d(GameConfig.TAG, "video onUserRewarded.");
                _isInShow = false;
                _isInDelay = false;
                _isInLoad = false;
                // Dropping the reference makes the next load create the ad object again and attach
                // a fresh listener.
                rewardedAd = null;
                ad_video.isWatchOver = true;
                sdk_firebase.getInstance().reportAdValue("RewardVideo_Ads",maxAd);
                js_call.videoSuccess(GameConfig.Video_ID);
                // A reload after a reward uses close_load_delay instead of the failure delay.
                load_delay = close_load_delay;
                _closeAndLoadNewVideo();
            }
        });

        rewardedAd.loadAd();
    }

    /**
     * Entry point for showing a video. Any load, show or delay already in progress makes it fail
     * at once with a toast. Otherwise a ready ad is shown, and a missing or unready ad is loaded
     * with isShow true so that onAdLoaded shows it.
     */
    public static void _showRewardVideo() {
        Log.d(GameConfig.TAG, "ad_video _showRewardVideo...");
        Log.d(GameConfig.TAG, "_isInLoad: " + _isInLoad);
        Log.d(GameConfig.TAG, "_isInShow: " + _isInShow);
        Log.d(GameConfig.TAG, "_isInDelay: " + _isInDelay);
        // Reset on every request, so it becomes true only through onUserRewarded after this call.
        isWatchOver = false;
        AppActivity activity = AppActivity._appActivity;
        if (_isInLoad || _isInShow || _isInDelay){
            js_call.videoFail();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ad_video._isInTips = true;
                    Toast.makeText(activity, "No videos available, please try again later!", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (rewardedAd != null){
            if ( rewardedAd.isReady() )
            {
                Log.d(GameConfig.TAG, "The rewarded was ready");
                _isInShow = true;
                _isInLoad = false;
                rewardedAd.showAd(activity);
            }
            else
            {
                Log.d(GameConfig.TAG, "The rewarded was not ready");
                _isInShow = false;
                _isInLoad = false;
                _loadRewardVideo(true);
            }
        } else {
            _loadRewardVideo(true);
        }
    }

    public static void init() {
        Log.d(GameConfig.TAG, "ad_video init...");
        AppActivity activity = AppActivity._appActivity;
        // The first silent load runs on the UI thread, which has a Looper for any Handler created
        // along this path.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loadRewardVideo(false);
            }
        });
    }

    /**
     * Returns true only when a ConnectivityManager exists and reports an active network that is
     * connected. A null at either step counts as offline.
     */
    public static boolean isNetworkConnect() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppActivity._appActivity.getSystemService( Context.CONNECTIVITY_SERVICE );
        if ( connectivityManager != null )
        {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if ( activeNetInfo != null )
            {
                return activeNetInfo.isConnected(); // 注意：这里是 isConnected（是否连接）
            }
        }
        return false;
    }

    /**
     * Shows the ad without checking isReady. It is reached from onAdLoaded, where rewardedAd has
     * just finished loading.
     */
    public static void showVideo(){
        Log.d(GameConfig.TAG, "showVideo...");
        _isInShow = true;
        _isInLoad = false;
        AppActivity activity = AppActivity._appActivity;
        rewardedAd.showAd(activity);
    }

}
