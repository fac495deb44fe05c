/*
 * Checks the Util helpers under Robolectric against a BaseActivity built fresh for each test:
 * Unity messaging, app and device info, signature digests, the OAID, file and image I/O, install
 * and share intents, restart and exit, vibration, on-screen buttons and string helpers.
 * ShadowMemory fixes the process memory figure so getMemory has a known answer. The stubbed
 * MdidSdkHelper takes the OAID from a static field, which tearDown resets. exits() swaps in a
 * SecurityManager so that System.exit becomes a catchable exception and the JVM running the tests
 * survives.
 */
package com.quasalin.unitybase.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.quasalin.unitybase.callback.RecordedAnswers;
import com.quasalin.unitybase.core.BaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilTest.ShadowMemory.class)
public class UtilTest {

    /** The host's figure for this process: 51,200 KB of private dirty memory. */
    @Implements(ActivityManager.class)
    public static class ShadowMemory extends ShadowActivityManager {
        /**
         * Robolectric routes every getProcessMemoryInfo call here and ignores pids, so any process
         * reports this single entry.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // The app-info test expects getMemory to give 50.0 from this, which matches 51200 /
            // 1024.
            info.dalvikPrivateDirty = 51200;
            return new Debug.MemoryInfo[]{info};
        }
    }

    private Activity game;
    /**
     * Collects the results Util passes to its callback; the OAID test compares its toString.
     */
    private final RecordedAnswers answers = new RecordedAnswers();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so the Util calls act on a
        // live, resumed activity.
        game = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Drops intents started while launching, so getNextStartedActivity in a test returns only
        // what the Util call under test started.
        shadowOf(game).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // The static field outlives a test, so a set OAID would otherwise leak into later tests.
        MdidSdkHelper.deviceOaid = null;
    }

