// Stand-in for the Unity engine's player activity, which no registry serves: no engine runs here.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Only records the activity, unlike Unity's, which also creates and starts the engine's
        // player.
        UnityPlayer.currentActivity = this;
    }
}
