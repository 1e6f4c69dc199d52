// Stand-in for the android-wheel library (kankan.wheel.widget), which no registry serves.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    /**
     * Called each time the wheel's current item changes, by the user or by setCurrentItem.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
