/*
 * Records itself in _appActivity on creation, before the ad_video and recharge_google_play init
 * calls, so anything they reach that reads the field already finds this activity.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    public static AppActivity _appActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _appActivity = this;
        ad_video.init();
        recharge_google_play.getInstance().init();
    }
}
