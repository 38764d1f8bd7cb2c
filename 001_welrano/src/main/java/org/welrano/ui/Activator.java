/*
 * Acts as the UI plug-in's activator and keeps one shared instance in a static field that each
 * constructor call overwrites. getDefault creates an instance on demand when called before one
 * exists, printing a warning. Dialog settings and the preference store fall back to in-memory
 * objects held by the instance when there is no bundle, and dialog settings also fall back when
 * the inherited lookup throws.
 */
package org.welrano.ui;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.MemoryPreferencesStore;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String ID = IDUtilities
			.id(Activator.class);

	public static final String IDE_WORKBENCH = "org.eclipse.ui.ide";


	// The shared instance
	private static Activator plugin;

	public Log log = Log.get(this);

	/**
	 * The constructor
	 */
	public Activator() {
		setPlugin(this);
	}

	private static void setPlugin(Activator activator) {
		plugin = activator;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
        // Outside a running framework, this fallback instance has no bundle, which the methods
        // below handle.
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            setPlugin(new Activator());
        }
		
		return plugin;
	}

    private IDialogSettings dSettigns;
    
    @Override
	public IDialogSettings getDialogSettings() {
        if (getBundle() == null) {
            // Settings are named after the class, and the same object is reused on each call.
            if (dSettigns == null) dSettigns = new DialogSettings(getClass().getName());
            return dSettigns;
        }
        try {
            return super.getDialogSettings();
        } catch (Throwable t){
            // Any Throwable from the inherited lookup falls back to the same in-memory settings.
            if (dSettigns == null) dSettigns = new DialogSettings(getClass().getName());
            return dSettigns;
        }
	}

    
    private MemoryPreferencesStore memoryStore;

    @Override
    public IPreferenceStore getPreferenceStore() {
    	// Without a bundle, an in-memory store kept for this instance is returned.
    	if(getBundle()==null) {
    		// Created on first use, so repeated calls return the same store.
    		if (memoryStore == null) memoryStore = new MemoryPreferencesStore();
    		return memoryStore;
    	}
    	return super.getPreferenceStore();
    }

}
