/*
 * Blurs by copying the bitmap's pixels into an int array, averaging each pixel with up to RADIUS
 * neighbours on each side, first along its row and then along its column, and building a new
 * ARGB_8888 bitmap; the source bitmap is left as it was and context is not used.
 */
package ai.hij.speechhd.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java: a box blur along the rows, then along the columns.
 */
public class BlurBitmap {

    private static final int RADIUS = 8;

    public static Bitmap blur(Context context, Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = boxBlur(boxBlur(pixels, width, height, true), width, height, false);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int[] boxBlur(int[] src, int width, int height, boolean rows) {
        int[] dst = new int[src.length];
        int lines = rows ? height : width;
        int length = rows ? width : height;
        // step moves along a line and lineStep moves to the next line: rows are contiguous, and
        // columns stride by width.
        int step = rows ? 1 : width;
        int lineStep = rows ? width : 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n runs from 9 at a border up to 17 in the
                // middle: i = 0 averages k = 0 to 8.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++, n++) {
                    int c = src[base + k * step];
                    // >>> keeps alpha unsigned, and the 0xFF masks do the same for the colour
                    // channels.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                dst[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return dst;
    }
}
