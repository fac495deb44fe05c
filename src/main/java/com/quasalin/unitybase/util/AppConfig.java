/*
 * Process-wide singleton holding a private SharedPreferences file and a set of folder paths under
 * a "mark" directory. The directory is on external storage when that is writable and in the app's
 * files dir otherwise. The typed getters and setters wrap the preferences: Apply variants write in
 * the background, while Commit variants write synchronously and return whether it worked.
 * Parcelable values are stored as fastjson strings. The first get() fixes the paths, and
 * initFileDir creates the folders.
 */
package com.quasalin.unitybase.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;

import java.io.File;

public class AppConfig {
    public static final String Version = "1.5.3";  // 版本

    /**
     * Created by the first get(); the Application passed to later calls is ignored.
     */
    private static AppConfig sInstance;
    private final SharedPreferences mPreferences;
    private final String PATH_APP_CACHE;
    private final String PATH_APP_DOWNLOAD;
    private final String PATH_APP_IMAGE;
    private String PATH_APP_ROOT;



    private AppConfig(Application application) {
        // The root is chosen once, so a change in storage state afterwards does not move these
        // paths. The result is <root>/mark, with Cache, Download and Images below it.
        PATH_APP_ROOT = getAppRootPath(application).getAbsolutePath() + File.separator + "mark";

        PATH_APP_CACHE = PATH_APP_ROOT + File.separator + "Cache";
        PATH_APP_DOWNLOAD = PATH_APP_ROOT + File.separator + "Download";
        PATH_APP_IMAGE = PATH_APP_ROOT + File.separator + "Images";

        // All getters and setters share this one private preference file.
        mPreferences = application.getSharedPreferences("Kalle-zc", Context.MODE_PRIVATE);
    }

    /**
     * 创建文件夹，创建前会检查文件夹是否存在
     *
     * @param folder 文件夹
     * @return {@code true}: 创建成功<br>{@code false}: 创建失败
     */
    public static boolean createFolder(File folder) {
        // A plain file in the folder's place is deleted so mkdirs can create the directory; if the
        // delete fails, mkdirs returns false.
        if (folder.exists()) {
            if (folder.isDirectory()) {
                return true;
            } else {
                folder.delete();
            }
        }
        return folder.mkdirs();
    }

    /**
     * 创建文件夹，创建前会检查路径的有效性
     *
     * @param folderPath 文件夹路径
     * @return {@code true}: 创建成功<br>{@code false}: 创建失败
     */
    public static boolean createFolder(String folderPath) {
        // A null or empty path returns false without touching the file system.
        return !TextUtils.isEmpty(folderPath)
                && createFolder(new File(folderPath));
    }

    /**
     * The lock is taken only while the instance is still null; the second check stops two threads
     * from each building one.
     */
    public static AppConfig get(Application application) {
        if (sInstance == null) {
            synchronized (AppConfig.class) {
                if (sInstance == null) {
                    sInstance = new AppConfig(application);
                }
            }
        }
        return sInstance;
    }

    public static File getAppRootPath(Context context) {
        // External storage is used only when it is mounted and writable.
        if (sdCardIsAvailable()) {
            return Environment.getExternalStorageDirectory();
        } else {
            return context.getFilesDir();
        }
    }

    public static boolean sdCardIsAvailable() {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            // 检测sd是否可写
            File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            return sd.canWrite();
        }
        return false;
    }

    public Boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return mPreferences.getFloat(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    @Nullable
    public <P extends Parcelable> P getObject(String key, Class<P> clazz) {
        // An empty string, which setObject writes for null, reads back as null, and so does a
        // parse failure.
        String objStr = getString(key, "");
        if (TextUtils.isEmpty(objStr)) {
            return null;
        }
        try {
            return JSON.parseObject(objStr, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    /**
     * Return values are discarded, so a failed folder shows up only when it is used.
     */
    public void initFileDir() {
        createFolder(PATH_APP_ROOT);
        createFolder(PATH_APP_DOWNLOAD);
        createFolder(PATH_APP_IMAGE);
        createFolder(PATH_APP_CACHE);
    }

    /**
     * apply makes the value visible to getters at once and writes it to disk in the background.
     */
    public void setBooleanApply(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * commit blocks until the write finishes and returns false if it failed.
     */
    public boolean setBooleanCommit(String key, boolean value) {
        return mPreferences.edit().putBoolean(key, value).commit();
    }

    public void setFloatApply(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public boolean setFloatCommit(String key, float value) {
        return mPreferences.edit().putFloat(key, value).commit();
    }

    public void setIntApply(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public boolean setIntCommit(String key, int value) {
        return mPreferences.edit().putInt(key, value).commit();
    }

    public void setLongApply(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public boolean setLongCommit(String key, long value) {
        return mPreferences.edit().putLong(key, value).commit();
    }

    /**
     * A null value is stored as an empty string, which getObject turns back into null.
     */
    public <P extends Parcelable> void setObjectApply(String key, P value) {
        if (value != null) {
            mPreferences.edit().putString(key, JSON.toJSONString(value)).apply();
        } else {
            mPreferences.edit().putString(key, "").apply();
        }
    }

    public <P extends Parcelable> boolean setObjectCommit(String key, P value) {
        if (value != null) {
            return mPreferences.edit().putString(key, JSON.toJSONString(value)).commit();
        } else {
            return mPreferences.edit().putString(key, "").commit();
        }
    }

    public void setStringApply(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean setStringCommit(String key, String value) {
        return mPreferences.edit().putString(key, value).commit();
    }

}
