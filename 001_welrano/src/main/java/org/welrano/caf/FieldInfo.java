package org.welrano.caf;

import java.util.Comparator;

/**
 * The descriptor of one field: id, flags, adapter and sort key. The natural order is by sort key.
 */
public class FieldInfo implements Comparable<FieldInfo> {

	/**
	 * Orders by field id.
	 */
	public static final Comparator<FieldInfo> FIELD_COMPARATOR = Comparator.comparing(FieldInfo::getField,
			Comparator.nullsFirst(Comparator.naturalOrder()));

	protected String field;
	protected Flags flags;
	protected AbstractAdapter<?> adapter;
	protected String sortKey;

	protected FieldInfo(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	/**
	 * The flags; may be null.
	 */
	public Flags getFlags() {
		return flags;
	}

	/**
	 * The sort key; null for a field that is not listed, "" for the label field.
	 */
	public String getSortKey() {
		return sortKey;
	}

	/**
	 * The adapter; may be null.
	 */
	public AbstractAdapter<?> getAdapter() {
		return adapter;
	}

	public boolean contains(Flags.Flag flag) {
		return flags != null && flags.contains(flag);
	}

	public <V> V get(Flags.Flag flag) {
		return flags == null ? null : flags.<V>get(flag);
	}

	/**
	 * The current value of the field.
	 */
	public Object get() {
		return adapter.get();
	}

	public void trySet(Object value) {
		adapter.trySet(value);
	}

	public void update() {
		adapter.update();
	}

	@Override
	public int compareTo(FieldInfo o) {
		return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(sortKey, o.sortKey);
	}

	@Override
	public String toString() {
		return field;
	}
}
