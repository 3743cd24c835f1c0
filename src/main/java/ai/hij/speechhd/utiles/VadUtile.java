package ai.hij.speechhd.utiles;

/**
 * WebRTC's voice activity detection, in the native library aecm_vad_ns.
 */
public class VadUtile {

    public static native void native_getVADInstance(int mode);

    /** 1 for speech, 0 for silence, -1 when VAD refuses the mode, the rate or the length. */
    public static native int native_doVad(int sampleRate, short[] frame, int len);

    public static native void native_destroyVADInstance();
}
