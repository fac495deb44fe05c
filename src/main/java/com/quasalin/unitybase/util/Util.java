/*
 * Static helpers for an Android app that hosts a Unity player. They pass messages into Unity by
 * reflection and build JSON result strings. They read package signatures, versions, meta-data and
 * string resources, read and write files, and fire install, share and restart intents, with small
 * UI, vibration and logging aids. The only shared state is the public TAG and enableLog fields
 * used by logd and loge. getInfoValue chains getResourceStr then getMetaData, getMD5Sign feeds the
 * first signing certificate into encryptionMD5, and installAPK and share build content URIs under
 * the authority of the package name plus ".fileprovider", so a FileProvider with that authority
 * must be declared.
 */
package com.quasalin.unitybase.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.unity3d.player.UnityPlayer;
import com.quasalin.unitybase.callback.IAndroidCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class Util {
    /**
     * Log tag shared by logd, loge and readFileToByteArray; being public and non-final, callers
     * can retag all of them at once.
     */
    public static String TAG = "ccgameStudio";
    /**
     * Gates only logd and loge; readFileToByteArray and fbHashKey call Log directly and ignore it.
     */
    public static boolean enableLog = true;

    public static void UnitySendMsg(String go, String fun, String arg) {
        try {
            // Invoked with a null receiver, so UnitySendMessage(gameObject, method, argument) runs
            // as a static call; any lookup or invocation failure is caught and printed, so callers
            // never see an exception.
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            classtype.getMethod("UnitySendMessage", String.class, String.class, String.class).invoke(null, go, fun, arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSONObject is built from a map, so key order in the output is not fixed; e.g. Code 0
     * with a Msg map of a=1 gives {"Code":0,"Msg":{"a":1}} or the same keys reversed.
     */
    public static String callMsg(int Code, HashMap Msg) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("Code", Code);
        map.put("Msg", Msg);
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }

    /**
     * Stops at the first key found in src, e.g. ("abc", "x", "b") returns true on the second key;
     * with no keys it returns false.
     */
    public static boolean containsOfStr(String src, String... keys) {
        boolean isHave = false;
        for (String key : keys) {
            if (src.contains(key)) {
                isHave = true;
                break;
            }
        }
        return isHave;
    }

    // MD5加密
    public static String encryptionMD5(byte[] byteStr) {
        MessageDigest messageDigest = null;
        StringBuffer md5StrBuff = new StringBuffer();
        try {
            // 获取MD5加密算法声称
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(byteStr);
            byte[] byteArray = messageDigest.digest();
            int i;
            for (int offset = 0; offset < byteArray.length; offset++) {
                // Java bytes are signed, so negatives are shifted into 0..255 and values below 16
                // get a leading zero: -1 becomes "ff", 10 becomes "0a", and 16 digest bytes always
                // give 32 hex characters.
                i = byteArray[offset];
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    md5StrBuff.append("0");
                }
                md5StrBuff.append(Integer.toHexString(i));
            }
            return md5StrBuff.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the digest algorithm is unavailable, so the empty string marks
        // failure.
        return "";
    }


    public static void exitGame(Activity act) {
        // finish() only requests teardown; System.exit(0) then ends the whole process right away.
        act.finish();
        System.exit(0);
    }

    public static String fbHashKey(Context context) {
        String hashKeyStr = "";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signs = info.signatures;

            if (signs.length > 0) {
                Signature sign = signs[0];

                // "SHA" is the standard JCA alias for SHA-1. Base64.DEFAULT wraps lines and adds a
                // trailing newline, so the 20-byte digest yields 28 characters plus "\n".
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(sign.toByteArray());

                String s = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT); // KeyHash
                Log.e("Unity", s);
                hashKeyStr = s;
            }

        } catch (Exception e) {
        }

        // Any exception, or a package with no signatures, leaves the empty string.
        return hashKeyStr;
    }

    public static String getCountryCode(Context context) {
        // Reads the deprecated single locale field; a locale with no region gives an empty string
        // rather than null.
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return country;
    }

    /**
     * 获取自定义参数，先查string资源，再查meta-data
     *
     * @param key 资源名或meta-data的name属性值
     */
    public static String getInfoValue(Context context, String key) {
        // An empty string resource counts as missing and falls through to meta-data, which may
        // return null.
        String value = getResourceStr(context, key);
        if (TextUtils.isEmpty(value)) {
            value = getMetaData(context, key);
        }
        return value;
    }

    public static String getMD5Sign(Context context) {
        try {
            // 获取包管理器
            PackageManager pm = context.getPackageManager();
            // 当前应用的包名
            String packageName = context.getPackageName();
            // 返回包括在包中的签名信息
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);

            // 获得包名所对应的应用签名，可能有多个。返回的是一个签名数组
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is hashed. Only NameNotFoundException is caught, so any
            // other exception reaches the caller.
            byte[] cert = signatures[0].toByteArray();

            return encryptionMD5(cert);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取当前app使用的内存的大小
     *
     * @return 当前app使用的内存
     */
    public static float getMemory(Activity act) {
        // getTotalPrivateDirty is in kB, so dividing by 1024 gives MB, e.g. 51200 kB returns 50.0;
        // a failure returns -1 directly, not -1/1024.
        int memSize = -1;
        try {
            //1,得到ActivityManager
            ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            //2,得到进程的情况
            Debug.MemoryInfo memoryInfo = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0];
            //3,获得已经使用过的内存
            memSize = memoryInfo.getTotalPrivateDirty();
        } catch (Exception e) {
            return -1;
        }
        //单位是kb
        return (float) memSize / 1024;
    }

    /**
     * 获取application中指定的meta-data
     *
     * @param key meta-data的name属性值
     * @return 如果没有该key则为null
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // A missing key returns null without logging. No meta-data at all (null bundle) or a
            // non-String value throws and returns null through the catch.
            return (String) bundle.get(key);
        } catch (Exception e) {
            loge("getMetaData: \u6ca1\u6709\u8fd9\u4e2a\u952e\u503c:" + key + "--" + e);
            return null;
        }
    }

    public static void getOaid(final Context context, final IAndroidCallback callback) {
        try {
            MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
                public void OnSupport(boolean supported, IdSupplier idSupplier) {
                    // Result code 1 is passed on every path; callers can tell success only by a
                    // non-empty OAID, since an absent or unsupported supplier and a thrown
                    // exception all deliver "".
                    String oaid = (idSupplier == null || !idSupplier.isSupported()) ? "" : idSupplier.getOAID();
                    callback.onResult(1, oaid);
                }
            });
        } catch (Exception e) {
            loge("\u83b7\u53d6OAID\u5f02\u5e38:" + e);
            callback.onResult(1, "");
        }
    }

    /**
     * 获取string.xml中指定的resource
     *
     * @param key string资源的名称
     * @return 如果没有该key则为空字符串
     */
    public static String getResourceStr(Context context, String key) {
        try {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            // getIdentifier returns 0 for an unknown name; getString(0) then throws, and the catch
            // turns that into the empty string.
            int id = resources.getIdentifier(key, "string", packageName);
            return context.getString(id);
        } catch (Exception e) {
            loge("getResourceStr: \u6ca1\u6709\u8fd9\u4e2a\u952e\u503c:" + key + "--" + e);
        }
        return "";
    }

    public static int getUnixTime() {
        // Milliseconds are truncated to whole seconds before the cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Uses the deprecated int versionCode; 0 stands for "package not found".
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "0" as a string marks the same not-found case for the version name.
            return "0";
        }
    }

    public static boolean installAPK(Activity act, String path) {
        final File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            //大于等于版本24（7.0）的处理方式
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//发起一个临时的权限,可以读取Uri所包含的内容，这里指安装器读取Apk文件
            Uri contentUri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            //小于版本24（7.0）的处理方式
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        act.startActivity(intent);
        // True means the intent was started; false only means the file was missing.
        return true;
    }

    /**
     * True as soon as any listed package is installed. An empty list, or none installed, shows a
     * short toast and returns false.
     */
    public static boolean isValidClient(Activity act, String[] appNameList) {
        PackageInfo packageInfo = null;
        for (String name : appNameList) {
            try {
                packageInfo = act.getPackageManager().getPackageInfo(name,
                        PackageManager.GET_SIGNATURES);
                if (packageInfo != null) {
                    break;
                }
            } catch (Throwable th) {
            }
        }
        if (packageInfo == null) {
            Toast.makeText(act, "\u6ca1\u6709\u5b89\u88c5\u5ba2\u6237\u7aef", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static void logd(String msg) {
        // Silent when enableLog is false.
        if (enableLog)
            Log.d(TAG, msg);
    }

    public static void loge(String msg) {
        if (enableLog)
            Log.e(TAG, msg);
    }

    public static String readFileDataPri(Activity act, String fileName) {
        String Result = "";
        try (FileInputStream inStream = act.openFileInput(fileName)) {
            // available() is taken as the file size and the file is read in one call, then decoded
            // as UTF-8; any failure returns "".
            byte[] buffer = new byte[inStream.available()];
            inStream.read(buffer);
            Result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result;
    }

    public static byte[] readFileToByteArray(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "File doesn't exist!");
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            FileChannel fc = in.getChannel();
            // An empty file returns null like a missing one, so callers cannot tell empty, missing
            // and failed reads apart.
            if (fc.size() == 0) {
                Log.d(TAG, "The FileInputStream has no content!");
                return null;
            }
            byte[] b = new byte[in.available()];
            in.read(b);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void restartApp(final Activity act) {
        // No launch intent for the package means nothing is scheduled and the app keeps running.
        final Intent i = act
                .getApplication()
                .getPackageManager()
                .getLaunchIntentForPackage(
                        act.getPackageName());
        if (i != null) {

            // A Handler built without a Looper binds to the calling thread's looper, so this must
            // be called from a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the 500 ms delay, NEW_TASK|CLEAR_TASK starts a fresh task without
                    // animation, and then the current process is killed.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    act.startActivity(i);
                    act.overridePendingTransition(0, 0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);

                    act.finish();
                }
            }, 500);

        }
    }

    public static FrameLayout rootView(Activity act) {
        // The content FrameLayout holds the activity's layout; showBtnList adds its buttons here.
        return act.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public static String saveFileTo(byte[] fileByte, String savePath, String saveName) {
        String path = "";
        if (fileByte != null) {
            // savePath must be an existing directory; an existing file is overwritten. An
            // IOException or null bytes returns "".
            path = savePath + File.separator + saveName;
            File file = new File(path);
            try (OutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(fileByte);
                outputStream.flush();
            } catch (IOException e) {
                path = "";
            }
        }
        return path;
    }

    public static String saveImgTo(Bitmap bitmap, String path, String name) {
        String picPath = "";
        if (bitmap != null) {
            picPath = path + File.separator + name;
            File file = new File(picPath);
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 is ignored by compress.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            } catch (IOException e) {
                picPath = "";
            }
        }
        return picPath;
    }

    public static void share(Activity act, String shareTitle, String shareMsg, String content, String sharePicPath) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // A null or empty path shares plain text. A path that is not an existing regular file sets
        // no type or stream, so only the text extras go out.
        if (sharePicPath == null || sharePicPath.equals("")) {
            shareIntent.setType("text/plain");
        } else {
            File file = new File(sharePicPath);
            if (file.exists() && file.isFile()) {
                shareIntent.setType("image/*");
                Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        //shareTitle 标题 可以没有
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        //shareMsg 分享信息
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is titled with content; the chosen app gets subject and text extras.
        act.startActivity(Intent.createChooser(shareIntent, content));
    }

    public static void showBtnList(Activity act, int count, View.OnClickListener listener) {
        DisplayMetrics mDisplay = Resources.getSystem().getDisplayMetrics();

        Button[] btn = new Button[count];
        // Width is half the screen. Height splits the screen height by count with integer division
        // and takes 65%, e.g. 1920 px and count 3 gives 640 × 0.65 = 416. A count of 0 throws
        // ArithmeticException.
        int w = (int) (mDisplay.widthPixels * 0.5f);
        int h = (int) ((mDisplay.heightPixels / count) * 0.65);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(w, h);
        for (int i = 0; i < btn.length; ++i) {
            btn[i] = new Button(act);
            // Ids start at 1000 so the shared listener can tell the buttons apart with id - 1000.
            btn[i].setId(1000 + i);
            btn[i].setText("Btn-" + i);
            btn[i].setOnClickListener(listener);
            params.topMargin = i * h;
            Util.rootView(act).addView(btn[i], params);
        }
    }


    /**
     * No keys gives "". Otherwise each key is followed by the separator and the last one is
     * trimmed, e.g. (",", "a", 1) builds "a,1," and returns "a,1"; null keys appear as "null".
     */
    public static String strJoin(String strSep, Object... keys) {
        if (keys.length == 0) {
            return "";
        }
        StringBuffer f = new StringBuffer();
        for (Object key : keys) {
            f.append(key);
            f.append(strSep);
        }
        return f.substring(0, f.length() - strSep.length());
    }

    public static Activity unityActivity() {
        // Returns whatever activity UnityPlayer has stored in its static field, which may be null
        // before Unity has started.
        return UnityPlayer.currentActivity;
    }

    @SuppressLint("MissingPermission")
    public static void vibratorLong(Activity act, long[] arr) {
        Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        // In the pattern, the first value is a delay and the rest alternate on and off durations
        // in ms; repeat index -1 plays it once. SuppressLint only silences lint, and the VIBRATE
        // permission is still needed at runtime.
        vib.vibrate(arr, -1);
    }

    @SuppressLint("MissingPermission")
    public static void vibratorShort(Activity act, long time) {
        Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(time);
    }

    public static void writeFileDataPri(Activity act, String fileName, String data) {
        // MODE_PRIVATE replaces any existing content. getBytes uses the platform default charset,
        // which readFileDataPri decodes as UTF-8.
        try (FileOutputStream outStream = act.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            outStream.write(data.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
