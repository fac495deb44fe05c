/*
 * Robolectric tests of ICenter, the static hub the Application sets up. They cover loading the
 * channel class named by the ccgame_iCenter resource, the channel's calls and answers, and the
 * static helpers for prices, age bands, user JSON, resources, joining and logging.
 * ICenter.application and ICenter.instance are static, so restartApp clears both and runs onCreate
 * again to model a new process. tearDown does this after each test so that one test's state, such
 * as a missing instance, does not reach the next.
 */
package com.quasalin.unitybase.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.quasalin.unitybase.callback.RecordedAnswers;
import com.quasalin.unitybase.channel.LocalCenter;
import com.quasalin.unitybase.util.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ICenterTest {

    /**
     * Gathers the channel's answers in call order.
     */
    private final RecordedAnswers answers = new RecordedAnswers();

    /** Starts the app again from its Application, as Android does in a new process. */
    static void restartApp() {
        // Both static fields are cleared first so that the next onCreate starts from nothing.
        ICenter.application = null;
        ICenter.instance = null;
        RuntimeEnvironment.getApplication().onCreate();
    }

    @After
    public void tearDown() {
        restartApp();
    }

    /**
     * True when some line logged under Util.TAG equals msg exactly.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Util.TAG))
            if (item.msg.equals(msg)) return true;
        return false;
    }

    @Test
    public void appStartLoadsTheNamedChannelAndHandsOnTerminate() {
        // Cleared first so that logged sees only lines from this start.
        ShadowLog.clear();
        restartApp();
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // The test build names LocalCenter in ccgame_iCenter, so that is the channel loaded.
        assertTrue(ICenter.instance instanceof LocalCenter);
        assertTrue(logged("ICenter onCreate app"));

        RuntimeEnvironment.getApplication().onTerminate();
        assertTrue(logged("ICenter onTerminate app"));
    }

    @Test
    public void appStartWithAnEmptyOrUnloadableNameLeavesNoChannel() {
        // Two failing names: an empty one, and a class name that cannot be loaded.
        for (final String name : new String[]{"", "com.quasalin.Missing"}) {
            ShadowLog.clear();
            ICenter.application = null;
            ICenter.instance = null;
            final Application real = RuntimeEnvironment.getApplication();
            // Resources whose getString returns the loop's name for any id, so the channel-name
            // lookup yields it.
            final Resources res = new Resources(real.getAssets(), real.getResources().getDisplayMetrics(),
                    real.getResources().getConfiguration()) {
                @Override
                public String getString(int id) {
                    return name;
                }
            };
            // A bare Application around those resources, borrowing only the real package name.
            ICenter.initApp(new Application() {
                @Override
                public Resources getResources() {
                    return res;
                }

                @Override
                public String getPackageName() {
                    return real.getPackageName();
                }
            });
            // No channel instance is left in either case.
            assertNull(name, ICenter.instance);
            // The error line naming the class is expected only for the non-empty name.
            assertEquals(name, !name.isEmpty(), logged("渠道平台游戏中心初始化错误--" + name));
            // The channel's creation line must not appear, since no channel was made.
            assertFalse(logged("ICenter onCreate app"));
        }
    }

    @Test
    public void channelCallsReachTheChannelAndItsAnswers() throws Exception {
        // All five calls answer before returning, which is why the size is checked straight after,
        // and answers.get(i) belongs to the i-th call.
        ICenter.instance.login("", answers);
        ICenter.instance.logout("", answers);
        ICenter.instance.openAd("reward", answers);
        ICenter.instance.purchase("gem1", "Gems", "100 gems", 600, "", "", answers);
        ICenter.instance.verifyIdCard(answers);
        assertEquals(5, answers.size());
        assertTrue(answers.get(0).startsWith("1 "));
        // substring(2) drops the code and its space, so "1 {...}" leaves only the JSON.
        JSONObject user = new JSONObject(answers.get(0).substring(2));
        assertEquals("guest", user.getString("userId"));
        assertTrue(answers.get(1).startsWith("1 "));
        // openAd and purchase answer with code 2 from this channel.
        assertTrue(answers.get(2).startsWith("2 "));
        assertTrue(answers.get(3).startsWith("2 "));
        assertEquals("1 -1", answers.get(4));

        // This channel reports no exit handling of its own, yet exitGame still logs under
        // Util.TAG.
        assertFalse(ICenter.instance.hasExitGame());
        ShadowLog.clear();
        ICenter.instance.exitGame();
        assertFalse(ShadowLog.getLogsForTag(Util.TAG).isEmpty());
    }

    @Test
    public void formatPriceKeepsTwoDecimals() {
        Locale before = Locale.getDefault();
        // Pinned to US so the decimal separator is a dot; another default locale could print a
        // comma.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("9.50", ICenter.formatPrice(9.5f));
            // 0.456f gives 0.46: the price is rounded to two decimals, not cut.
            assertEquals("0.46", ICenter.formatPrice(0.456f));
        } finally {
            // The default locale is global, so it is put back even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void getUserAdultBands() {
        // The age bands are: 18 and over give "3", 8 to 17 give "2", 0 to 7 give "1", and below 0
        // gives "-1". The pairs 18/17, 8/7 and 0/-1 sit on each boundary.
        assertEquals("3", ICenter.getUserAdult(18));
        assertEquals("2", ICenter.getUserAdult(17));
        assertEquals("2", ICenter.getUserAdult(8));
        assertEquals("1", ICenter.getUserAdult(7));
        assertEquals("1", ICenter.getUserAdult(0));
        assertEquals("-1", ICenter.getUserAdult(-1));
    }

    @Test
    public void userToJsonNeedsAUid() throws Exception {
        // A null or empty uid gives an empty string instead of JSON, whatever the nickname.
        assertEquals("", ICenter.instance.userToJson(null, "Tom"));
        assertEquals("", ICenter.instance.userToJson("", "Tom"));
        JSONObject user = new JSONObject(ICenter.instance.userToJson("u7", "Tom"));
        assertEquals("u7", user.getString("userId"));
        assertEquals("Tom", user.getString("nickName"));
    }

    @Test
    public void stringHelpersReadResourcesJoinAndLog() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(LocalCenter.class.getName(), ICenter.getResourceStr(app, "ccgame_iCenter"));
        ShadowLog.clear();
        // A missing name yields an empty string and logs a line starting "getResourceStr:".
        assertEquals("", ICenter.getResourceStr(app, "no_such_string"));
        assertTrue(ShadowLog.getLogsForTag(Util.TAG).get(0).msg.startsWith("getResourceStr:"));

        // Each value is written with the separator between them, and null is written as "null".
        assertEquals("1|a|null", ICenter.strJoin("|", 1, "a", null));

        ShadowLog.clear();
        ICenter.log("hello");
        // enableLog is static, so it is set back at once to keep logging on for other tests.
        Util.enableLog = false;
        ICenter.log("hidden");
        Util.enableLog = true;
        // Only the line logged while enableLog was true is recorded.
        assertEquals(1, ShadowLog.getLogsForTag(Util.TAG).size());
        assertEquals("hello", ShadowLog.getLogsForTag(Util.TAG).get(0).msg);
    }
}
