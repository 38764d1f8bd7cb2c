package org.welrano.adapters;

import java.util.Arrays;
import java.util.List;

import org.welrano.caf.IAdaptableObject;
import org.eclipse.swt.widgets.Button;

/**
 * Utility to express relationships between boolean fields in a bo. For each
 * BooleanFieldInfo in the bo class, a GroupElement may be specified by listing
 * the full field name. The result of updating the bo may be groups of mutually
 * exclusive or inclusive choices.
 */
public abstract class BooleanGroupConstraint {

	private boolean[] input;
	private boolean[] output;
	private boolean[] enabled;
	private BooleanAdapter[] fields;

	/**
	 * 
	 * @param bo
	 * @param elements
	 *            full field name
	 */
	public BooleanGroupConstraint(final IAdaptableObject bo, final String... elements) {
		// All four arrays are indexed like elements. A field whose adapter is not a BooleanAdapter
		// aborts construction.
		fields = new BooleanAdapter[elements.length];
		input = new boolean[elements.length];
		output = new boolean[elements.length];
		enabled = new boolean[elements.length];

		for (int i = 0; i < elements.length; i++) {
			final Object a = bo.getFieldInfo(elements[i]).getAdapter();
			if (a instanceof BooleanAdapter) {
				fields[i] = (BooleanAdapter) a;
			} else {
				throw new IllegalArgumentException(elements[i] + " is not a BooleanAdapter");
			}
		}
		// This runs the subclass's updateState before the subclass constructor body and its field
		// initializers have run.
		update();
	}

	public void update() {
		// Output and enabled are reset on every pass, so updateState must set every entry that
		// should be true.
		Arrays.fill(enabled, false);
		Arrays.fill(output, false);
		for (int i = 0; i < fields.length; i++) {
			// Unboxes the value; a field holding null throws NullPointerException here.
			input[i] = fields[i].get();
		}

		updateState(input, output, enabled);

		for (int i = 0; i < fields.length; i++) {
			fields[i].set(output[i]);
			final List<Button> buttons = (List<Button>) (List<?>) fields[i].buttonList.getItems();
			for (int j = 0; j < buttons.size(); j++) {
				buttons.get(j).setEnabled(enabled[i]);
			}
		}
	}

	/**
	 * The second array is the one written back to the fields after this call.
	 */
	protected abstract void updateState(boolean[] input, boolean[] userInput, boolean[] enabled);
}
