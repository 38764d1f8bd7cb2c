/*
 * Binds one numeric value, held by AbstractAdapter, to JFace actions and SWT Text, Combo, Slider,
 * Scale and DateTime widgets so that each shows the value and each can change it. Every widget
 * kind has its own Registry, created on first use and passed to extendRegistry. Each registry's
 * Adapter callbacks write a value into an item and detach listeners when the item is removed. User
 * input comes back through the selection handlers, the range mappers and a middle-mouse drag, and
 * ends in set or trySet, with the subclass's parse and fromDouble turning text and doubles into T.
 * Each registered widget gets a dispose listener that undoes its listener wiring and drops it from
 * its registry.
 */
package org.welrano.adapters;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAdapterSetter;
import org.welrano.operations.OperationManager;
import org.welrano.operations.Operations;
import org.welrano.swt.SWTAccessors;
import org.welrano.ui.CBPopupSlider;
import org.welrano.ui.DefaultSelectionListener;
import org.welrano.ui.InputVerifiers;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

public abstract class NumberAdapter<T extends Number> extends AbstractAdapter<T> implements SelectionListener,
		FocusListener {
	/**
	 * Text must pass both the float-text check and the non-empty check before handleInput parses
	 * it; per the JFace contract, isValid returns null when the text is acceptable.
	 */
	static final IInputValidator VALIDATOR = InputVerifiers.newValidator(InputVerifiers.TEXT_FLOAT, InputVerifiers.nonEmpty(""));

	/**
	 * These registries stay null until their accessor first runs, which is why setControlsEnable
	 * tests the fields for null instead of calling the accessors.
	 */
	private Registry<Action, T> actionList;
	private Registry<Text, T> textList;
	private Registry<Combo, T> comboList;
	private Registry<Slider, T> sliderList;
	private Registry<Scale, T> scaleList;

	private Registry<DateTime, T> timeList;

	public NumberAdapter() {
	}

	@Override
	public T get() {
		// Unchecked cast that narrows the superclass value to T.
		return (T) super.get();
	}

	// ------------------------------------------------------------------------
	// Action Stuff
	// ------------------------------------------------------------------------
	public void register(Action action, IAdapterSetter<Action, T> setter) {
		// The setter is applied at once, so the action reflects the current value before it is
		// registered.
		setter.set(action, get());
		actionList().addItem(this, action, setter);
	}

	public void unregister(Action action) {
		actionList().removeItem(action);
	}

	/**
	 * The empty anonymous Adapter leaves every callback at the Adapter defaults.
	 */
	private final Registry<Action, T> actionList() {
		if (actionList == null) {
			actionList = new Registry<Action, T>(new Adapter<Action, T>() {
			});
			extendRegistry(actionList);
		}
		return actionList;
	}

	// ------------------------------------------------------------------------
	// SelectionListener
	// ------------------------------------------------------------------------
	public void widgetSelected(SelectionEvent e) {
		// A combo pick goes through the same parse path as typed text, and a DateTime change is
		// read as fractional hours; other sources such as Text are handled only by
		// widgetDefaultSelected.
		if (e.getSource() instanceof Combo) {
			widgetDefaultSelected(e);
		} else if (e.getSource() instanceof DateTime) {
			set(fromDouble(getDoubleHours((DateTime) e.getSource())), e.getSource());
		}
	}

	@Override
	public final void widgetDefaultSelected(SelectionEvent event) {
		handleInput(event);
	}

	/**
	 * Reads the control's text and skips null or invalid text; any parse or set exception is
	 * swallowed, so bad input leaves the value as it was.
	 */
	protected void handleInput(TypedEvent event) {
		String text = SWTAccessors.getText((Control) event.getSource());
		if (text != null) {
			if (VALIDATOR.isValid(text) == null) {
				// parse may throw on text the validator accepted, for example a float string
				// passed to an integer subclass.
				try {
					set(parse(text), event.getSource());
				} catch (Exception e) {
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Text Stuff
	// ------------------------------------------------------------------------
	public void register(final Text text, IAdapterSetter<Text, T> setter) {
		setter.set(text, get());
		// NaN bounds mean unbounded, which makes registerInternal choose middle-mouse dragging
		// rather than a popup slider.
		registerInternal(text, setter, Double.NaN, Double.NaN);
	}

	public void register(final Text text, IAdapterSetter<Text, T> setter, double min, double max) {
		setter.set(text, get());
		registerInternal(text, setter, min, max);
	}

	/**
	 * With no setter the text is written here only when its string differs from the value's
	 * toString; a null value leaves the text untouched.
	 */
	public void register(final Text text) {
		Number number = get();
		if (number != null && !number.toString().equals(text.getText())) {
			text.setText(get().toString());
		}
		registerInternal(text, null, Double.NaN, Double.NaN);

	}

	public void register(final Text text, double min, double max) {
		Number number = get();
		if (number != null && !number.toString().equals(text.getText())) {
			text.setText(number.toString());
		}
		registerInternal(text, null, min, max);

	}

	/**
	 * The enabled state is checked only at registration, so a Text that is disabled then gets
	 * neither drag control nor popup slider. Only when both bounds are NaN is dragging attached;
	 * any other pair attaches a popup slider, which reuses the setter's format when the setter is
	 * a DigitsSetText.
	 */
	private void registerInternal(final Text item, IAdapterSetter<Text, T> setter, double min, double max) {
		item.addSelectionListener(this);
		item.addFocusListener(this);

		if (item.isEnabled()) {
			if (Double.isNaN(min) && Double.isNaN(max)) {
				// min and max are both NaN here, so the clamping inside the drag handler never
				// takes effect on this path.
				addMiddleMouseControler(item, min, max);
			} else {
				if (setter instanceof DigitsSetText)
					CBPopupSlider.attach(item, min, max, ((DigitsSetText) setter).format);
				else
					CBPopupSlider.attach(item, min, max);
			}
		}

		textList().addItem(this, item, setter);
		// Undoes both listener registrations and removes the item, so the registry stops writing
		// into the disposed widget.
		item.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				item.removeSelectionListener(NumberAdapter.this);
				item.removeFocusListener(NumberAdapter.this);
				textList().removeItem(item);
			}
		});
	}

	/**
	 * The Adapter's set writes through NumberAdapter.setText, and removed detaches the same two
	 * listeners that registerInternal added.
	 */
	final Registry<Text, T> textList() {
		if (textList == null) {
			textList = new Registry<Text, T>(new Adapter<Text, T>() {
				public void set(T value, Text item) {
					NumberAdapter.setText(item, value);
				}

				public void removed(Text item) {
					item.removeSelectionListener(NumberAdapter.this);
					item.removeFocusListener(NumberAdapter.this);
				}
			});
			extendRegistry(textList);
		}
		return textList;
	}

	/**
	 * Covers only Text, Combo and DateTime items; actions, sliders and scales are left alone, and
	 * disposed widgets are skipped.
	 */
	public void setControlsEnable(boolean flag) {
		if (textList != null) {
			for (Text text : (List<Text>) (List) textList.getItems()) {
				if (!text.isDisposed())
					text.setEnabled(flag);
			}
		}

		if (comboList != null) {
			for (Combo combo : (List<Combo>) (List) comboList.getItems()) {
				if (!combo.isDisposed())
					combo.setEnabled(flag);
			}
		}

		if (timeList != null) {
			for (DateTime time : (List<DateTime>) (List) timeList.getItems()) {
				if (!time.isDisposed())
					time.setEnabled(flag);
			}
		}
	}

	// ------------------------------------------------------------------------
	// Combo Stuff
	// ------------------------------------------------------------------------
	public void register(final Combo item) {
		// The first text comes from toString, but later updates go through the registered
		// DigitsSetCombo(3), so the two can be formatted differently.
		item.setText(get().toString());
		item.addSelectionListener(this);

		comboList().addItem(this, item, new DigitsSetCombo(3));

		// unregister removes the selection listener and the registry item.
		item.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				NumberAdapter.this.unregister(item);
			}
		});
	}

	public void unregister(Combo combo) {
		combo.removeSelectionListener(this);
		comboList().removeItem(combo);
	}

	/**
	 * The Adapter's set writes plain toString, not the fixed-digits format.
	 */
	final Registry<Combo, T> comboList() {
		if (comboList == null) {
			comboList = new Registry<Combo, T>(new Adapter<Combo, T>() {
				@Override
				public void removed(Combo item) {
					item.removeSelectionListener(NumberAdapter.this);
				}

				@Override
				public void set(T value, Combo item) {
					item.setText(value.toString());
				}
			});
			extendRegistry(comboList);
		}
		return comboList;
	}

	// ------------------------------------------------------------------------
	// Scale Stuff
	// ------------------------------------------------------------------------
	public void register(final Scale item, double min, double max) {
		// One ScaleRangeMapper acts as setter, selection listener and mouse listener; the mouse
		// listener lets a press-to-release drag be committed as a single change.
		final ScaleRangeMapper setter = new ScaleRangeMapper(min, max);
		setter.set(item, get());
		item.addSelectionListener(setter);
		item.addMouseWheelListener(setter);
		item.addMouseListener(setter);

		scaleList().addItem(this, item, setter);
		item.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				item.removeSelectionListener(setter);
				item.removeMouseWheelListener(setter);
				item.removeMouseListener(setter);
				scaleList().removeItem(item);
			}
		});
	}

	// ------------------------------------------------------------------

	final Registry<Scale, T> scaleList() {
		if (scaleList == null) {
			scaleList = new Registry<Scale, T>(new Adapter<Scale, T>() {
			});
			extendRegistry(scaleList);
		}
		return scaleList;
	}

	// ------------------------------------------------------------------------
	// Slider Stuff
	// ------------------------------------------------------------------------
	public void register(final Slider item, double min, double max) {
		// Only a selection listener is added, so slider moves are not grouped into one commit the
		// way scale drags are.
		final SliderRangeMapper setter = new SliderRangeMapper(min, max);
		setter.set(item, get());
		item.addSelectionListener(setter);

		sliderList().addItem(this, item, setter);
		item.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				item.removeSelectionListener(setter);
				sliderList().removeItem(item);
			}
		});
	}

	// ------------------------------------------------------------------

	final Registry<Slider, T> sliderList() {
		if (sliderList == null) {
			sliderList = new Registry<Slider, T>(new Adapter<Slider, T>() {
			});
			extendRegistry(sliderList);
		}
		return sliderList;
	}

	// ------------------------------------------------------------------------
	// Implementation specific (abstract)
	// ------------------------------------------------------------------------
	protected abstract T parse(String text);

	/**
	 * Used wherever a widget yields a double: DateTime hours, slider and scale positions.
	 */
	protected abstract T fromDouble(double d);

	// ------------------------------------------------------------------------
	// Shared Stuff
	// ------------------------------------------------------------------------
	@Override
	public int hashCode() {
		// The hash depends only on the current value, so it changes whenever the value changes.
		return Objects.hashCode(get());
	}

	@Override
	public boolean equals(Object obj) {
		try {
			// An obj that is not an AbstractAdapter fails the cast; the ClassCastException is
			// caught and yields false.
			return obj != null && compareTo((AbstractAdapter<T>) obj) == 0;
		} catch (Exception e) {
			return false;
		}
	}

	// ------------------------------------------------------------------------
	// Middle Mouse Button
	// ------------------------------------------------------------------------

	private void addMiddleMouseControler(final Control control, final double min, final double max) {
		// Pressing button 2 adds a MouseMove listener that turns each horizontal mouse movement
		// into a new value; releasing button 2 removes the first MouseMove listener registered on
		// the control.
		control.addMouseListener(new MouseListener() {

			// Shared by mouseDown, the move listener and mouseUp: the drag flag and the last seen
			// x position.
			private boolean isScrolling = false;
			private int oldXMousePosition = -1;

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {

				if (e.button == 2) {
					isScrolling = true;
					oldXMousePosition = e.x;

					control.addListener(SWT.MouseMove, new Listener() {
						public void handleEvent(Event event) {
							if (isScrolling) {
								// The delta is measured from the previous event, and
								// oldXMousePosition is updated at once, so each step is
								// incremental.
								int xMovement = event.x - oldXMousePosition;

								oldXMousePosition = event.x;

								Number number = get();

								if (number != null) {
									double d = computeSliderDoubleValue(xMovement, number, min, max);

									// NaN means the current value's text could not be parsed as a
									// double.
									if (Double.isNaN(d)) {
										return;
									}

									// A NaN bound skips its clamp.
									if (!Double.isNaN(max) && d > max) {
										d = max;
									}
									if (!Double.isNaN(min) && d < min) {
										d = min;
									}

									// The trySet overload is picked by the value's boxed type;
									// values of any other Number type are not updated.
									if (number instanceof Float)
										trySet((float) d);
									else if (number instanceof Double)
										trySet(d);
									else if (number instanceof Integer) {
										trySet((int) d);
									}
									oldXMousePosition = event.x;
								}
							}
						}
					});
				}
			}

			public void mouseUp(MouseEvent e) {
				if (e.button == 2) {
					isScrolling = false;
					if (control.getListeners(SWT.MouseMove) != null && control.getListeners(SWT.MouseMove).length > 0) {
						control.removeListener(SWT.MouseMove, control.getListeners(SWT.MouseMove)[0]);
					}
				}
			}
		});
	}

	/**
	 * Parses number through its toString and moves it by xMovement pixels. Unbounded: each pixel
	 * adds 0.02 times ten to the truncated log10 of the magnitude, so 250 with xMovement 3 gives
	 * 250 + 3*2 = 256. Bounded: each pixel adds a thousandth of the range and the result is
	 * clamped, so with range 0 to 10, 4.0 with xMovement 5 gives 4.05.
	 */
	public static Double computeSliderDoubleValue(int xMovement, Object number, double min, double max) {
		Double d = null;
		try {
			// A parse failure returns NaN, which the drag handler treats as no change.
			d = Double.parseDouble(number.toString());
		} catch (Throwable e) {
			return Double.NaN;
		}

		int logValue = 0;
		// The cast truncates toward zero, so 0.5 gives 0 rather than -1; the value 0 keeps
		// exponent 0, giving 0.02 per pixel.
		if (d != 0)
			logValue = (int) Math.log10(Math.abs(d));

		// The exponent floor of -4 bounds both the step size and the precision scale. That scale
		// keeps two more decimals than the exponent allows: for 256, 10^0 keeps whole numbers, and
		// for 0.001 the exponent is -3, so 10^5 keeps five decimals.
		logValue = Math.max(logValue, -4);

		if (Double.isNaN(min) || Double.isNaN(max)) {
			double amount = 0.02;
			d += xMovement * amount * Math.pow(10, logValue);
		} else {
			d += xMovement * (max - min) / 1000.0;

			d = Math.max(d, min);
			d = Math.min(d, max);
		}

		// restrict precision
		d = (int) (d * Math.pow(10, -logValue + 2)) / Math.pow(10, -logValue + 2);

		return d;
	}

	// ------------------------------------------------------------------------
	// Date Time Stuff
	// ------------------------------------------------------------------------
	final Registry<DateTime, T> timeList() {
		// The Adapter casts the value to Float, so only Float-valued adapters can be bound to a
		// DateTime.
		if (timeList != null) {
			return timeList;
		}

		timeList = new Registry<DateTime, T>(new Adapter<DateTime, T>() {
			public void set(T object, DateTime item) {
				setHourValue(item, (Float) object);
			}

			public void removed(DateTime item) {
				item.removeSelectionListener(NumberAdapter.this);
			}
		});
		extendRegistry(timeList);
		return timeList;
	}

	/**
	 * The value is shown as fractional hours split into hours, minutes and seconds.
	 */
	public void register(final DateTime item) {
		setHourValue(item, (Float) get());
		item.addSelectionListener(this);
		IAdapterSetter setter = new IAdapterSetter<DateTime, T>() {
			public void set(DateTime item, T object) {
				setHourValue(item, (Float) object);
			}
		};
		timeList().addItem(this, item, setter);

		item.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				NumberAdapter.this.unregister(item);
			}
		});
	}

	public void unregister(DateTime time) {
		time.removeSelectionListener(this);
		timeList().removeItem(time);
	}

	private static void setHourValue(DateTime item, float value) {
		int[] hms = floatTimeToHoursMinSecs(value);
		item.setHours(hms[0]);
		item.setMinutes(hms[1]);
		item.setSeconds(hms[2]);
	}

	/**
	 * Rounds to whole seconds, then splits: 1.5125 becomes 5445 seconds, which is 1 h, 30 min and
	 * 45 s.
	 */
	private static int[] floatTimeToHoursMinSecs(float value) {
		int sec = (int) Math.round(value * 3600.0);
		int h = sec / 3600;
		sec = sec - h * 3600;
		int m = sec / 60;
		sec = sec - m * 60;
		return new int[] { h, m, sec };
	}

	/**
	 * Inverse of floatTimeToHoursMinSecs: 1:30:45 gives 1 + 0.5 + 0.0125 = 1.5125.
	 */
	private static double getDoubleHours(DateTime timewidget) {
		return timewidget.getHours() + timewidget.getMinutes() / 60.0 + timewidget.getSeconds() / 3600.0;
	}

	// --------------------------------------------------------------------------------------
	// Utility Classes
	// --------------------------------------------------------------------------------------
	public static class RangeEnable<T extends Number> implements IAdapterSetter<Action, T> {
		/**
		 * Both bounds are exclusive; with 0 and 10, a value of 0 disables the action and 5 enables
		 * it.
		 */
		double low;
		double high;

		public RangeEnable(double low, double high) {
			this.low = low;
			this.high = high;
		}

		public void set(Action a, T number) {
			a.setEnabled(number.doubleValue() > low && number.doubleValue() < high);
		}

		public String toString() {
			return getClass().getName() + ":" + low + "-" + high;
		}
	}

	/**
	 * Writes the formatted value as the action's label.
	 */
	public static class DecimalFormatSetText<T extends Number> implements IAdapterSetter<Action, T> {
		DecimalFormat format;

		public DecimalFormatSetText(String pattern) {
			format = TextUtilities.decimalFormat(pattern);
		}

		public void set(Action a, T number) {
			a.setText(format.format(number));
		}
	}

	public static class DigitsSetText<T extends Number> implements IAdapterSetter<Text, T> {
		/**
		 * registerInternal reads this field to give the popup slider the same format as the text.
		 */
		DecimalFormat format;

		public DigitsSetText(int pattern) {
			format = TextUtilities.decimalFormatFix(pattern);
		}

		public void set(Text a, T number) {
			a.setText(format.format(number));
		}
	}

	public static class DigitsSetCombo<T extends Number> implements IAdapterSetter<Combo, T> {
		DecimalFormat format;

		public DigitsSetCombo(int pattern) {
			format = TextUtilities.decimalFormatFix(pattern);
		}

		public void set(Combo a, T number) {
			// A null value is shown as "?".
			String text = "?";
			if (number != null) {
				text = format.format(number);
			}
			a.setText(text);
		}
	}

	// ------------------------------------------------------------------------
	// RangeMapper
	// ------------------------------------------------------------------------
	public class SliderRangeMapper extends DefaultSelectionListener implements IAdapterSetter<Slider, T> {
		/**
		 * range is max minus min and is the denominator in set; the slider's travel is its maximum
		 * minus thumb minus minimum.
		 */
		double min, max;
		double range;

		public SliderRangeMapper(double min, double max) {
			this.min = min;
			this.max = max;
			range = max - min;
		}

		public void set(Slider widget, T number) {
			int d = widget.getMaximum() - widget.getThumb() - widget.getMinimum();
			// With min 0, max 100 and a slider from 0 to 110 with thumb 10, the travel is 100, so
			// the value 25 gives selection 25.
			widget.setSelection((int) ((number.doubleValue() - min) / range * d));
		}

		public String toString() {
			return getClass().getName() + ":" + min + "-" + max;
		}

		// ---------------------------------------------------------------

		@Override
		public void widgetSelected(SelectionEvent event) {
			Slider widget = (Slider) event.getSource();
			double d = widget.getMaximum() - widget.getThumb() - widget.getMinimum();
			// The selection's offset from the slider minimum over the travel, scaled back into
			// min..max: 25/100*100+0 = 25.
			double frac = (widget.getSelection() - widget.getMinimum()) / d;
			NumberAdapter.this.set(fromDouble(range * frac + min), event.getSource());
		}
	}

	/**
	 * Maps a value linearly onto the whole scale range with no thumb: with min 0, max 1 and a
	 * scale from 0 to 100, 0.37 gives 37, and 37 reads back as 0.37.
	 */
	public class ScaleRangeMapper extends DefaultSelectionListener implements IAdapterSetter<Scale, T>,
			MouseWheelListener, MouseListener {
		double min, max;
		double range;
		/**
		 * Value captured on mouse press, so mouseUp can commit one change from the press value to
		 * the release value.
		 */
		Object startValue;

		public ScaleRangeMapper(double min, double max) {
			this.min = min;
			this.max = max;
			range = max - min;
		}

		public void set(Scale widget, T number) {
			int d = widget.getMaximum() - widget.getMinimum();
			widget.setSelection((int) ((number.doubleValue() - min) / range * d));
		}

		public String toString() {
			return getClass().getName() + ":" + min + "-" + max;
		}

		// ---------------------------------------------------------------

		@Override
		public void widgetSelected(SelectionEvent event) {
			updateModel((Scale) event.getSource());
		}

		private void updateModel(Scale widget) {
			// The operation level is raised around each change, and the finally block restores it
			// even when set throws.
			try {
				OperationManager.incOpLevel();
				double d = widget.getMaximum() - widget.getMinimum();
				double frac = (widget.getSelection() - widget.getMinimum()) / d;
				NumberAdapter.this.set(fromDouble(range * frac + min), widget);
			} finally {
				OperationManager.decOpLevel();
			}
		}

		// ---------------------------------------------------------------

		public void mouseScrolled(MouseEvent e) {
			// Wheel changes update the model, but startValue is not captured for them and no
			// commit follows.
			updateModel((Scale) e.getSource());
		}

		// ---------------------------------------------------------------

		public void mouseDoubleClick(MouseEvent e) {

		}

		// ---------------------------------------------------------------

		public void mouseDown(MouseEvent e) {
			startValue = get();
		}

		public void mouseUp(MouseEvent e) {
			try {
				// The commit runs only when incOpLevel returns true, and decOpLevel runs in every
				// case to keep the level balanced.
				if (OperationManager.incOpLevel())
					Operations.changeValue(OperationManager.OP.COMMIT, OperationManager.getUndoContext(domainObject),
							NumberAdapter.this, startValue, get());
			} finally {
				OperationManager.decOpLevel();
			}

		}
	}
}
