/*
 * View whose drawing is handed entirely to a listener set through setOnOwnEnentLister; with no
 * listener it falls back to the plain View onDraw.
 */
package com.lanrilio.pictext.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MyView extends View {
    private DrawListener drawer;

    public MyView(Context context) {
        super(context);
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Receives this view's canvas on every redraw and draws all of its content.
     */
    public interface DrawListener {
        void draw(Canvas canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(drawer != null)
            drawer.draw(canvas);
        else
            super.onDraw(canvas);
    }

    public void setOnOwnEnentLister(DrawListener l) {
        drawer = l;
    }
}
