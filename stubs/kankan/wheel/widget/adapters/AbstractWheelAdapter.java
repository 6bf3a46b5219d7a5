/*
 * Stand-in for the android-wheel widget's adapter base (kankan.wheel), which no registry serves:
 * the items a WheelView shows.
 */
package kankan.wheel.widget.adapters;

public abstract class AbstractWheelAdapter {
	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);
}
