/*
 * Stand-in for the android-wheel widget's array adapter (kankan.wheel), which no registry serves:
 * a WheelView's items from an array, in array order.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		// An out-of-range index throws here; android-wheel returns null.
		return items[index].toString();
	}
}
