// Stand-in for the android-wheel library (kankan.wheel.widget.adapters), which no registry serves.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views a WheelView draws.
 */
public interface WheelViewAdapter {
    /**
     * android-wheel's interface also declares getEmptyItem and data set observer methods.
     */
    int getItemsCount();

    /**
     * The view of item index, reusing cachedView when it is not null.
     */
    View getItem(int index, View cachedView, ViewGroup parent);
}
