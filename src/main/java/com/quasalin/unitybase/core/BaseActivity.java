/*
 * Runs as the Unity player's activity: it keeps itself in a static field, asks for the permissions
 * named in a string resource, and passes each lifecycle callback on to ICenter.instance when one
 * has been set. Activity results also go to each entry of activityResults, after ICenter. All
 * permission requests share one static callback and one request code. The platform's reply is
 * matched by that code, and the callback is told 1 when every permission is granted and 2
 * otherwise. requestPermissions reads the static activity, so it depends on onCreate having run.
 */
package com.quasalin.unitybase.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.quasalin.unitybase.callback.IActivityResult;
import com.quasalin.unitybase.callback.IAndroidCallback;
import com.quasalin.unitybase.util.Util;

import java.util.ArrayList;

public class BaseActivity extends UnityPlayerActivity {

    /**
     * Set in onCreate and read by requestPermissions and onRequestPermissionsResult, so both need
     * onCreate to have run first.
     */
    protected static Activity activity;
    /**
     * Each entry gets every activity result after ICenter.instance has had it, in list order; null
     * entries are skipped.
     */
    protected static ArrayList<IActivityResult> activityResults = new ArrayList<>();

    /**
     * Tags the requests made here, so onRequestPermissionsResult ignores replies to any other
     * request.
     */
    private static final int REQUEST_CODE_PERMISSION = 201805;
    /**
     * Holds the callback of the last request that needed a prompt; it is not cleared after use.
     */
    private static IAndroidCallback permissionCallback; // 授权回调

    /**
     * 默认权限
     */
    private void defaultPermission() {
        // 这里可以调用预请求权限, 这里配置了【必备权限】，游戏根据自己需求设置,放在合适的位置
        String strDefaultPermissions = Util.getResourceStr(this, "default_permissions");
        // The resource is split on commas with no trimming, so "A,B" requests two permissions
        // named exactly A and B.
        if (strDefaultPermissions.isEmpty()) return;   // 没有必备权限

        requestPermissions(strDefaultPermissions.split(","), new IAndroidCallback() {
            @Override
            public void onResult(int code, String message) {
                Util.logd("默认权限:" + code + message);
            }
        });
    }

    /**
     * Before M, permissions are granted at install, so the callback gets 1 at once. From M, only
     * permissions not yet granted are asked for: of three with one granted, two are requested. If
     * none are missing, the callback again gets 1 at once; otherwise the answer arrives later
     * through onRequestPermissionsResult.
     */
    public static void requestPermissions(String[] permissions, IAndroidCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> needPermissions = new ArrayList<String>();
            for (String permission : permissions)
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    needPermissions.add(permission);

            if (needPermissions.size() > 0) {
                // A null callback keeps the one stored by an earlier request, so that one receives
                // this reply.
                if (callback != null) permissionCallback = callback;
                String[] requests = new String[needPermissions.size()];
                needPermissions.toArray(requests);
                activity.requestPermissions(requests, REQUEST_CODE_PERMISSION);
                // Returning here keeps the success report below from firing before the user
                // answers.
                return;
            }
        }

        // 没有危险权限申请直接返回成功
        if (callback != null)
            callback.onResult(1, "默认授权");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ICenter.instance != null)
            ICenter.instance.onActivityResult(requestCode, resultCode, data);

        for (IActivityResult listener : activityResults) {
            if (listener != null) listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ICenter.instance != null)
            ICenter.instance.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This must come before defaultPermission, which reaches the static activity through
        // requestPermissions.
        activity = this;    // 保留游戏引擎的Activity

        // The permission prompt is started before the channel's onCreate runs.
        defaultPermission();    // 触发默认权限
        if (ICenter.instance != null)
            ICenter.instance.onCreate(this, b);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ICenter.instance != null) ICenter.instance.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ICenter.instance != null)
            ICenter.instance.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ICenter.instance != null)
            ICenter.instance.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is judged by checking each permission again rather than reading grantResults.
        // The first permission still not granted reports code 2 and stops; otherwise code 1 is
        // reported. Empty arrays come from an interrupted request and report code 2.
        if (requestCode == REQUEST_CODE_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && permissionCallback != null) {

            if (permissions != null && permissions.length > 0) {
                for (String permission : permissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionCallback.onResult(2, "授权拒绝:" + permission);
                        return;
                    }
                }
            } else {
                permissionCallback.onResult(2, "授权拒绝");
                return;
            }
            permissionCallback.onResult(1, "已授权");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ICenter.instance != null)
            ICenter.instance.onResume();
    }
}
