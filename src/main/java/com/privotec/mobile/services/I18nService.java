/*
 * Picks the UI language once from the device locale, limited to English and Hebrew, with English
 * as the fallback.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class I18nService
{
	static String[] supportedLanguages = new String[] {"en", "he"};
	private String currentLanguage = null;

    /**
     * Guice calls this injected method after construction, so currentLanguage is set as soon as
     * the injector hands out the instance.
     */
    @Inject
	public void internalInit()
	{
		String lang = Locale.getDefault().getLanguage();
		// Java may report Hebrew with the old code "iw"; mapping it first lets the check below
		// match "he".
		if (lang.equals("iw")) lang = "he";
		
		boolean isSupported = false;
		for(int i = 0; i < supportedLanguages.length; i++)
		{
			if(supportedLanguages[i].equals(lang))
			{
				isSupported = true;
			}
		}
		
		// e.g. a French device gives "fr", which isn't in the list, so "en" is used.
		if(!isSupported) lang = "en";

		currentLanguage = lang;
	}

	public String currentLanguage()
	{
		return currentLanguage;
	}
}
