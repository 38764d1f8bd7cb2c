/*
 * Preference field editor for a float that must lie in an inclusive range, accepting either a
 * comma or a dot as decimal separator. Loading writes the stored or default value into the text
 * with a fixed number of fraction digits. Each state check re-parses the text against the range,
 * and storing parses it once more before saving it to the preference store.
 */
package org.welrano.ui;

import java.text.DecimalFormat;

import org.welrano.util.TextUtilities;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FloatFieldEditor extends StringFieldEditor {

    private static final int DEFAULT_TEXT_LIMIT = 10;
    /**
     * Without setValidRange, any value from 0 to Float.MAX_VALUE is accepted and values are shown
     * with two fraction digits.
     */
    private float minValidValue = 0;
    private float maxValidValue = Float.MAX_VALUE;
    private DecimalFormat format = TextUtilities.decimalFormatFix(2);

    /**
     * Use the other constructor
     */
    protected FloatFieldEditor() {
    }

    public FloatFieldEditor(String name, String labelText, Composite parent, float minValidValue, float maxValidValue, int maxFracDigits) {
        // The text-limit constructor runs first, so the control already exists before the range,
        // its error message and the format are replaced.
        this(name, labelText, parent, DEFAULT_TEXT_LIMIT);
        this.setValidRange(minValidValue, maxValidValue);
        this.format = TextUtilities.decimalFormatFix(maxFracDigits);
    }

    public FloatFieldEditor(String name, String labelText, Composite parent, int textLimit) {
        init(name, labelText);
        setTextLimit(textLimit);
        setEmptyStringAllowed(false);
        setErrorMessage(I18N.AN_ERROR_OCCURED.value());
        createControl(parent);

        // The text control only exists after createControl, so select-all-on-focus can only be
        // installed here.
        SelectAllOnFocus.install(getTextControl());
    }

    public void setValidRange(float min, float max) {
        minValidValue = min;
        maxValidValue = max;
        // The leading '&' mnemonic marker is dropped, so a label "&Width" reads "Width" in the
        // error message.
        setErrorMessage(I18N.stripAnd_getLabelText_OUT_OF_RANGE_min_max.value(stripAnd(getLabelText()), min, max));
    }

    private static String stripAnd(String labelText) {
        return labelText.startsWith("&") ? labelText.substring(1) : labelText;
    }

    @Override
    protected boolean checkState() {
        Text text = getTextControl();

        if (text == null) {
            return false;
        }

        String numberString = text.getText();
        float value;
        try {
            // Replacing the comma lets "1,5" parse as 1.5; both bounds are inclusive, so a range
            // of 0 to 10 accepts 0 and 10.
            value = Float.parseFloat(numberString.replace(',', '.'));
            if (value >= minValidValue && value <= maxValidValue) {
                clearErrorMessage();
                return true;
            } else {
                showErrorMessage();
                return false;
            }
        } catch (NumberFormatException e1) {
            showErrorMessage();
        }

        return false;
    }

    @Override
    protected void doLoad() {
        Text text = getTextControl();

        if (text != null) {
            float value = getPreferenceStore().getFloat(getPreferenceName());
            text.setText(format.format(value));
        }
    }

    @Override
    protected void doLoadDefault() {
        Text text = getTextControl();

        if (text != null) {
            float value = getPreferenceStore().getDefaultFloat(getPreferenceName());
            text.setText(format.format(value));
        }
        // Loading the default changes the text, so validation is run again and listeners are told
        // of the new value.
        valueChanged();
    }

    @Override
    protected void doStore() {
        Text text = getTextControl();

        if (text != null) {
            try {
                float value = Float.parseFloat(text.getText().replace(',', '.'));
                getPreferenceStore().setValue(getPreferenceName(), value);
            } catch (Throwable e) {
                if (!"-".equals(text.getText())) {
                    text.setText("");
                }
            }
        }
    }

    /**
     * Throws NumberFormatException for text that does not parse, such as an empty field.
     */
    public float getFloatValue() throws NumberFormatException {
        return Float.parseFloat(getStringValue().replace(',', '.'));
    }
}
