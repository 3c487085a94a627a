/*
 * Until setClipRect is first called, drawing is unchanged; after that, each dispatchDraw clips the
 * canvas to the stored rect, which is reused across calls.
 */
package com.valrelor.raccoonrescue.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout whose children draw only inside the rect last given to setClipRect. */
public class ClipLayout extends FrameLayout {
    private Rect clipRect;

    public ClipLayout(Context context) {
        super(context);
    }

    public ClipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipRect(int left, int top, int right, int bottom) {
        if (clipRect == null)
            clipRect = new Rect();
        clipRect.set(left, top, right, bottom);
        // Requests a redraw so the new clip shows at once.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (clipRect == null) {
            super.dispatchDraw(canvas);
            return;
        }
        // Restoring to the saved count undoes the clip, so anything the canvas draws after the
        // children is not clipped.
        int count = canvas.save();
        canvas.clipRect(clipRect);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
