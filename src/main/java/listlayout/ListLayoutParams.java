/*
 * Margin params plus a mutable insets Rect that starts at zero; ListLayoutManager adds both when
 * it sums widths.
 */
package listlayout;

import android.graphics.Rect;
import android.view.ViewGroup;

/** A list child's margins and the insets its decorations add around it. */
public class ListLayoutParams extends ViewGroup.MarginLayoutParams {
    public final Rect insets = new Rect();

    public ListLayoutParams(int width, int height) {
        super(width, height);
    }
}
