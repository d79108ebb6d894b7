/*
 * Makes a faded copy of a bitmap. Each pixel's alpha is multiplied by a factor that rises from
 * near zero at the outermost pixels to one at a depth set by the level, and the colour channels
 * are kept. The source is only read.
 */
package jsk.studio.photoblender;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Blends a photo into what lies below it by fading its alpha towards the edges.
 */
public class BlendEffects {

    /**
     * Returns a new bitmap of the same size: the centre keeps the photo's alpha, and a border whose
     * width grows with level (0..100, up to half the shorter side) fades it out towards the edges.
     */
    public static Bitmap applyBlend(Bitmap source, int level) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Border width in pixels, at least 1, so level 0 still divides by a positive number and
        // leaves every alpha whole. For a 100x60 photo at level 20 it is 60 / 2 * 20 / 100 = 6.
        float border = Math.max(1f, Math.min(width, height) / 2f * level / 100f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Distance in pixels to the nearest edge, 0 on the outermost ring.
                int edge = Math.min(Math.min(x, width - 1 - x), Math.min(y, height - 1 - y));
                // With border 6, edge 0 gives 1/6 and edge 5 or more gives 1, so alpha is full
                // from the sixth ring inward.
                float fade = Math.min(1f, (edge + 1) / border);
                int i = y * width + x;
                // Keeps the RGB bits and replaces only the alpha byte with the scaled value.
                pixels[i] = ((int) (Color.alpha(pixels[i]) * fade) << 24) | (pixels[i] & 0xFFFFFF);
            }
        }
        Bitmap blended = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blended.setPixels(pixels, 0, width, 0, 0, width, height);
        return blended;
    }
}
