package ai.hij.speechhd.wakeup;

import ai.hij.speechhd.IStatus;

import android.os.Handler;
import android.util.Log;

/**
 * Hands the wake-up events on to the main screen's handler.
 */
public class WakeupListener implements IWakeupListener, IStatus {

    private final Handler mHandler;

    public WakeupListener(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onSuccess(String word, WakeUpResult result) {
        Log.i("wakeup", "heard " + word);
        mHandler.sendEmptyMessage(STATUS_WAKEUP_SUCCESS);
    }

    @Override
    public void onStop() {
        mHandler.sendEmptyMessage(STATUS_WAKEUP_EXIT);
    }

    @Override
    public void onASrAudio(byte[] data, int offset, int length) {
        // The recognition takes its audio from InFileStream: none comes back this way.
    }

    @Override
    public void onError(int errorCode, String errorMessge, WakeUpResult result) {
        mHandler.obtainMessage(STATUS_WAKEUP_ERROR, errorMessge).sendToTarget();
    }
}
