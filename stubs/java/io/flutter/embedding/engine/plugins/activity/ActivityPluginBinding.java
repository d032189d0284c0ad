package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Stand-in for Flutter's ActivityPluginBinding: getActivity() gives the activity,
 * addRequestPermissionsResultListener adds a permission result listener.
 */
public interface ActivityPluginBinding {
    Activity getActivity();

    /**
     * Unlike Flutter, there is no matching remove method.
     */
    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
