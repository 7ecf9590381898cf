/*
 * Turns per-pixel alpha bytes into ARGB ints of one color.
 */
package cysaren;

// 像素缓冲区
final class PixelBuffer {
    byte depth;
    byte[] alphaData;

    /**
     * Makes count * depth pixels, so alphaData must hold that many bytes. Example: alpha 1 adds
     * 0xFF000000 to color, and alpha 0 leaves it unchanged.
     */
    final int[] toPixels(int color, int count) {
        int len = count * depth;
        int[] pixels = new int[len];
        for (int i = 0; i < len; ++i) {
            pixels[i] = color + -16777216 * alphaData[i];
        }
        return pixels;
    }
}
