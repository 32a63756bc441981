/*
 * Reserves a gap of size pixels below each child of a RecyclerView, and in DIVIDER_MODE to its
 * right as well, then paints that gap light grey. getItemOffsets and onDraw must agree on which
 * sides get the gap and how wide it is, or the lines would cover cell content or leave bare
 * strips.
 */
package com.lanrilio.pictext.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Thin dividers between the cells of a grid. LIST_ORIENTATION separates the rows only;
 * DIVIDER_MODE separates both the rows and the columns.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    public static final int LIST_ORIENTATION = 0;
    public static final int DIVIDER_MODE = 1;

    private final int mode;
    private final int size;
    private final Paint paint = new Paint();

    public DividerDecoration(Context context, int mode) {
        this.mode = mode;
        // The line width follows the screen density, rounded and never below one pixel: a density
        // of 2.75 gives 3 px, and 0.75 gives 1 px.
        size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(0xFFDDDDDD);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, mode == DIVIDER_MODE ? size : 0, size);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bottom strip runs size past the child's right edge, so it also fills the corner
            // square where a row gap meets a column gap.
            canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight() + size, child.getBottom() + size, paint);
            if (mode == DIVIDER_MODE) {
                canvas.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom(), paint);
            }
        }
    }
}
