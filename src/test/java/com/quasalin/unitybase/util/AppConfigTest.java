/*
 * Robolectric tests of AppConfig. They cover the singleton's typed setters and getters, its
 * storage of objects as JSON in SharedPreferences, the choice of app root folder, and the creation
 * of folders under it. AppConfig keeps its instance in the private static sInstance, so newProcess
 * clears it by reflection before every test; get then makes it again from this run's Application.
 */
package com.quasalin.unitybase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * Bean stored through setObjectCommit and read back with getObject; the round trip must keep
     * name and level.
     */
    public static class Profile implements Parcelable {
        private String name;
        private int level;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(level);
        }
    }

    private Application app;

    @Before
    public void newProcess() throws Exception {
        // A new process: the singleton is made again from this run's Application.
        Field instance = AppConfig.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void typedValuesAndObjectsAreStoredAndReadBack() {
        AppConfig config = AppConfig.get(app);
        // Once the instance is made, get returns it even when given null.
        assertSame(config, AppConfig.get(null));

        // Commit setters return whether the write succeeded. Apply setters return nothing, yet
        // their values read back at once.
        assertTrue(config.setBooleanCommit("b", true));
        config.setIntApply("i", 7);
        // 1L << 40 is 1099511627776, beyond int range, so this checks that longs are kept whole.
        assertTrue(config.setLongCommit("l", 1L << 40));
        config.setFloatApply("f", 2.5f);
        assertTrue(config.setStringCommit("s", "值"));
        assertEquals(true, config.getBoolean("b", false));
        assertEquals(7, config.getInt("i", 0));
        assertEquals(1L << 40, config.getLong("l", 0));
        assertEquals(2.5f, config.getFloat("f", 0), 0);
        assertEquals("值", config.getString("s", ""));
        // An absent key gives the default passed in.
        assertEquals(-1, config.getInt("missing", -1));

        Profile profile = new Profile();
        profile.setName("Tom");
        profile.setLevel(12);
        assertTrue(config.setObjectCommit("p", profile));
        Profile back = config.getObject("p", Profile.class);
        assertEquals("Tom", back.getName());
        assertEquals(12, back.getLevel());
        // Stored in the settings file as JSON, under the same key.
        assertTrue(app.getSharedPreferences("Kalle-zc", 0).getString("p", "").contains("\"name\":\"Tom\""));

        // Storing null clears the object, so reading it gives null.
        config.setObjectApply("p", null);
        assertNull(config.getObject("p", Profile.class));
        config.setStringApply("bad", "{not json");
        // Text that is not valid JSON reads as null rather than throwing.
        assertNull(config.getObject("bad", Profile.class));
        assertNull(config.getObject("missing", Profile.class));
    }

    @Test
    public void markFoldersGoUnderTheAppRoot() throws Exception {
        // With external storage removed, the root is the app's private files folder; when mounted,
        // it is the external storage root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getFilesDir(), AppConfig.getAppRootPath(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory(), AppConfig.getAppRootPath(app));

        // Makes a mark folder holding Cache, Download and Images under the root.
        AppConfig.get(app).initFileDir();
        File mark = new File(Environment.getExternalStorageDirectory(), "mark");
        for (String folder : new String[]{"Cache", "Download", "Images"})
            assertTrue(folder, new File(mark, folder).isDirectory());

        // A plain file where a folder should be is replaced; an empty path makes nothing.
        File taken = new File(mark, "taken");
        assertTrue(taken.createNewFile());
        // A plain file where the folder should be is replaced by a folder of the same name, and
        // the call returns true.
        assertTrue(AppConfig.createFolder(taken.getPath()));
        assertTrue(taken.isDirectory());
        assertFalse(AppConfig.createFolder(""));
    }
}
