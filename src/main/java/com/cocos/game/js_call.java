/*
 * Passes native SDK events to the game script. Each method posts a Runnable to the Cocos game
 * thread through CocosHelper.runOnGameThread, and that Runnable evaluates a window.JavaHelper
 * expression with CocosJavascriptJavaBridge.evalString. Callers on any thread can therefore use
 * these methods, and each returns before the script actually runs. String arguments go through
 * escapeJs before being placed inside single quotes, so that every call stays one valid
 * expression.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.Locale;

public class js_call {

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public static void clearMemory() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
            	
            	// String.format with no arguments just returns the literal. The same holds for
            	// every call below that takes no values.
            	String funcStr = String.format("window.JavaHelper.clearMemory()");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	/**
	 * closeBannerCps and showBannerCps call the same script function and differ only in its
	 * boolean argument.
	 */
	public static void closeBannerCps() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
            	
            	String funcStr = String.format("window.JavaHelper.showCpsBanner(false)");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	
	public static void closeInterstitial() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
            	
            	String funcStr = String.format("window.JavaHelper.closeInterstitial()");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	/**
	 * Pairs with showInterstitialCps: the same script function, called with false to close.
	 */
	public static void closeInterstitialCps() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
            	
            	String funcStr = String.format("window.JavaHelper.showCpsInterstitial(false)");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	
	/**
	 * The Runnable captures placement and adId, which Java allows because they are effectively
	 * final. Both are escaped when the Runnable runs.
	 */
	public static void interstitialSuccess(String placement, String adId) {

		Log.d(GameConfig.TAG, "interstitialSuccess");
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.interstitialSuccess('%s','%s')",escapeJs(placement), escapeJs(adId));
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	public static void listenMemoryUsage(float usage, float leftMemory) {

		Log.d(GameConfig.TAG, "listenMemoryUsage: " + usage + " left: "+leftMemory);
		CocosHelper.runOnGameThread(new Runnable() {
			@Override
			public void run() {

				// Locale.US keeps a dot as the decimal separator whatever the device locale, so
				// 0.5 arrives as '0.500000', not '0,500000'. %f always prints six decimals, and
				// both numbers reach the script as quoted strings.
				String funcStr = String.format(Locale.US, "window.JavaHelper.listenMemoryUsage('%f','%f')",usage,leftMemory);

				CocosJavascriptJavaBridge.evalString(funcStr);
			}
		});
	}

	/**
	 * ad_video's onAdLoaded calls this for every successful load, including silent background
	 * loads.
	 */
	public static void loadRewardVideoSuccess() {

		Log.d(GameConfig.TAG, "loadRewardVideoSuccess");
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.loadRewardVideoSuccess()");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	public static void loginFail() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.loginFail()");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	/**
	 * Both values are escaped, so a token containing a quote or a line break cannot end the string
	 * literal early.
	 */
	public static void loginSuccess(String uid, String token) {

		Log.d(GameConfig.TAG, "js loginSuccess");
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.loginSuccess('%s','%s')",escapeJs(uid), escapeJs(token));
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	/**
	 * The Java name differs from the script's: rechargeFail calls chargeFail, and rechargeSuccess
	 * calls chargeSuccess. The order id comes from the billing listeners in recharge_google_play.
	 */
	public static void rechargeFail(String orderid, String message) {

		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.chargeFail('%s','%s')",escapeJs(orderid), escapeJs(message));
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	public static void rechargeSuccess(String orderID) {

		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.chargeSuccess('%s')",escapeJs(orderID));
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	
	public static void reviewFail() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {

            	String funcStr = String.format("window.JavaHelper.reviewFail()");

            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	public static void reviewComplete() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {

            	String funcStr = String.format("window.JavaHelper.reviewComplete()");

            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	
	public static void setGameFrame(float s) {
		
		Log.d(GameConfig.TAG, "js setGameFrame " + s);
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	// Concatenating with an empty string turns the float into text through
            	// Float.toString, which ignores locale. For example, 60f is sent as '60.0'.
            	String funcStr = String.format("window.JavaHelper.setGameFrame('%s')", "" + s);
            	Log.d(GameConfig.TAG, "funcStr: " + funcStr);
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	public static void setLowFPS() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.setLowFPS()");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}


	public static void showBannerCps() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
            	
            	String funcStr = String.format("window.JavaHelper.showCpsBanner(true)");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	
	public static void showInterstitial() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
            	
            	String funcStr = String.format("window.JavaHelper.showInterstitial()");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}

	public static void showInterstitialCps() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
            	
            	String funcStr = String.format("window.JavaHelper.showCpsInterstitial(true)");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	
	/**
	 * ad_video sends this on every rewarded failure path, including the busy, offline, load-failed
	 * and display-failed cases.
	 */
	public static void videoFail() {
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.showRewardVideoAdFail()");
            	
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
	
	/**
	 * ad_video's onUserRewarded calls this after the reward is granted.
	 */
	public static void videoSuccess(String ad_Id) {

		Log.d(GameConfig.TAG, "videoSuccess");
		CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {      	
            	
            	String funcStr = String.format("window.JavaHelper.showRewardVideoAdSuccess()");
            	CocosJavascriptJavaBridge.evalString(funcStr);
            }
        });
	}
}
