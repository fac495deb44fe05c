/*
 * Contract through which an activity's results are handed on to each registered listener.
 */
package com.quasalin.unitybase.callback;

import android.content.Intent;

/**
 * BaseActivity 的 onActivityResult 转发给每个监听
 */
public interface IActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
