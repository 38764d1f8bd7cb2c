package org.welrano.ui.preferences;

import java.util.HashSet;
import java.util.Set;

import org.welrano.rcp.Log;
import org.welrano.ui.Activator;
import org.welrano.util.EnumUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

/** UI Specific preference utilities */
public class PreferencesUtilities
{
	/** Log */
	private static final Log log = Activator.getDefault().log;

	/** Store scope */
	private static InstanceScope instanceScope = new InstanceScope();

	/** Default scope */
	private static DefaultScope defaultScope = new DefaultScope();

	/**
	 * Create a group panel
	 * 
	 * @param parent
	 *            parent
	 * @param title
	 *            title
	 * @return new group
	 */
	public static Group preferenceGroup(Composite parent, String title)
	{
		// Two equal-width columns inside the group; the group itself spans two columns of the
		// parent and fills horizontally but not vertically.
		Group preferenceGroup = new Group(parent, SWT.NONE);
		preferenceGroup.setText(title);
		preferenceGroup.setLayout(new GridLayout(2, true));
		preferenceGroup.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		return preferenceGroup;
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param rgb
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, String key, RGB rgb)
	{
		PreferenceConverter.setDefault(store, key, rgb);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, String key, int value)
	{
		store.setDefault(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static <E extends Enum<?>> void setDefault(IPreferenceStore store, String key, E value)
	{
		// Enums are stored by ordinal, so reordering or inserting constants changes the meaning of
		// values already stored.
		store.setDefault(key, value.ordinal());
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, String key, float value)
	{
		store.setDefault(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, String key, double value)
	{
		store.setDefault(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, String key, boolean value)
	{
		store.setDefault(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, String key, String[] value)
	{
		store.setDefault(key, TextUtilities.pack(value));
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param rgb
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, boolean setValue, String key, RGB rgb)
	{
		// The default is always registered; with setValue the same colour is also written as the
		// current value.
		PreferenceConverter.setDefault(store, key, rgb);
		if (setValue)
			PreferenceConverter.setValue(store, key, rgb);
	}

	/**
	 * Set default value and optionally reset the value to it
	 * 
	 * @param store
	 *            store
	 * @param clearValue
	 *            reset value to default
	 * @param key
	 *            key
	 * @param rgb
	 *            value
	 */
	public static void setDefaultAndClearValue(IPreferenceStore store, boolean clearValue, String key,
			RGB rgb)
	{
		// Unlike the setValue variants, this discards any stored value so the key falls back to
		// the new default.
		PreferenceConverter.setDefault(store, key, rgb);
		if (clearValue)
			store.setToDefault(key);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, boolean setValue, String key, int value)
	{
		store.setDefault(key, value);
		if (setValue)
			store.setValue(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static <E extends Enum<?>> void setDefault(IPreferenceStore store, boolean setValue, String key, E value)
	{
		// Delegates to the int overload, so the stored form is the ordinal, the same as set and
		// getEnum use.
		setDefault(store, setValue, key, value.ordinal());
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, boolean setValue, String key, float value)
	{
		store.setDefault(key, value);
		if (setValue)
			store.setValue(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, boolean setValue, String key, double value)
	{
		store.setDefault(key, value);
		if (setValue)
			store.setValue(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, boolean setValue, String key, String value)
	{
		store.setDefault(key, value);
		if (setValue)
			store.setValue(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, boolean setValue, String key, boolean value)
	{
		store.setDefault(key, value);
		if (setValue)
			store.setValue(key, value);
	}

	/**
	 * Set default value
	 * 
	 * @param store
	 *            store
	 * @param setValue
	 *            apply value
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void setDefault(IPreferenceStore store, boolean setValue, String key, String[] value)
	{
		// The array is packed into one string for both default and value; getStringlist unpacks
		// it.
		store.setDefault(key, TextUtilities.pack(value));
		if (setValue)
			store.setValue(key, TextUtilities.pack(value));
	}

	/**
	 * Colours go through PreferenceConverter, so they are stored in its string form; read them
	 * back with getRGB.
	 */
	public static void set(IPreferenceStore store, String key, RGB rgb)
	{
		PreferenceConverter.setValue(store, key, rgb);
	}

	/**
	 * Set value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void set(IPreferenceStore store, String key, int value)
	{
		store.setValue(key, value);
	}

	/**
	 * Set value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static <E extends Enum<?>> void set(IPreferenceStore store, String key, E value)
	{
		set(store, key, value.ordinal());
	}

	/**
	 * Set value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void set(IPreferenceStore store, String key, float value)
	{
		store.setValue(key, value);
	}

	/**
	 * Set value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void set(IPreferenceStore store, String key, double value)
	{
		store.setValue(key, value);
	}

	/**
	 * Set value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void set(IPreferenceStore store, String key, boolean value)
	{
		store.setValue(key, value);
	}

	/**
	 * Set value
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public static void set(IPreferenceStore store, String key, String value)
	{
		store.setValue(key, value);
	}

	/**
	 * Reads the value written by set or setDefault with an RGB through PreferenceConverter.
	 */
	public static RGB getRGB(IPreferenceStore store, String key)
	{
		return PreferenceConverter.getColor(store, key);
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @return item
	 */
	public static int getInt(IPreferenceStore store, String key)
	{
		return store.getInt(key);
	}

	/**
	 * Unlike getBoolean and getFloat, this writes defaultValue into the store when the key is
	 * unknown, so later calls without a default see it too.
	 */
	public static int getInt(IPreferenceStore store, String key, int defaultValue)
	{
		// contains covers a registered default as well, so a store default takes precedence over
		// defaultValue.
		if (store.contains(key))
			return getInt(store, key);
		set(store, key, defaultValue);
		return defaultValue;
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @return item or defaultValue
	 */
	public static <E extends Enum<?>> E getEnum(IPreferenceStore store, String key, E defaultValue, Class<E> enumType)
	{
		// An unknown key returns defaultValue without writing it to the store.
		if (!store.contains(key))
			return defaultValue;
		// The lookup is by ordinal; a null result, such as an ordinal from an older enum layout,
		// falls back to defaultValue.
		E result = EnumUtilities.valueOf(enumType, getInt(store, key));
		return result == null ? defaultValue : result;
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @return item or false
	 */
	public static boolean getBoolean(IPreferenceStore store, String key)
	{
		return store.getBoolean(key);
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param defaultValue
	 *            default value
	 * @return item or defaultValue
	 */
	public static boolean getBoolean(IPreferenceStore store, String key, boolean defaultValue)
	{
		return store.contains(key) ? getBoolean(store, key) : defaultValue;
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @return item
	 */
	public static float getFloat(IPreferenceStore store, String key)
	{
		return store.getFloat(key);
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param defaultValue
	 *            default value
	 * @return item or defaultValue
	 */
	public static float getFloat(IPreferenceStore store, String key, float defaultValue)
	{
		return store.contains(key) ? getFloat(store, key) : defaultValue;
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @return item
	 */
	public static String getString(IPreferenceStore store, String key)
	{
		return store.getString(key);
	}

	/**
	 * Get item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @return unpacked items
	 */
	public static String[] getStringlist(IPreferenceStore store, String key)
	{
		// Counterpart of TextUtilities.pack used by the String[] setters.
		return TextUtilities.unpack(store.getString(key));
	}

	/**
	 * Set item
	 * 
	 * @param store
	 *            store
	 * @param key
	 *            key
	 * @param value
	 *            data
	 */
	public static void set(IPreferenceStore store, String key, String[] value)
	{
		store.setValue(key, TextUtilities.pack(value));
	}

	/**
	 * Remove setting
	 * 
	 * @param pluginId
	 *            plugin id or settings node
	 * @param key
	 *            key
	 */
	public static void remove(String pluginId, String key)
	{
		// The key is removed from both the instance and the default scope; removing it from only
		// one would leave the other value visible.
		getStorePreferences(pluginId).remove(key);
		getDefaultPreferences(pluginId).remove(key);
	}

	/**
	 * Get keys
	 * 
	 * @param pluginId
	 *            plugin id or settings node
	 * @return keys
	 */
	public static String[] getKeys(String pluginId)
	{
		// A set merges keys present in both scopes into one entry; the returned order is
		// unspecified.
		Set<String> keys = new HashSet<String>();
		try
		{
			// An id with no installed bundle yields an empty array.
			if (Platform.getBundle(pluginId) != null)
			{
				String[] list;
				list = getStorePreferences(pluginId).keys();
				for (String item : list)
					keys.add(item);
				list = getDefaultPreferences(pluginId).keys();
				for (String item : list)
					keys.add(item);
			}
		}
		catch (Throwable t)
		{
			// Any failure is only logged; keys collected before it are still returned.
			log.warning(t);
		}
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Get store preferences
	 * 
	 * @param pluginId
	 *            plugin id or settings node
	 * @return node
	 */
	public static IEclipsePreferences getStorePreferences(String pluginId)
	{
		// Instance scope holds the user's stored values, as opposed to the default scope below.
		return instanceScope.getNode(pluginId);
	}

	/**
	 * Get default preferences
	 * 
	 * @param pluginId
	 *            plugin id or settings node
	 * @return node
	 */
	private static IEclipsePreferences getDefaultPreferences(String pluginId)
	{
		return defaultScope.getNode(pluginId);
	}

	/**
	 * Remove preference page
	 * 
	 * @param id
	 *            id
	 */
	public static void removePreferencePage(String id)
	{
		// Removes the page with this id from the workbench preference tree.
		PlatformUI.getWorkbench().getPreferenceManager().remove(id);
	}
}
