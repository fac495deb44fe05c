/*
 * Callback through which Android-side code returns a result code and a message to the game.
 */
package com.quasalin.unitybase.callback;

/**
 * 安卓回调：结果码和信息交回游戏
 */
public interface IAndroidCallback {
    void onResult(int code, String message);
}
