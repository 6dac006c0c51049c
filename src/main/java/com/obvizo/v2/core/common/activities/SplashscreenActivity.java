package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's launcher activity; the music notification opens it with an internal link as its data.
 */
public class SplashscreenActivity extends Activity {
}
