/*
 * Robolectric tests of BaseActivity. The first test checks that the activity asks for the default
 * permissions at start, forwards activity results to registered listeners and logs each lifecycle
 * step through the channel. The second drives the static requestPermissions through the system's
 * permission dialog. The dialog is answered by answerPermissions, which feeds the intent
 * Robolectric recorded back into the activity as its result. Listeners live in the static
 * BaseActivity.activityResults, so tearDown empties it after every test.
 */
package com.quasalin.unitybase.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.quasalin.unitybase.callback.IActivityResult;
import com.quasalin.unitybase.callback.RecordedAnswers;
import com.quasalin.unitybase.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Request code that the activity's start-up permission request must carry.
     */
    private static final int REQUEST_CODE_PERMISSION = 201805;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Collects the answers that the permission requests return, in call order.
     */
    private final RecordedAnswers answers = new RecordedAnswers();

    @After
    public void tearDown() {
        // activityResults is static and outlives the activity. Without this, listeners added by
        // one test would receive the next test's results.
        BaseActivity.activityResults.clear();
    }

    /**
     * Gathers, in order, the messages logged under Util.TAG that start with "ICenter ". The test
     * takes these as the record of calls reaching the channel.
     */
    private static List<String> channelLog() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Util.TAG))
            if (item.msg.startsWith("ICenter ")) calls.add(item.msg);
        return calls;
    }

    @Test
    public void playerActivityRequestsDefaultsAndHandsOnItsLifecycle() {
        final List<String> results = new ArrayList<>();
        // The null entry must be passed over: the result below still has to reach the second
        // listener without an exception.
        BaseActivity.activityResults.add(null);
        BaseActivity.activityResults.add(new IActivityResult() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                results.add(requestCode + " " + resultCode + " " + data.getStringExtra("k"));
            }
        });
        // Cleared so that channelLog sees only this activity's calls.
        ShadowLog.clear();
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(REQUEST_CODE_PERMISSION, request.requestCode);
        // The requested permissions must equal the default_permissions resource split on commas,
        // in the same order.
        assertArrayEquals(Util.getResourceStr(activity, "default_permissions").split(","), request.requestedPermissions);

        // Takes the start-up permission request off the queue of activities started for a result,
        // leaving only what follows.
        shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(pick, 7);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        // RESULT_OK is -1, so the listener records "7 -1 v".
        assertEquals("[7 -1 v]", results.toString());

        // newIntent, then pause, stop and destroy, drive the remaining lifecycle calls that the
        // loop below expects in the log.
        controller.newIntent(new Intent("again")).pause().stop().destroy();
        List<String> calls = channelLog();
        for (String call : new String[]{"onCreate act", "onResume", "onAttachedToWindow", "onActivityResult",
                "onNewIntent", "onPause", "onDestroy"})
            assertTrue(call, calls.contains("ICenter " + call));
        // onCreate must be passed on before onResume.
        assertTrue(calls.indexOf("ICenter onCreate act") < calls.indexOf("ICenter onResume"));
    }

    /** Answers the activity's open permission request as the system's dialog does. */
    public static void answerPermissions(Activity activity, String[] names, int... results) {
        // The permission dialog appears as an activity started for a result; taking it from the
        // queue gives the intent to answer.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Names and results travel under the extra keys the platform's permission dialog returns.
        // Results use 0 for granted and -1 for denied, matching PERMISSION_GRANTED and
        // PERMISSION_DENIED.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void gamePermissionRequestAnswersOneOrTheFirstDenied() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // The start-up request is answered first, with READ granted and WRITE denied, so it is out
        // of the way of the requests below.
        answerPermissions(activity, new String[]{READ, WRITE}, new int[]{0, -1});

        // Nothing missing: answered at once, nothing asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // READ is already granted, so the callback fires during the call with code 1 and no new
        // request is made; assertSame proves this by comparing the last request before and after.
        BaseActivity.requestPermissions(new String[]{READ}, answers);
        assertEquals("[1 默认授权]", answers.toString());
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Only the missing ones are asked; the answer names the first still denied.
        answers.clear();
        // READ is granted, so only CAMERA and WRITE go to the dialog, in the order given. No
        // answer arrives until the dialog returns.
        BaseActivity.requestPermissions(new String[]{READ, CAMERA, WRITE}, answers);
        assertArrayEquals(new String[]{CAMERA, WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(answers.isEmpty());
        // After this, both the application's state and the dialog's results have WRITE granted and
        // CAMERA denied. The answer is therefore code 2 and names CAMERA as the first still
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        answerPermissions(activity, new String[]{CAMERA, WRITE}, new int[]{-1, 0});
        assertEquals("[2 授权拒绝:" + CAMERA + "]", answers.toString());

        // An interrupted request comes back with empty arrays: nothing was granted.
        answers.clear();
        BaseActivity.requestPermissions(new String[]{CAMERA}, answers);
        // No names and no results, as a cancelled request returns. The answer is 2 with no
        // permission named after the colon.
        answerPermissions(activity, new String[0]);
        assertEquals("[2 授权拒绝]", answers.toString());

        // Once all are granted the answer is 1.
        answers.clear();
        BaseActivity.requestPermissions(new String[]{CAMERA}, answers);
        // CAMERA is granted before the dialog answers, so everything asked for is granted when the
        // answer is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        answerPermissions(activity, new String[]{CAMERA}, new int[]{0});
        // The message differs from the at-once case: code 1 with 已授权 rather than 默认授权.
        assertEquals("[1 已授权]", answers.toString());
    }
}
