/*
 * Application entry that starts ICenter when the process is created and hands termination on to
 * the loaded channel instance.
 */
package com.quasalin.unitybase.core;

import android.app.Application;

/**
 * 应用入口：加载 ccgame_iCenter 指定的渠道类
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ICenter.initApp(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // ICenter.instance stays null when no channel class could be loaded, so termination is
        // only passed on when one exists.
        if (ICenter.instance != null)
            ICenter.instance.onTerminate();
    }
}
