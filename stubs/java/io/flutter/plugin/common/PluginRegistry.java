package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's PluginRegistry, holding only its permission result listener.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
