/*
 * RecyclerView that lets go of its adapter each time it is detached from a window; otherwise it
 * behaves like the base class.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; nothing here restores the
        // adapter on reattach.
        swapAdapter( null, true );
    }
}
