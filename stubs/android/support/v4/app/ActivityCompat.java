/*
 * Stand-in for the Android support library's ActivityCompat (served only as an AAR): the member
 * that the app calls, handed on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
