package com.evretor.caenrfidapi_plugin_example;

import activity.BaseActivity;

/**
 * All behaviour comes from BaseActivity; this class adds nothing of its own.
 */
public class MainActivity extends BaseActivity {
}
