/*
 * Holds lookup tables for one type. A TreeMap, kept ordered by its keys, maps sort keys to field
 * names. A HashMap maps field names to flags, and three org.welrano.collections.IdentityHashMap
 * tables hold getters, setters and fields by name.
 */
package org.welrano.adapters;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.welrano.caf.Flags;
import org.welrano.collections.IdentityHashMap;

class TypeTemplate {
	Map<String, String> sort2fields = new TreeMap<String, String>();
	Map<String, Flags>  fields2flags = new HashMap<String, Flags>();
	Map<String, Method>  gettersIHM = new IdentityHashMap<String, Method>();
	Map<String, Method>  settersIHM = new IdentityHashMap<String, Method>();
	Map<String, Field>  fieldsIHM = new IdentityHashMap<String, Field>();
}
