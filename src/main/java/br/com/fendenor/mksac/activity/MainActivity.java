package br.com.fendenor.mksac.activity;

import android.app.Activity;

/**
 * The app's main screen, opened by a tapped notification with that notification's extras.
 */
public class MainActivity extends Activity {
}
