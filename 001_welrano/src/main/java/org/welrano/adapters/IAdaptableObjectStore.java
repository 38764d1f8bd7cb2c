/*
 * Stores data maps for adaptable objects, grouped by object class and then by string key, with
 * calls to list keys and to read, write and remove the data under a key.
 */
package org.welrano.adapters;

import java.util.Map;

import org.welrano.caf.IAdaptableObject;

public interface IAdaptableObjectStore {

	String[] getAOSKeys(Class<? extends IAdaptableObject> clazz);
	
	Map<String, Object> getAOSData(Class<? extends IAdaptableObject> clazz, String key);

	void putAOSData(Class<? extends IAdaptableObject> clazz, String key, Map<String, Object> data);

	void removeAOSData(Class<? extends IAdaptableObject> clazz, String key);
	
}
