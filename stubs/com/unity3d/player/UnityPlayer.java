// Stand-in for the Unity engine's player, which no registry serves: no engine receives the
// messages here, so they are logged.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        // Only logs the call, unlike Unity, which delivers the message to the named GameObject's
        // method.
        Log.d("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + arg + ")");
    }
}
