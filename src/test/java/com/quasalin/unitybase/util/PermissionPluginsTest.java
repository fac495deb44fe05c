/*
 * Robolectric test of PermissionPlugins.requestPermissions, which answers through a ValueCallback
 * with 1 when everything asked for is granted and 2 otherwise. When something is missing, it
 * starts PermissionActivity, a helper that asks the system for the missing permissions.
 * answerInHelper builds that helper from the started intent and answers its dialog. Each case
 * clears the recorded values first, and the application's granted state is set to match what the
 * dialog answers.
 */
package com.quasalin.unitybase.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.ValueCallback;

import com.quasalin.unitybase.core.BaseActivity;
import com.quasalin.unitybase.core.BaseActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private final List<Object> values = new ArrayList<>();
    /**
     * Records each value the plugin answers with.
     */
    private final ValueCallback<Object> record = new ValueCallback<Object>() {
        @Override
        public void onReceiveValue(Object value) {
            values.add(value);
        }
    };

    /**
     * Opens the helper that the request started, and answers it as the system's dialog does; with
     * no results, as an interrupted request comes back.
     */
    private static Activity answerInHelper(Activity game, int... results) {
        // The request appears as an activity started from the game, and it must be the helper.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PermissionPlugins.PermissionActivity.class.getName(), started.getComponent().getClassName());
        // The helper is built from the started intent, so it receives the same extras.
        Activity helper = Robolectric.buildActivity(PermissionPlugins.PermissionActivity.class, started).setup().get();
        // With no results, the names are empty too, as an interrupted request returns. Otherwise
        // they are the names the helper asked for.
        BaseActivityTest.answerPermissions(helper, results.length == 0 ? new String[0]
                : shadowOf(helper).getLastRequestedPermission().requestedPermissions, results);
        // Cleared so that the next case's getNextStartedActivity sees only its own start.
        shadowOf(game).clearNextStartedActivities();
        return helper;
    }

    @Test
    public void helperAsksForTheMissingOnesAndAnswersOneOrTwo() {
        Activity game = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Drops whatever BaseActivity started during setup, so the first case finds the helper.
        shadowOf(game).clearNextStartedActivities();

        // Granted: the helper asks for the missing one only, answers 1 and finishes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        // AUDIO is already granted, so the helper asks only for CAMERA. Nothing is answered until
        // the helper's dialog returns.
        PermissionPlugins.requestPermissions(game, new String[]{AUDIO, CAMERA}, record);
        assertTrue(values.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Activity helper = answerInHelper(game, 0);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(helper).getLastRequestedPermission().requestedPermissions);
        // Answered with 1 once the missing permission is granted, and the helper is finishing.
        assertEquals("[1]", values.toString());
        assertTrue(helper.isFinishing());

        // Nothing missing: 1 at once, no helper.
        values.clear();
        PermissionPlugins.requestPermissions(game, new String[]{AUDIO, CAMERA}, record);
        // Everything is granted, so the answer 1 comes during the call and no helper is started.
        assertEquals("[1]", values.toString());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Denied: 2, and the helper finishes.
        values.clear();
        // CAMERA was granted above; denying it makes it missing again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        PermissionPlugins.requestPermissions(game, new String[]{CAMERA}, record);
        // -1 is PERMISSION_DENIED, so the answer is 2.
        helper = answerInHelper(game, -1);
        assertEquals("[2]", values.toString());
        assertTrue(helper.isFinishing());

        // Interrupted: 2.
        values.clear();
        PermissionPlugins.requestPermissions(game, new String[]{CAMERA}, record);
        // Empty results count as not granted, giving 2.
        answerInHelper(game);
        assertEquals("[2]", values.toString());
    }
}
