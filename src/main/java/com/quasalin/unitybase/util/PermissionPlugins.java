/*
 * Asks the user for any Android runtime permissions not yet granted and reports the outcome
 * through a ValueCallback: 1 when nothing is left ungranted or the system is older than Android
 * 6.0, 2 when a permission is still denied. requestPermissions filters the list, keeps the
 * context, the remaining permissions and the callback in static fields, and starts
 * PermissionActivity, which issues the system request in onCreate. The system's answer comes back
 * to that activity, is forwarded to the static onRequestPermissionsResult, and the activity then
 * closes. Because the pending state is static, a new request made before the previous answer
 * replaces the stored list and callback.
 */
package com.quasalin.unitybase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class PermissionPlugins {
    /**
     * Ties the system's answer to this request; the result handler ignores other codes.
     */
    private final static int REQUEST_CODE_PERMISSION = 201805;
    private static Context context;
    private static ValueCallback valueCallback;
    private static String[] permissionsRequest;

    public static void requestPermissions(Context contextPara, String[] permissions, @NonNull ValueCallback valueCallbackRef) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // SDK版本低于6.0，直接回调，返回值为1。
            valueCallbackRef.onReceiveValue(1);
            return;
        }

        context = contextPara;

        // 只请求未授权的权限
        ArrayList<String> list = new ArrayList<>();
        for (String item : permissions) {
            int ret = context.checkSelfPermission(item); // 0 已授权, -1 未授权
            if (ret != PackageManager.PERMISSION_GRANTED) list.add(item);
        }

        // Nothing is left to ask for, so the callback gets 1 at once and no activity is started.
        if (list.size() <= 0) {
            valueCallbackRef.onReceiveValue(1);
            return;
        }

        permissionsRequest = new String[list.size()];
        list.toArray(permissionsRequest);

        valueCallback = valueCallbackRef;

        PermissionActivity.start(contextPara);
    }

    public static class PermissionActivity extends Activity {
        public static void start(Context context) {
            context.startActivity(new Intent(context, PermissionActivity.class));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 全屏、无标题，窗口本身不接收触摸
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Called before any content view is set, which requestWindowFeature requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

            // Activity.requestPermissions exists only from Android 6.0, hence the repeated version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(permissionsRequest, REQUEST_CODE_PERMISSION);
        }

        @Override
        public void onResume() { super.onResume(); }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Any touch event dispatched to the activity closes it, and that path sends no value
            // to the callback.
            finish();
            return true;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            PermissionPlugins.onRequestPermissionsResult(requestCode, permissions, grantResults);
            finish();
        }
    }

    /**
     * Rechecks each requested permission with checkSelfPermission rather than reading the result
     * arrays, which come back empty when the request is interrupted. The first denied permission
     * yields 2 and stops the check.
     */
    private static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes and systems older than 6.0 leave the callback uncalled.
        if (requestCode != REQUEST_CODE_PERMISSION || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        for (String item : permissionsRequest) {
            int ret = context.checkSelfPermission(item);
            if (ret != PackageManager.PERMISSION_GRANTED) { // 未授权
                valueCallback.onReceiveValue(2); // 未授权返回值为2
                return;
            }
        }
        valueCallback.onReceiveValue(1); // 授权通过返回值为1
    }
}
