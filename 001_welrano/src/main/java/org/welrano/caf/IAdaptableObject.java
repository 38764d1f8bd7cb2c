package org.welrano.caf;

/**
 * An object whose fields are shown and edited through adapters.
 */
public interface IAdaptableObject {

	/**
	 * The fields to display, in display order.
	 */
	FieldInfo[] getFieldInfos();

	/**
	 * The descriptor of the field, or null for an unknown id.
	 */
	FieldInfo getFieldInfo(String fieldId);
}