    /**
     * Lowercase, two digits per byte; Formatter widens a negative byte as unsigned, so -1 gives
     * "ff" and 10 gives "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs code that ends the process, and tells whether it asked to exit. */
    private static boolean exits(Runnable code) {
        SecurityManager before = System.getSecurityManager();
        // Allows every permission so the body runs normally, and turns only System.exit into a
        // SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            code.run();
            // Reaching here means the code returned without asking to exit.
            return false;
        } catch (SecurityException e) {
            // Only status 0 counts as an exit; exit(1) gives false.
            return e.getMessage().equals("exit 0");
        } finally {
            // Restores the previous manager even when the body throws, so later tests run as
            // before.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void unityMessagesReachThePlayer() throws Exception {
        ShadowLog.clear();
        // The UnityPlayer stub logs under this tag; the log was cleared first so that entry 0 is
        // this message.
        Util.UnitySendMsg("GameRoot", "OnLogin", "{}");
        assertEquals("UnitySendMessage GameRoot.OnLogin({})", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        HashMap<String, Object> msg = new HashMap<>();
        msg.put("uid", "u1");
        // callMsg wraps the code and the map as JSON, with the map as a nested object under Msg.
        JSONObject json = new JSONObject(Util.callMsg(1, msg));
        assertEquals(1, json.getInt("Code"));
        assertEquals("u1", json.getJSONObject("Msg").getString("uid"));

        assertSame(game, Util.unityActivity());
    }

    @Test
    public void appInfoComesFromResourcesManifestAndSystem() {
        assertEquals(1, Util.getVersionCode(game));
        assertEquals("1.5.3", Util.getVersionName(game));
        // The country follows the locale of the resources' configuration.
        assertEquals(game.getResources().getConfiguration().locale.getCountry(), Util.getCountryCode(game));
        // Seconds, not milliseconds; one second of slack covers a tick between the two clock
        // reads.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Util.getUnixTime()) <= 1);
        assertEquals(50.0f, Util.getMemory(game), 0);

        // getInfoValue: the string resource first, then the manifest's meta-data, else null.
        assertNull(Util.getMetaData(game, "channel_id"));
        Bundle meta = new Bundle();
        meta.putString("channel_id", "store7");
        meta.putString("ccgame_iCenter", "from meta-data");
        meta.putInt("number", 3);
        // Sets the meta-data directly on the package info that the shadow package manager hands
        // back.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("store7", Util.getMetaData(game, "channel_id"));
        // A meta-data value that is not a string reads as null.
        assertNull(Util.getMetaData(game, "number"));
        assertEquals("store7", Util.getInfoValue(game, "channel_id"));
        // Both sources define ccgame_iCenter, and the string resource wins over the meta-data.
        assertEquals(Util.getResourceStr(game, "ccgame_iCenter"), Util.getInfoValue(game, "ccgame_iCenter"));
        assertNull(Util.getInfoValue(game, "neither"));
    }

    @Test
    public void signatureDigestsTakeTheFirstCertificate() throws Exception {
        byte[] first = "first certificate".getBytes(StandardCharsets.UTF_8);
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        // With no certificate, fbHashKey answers "" rather than failing.
        info.signatures = new Signature[0];
        assertEquals("", Util.fbHashKey(game));

        // Only the first certificate's bytes are digested; the second would change nothing.
        info.signatures = new Signature[]{new Signature(first), new Signature("00ff")};
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(first)), Util.getMD5Sign(game));
        // Base64.DEFAULT appends a newline, so fbHashKey's answer ends with one too.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(first), Base64.DEFAULT),
                Util.fbHashKey(game));

        // Standard MD5 digests of empty input and of "abc", in lowercase hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.encryptionMD5(new byte[0]));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.encryptionMD5("abc".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void oaidIsTheSdkAnswerOrEmpty() {
        // Nothing is set here, so the stub reports unsupported; getOaid still answers code 1, with
        // an empty OAID, which shows as "1 " in the record.
        Util.getOaid(game, answers);
        MdidSdkHelper.deviceOaid = "0f3c9a2e-oaid";
        Util.getOaid(game, answers);
        assertEquals("[1 , 1 0f3c9a2e-oaid]", answers.toString());
    }

    @Test
    public void filesAreWrittenAndReadBack() throws Exception {
        // Non-ASCII text must read back identically, so writing and reading use the same encoding.
        Util.writeFileDataPri(game, "save.json", "{\"关卡\":3}");
        assertEquals("{\"关卡\":3}", Util.readFileDataPri(game, "save.json"));
        // A file that does not exist reads as "", not null.
        assertEquals("", Util.readFileDataPri(game, "none.json"));

        String dir = game.getFilesDir().getPath();
        byte[] data = {1, 2, 3};
        String path = Util.saveFileTo(data, dir, "a.bin");
        assertEquals(dir + File.separator + "a.bin", path);
        assertArrayEquals(data, Util.readFileToByteArray(path));
        // Null data or a missing directory gives "" instead of a path.
        assertEquals("", Util.saveFileTo(null, dir, "b.bin"));
        assertEquals("", Util.saveFileTo(data, dir + "/no/such/dir", "b.bin"));
        assertNull(Util.readFileToByteArray(dir + "/none.bin"));
        // A zero-length file reads back as null, the same as a missing one.
        assertNull(Util.readFileToByteArray(Util.saveFileTo(new byte[0], dir, "empty.bin")));

        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        String png = Util.saveImgTo(red, dir, "shot.png");
        // The PNG must decode back to the same colour.
        assertEquals(Color.RED, BitmapFactory.decodeFile(png).getPixel(1, 1));
        assertEquals("", Util.saveImgTo(null, dir, "none.png"));
        assertEquals("", Util.saveImgTo(red, dir + "/no/such/dir", "shot.png"));
    }

    @Test
    public void intentsInstallShareAndCheckClients() throws Exception {
        // A missing APK gives false and starts nothing.
        assertFalse(Util.installAPK(game, game.getFilesDir() + "/missing.apk"));
        File apk = new File(game.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        assertTrue(Util.installAPK(game, apk.getPath()));
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is exposed through the FileProvider authority under its files path; the read
        // grant lets the installer open it.
        assertEquals("content://com.quasalin.unitybase.fileprovider/files/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A null image path gives a plain-text send, wrapped in a chooser whose title is the last
        // text argument.
        Util.share(game, "Title", "Come play", "Share with", null);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("text/plain", send.getType());
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));
        File pic = new File(game.getFilesDir(), "pic.png");
        assertTrue(pic.createNewFile());
        Util.share(game, "Title", "Come play", "Share with", pic.getPath());
        // With an image path, the send carries a content Uri as its stream and the image type.
        send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("content://com.quasalin.unitybase.fileprovider/files/pic.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing leaves the image file in place.
        assertTrue(pic.exists());

        // With no listed package installed, the call answers false and shows a toast.
        assertFalse(Util.isValidClient(game, new String[]{"com.example.chat"}));
        assertEquals("没有安装客户端", ShadowToast.getTextOfLatestToast());
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        shadowOf(game.getPackageManager()).installPackage(chat);
        // One installed package out of the list is enough.
        assertTrue(Util.isValidClient(game, new String[]{"com.example.pay", "com.example.chat"}));
    }

    @Test
    public void restartAndExitEndTheProcess() {
        assertTrue(exits(new Runnable() {
            public void run() {
                // Nothing starts at once; the relaunch and the exit wait on the main looper.
                Util.restartApp(game);
                assertNull(shadowOf(game).getNextStartedActivity());
                // Advancing the looper 500 ms runs the delayed relaunch and then System.exit(0),
                // which exits() catches.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        }));
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(game.getPackageManager().getLaunchIntentForPackage(game.getPackageName()).getComponent(),
                restart.getComponent());
        // NEW_TASK together with CLEAR_TASK makes the relaunch replace the old task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        assertTrue(exits(new Runnable() {
            public void run() {
                Util.exitGame(game);
            }
        }));
        // exitGame finishes the activity as well as exiting with status 0.
        assertTrue(game.isFinishing());
    }

    @Test
    public void deviceVibratesAndShowsButtons() {
        Vibrator vibrator = (Vibrator) game.getSystemService(Activity.VIBRATOR_SERVICE);
        Util.vibratorShort(game, 300);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        long[] pattern = {0, 100, 50, 200};
        Util.vibratorLong(game, pattern);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        // A repeat of -1 plays the pattern once.
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        final List<Integer> clicked = new ArrayList<>();
        Util.showBtnList(game, 4, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add(v.getId());
            }
        });
        FrameLayout root = Util.rootView(game);
        assertEquals(android.R.id.content, root.getId());
        // A quarter of the screen height in integer division, then times 0.65 and truncated; at
        // 800 px that is 200 * 0.65 = 130, so the buttons sit at 0, 130, 260 and 390.
        int h = (int) ((Resources.getSystem().getDisplayMetrics().heightPixels / 4) * 0.65);
        for (int i = 0; i < 4; i++) {
            // Button i gets the id 1000 + i, which the listener below records.
            Button btn = (Button) root.findViewById(1000 + i);
            assertEquals("Btn-" + i, btn.getText().toString());
            assertEquals(i * h, ((FrameLayout.LayoutParams) btn.getLayoutParams()).topMargin);
            btn.performClick();
        }
        assertEquals("[1000, 1001, 1002, 1003]", clicked.toString());
    }

    @Test
    public void stringsJoinAndMatch() {
        assertEquals("1,a", Util.strJoin(",", 1, "a"));
        // No parts joins to "".
        assertEquals("", Util.strJoin(","));
        assertTrue(Util.containsOfStr("login_ok", "fail", "ok"));
        assertFalse(Util.containsOfStr("login_ok", "fail", "error"));
        // With no candidates, containsOfStr is false; an empty candidate is contained in any
        // string, so it is true.
        assertFalse(Util.containsOfStr("login_ok"));
        assertTrue(Util.containsOfStr("login_ok", ""));
    }
}
