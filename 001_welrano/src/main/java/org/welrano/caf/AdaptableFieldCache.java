/*
 * Static accessors that return each element of an AdaptableField annotation, reading it from the
 * annotation on every call; nothing is stored between calls.
 */
package org.welrano.caf;

/**
 * The element values of AdaptableField annotations.
 */
public final class AdaptableFieldCache {

	private AdaptableFieldCache() {}

	public static String name(AdaptableField a) {
		return a.name();
	}

	public static String prefix(AdaptableField a) {
		return a.prefix();
	}

	public static String postfix(AdaptableField a) {
		return a.postfix();
	}

	public static Flags.Flag[] flags(AdaptableField a) {
		return a.flags();
	}

	public static String[] list(AdaptableField a) {
		return a.list();
	}

	/**
	 * Boxes the double; an unset minimum comes back as NaN, not null, so callers test with isNaN.
	 */
	public static Double min(AdaptableField a) {
		return a.min();
	}

	public static Double max(AdaptableField a) {
		return a.max();
	}

	/**
	 * An unset digit count comes back as -1, not null.
	 */
	public static Integer digits(AdaptableField a) {
		return a.digits();
	}

	public static String tooltip(AdaptableField a) {
		return a.tooltip();
	}

	public static String prefKey(AdaptableField a) {
		return a.prefKey();
	}

	public static String[] fileexts(AdaptableField a) {
		return a.fileexts();
	}

	@SuppressWarnings("rawtypes")
	public static Class<? extends IRowAdapter> rowadapter(AdaptableField a) {
		// Returns IRowAdapter.class itself, the value of NO_ROW_ADAPTER, when the annotation names
		// no row adapter.
		return a.rowadapter();
	}

	public static String[] columns(AdaptableField a) {
		return a.columns();
	}

	/**
	 * ISelectionHandler.class, equal to NO_LINK_HANDLER, means no handler; button() has the same
	 * default.
	 */
	public static Class<? extends ISelectionHandler> link(AdaptableField a) {
		return a.link();
	}

	public static Class<? extends ISelectionHandler> button(AdaptableField a) {
		return a.button();
	}
}
