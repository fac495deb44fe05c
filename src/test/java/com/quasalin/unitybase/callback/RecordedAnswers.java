/*
 * Test callback that records each answer as one string, so a whole run of answers can be compared
 * as a single list.
 */
package com.quasalin.unitybase.callback;

import java.util.ArrayList;

/** A callback for the tests that keeps each answer as "code message", in order. */
public class RecordedAnswers extends ArrayList<String> implements IAndroidCallback {
    @Override
    public void onResult(int code, String message) {
        // For example, onResult(2, "x") stores "2 x".
        add(code + " " + message);
    }
}
