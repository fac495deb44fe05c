/*
 * Abstract base for the channel layer. initApp creates one subclass by reflection, using the class
 * name in the ccgame_iCenter string resource, and stores it in instance, where BaseActivity's
 * lifecycle forwarding finds it. Subclasses must supply login, logout, ads, purchase, ID checks
 * and exit handling. The lifecycle hooks only log unless a subclass overrides them. Static helpers
 * format prices, map an age to a bracket code and read resources.
 */
package com.quasalin.unitybase.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasalin.unitybase.callback.IAndroidCallback;
import com.quasalin.unitybase.util.Util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 安卓段接口类
 * 自定义：常驻的游戏渠道中心，实现自己的接口
 */
public abstract class ICenter {

    /**
     * Bracket codes that getUserAdult returns as text; they are public and not final, so any code
     * can reassign them.
     */
    public static int USER_UNKOWN = -1;       // 未知
    public static int USER_NOT_ADULT = 1;       // 未成年人
    public static int USER_HALF_ADULT = 2;      // 半成年人
    public static int USER_ADULT = 3;           // 成年人
    /**
     * Assigned once by initApp; once it is non-null, later initApp calls return at once.
     */
    protected static Application application;
    protected static Activity activity;

    /**
     * Stays null if the resource is empty or reflection fails, and every BaseActivity hook checks
     * for that.
     */
    public static ICenter instance; // 实例****************** 需要初始化

    /**
     * "##0.00" always gives two decimals and at least one integer digit: 5f becomes "5.00" and
     * 0.5f becomes "0.50". It uses the default locale's decimal separator.
     */
    public static String formatPrice(float dPrice) {
        DecimalFormat df = new DecimalFormat("##0.00");
        return df.format(dPrice);
    }

    public static String getResourceStr(Context context, String name) {
        return Util.getResourceStr(context, name);
    }

    /**
     * 18 and over gives 3, 8 to 17 gives 2, 0 to 7 gives 1, and a negative age gives -1. For
     * example, 12 returns "2".
     */
    public static String getUserAdult(int age) {
        int ua = USER_UNKOWN;
        if (age >= 18) ua = USER_ADULT;
        else if (age >= 8) ua = USER_HALF_ADULT;
        else if (age >= 0) ua = USER_NOT_ADULT;

        return String.valueOf(ua);
    }

    public static void initApp(Application app) {
        if (application != null) return; // 已经实例化
        application = app;
        initInstance();  // 实例化渠道类************

        // This app-level hook runs only when reflection produced an instance.
        if (instance != null) instance.onCreate();
    }

    // 由配置项 ccgame_iCenter 指定渠道类名
    private static void initInstance() {
        // An instance already assigned is kept, and the resource is not read.
        if (instance != null) return;
        String str = getResourceStr(application, "ccgame_iCenter");
        if (str.isEmpty()) return;

        try {
            Class<?> cls = Class.forName(str);
            // The named class needs a public no-argument constructor and must extend ICenter. A
            // missing class, a cast failure or a constructor error is only logged, and instance
            // stays null.
            instance = (ICenter) cls.newInstance();
        } catch (Exception e) {
            Util.loge("渠道平台游戏中心初始化错误--" + str);
        }
    }

    public static void log(String str) {
        Util.logd(str);
    }

    public static String strJoin(String fmt, Object... args) {
        return Util.strJoin(fmt, args);
    }

    //##################################接口##############################################
    // App 操作********************************
    public void onCreate() {
        log("ICenter onCreate app");
    }

    public void onTerminate() {
        log("ICenter onTerminate app");
    }


    // Activity 操作********************************
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("ICenter onActivityResult");
    }

    public void onAttachedToWindow() {
        log("ICenter onAttachedToWindow");
    }

    public void onCreate(Activity act, Bundle b) {
        log("ICenter onCreate act");
    }

    public void onDestroy() {
        log("ICenter onDestroy");
    }

    public void onNewIntent(Intent intent) {
        log("ICenter onNewIntent");
    }

    public void onPause() {
        log("ICenter onPause");
    }

    public void onResume() {
        log("ICenter onResume");
    }


    // 登录
    public abstract void login(String strLoginInfo, IAndroidCallback callback);

    // 注销，退出账号回到登录界面触发
    public abstract void logout(String strLoginInfo, IAndroidCallback callback);

    // ########################### 广告接口 ##########################################
    // 广告 触发
    public abstract void openAd(String strGameData, IAndroidCallback callback);

    // ########################### 支付接口 ##########################################
    // 支付
    public abstract void purchase(String strProductId, String strProductName, String strProDesc, int userPay,
                                  String strGameData, String strUserData, IAndroidCallback callback);

    // ########################### 用户接口 ########################################
    // 实名认证 触发
    public abstract void verifyIdCard(IAndroidCallback callback);


    // ########################### 游戏退出 ########################################
    public abstract boolean hasExitGame();    // 是否有退出对话框

    public abstract void exitGame();

    // #########################################################################
    public String userToJson(String strUid, String strUserName) {
        // A null or empty uid gives "" rather than JSON. Otherwise the result has userId and
        // nickName keys, in the order HashMap yields them.
        if (TextUtils.isEmpty(strUid))
            return "";

        Map<String, Object> map = new HashMap<>();
        map.put("userId", strUid);
        map.put("nickName", strUserName);

        return new JSONObject(map).toString();
    }

}
