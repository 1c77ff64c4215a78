/*
 * A runnable walk-through that asserts nothing and only prints. Both game calls are made before
 * the single idle of the main looper. Everything they post, including the lines sent to the
 * engine, runs during that idle and so appears in the log read afterwards.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric, and does what the game's JavaScript would: shows a
 * rewarded video and buys a product. Prints every JavaScript line that reached the engine.
 * Run: mvn -B test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so its launch work is
        // queued before the game calls.
        Robolectric.buildActivity(AppActivity.class).setup();

        ad_video._showRewardVideo();
        recharge_google_play.getInstance().buy("order-1", "coins_100", 0.99f, "100 coins");
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            System.out.println("JavaScript: " + line.msg);
        }
    }
}
