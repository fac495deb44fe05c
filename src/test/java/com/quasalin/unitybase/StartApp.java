/*
 * Robolectric run that starts the app from its launcher intent, lets the splash play for five
 * seconds, then opens the activity the splash started and tears down both. Log output goes to
 * standard out. Lines logged while the Application was created are replayed first, and later lines
 * are printed live through ShadowLog.stream.
 */
package com.quasalin.unitybase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: runs the app under Robolectric, the Android host here, and prints its Log lines.
 * Run by name (mvn -B test -Dtest=StartApp); the test command passes it over.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so the intent must name an
        // explicit component; a null component throws here.
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("--- start " + cls.getSimpleName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void start() throws Exception {
        // The Application was created from the manifest before this runs: print what it logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
        // From here on, new log lines go straight to stdout. It is set after the replay so that
        // earlier lines are not printed twice.
        ShadowLog.stream = System.out;

        Application app = RuntimeEnvironment.getApplication();
        System.out.println("--- application " + app.getClass().getName());
        ActivityController<Activity> splash =
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Five seconds of main-looper time lets the splash finish and start its next activity.
        // With too little time, getNextStartedActivity returns null and open fails on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        ActivityController<Activity> game = open(shadowOf(splash.get()).getNextStartedActivity());
        System.out.println("--- stop " + game.get().getClass().getSimpleName());
        // The game is torn down before the splash that started it.
        game.pause().stop().destroy();
        splash.pause().stop().destroy();
    }
}
