/*
 * Holds one handler in a static field, replaced by each setHandler call.
 */
package ai.hij.speechhd.utils;

import android.os.Handler;

public class Logger {
    private static Handler handler;

    /** The main screen's handler. */
    public static void setHandler(Handler handler) {
        Logger.handler = handler;
    }
}
