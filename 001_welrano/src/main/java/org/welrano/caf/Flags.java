package org.welrano.caf;

import java.util.EnumMap;
import java.util.Map;

/**
 * The flags of a field: each flag is present or not, and a present flag may carry a value (or null).
 */
public class Flags implements Cloneable {

	public enum Flag {
		BUTTON, DIGITS, FIXED_CHARSET, FIXED_LENGTH, FIXED_LIST, FIXED_MAXIMUM, FIXED_MINIMUM, FLOAT, FS_DIRECTORY,
		FS_FILE_OPEN, FS_FILE_SAVE, GROUP_STYLE, GUI_READONLY, HIDDEN, IMAGE, INTEGER, LABEL, LINK, NO_HEADER,
		NO_PREVIEW, NO_ROW_EDIT, NO_WHEEL, NULL_AS_QESTIONMARK, POINT2D, POINT3D, PREF_KEY, RECTANGLE,
		REMOVE_PREFIX, RESOLUTION, ROW_ADAPTER, TIME, TOOLTIP, WS_DIRECTORY, WS_FILE
	}

	/**
	 * How a group of fields is shown: a plain group, a PShelf item (open initially) or a tab.
	 */
	public enum Style {
		GROUP, PSHELF, PSHELF_OPEN, TAB
	}

	private EnumMap<Flag, Object> flags = new EnumMap<>(Flag.class);

	public Flags() {}

	public Flags(Flag... flags) {
		set(flags);
	}

	/**
	 * An independent copy.
	 */
	public Flags(Flags other) {
		flags.putAll(other.flags);
	}

	/**
	 * Flags with GROUP_STYLE set to the style.
	 */
	public Flags(Style style) {
		set(Flag.GROUP_STYLE, style);
	}

	public boolean contains(Flag flag) {
		return flags.containsKey(flag);
	}

	/**
	 * The value of the flag; null when it is absent or has no value.
	 */
	@SuppressWarnings("unchecked")
	public <V> V get(Flag flag) {
		return (V) flags.get(flag);
	}

	/**
	 * Sets the flag, keeping a value it already has.
	 */
	public void set(Flag flag) {
		if (!flags.containsKey(flag))
			flags.put(flag, null);
	}

	public void set(Flag... flags) {
		for (Flag f : flags)
			set(f);
	}

	public void set(Flag flag, Object value) {
		flags.put(flag, value);
	}

	/**
	 * Copies the flag and its value from the other flags when it is present there.
	 */
	public void setFrom(Flags other, Flag flag) {
		if (other.contains(flag))
			set(flag, other.get(flag));
	}

	@Override
	public Flags clone() {
		try {
			Flags clone = (Flags) super.clone();
			clone.flags = new EnumMap<>(flags);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Flag, Object> e : flags.entrySet())
			sb.append(sb.length() > 0 ? ", " : "").append(e.getKey()).append(e.getValue() == null ? "" : "=" + e.getValue());
		return sb.toString();
	}
}
