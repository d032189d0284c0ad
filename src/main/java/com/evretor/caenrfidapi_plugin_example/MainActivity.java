package com.evretor.caenrfidapi_plugin_example;

import io.flutter.embedding.android.FlutterActivity;

/**
 * All behaviour comes from FlutterActivity; this class adds nothing of its own.
 */
public class MainActivity extends FlutterActivity {
}
