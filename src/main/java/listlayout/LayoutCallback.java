/*
 * Lets a layout helper query children and their horizontal bounds without knowing the concrete
 * layout.
 */
package listlayout;

import android.view.View;

/** What a list's layout asks of its helper about the children and their bounds. */
public interface LayoutCallback {
    int getChildCount();

    View getChildAt(int i);

    int getViewLeft(View view);

    int getViewRight(View view);

    int getFreeSpace();
}
