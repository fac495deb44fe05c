/*
 * Splash screen on a black background that, when the splash stops, opens BaseActivity and finishes
 * itself so Back does not return to it.
 */
package com.quasalin.unitybase.core;

import android.content.Intent;
import android.graphics.Color;

// 启动页：播放完启动图后打开 BaseActivity
public class SplashActivity extends OnlineSplashActivity {

    @Override
    public int getBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    public void onSplashStop() {
        startActivity(new Intent(this, BaseActivity.class));
        finish();
    }
}
