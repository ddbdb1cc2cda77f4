package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt for Android's QtActivity, which starts the Qt app and its native library. Here it
 * is a plain Activity; the native side is played by the stand-in under stubs/shadows.
 */
public class QtActivity extends Activity
{
}
