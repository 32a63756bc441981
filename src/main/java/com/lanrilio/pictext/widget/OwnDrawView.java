/*
 * Same delegating view as MyView, except the listener also receives the view itself, so one
 * listener can serve several views and read each one's size.
 */
package com.lanrilio.pictext.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自己绘制的图层
 */
public class OwnDrawView extends View {
    private DrawListener drawer;
    /**
     * Called from onDraw with this view and its canvas on each redraw; when none is set, View's
     * own onDraw runs.
     */
    public interface DrawListener {
        void draw(View view, Canvas canvas);
    }

    public OwnDrawView(Context context) {
        super(context);
    }

    public OwnDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(drawer != null)
            drawer.draw(this, canvas);
        else
            super.onDraw(canvas);
    }

    public void setOnOwnEnentLister(DrawListener l) {
        drawer = l;
    }
}
