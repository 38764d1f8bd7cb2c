package org.welrano.swt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Uniform text access to text fields and combos. Other combo classes are reached through their public
 * getText(), setText(String) and getListVisible() once registered with addComboClass.
 */
public final class SWTAccessors {

	private static final List<Class<?>> COMBO_CLASSES = new CopyOnWriteArrayList<>();

	private SWTAccessors() {}

	public static void addComboClass(Class<?> comboClass) {
		if (!COMBO_CLASSES.contains(comboClass))
			COMBO_CLASSES.add(comboClass);
	}

	private static boolean isComboClass(Control c) {
		for (Class<?> cls : COMBO_CLASSES)
			if (cls.isInstance(c))
				return true;
		return false;
	}

	private static Object call(Control c, String method, Class<?>[] types, Object... args) {
		try {
			return c.getClass().getMethod(method, types).invoke(c, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text of the control, or null for an unsupported control.
	 */
	public static String getText(Control c) {
		if (c instanceof Text)
			return ((Text) c).getText();
		if (c instanceof Combo)
			return ((Combo) c).getText();
		if (c instanceof CCombo)
			return ((CCombo) c).getText();
		if (c instanceof Spinner)
			return ((Spinner) c).getText();
		if (isComboClass(c))
			return (String) call(c, "getText", new Class<?>[0]);
		return null;
	}

	/**
	 * Sets the text; true if it changed.
	 */
	public static boolean setText(Control c, String text) {
		String old = getText(c);
		if (old == null || old.equals(text))
			return false;
		if (c instanceof Text)
			((Text) c).setText(text);
		else if (c instanceof Combo)
			((Combo) c).setText(text);
		else if (c instanceof CCombo)
			((CCombo) c).setText(text);
		else if (isComboClass(c))
			call(c, "setText", new Class<?>[] { String.class }, text);
		else
			return false;
		return true;
	}

	/**
	 * Whether the control's drop-down list is open; false for controls without one.
	 */
	public static boolean getListVisible(Control c) {
		if (c instanceof Combo)
			return ((Combo) c).getListVisible();
		if (c instanceof CCombo)
			return ((CCombo) c).getListVisible();
		if (isComboClass(c))
			return (Boolean) call(c, "getListVisible", new Class<?>[0]);
		return false;
	}
}
