/*
 * Stand-in for the filter set that feeds GPUImage (GPU shaders, which cannot run here): 18
 * distinct colour-matrix filters for indices 0..17, where 0 leaves the picture as it is.
 */
package org.insta;

import android.content.Context;
import android.graphics.ColorMatrix;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FilterHelper {
    public static GPUImageFilter createFilter(Context context, int index) {
        ColorMatrix m = new ColorMatrix();
        switch (index) {
            case 1: m.setSaturation(0); break;                                  // grey
            case 2: m.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0,             // sepia
                    0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0}); break;
            case 3: m.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255,       // negative
                    0, 0, -1, 0, 255, 0, 0, 0, 1, 0}); break;
            case 4: m.setSaturation(2); break;                                  // vivid
            case 5: m.setSaturation(0.5f); break;                               // muted
            case 6: m.setRotate(0, 90); break;                                  // hue turns
            case 7: m.setRotate(1, 90); break;
            case 8: m.setRotate(2, 90); break;
            case 9: m.setScale(1.3f, 1.3f, 1.3f, 1); break;                     // bright
            case 10: m.setScale(0.7f, 0.7f, 0.7f, 1); break;                    // dark
            case 11: m.set(new float[]{1.5f, 0, 0, 0, -64, 0, 1.5f, 0, 0, -64,  // contrast
                    0, 0, 1.5f, 0, -64, 0, 0, 0, 1, 0}); break;
            case 12: m.setScale(1.2f, 1, 0.8f, 1); break;                       // warm
            case 13: m.setScale(0.8f, 1, 1.2f, 1); break;                       // cool
            case 14: m.set(new float[]{0, 0, 1, 0, 0, 0, 1, 0, 0, 0,            // red and blue swapped
                    1, 0, 0, 0, 0, 0, 0, 0, 1, 0}); break;
            case 15: m.set(new float[]{0.8f, 0, 0, 0, 40, 0, 0.8f, 0, 0, 40,    // faded
                    0, 0, 0.8f, 0, 40, 0, 0, 0, 1, 0}); break;
            case 16: m.setSaturation(0);                                        // rose grey
                m.postConcat(scale(1.2f, 0.9f, 0.9f)); break;
            case 17: m.setScale(0, 1, 0, 1); break;                             // green only
            default: break;
        }
        return new GPUImageFilter(m);
    }

    private static ColorMatrix scale(float r, float g, float b) {
        ColorMatrix m = new ColorMatrix();
        m.setScale(r, g, b, 1);
        return m;
    }

    /**
     * The GPU filters' resources are freed here; the CPU stand-in holds none.
     */
    public static void release() {
    }
}
