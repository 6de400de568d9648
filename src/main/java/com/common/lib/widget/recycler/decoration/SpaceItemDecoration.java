/*
 * Converts a gap given in dp to pixels once, then adds it on the left of every item except the
 * first, so the gaps fall only between items.
 */
package com.common.lib.widget.recycler.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts a space, given in dp, between the items of a horizontal list.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(Context context, float spaceDp) {
        // The cast truncates: 3 dp at density 1.5 is 4.5 px, which becomes 4.
        space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaceDp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 gets no gap, and so does NO_POSITION (-1), which a view gets once it has no
        // adapter position.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = space;
        }
    }
}
