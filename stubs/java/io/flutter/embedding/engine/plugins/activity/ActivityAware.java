/*
 * Declares the four activity lifecycle callbacks.
 */
package io.flutter.embedding.engine.plugins.activity;

/**
 * Stand-in for Flutter's ActivityAware plug-in interface.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();

    void onDetachedFromActivityForConfigChanges();
}
