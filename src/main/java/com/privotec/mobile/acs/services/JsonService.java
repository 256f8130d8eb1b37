/*
 * Wraps one Gson instance configured for pretty-printed output and a fixed date pattern. toJson
 * writes through a StringWriter, and the fromJson overloads accept either a Class or a reflective
 * Type for generic targets.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Singleton;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Map;

@Singleton
public class JsonService {
	
	Gson gson;
	
	public JsonService() { 
		gson = new GsonBuilder().
				setPrettyPrinting().
				setDateFormat("yyyy-MM-dd hh:mm:ss").
				create();		
	}
	
	public String toJson(Object o) { 
		StringWriter sw = new StringWriter();
		gson.toJson(o, sw);
		return sw.toString();
	}
		
	public <T> T fromJson(String sJson, Class<T> cls) { 
		return gson.fromJson(sJson, cls);
	}
	
	public <T> T fromJson(String sJson, Type type) { 
		return gson.fromJson(sJson, type);
	}
	
	public static void main(String[] args) {
       // The anonymous TypeToken subclass keeps Map<String, String> available at runtime, which a
       // plain Class argument can't express.
       TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>(){};

        Map<String, String> map = new JsonService().fromJson("{\"a\":\"111:222:333\"}", typeToken.getType());
	}
}
