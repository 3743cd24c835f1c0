package ai.hij.speechhd.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service; the main screen asks whether the system has it connected.
 */
public class HijAccessibilityService extends AccessibilityService {

    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        running = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        running = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The app reads no events.
    }

    @Override
    public void onInterrupt() {
        // It gives no feedback to interrupt.
    }
}
