/*
 * Constants: the log tag and the rewarded video ad unit id.
 */
package com.cocos.game;

public class GameConfig {
    public static final String TAG = "CocosGame";

    /** The rewarded video ad unit id. */
    public static final String Video_ID = "rewarded_video";
}
