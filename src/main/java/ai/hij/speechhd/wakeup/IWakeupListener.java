/*
 * Callback contract for wakeup success, stop and error reporting, and for handing over audio byte
 * ranges.
 */
package ai.hij.speechhd.wakeup;

public interface IWakeupListener {
    public void onSuccess(String word, WakeUpResult result);
    public void onStop();


    void onASrAudio(byte[] data, int offset, int length);

    void onError(int errorCode, String errorMessge, WakeUpResult result);
}
