package ai.hij.speechhd.utils;

public class Utils {
    /** The spoken text or the address that WebViewActivity loads. */
    public static String mKey;
}
