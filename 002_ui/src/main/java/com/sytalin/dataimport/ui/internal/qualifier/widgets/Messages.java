package com.sytalin.dataimport.ui.internal.qualifier.widgets;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the localized texts of this package, read from messages.properties.
 */
public final class Messages
{
	private static final String BUNDLE_NAME = "com.sytalin.dataimport.ui.internal.qualifier.widgets.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	/**
	 * @param key the key of the text
	 * @return the text for the key, or the key between exclamation marks if the bundle has no such
	 *         key
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
