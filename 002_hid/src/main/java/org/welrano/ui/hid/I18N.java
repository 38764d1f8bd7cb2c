/*
 * Localized texts for this plug-in, one enum constant per message key. The bundle is loaded once,
 * when the class initializes, for the default locale. Each lookup falls back to I18Ncaf.flagText
 * when the bundle or its key is missing.
 */
package org.welrano.ui.hid;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

public enum I18N {
	THE_getTitle_toLowerCase_PAGES_LET_YOU_CONFIGURE_HUMAN_INTERFACE_DEVICES,
	CAMERA,
	OBJECT,
	HELICOPTER;

	private static final ResourceBundle RESOURCE_BUNDLE;
	static
	{
		RESOURCE_BUNDLE = getBundle();
	}

	/**
	 * Maps the base name "I18N" to a path under /OSGI-INF/l10n/. Any failure is printed and yields
	 * null, which sends every value() call to the fallback text.
	 */
	static ResourceBundle getBundle() {
		try
		{
			return ResourceBundle.getBundle("I18N", Locale.getDefault(),
			                                new ResourceBundle.Control() {

				@Override
				public String toBundleName(String baseName, Locale locale) {
					String bundleName= super.toBundleName(baseName, locale);
					return "/OSGI-INF/l10n/" + bundleName;
				}

			});

		} catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	public String value() {
		return RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())
		       ? RESOURCE_BUNDLE.getString(this.toString())
		       : I18Ncaf.flagText(this.toString());
	}

	/**
	 * Fills the bundle text's placeholders through MessageFormat. The fallback text ignores args.
	 */
	public String value(final Object... args) {
		return RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())
		       ? MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), args)
		       : I18Ncaf.flagText(this.toString());
	}

}
