/*
 * RecyclerView that swaps its adapter out for null whenever it is detached from its window, so a
 * detached list keeps no adapter attached.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings({"WeakerAccess"})
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the child views already laid out for the old
        // adapter.
        swapAdapter(null, true);
    }
}
