/*
 * Adds a new EvreTorPlugin to the given engine each time it is called; it is the only plug-in
 * registered here.
 */
package com.evretor.caenrfidapi_plugin_example;

import app.reader.EvreTorPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine, in the role of Flutter's generated registrant.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
        engine.add(new EvreTorPlugin());
    }
}
