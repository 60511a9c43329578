/*
 * Wraps a ViewGroup and a fixed horizontal space. Child queries go straight to the parent, and
 * usedSpace sums what the children occupy, so free space is totalSpace minus that sum and can fall
 * below zero.
 */
package listlayout;

import android.view.View;
import android.view.ViewGroup;

/** Lays a list's children out in a row of totalSpace inside a ViewGroup. */
public class ListLayoutManager {
    public final ViewGroup parent;
    public final int totalSpace;

    public ListLayoutManager(ViewGroup parent, int totalSpace) {
        this.parent = parent;
        this.totalSpace = totalSpace;
    }

    public int childCount() {
        return parent.getChildCount();
    }

    public View childViewAt(int i) {
        return parent.getChildAt(i);
    }

    /** The children's widths with their insets and margins. */
    public int usedSpace() {
        int used = 0;
        for (int i = 0; i < childCount(); i++) {
            View child = childViewAt(i);
            // Every child must carry ListLayoutParams; any other params type throws
            // ClassCastException here.
            ListLayoutParams params = (ListLayoutParams) child.getLayoutParams();
            // For example, width 30 with insets 3+3 and margins 2+2 adds 40.
            used += child.getWidth() + params.insets.left + params.insets.right + params.leftMargin + params.rightMargin;
        }
        return used;
    }
}
