/*
 * Drives the game's activity, rewarded-video and purchase code under Robolectric and checks the
 * exact JavaScript lines the bridge logs, along with toasts and other log tags. The ad and billing
 * libraries expose test hooks that choose how the next show or purchase ends. Statics are cleared
 * before each test and the hooks are restored after it. Work is queued on the main looper, so each
 * test calls launch() and then calls idle() or idleFor() where it wants queued callbacks to run.
 * ShadowLog.clear() keeps earlier lines out of a comparison.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The toast text a failed show leaves; two checks compare against it exactly.
     */
    private static final String NO_VIDEO = "No videos available, please try again later!";

    @Before
    public void resetGame() {
        // The game keeps its state in statics, which outlive a test.
        ad_video.rewardedAd = null;
        ad_video._isInLoad = ad_video._isInShow = ad_video._isInDelay = ad_video._isCanShow = false;
        // Null, false and zero are the values Java gives static fields in a fresh process, so each
        // test begins as a cold start would.
        ad_video.load_delay = ad_video.fail_load_count = 0;
        recharge_google_play.inst = null;
    }

    @After
    public void refusePayments() {
        // Both hooks go back to their defaults, refused payment and a video watched to the end,
        // which the other tests assume without setting them.
        BillingClient.setPayingForTesting(false);
        MaxRewardedAd.setNextShowForTesting(MaxRewardedAd.Show.WATCHED);
    }

    /** Creates the activity; what it starts runs when the test idles the main looper. */
    static AppActivity launch() {
        // Only create() is driven, unlike setup(); the launch test shows this is enough to trigger
        // the video load and the billing connection.
        return Robolectric.buildActivity(AppActivity.class).create().get();
    }

    static void idle() {
        // idle() runs only tasks due at the current clock time, so delayed posts stay queued until
        // a test advances time with idleFor().
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> jsLines() {
        // Messages come in logging order and cover the time since the test began or since the last
        // ShadowLog.clear().
        return ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG).stream()
                .map(log -> log.msg).collect(Collectors.toList());
    }

    private static void disconnectNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity shadow report no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void launchPreloadsVideoAndConnectsBilling() {
        AppActivity activity = launch();
        idle();

        assertSame(activity, AppActivity._appActivity);
        // Exactly one load-success line and no show line: launching only preloads a video.
        assertEquals(List.of("window.JavaHelper.loadRewardVideoSuccess()"), jsLines());
        // A log line starting with checkOrder under GameConfig.TAG is what the test takes as proof
        // that billing connected.
        assertTrue(ShadowLog.getLogsForTag(GameConfig.TAG).stream().anyMatch(log -> log.msg.startsWith("checkOrder")));
    }

    @Test
    public void rewardedVideoRewardsReportsAndLoadsTheNext() {
        launch();
        idle();
        // Drops the launch's load line so the list holds only what the show produces.
        ShadowLog.clear();

        ad_video._showRewardVideo();
        idle();

        // Order matters: the show success comes first, then the load success of the next video,
        // proving a new ad is fetched after one is watched.
        assertEquals(List.of("window.JavaHelper.showRewardVideoAdSuccess()",
                "window.JavaHelper.loadRewardVideoSuccess()"), jsLines());
        assertTrue(ad_video.isWatchOver);
        assertEquals("RewardVideo_Ads value=0.0 currency=USD",
                ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void rewardedVideoFailsWhileLoadingAndWithoutNetwork() {
        launch();
        ad_video._showRewardVideo(); // the launch's load is still in flight
        idle();
        // contains rather than equals, because the launch's own load result is also logged once
        // the looper idles.
        assertTrue(jsLines().contains("window.JavaHelper.showRewardVideoAdFail()"));
        assertEquals(NO_VIDEO, ShadowToast.getTextOfLatestToast());

        // Called by hand so the second half starts from cleared statics; @Before runs only once
        // per test.
        resetGame();
        ShadowLog.clear();
        ShadowToast.reset();
        disconnectNetwork();
        ad_video._showRewardVideo();
        idle();
        // Offline, the show fails and no load success follows, so the list holds just the failure
        // line.
        assertEquals(List.of("window.JavaHelper.showRewardVideoAdFail()"), jsLines());
        assertEquals(NO_VIDEO, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoClosedEarlyRewardsNothingAndTheNextShowWorks() {
        launch();
        idle();
        // The hook affects only the next show; the second show below succeeds without the test
        // resetting it.
        MaxRewardedAd.setNextShowForTesting(MaxRewardedAd.Show.CLOSED_EARLY);
        ad_video._showRewardVideo();
        idle();
        assertFalse(ad_video.isWatchOver);

        ad_video._showRewardVideo();
        idle();
        assertTrue(ad_video.isWatchOver);
        assertTrue(jsLines().contains("window.JavaHelper.showRewardVideoAdSuccess()"));
    }

    @Test
    public void videoThatFailsToDisplayIsReplacedAfterTheDelay() {
        launch();
        idle();
        ShadowLog.clear();
        MaxRewardedAd.setNextShowForTesting(MaxRewardedAd.Show.FAILS);
        ad_video._showRewardVideo();
        idle();
        // A show that fails to display reports failure and, unlike a completed show, logs no
        // immediate reload line.
        assertEquals(List.of("window.JavaHelper.showRewardVideoAdFail()"), jsLines());

        // The replacement load is posted with a delay, so the test advances the clock by
        // fail_load_delay seconds, which idle() alone would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ad_video.fail_load_delay));
        assertTrue(jsLines().contains("window.JavaHelper.loadRewardVideoSuccess()"));
        ShadowLog.clear();
        ad_video._showRewardVideo();
        idle();
        assertEquals(List.of("window.JavaHelper.showRewardVideoAdSuccess()",
                "window.JavaHelper.loadRewardVideoSuccess()"), jsLines());
    }

    @Test
    public void purchaseEndsUnpaidOrPaid() {
        launch();
        idle();
        ShadowLog.clear();

        recharge_google_play.getInstance().buy("order-1", "coins_100", 0.99f, "100 coins");
        idle();
        // With paying refused by default, the purchase reports chargeFail with the order id and a
        // fixed reason text.
        assertEquals(List.of("window.JavaHelper.chargeFail('order-1','用户取消支付')"), jsLines());

        ShadowLog.clear();
        // Turning the hook on makes the next flow pay, so the same product yields chargeSuccess
        // for the new order id.
        BillingClient.setPayingForTesting(true);
        recharge_google_play.getInstance().buy("order-2", "coins_100", 0.99f, "100 coins");
        idle();
        assertEquals(List.of("window.JavaHelper.chargeSuccess('order-2')"), jsLines());
    }

    @Test
    public void buyBeforeBillingIsReadyReconnectsAndSendsNothing() {
        launch();
        recharge_google_play.getInstance().buy("order-3", "coins_100", 0.99f, "100 coins");
        idle();

        // The buy runs before any idle, so billing is not yet connected. No charge line must reach
        // the game, and exactly two readyCharge = true logs are expected, the early buy adding one
        // connection to the launch's.
        assertFalse(jsLines().stream().anyMatch(line -> line.contains("charge")));
        assertEquals(2, ShadowLog.getLogsForTag(GameConfig.TAG).stream()
                .filter(log -> log.msg.equals("readyCharge = true")).count());
    }

    @Test
    public void connectRestoresLeftoverPurchases() {
        // A purchase paid in an earlier run and never consumed.
        BillingClient.setPayingForTesting(true);
        // The empty listener ignores this client's own purchase update; only the game's later
        // connection should act on the purchase.
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, purchases) -> { }).build();
        // Product details are queried first because the flow params need them. The flow is
        // launched from that callback with order-4 as the account id, which is how the order id
        // returns in the success line.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("coins_100").setProductType(BillingClient.ProductType.INAPP).build()))
                .build(), (result, details) -> client.launchBillingFlow(null, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details.getProductDetailsList().get(0)).build()))
                .setObfuscatedAccountId("order-4").build()));
        idle();

        launch();
        idle();
        // The game's connection at launch must find the unconsumed purchase and report it as paid.
        assertTrue(jsLines().contains("window.JavaHelper.chargeSuccess('order-4')"));

        ShadowLog.clear();
        // A second launch with a fresh instance must report nothing, so a restored purchase is not
        // reported twice.
        recharge_google_play.inst = null;
        launch();
        idle();
        assertFalse(jsLines().stream().anyMatch(line -> line.contains("charge")));
    }

    @Test
    public void gameCallsEvaluateEscapedLinesOnTheGameThread() {
        js_call.rechargeFail("it's", "a\\b\nc\r");
        // Calls are posted to the game thread, so nothing is logged until the looper idles.
        assertTrue(jsLines().isEmpty());

        idle();
        // The quote, backslash, newline and carriage return are each escaped so the line stays one
        // valid single-quoted JavaScript string.
        assertEquals(List.of("window.JavaHelper.chargeFail('it\\'s','a\\\\b\\nc\\r')"), jsLines());

        // Numbers keep a decimal point whatever the device's locale.
        ShadowLog.clear();
        Locale locale = Locale.getDefault();
        // German formatting would use a comma as the decimal separator, so the expected text
        // proves the formatting ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            js_call.listenMemoryUsage(0.5f, 1.25f);
            idle();
        } finally {
            Locale.setDefault(locale);
        }
        // Six decimal places and quotes around each number, as the bridge sends them.
        assertEquals(List.of("window.JavaHelper.listenMemoryUsage('0.500000','1.250000')"), jsLines());
    }
}
