/*
 * Base class for option rows with mostly empty defaults. Subclasses override the getters and the
 * protected *Impl hooks. Each public setter is final, and when a recorder provider is set and
 * yields a recorder, it first reports the change with the row's value or toggle id. Only after
 * that does it call the matching hook. This keeps recording ahead of the subclass's reaction for
 * every value, string and toggle change.
 */
package org.welrano.ui.hid;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Optional;

import org.welrano.util.TextUtilities;

public abstract class ToolOptionRow implements IToolOptionRow
{
	/**
	 * Used by getStringValue to format Float values with two decimals.
	 */
	public static final NumberFormat FLOAT_FORMAT= TextUtilities.decimalFormatFix(2);

	private String label;
	private String tooltip;
	private final String valueId;
	private final String toggleId;
	private Optional<IToolsTestOptionRecorderProvider> recorderProvider= Optional.empty();

	/**
	 * Leaves label, tooltip and both ids null; createTooltip is not called here.
	 */
	public ToolOptionRow() {
		label= null;
		tooltip= null;
		valueId= null;
		toggleId= null;
	}

	/**
	 * Passes an empty tooltip, so the stored tooltip equals the label.
	 */
	public ToolOptionRow(final String label, final String valueId, final String toggleId) {
		this(label, "", valueId, toggleId);
	}

	public ToolOptionRow(final String label, final String tooltip, final String valueId, final String toggleId) {
		this.label= label;
		this.tooltip= createTooltip(label, tooltip);
		this.valueId= valueId;
		this.toggleId= toggleId;
	}

	/**
	 * Example: ("Width", "mm") gives "Width (mm)", and ("Width", "") gives "Width". A null label
	 * or tooltip throws NullPointerException.
	 */
	public static String createTooltip(final String label, final String tooltip) {
		final StringBuilder sb= new StringBuilder(label);
		if (tooltip.length() > 0)
			sb.append(" (").append(tooltip).append(')');
		return sb.toString();
	}

	public String getLabel() {
		return this.label;
	}

	public String getTooltip() {
		return this.tooltip;
	}

	@Override
	public String getTextTooltip() {
		return this.tooltip;
	}

	@Override
	public void setToolsTestOptionRecorderProvider(final IToolsTestOptionRecorderProvider provider) {
		this.recorderProvider= Optional.of(provider);
	}

	/**
	 * Empty when no provider was set or the provider currently returns none.
	 */
	private Optional<IToolsTestOptionRecorder> getToolsTestOptionRecorder() {
		return this.recorderProvider.flatMap(IToolsTestOptionRecorderProvider::getToolsTestOptionRecorder);
	}

	@Override
	public String getValueId() {
		return this.valueId;
	}

	@Override
	public String getToggleId() {
		return this.toggleId;
	}

	/**
	 * Float values use FLOAT_FORMAT; all others use toString. With the default getValue, which
	 * returns null, this throws, so rows that show values override getValue.
	 */
	@Override
	public String getStringValue() {
		final Object value= this.getValue();
		return value instanceof Float
		       ? FLOAT_FORMAT.format(value)
		       : value.toString();
	}

	@Override
	public final void setStringValue(String text) {
		getToolsTestOptionRecorder().ifPresent(recorder -> recorder.recordToolOptionChange(valueId, text));
		setStringValueImpl(text);
	}

	protected void setStringValueImpl(String text) {
		// do nothing;
	}

	public Object getValue() {
		return null;
	}

	@Override
	public boolean validate(final String text) {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isTextEditable() {
		return true;
	}

	@Override
	public boolean getToggleValue() {
		return false;
	}

	@Override
	public final void setToggleValue(final boolean toggleValue) {
		getToolsTestOptionRecorder().ifPresent(recorder -> recorder.recordToolOptionChange(toggleId, toggleValue));
		setToggleValueImpl(toggleValue);
	}

	protected void setToggleValueImpl(final boolean toggleValue) {
		// default implementation does nothing
	}

	@Override
	public String getToolbarId() {
		return null;
	}

	@Override
	public final void setValue(final Object object) {
		getToolsTestOptionRecorder().ifPresent(recorder -> recorder.recordToolOptionChange(valueId, object));
		setValueImpl(object);
	}

	protected void setValueImpl(Object object) {
		// default implementation does nothing
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public Collection<Object> getValues() {
		return null;
	}

	@Override
	public Object getExtraAction() {
		return null;
	}

	@Override
	public String getExtraActionLabel() {
		return null;
	}

	@Override
	public String getExtraActionComment() {
		return null;
	}

	@Override
	public boolean isExtraActionEnabled() {
		return false;
	}
}
