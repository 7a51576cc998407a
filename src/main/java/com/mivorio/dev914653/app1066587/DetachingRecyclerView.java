/*
 * A RecyclerView that drops its adapter each time it is detached from its window.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }
    
    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true clears the adapter and removes its current views, so the detached
        // list keeps no adapter; one must be set again after reattaching.
        swapAdapter(null, true);
    }
}
