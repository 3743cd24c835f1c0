package ai.hij.speechhd.utiles;

/**
 * WebRTC's mobile echo canceller (16 kHz, 160-sample frames), in the native library aecm_vad_ns.
 */
public class AecmUtile {

    public static native void native_getAECMInstance();

    public static native void native_setFarend(short[] farend, int len);

    /** Returns out, holding the echo-cancelled frame. */
    public static native short[] native_doAecm(short[] in, int len, short[] out, int delayMs);

    public static native void native_destroyAECMInstance();
}
