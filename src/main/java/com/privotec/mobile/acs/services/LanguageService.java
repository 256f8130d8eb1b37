package com.privotec.mobile.acs.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class LanguageService {

	@Inject
	UserDataService userDataService;
	
	/*
	 * Returns the user's preferred language
	 * or the system's language if the user didn't 
	 * choose any other language within the game.
	 */
	public String getPreferredLanguage() {
		return getPreferredLanguage(false);		
	}
	
	/**
	 * Falls back to the device language when no preference is stored. The country always comes
	 * from the device locale, so a stored "de" on a US device gives "de-US".
	 */
	public String getPreferredLanguage(boolean includeCountry) {
		String result = userDataService.get("preferred_language");
		if (result == null) {
			result = Locale.getDefault().getLanguage();
		} 	                                                                                                             
        return includeCountry ? result + "-" + Locale.getDefault().getCountry() : result;
	}
 
}
