package ai.hij.speechhd.utiles;

/**
 * WebRTC's noise suppression on 10 ms frames (8, 16 or 32 kHz), in the native library aecm_vad_ns.
 */
public class NsUtile {

    public static native void native_getNSInstance(int sampleRate, int mode);

    /** Returns out, holding the suppressed frame, or null when the frame could not be processed. */
    public static native short[] native_doNs(short[] in, int len, short[] out);

    public static native void native_destroyNSInstance();
}
