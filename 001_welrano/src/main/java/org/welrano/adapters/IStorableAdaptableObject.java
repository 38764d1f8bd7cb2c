/*
 * Adaptable object with a storage key and a preset label, which can copy itself and be prepared
 * for loading under a key.
 */
package org.welrano.adapters;

import org.welrano.caf.IAdaptableObject;

public interface IStorableAdaptableObject extends IAdaptableObject {

	void setKey(String name);

	String getKey();

	void setPresetLabel(String label);

	String getPresetLabel();

	IStorableAdaptableObject copy();

	void initForLoad(String key);

}
