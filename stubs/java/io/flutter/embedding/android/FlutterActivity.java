package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.evretor.caenrfidapi_plugin_example.GeneratedPluginRegistrant;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import keyboard.channel.KeyboardChannel;

/**
 * Stand-in for Flutter's FlutterActivity. It builds the stand-in engine, creates the keyboard
 * channel on its messenger with the keys now pressed as its state source, and calls the project's
 * plug-in registrant. Permission results go to the listeners that plug-ins add through the activity
 * binding; onDestroy detaches the plug-ins.
 */
public class FlutterActivity extends Activity {
    public final Map<Long, Long> pressedKeys = new HashMap<>();
    public final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    public FlutterEngine engine;
    public KeyboardChannel keyboardChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter, where the engine is built from a Context and the activity binding comes
        // from the engine's plug-in registry, this stub hands its engine an anonymous binding that
        // keeps permission listeners in permissionListeners.
        engine = new FlutterEngine(new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return FlutterActivity.this;
            }

            @Override
            public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
                permissionListeners.add(listener);
            }
        });
        keyboardChannel = new KeyboardChannel(engine.messenger);
        keyboardChannel.setStateSource(() -> {
            synchronized (pressedKeys) {
                return new HashMap<>(pressedKeys);
            }
        });
        GeneratedPluginRegistrant.registerWith(engine);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        synchronized (pressedKeys) {
            pressedKeys.put((long) keyCode, (long) keyCode);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        synchronized (pressedKeys) {
            pressedKeys.remove((long) keyCode);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }
}
