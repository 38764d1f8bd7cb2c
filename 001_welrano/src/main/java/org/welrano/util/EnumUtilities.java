package org.welrano.util;

/**
 * Enum constants by ordinal and their labels.
 */
public final class EnumUtilities {

	private EnumUtilities() {}

	/**
	 * The constant with that ordinal, or null when it is out of range (an ordinal from an older enum
	 * layout).
	 */
	public static <T> T valueOf(Class<T> enumType, int ordinal) {
		T[] values = enumType.getEnumConstants();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
	}

	/**
	 * One label (toString) per constant, in ordinal order.
	 */
	public static String[] toStringArray(Class<?> enumType) {
		Object[] values = enumType.getEnumConstants();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i].toString();
		return result;
	}
}
