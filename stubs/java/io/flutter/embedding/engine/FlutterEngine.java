package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's FlutterEngine: its messenger keeps each channel's handler by name, and
 * add() attaches a plug-in to the engine and, when it is activity-aware, to the activity.
 */
public class FlutterEngine {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(messenger);
    public final ActivityPluginBinding activityBinding;
    public final List<FlutterPlugin> plugins = new ArrayList<>();

    /**
     * Flutter's FlutterEngine is built from an Android Context; this stub takes the activity
     * binding instead and runs no Dart code.
     */
    public FlutterEngine(ActivityPluginBinding activityBinding) {
        this.activityBinding = activityBinding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Detaches every plug-in: from the activity first, then from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
