package com.veltaria;

import android.app.Activity;

/**
 * Launcher activity that the player notifications open. Its screen is drawn by the app's React
 * Native layer.
 */
public class MainActivity extends Activity {
}
