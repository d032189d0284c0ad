package activity;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's engine: its messenger keeps each channel's handler by name, and add()
 * attaches a plug-in to the engine and, when it is activity-aware, to the activity.
 */
public class FlutterEngine {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final m3.a_2.b_2 binding = new m3.a_2.b_2(messenger);
    public final n3.c_2 activityBinding;
    public final List<m3.a_2> plugins = new ArrayList<>();

    public FlutterEngine(n3.c_2 activityBinding) {
        this.activityBinding = activityBinding;
    }

    public void add(m3.a_2 plugin) {
        plugins.add(plugin);
        plugin.w(binding);
        if (plugin instanceof n3.a_2) {
            ((n3.a_2) plugin).f(activityBinding);
        }
    }

    /** Detaches every plug-in: from the activity first, then from the engine. */
    public void destroy() {
        for (m3.a_2 plugin : plugins) {
            if (plugin instanceof n3.a_2) {
                ((n3.a_2) plugin).d();
            }
            plugin.c(binding);
        }
        plugins.clear();
    }
}
