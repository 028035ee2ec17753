/*
 * TextView that always reports itself as focused and ignores focus losses, so TextView behaviour
 * that depends on focus, such as marquee scrolling, keeps running while other views hold focus.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }


    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean isFocused() {
        return true;
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a loss is dropped, so TextView's focus-loss handling
        // never runs.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }


    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped the same way, so leaving the window does not stop
        // focus-dependent behaviour.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
