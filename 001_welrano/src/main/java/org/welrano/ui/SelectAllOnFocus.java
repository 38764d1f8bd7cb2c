package org.welrano.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Text;

/**
 * This class takes care of the behavior to select the whole string of a SWT Text control if the focus is gained.
 * It makes sure to handle all input fields the same way.<br /><br />
 * 
 * Call <code>SelectAllOnFocus.install(textField)</code> for each field that must select its current text when
 * gaining focus.
 */
public class SelectAllOnFocus implements FocusListener, DisposeListener {
	/** shared listener instance */
	private static final SelectAllOnFocus SELECT_ALL = new SelectAllOnFocus();

	/** the widget that last gained focus */
	private static Object lastFocus;

	/**
	 * Anything other than a Text is ignored. All fields share one listener instance.
	 */
	public static final void install(Object widget) {
		if (widget instanceof Text) {
			((Text) widget).addFocusListener(SELECT_ALL);
			((Text) widget).addDisposeListener(SELECT_ALL);
		}
	}

	private static void setLastFocus(Object lastFocus) {
		SelectAllOnFocus.lastFocus = lastFocus;
	}

	/** {@inheritDoc} */
	@Override
	public void focusGained(FocusEvent event) {
		Object focusGained = event.getSource();

		// lastFocus is static and is only updated by installed fields. Refocusing the same field
		// does not select again until another installed field has taken focus.
		if (lastFocus != focusGained) {
			/* avoid selecting the text again if the field gets (temporarily) focus again */
			if (focusGained instanceof Text) {
				((Text) focusGained).selectAll();
			}
			setLastFocus(focusGained);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void focusLost(FocusEvent event) {
		// not used
	}

	/** {@inheritDoc} */
	@Override
	public void widgetDisposed(DisposeEvent event) {
		Object myWidget = event.getSource();
		if (myWidget instanceof Text) {
			((Text) myWidget).removeFocusListener(this);
		}
	}
}
