/*
 * Stand-in for the android-wheel widget (kankan.wheel), which no registry serves. A small working
 * picker built on the framework's NumberPicker: it shows the adapter's items, the user turns it to
 * one, and getCurrentItem() gives that item's index.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

/**
 * This is a NumberPicker, unlike android-wheel's WheelView, which is a View that draws itself.
 */
public class WheelView extends NumberPicker {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		int count = adapter.getItemsCount();
		String[] items = new String[Math.max(count, 1)];
		items[0] = "";
		for (int i = 0; i < count; i++) {
			items[i] = adapter.getItemText(i).toString();
		}
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
		setWrapSelectorWheel(false);
	}

	public int getCurrentItem() {
		return getValue();
	}
}
