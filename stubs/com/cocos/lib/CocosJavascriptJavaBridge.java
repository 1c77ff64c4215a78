// Stand-in for the Cocos engine's JavaScript bridge: the game's JavaScript isn't here, so each
// line it is given is logged under the tag "CocosJS", where a run or a test reads it.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJS";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
