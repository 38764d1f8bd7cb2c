/*
 * Tests the text validators made by InputVerifiers.newValidator, the keystroke verifier on a live
 * Text, a FloatFieldEditor backed by an in-memory PreferenceStore, and typed preference round
 * trips. Each test builds its own widget or store on the shell inherited from SWTTestCase, so no
 * test reads state left by another.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.welrano.SWTTestCase;
import org.welrano.ui.preferences.PreferencesUtilities;

/**
 * Input verifiers (the file-system checks of the resource verifiers), FloatFieldEditor and
 * PreferencesUtilities.
 */
public class ValidationTest extends SWTTestCase {

	/**
	 * Two-value enum that serves only as the stored type in the getEnum round trip.
	 */
	public enum Mode {
		A, B
	}

	@Test
	public void integerFieldRejectsLettersAndLoneMinus() {
		Text text = new Text(shell, SWT.BORDER);
		text.addVerifyListener(InputVerifiers.TEXT_INTEGER);
		// Each string is inserted as if typed, so the verify listener sees "a" on its own and
		// vetoes it, leaving "12".
		for (String typed : new String[] { "1", "2", "a" })
			text.insert(typed);
		assertEquals("12", text.getText());
		// A validator returns null for valid text and a message otherwise; a lone "-" gets the
		// integers-only message while "-3" passes.
		assertEquals(I18N.ONLY_INTEGERS_ALLOWED.value(), InputVerifiers.newValidator(InputVerifiers.TEXT_INTEGER).isValid("-"));
		assertNull(InputVerifiers.newValidator(InputVerifiers.TEXT_INTEGER).isValid("-3"));
	}

	@Test
	public void boundsAndUniquenessMessages() {
		// Several checks combine in one validator; 5 passes, while -1 (below 0) and 11 (above 10)
		// each give a message.
		InputVerifiers.Validator v = InputVerifiers.newValidator(InputVerifiers.TEXT_FLOAT, InputVerifiers.minValue(0), InputVerifiers.maxValue(10));
		assertNull(v.isValid("5"));
		assertNotNull(v.isValid("-1"));
		assertNotNull(v.isValid("11"));
		assertNotNull(InputVerifiers.newValidator(InputVerifiers.isUnique("taken", new String[] { "a" })).isValid("a"));
	}

	@Test
	public void fileExtensionAndPathChecks() {
		assertNull(InputVerifiers.newValidator(ResourceInputVerifiers.validFileExtension("obj")).isValid("a.obj"));
		// The extension check is case-sensitive: "a.OBJ" fails against "obj".
		assertNotNull(InputVerifiers.newValidator(ResourceInputVerifiers.validFileExtension("obj")).isValid("a.OBJ"));
		// VALID_PATH rejects the bare name "foo", while validPath with a base directory accepts a
		// plain name and rejects one holding a NUL character.
		assertNotNull(InputVerifiers.newValidator(ResourceInputVerifiers.VALID_PATH).isValid("foo"));
		assertNull(InputVerifiers.newValidator(ResourceInputVerifiers.validPath("/tmp")).isValid("a.obj"));
		assertNotNull(InputVerifiers.newValidator(ResourceInputVerifiers.validPath("/tmp")).isValid("a\0.obj"));
	}

	@Test
	public void floatFieldAcceptsCommaAndChecksTheRange() {
		PreferenceStore store = new PreferenceStore();
		Composite parent = new Composite(shell, SWT.NONE);
		FloatFieldEditor editor = new FloatFieldEditor("f", "&Size", parent, 0, 10, 2);
		editor.setPreferenceStore(store);
		// load() fills the editor from the store before the test reads or edits its text control.
		editor.load();
		Text text = editor.getTextControl(parent);
		// A comma counts as the decimal separator, so "1,5" is stored as 1.5f.
		text.setText("1,5");
		assertTrue(editor.checkState());
		editor.store();
		assertEquals(1.5f, store.getFloat("f"), 0);
		text.setText("11");
		assertFalse(editor.checkState());
		// The message uses the label with its "&" mnemonic removed ("&Size" becomes "Size") and
		// the range bounds as floats.
		assertEquals(I18N.stripAnd_getLabelText_OUT_OF_RANGE_min_max.value("Size", 0f, 10f), editor.getErrorMessage());
	}

	@Test
	public void typedPreferences() {
		PreferenceStore store = new PreferenceStore();
		PreferencesUtilities.set(store, "mode", Mode.B);
		assertEquals(Mode.B, PreferencesUtilities.getEnum(store, "mode", Mode.A, Mode.class));
		// An int 99 under the enum key is not a valid Mode, so getEnum falls back to the default
		// A.
		store.setValue("mode", 99);
		assertEquals(Mode.A, PreferencesUtilities.getEnum(store, "mode", Mode.A, Mode.class));
		// The separator-like ";" inside an element and the empty element both survive the round
		// trip unchanged.
		PreferencesUtilities.set(store, "list", new String[] { "a;b", "", "c" });
		assertArrayEquals(new String[] { "a;b", "", "c" }, PreferencesUtilities.getStringlist(store, "list"));
	}
}
