/*
 * Stand-in for the Android support library's AppCompatActivity (served only as an AAR, and its
 * themes do not link here): the framework's Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
