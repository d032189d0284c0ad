/*
 * Drives MainActivity under Robolectric. The test presses A and B, releases A, and then checks
 * that the handler registered on "flutter/keyboard" reports only the key still held. It also reads
 * the app name string resource.
 */
package com.evretor.caenrfidapi_plugin_example;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Replies;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void keyboardChannelAnswersTheKeysPressed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

        MethodChannel.MethodCallHandler keyboard =
                (MethodChannel.MethodCallHandler) activity.engine.messenger.getMessageHandler("flutter/keyboard");
        Replies replies = new Replies();
        keyboard.onMethodCall(new MethodCall("getKeyboardState", null), replies);

        // The only key still down is B, whose Android key code is 30, so the single entry maps 30
        // to 30. Replies formats the reply as "success " followed by the map.
        assertEquals("success {30=30}", replies.last());
        assertEquals(activity.getString(app.reader.R.string.app_name), "caenrfidapi_plugin_example");
    }
}
