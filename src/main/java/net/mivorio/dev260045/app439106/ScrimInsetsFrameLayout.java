/*
 * Frame layout that paints a drawable over the strips along its edges covered by system window
 * insets, such as the status and navigation bars. init reads the drawable from attributes and
 * turns drawing off. fitSystemWindows stores a copy of the insets, turns drawing back on when a
 * drawable exists and schedules a redraw. draw then paints the children first and the four strips
 * on top, and attach and detach connect the drawable's callback to the view.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Index 0 of the styleable; null when the attribute is unset, and then nothing is painted.
     */
    private Drawable scrimDrawable;

    /**
     * Reused for all four strips so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call; draw skips the scrim until then.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int styleId) {
        super(context, attributeSet, styleId);
        init(context, attributeSet, styleId);
    }

    private void init(Context context, AttributeSet attributeSet, int styleId) {
        TypedArray appearance = context.obtainStyledAttributes(attributeSet,
                R.styleable.ScrimInsetsFrameLayout,
                styleId,
                0
        );

        if (appearance == null) {
            return;
        }

        scrimDrawable = appearance.getDrawable(0);
        // The TypedArray must be recycled after obtainStyledAttributes and must not be used
        // afterwards.
        appearance.recycle();
        // Drawing stays off until insets arrive, since there is nothing to paint before then.
        setWillNotDraw(true);
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int layer = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible area when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top, bottom, left and right
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Example: a 1080×1920 view with top 63, bottom 126 and side insets 0 gets strips
            // (0,0,1080,63) and (0,1794,1080,1920); both side strips then have zero width.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Side strips run from insets.top to height - insets.bottom so corners already covered
            // by the top and bottom strips are not painted twice.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Undoes the translation so later drawing on the canvas is unaffected.
            canvas.restoreToCount(layer);
        }
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied because the caller may reuse its Rect.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not passed on to other views,
        // and this layout does not add padding for them.
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets a changing or animated drawable ask this view to redraw; it is
            // cleared on detach so the drawable stops referring to the view.
            scrimDrawable.setCallback(this);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }


    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
