/*
 * Stand-in for GPUImage's filter (a GPU shader, which cannot run here): a colour matrix that the
 * stand-in GPUImage applies on the CPU. The plain filter leaves the picture as it is.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageFilter {
    final ColorMatrix colorMatrix;

    public GPUImageFilter() {
        this(new ColorMatrix());
    }

    public GPUImageFilter(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
    }
}
