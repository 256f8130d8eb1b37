/*
 * A string key-value store held in memory and saved as JSON in the app's private directory. A
 * value is either a string or a named "dictionary" of string pairs. Writes and copies lock
 * syncObject. The file is read once, at injection time, by internalInit, and changes reach disk
 * only when save is called.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.error.ErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@Singleton
public class UserDataService {

	private Map<String, Object> data = new HashMap<String, Object>();
	private final Object syncObject = new Object();
	public boolean isUpdate = false;
	String filename = "userData.json";

	@Inject
	private ApplicationService applicationService;

	public UserDataService() {
	}

	/**
	 * Returns null for a missing key and also for a key that holds a dictionary.
	 */
	public String get(String key) {
		if (data != null) {
			Object value = data.get(key);
			if (value instanceof String)
				return (String)value;
		}
		return null;
	}

	public String get(String key, String dictionaryName) {
		if (data!=null) {
			Object dictionary = data.get(dictionaryName);
			if  (dictionary !=null) {
				if (dictionary instanceof Map) {
					return ((Map<String, String>) dictionary).get(key);
				}
			}
		}
		return null;
	}
	
	/**
	 * The copy is shallow: nested dictionaries are the same map objects as in the store.
	 */
	public Map<String, Object> getAll() {
		Map<String, Object> copyMap = new HashMap<String, Object>();
		if (data != null) {
			synchronized(syncObject) {
				copyMap.putAll(data);
			}
		}
		return copyMap;
	}

	public void put(String key, String value) {
		if (data!=null) {
			synchronized(syncObject) {
				data.put(key, value);
			}
		}
	}

	/**
	 * The dictionary is created on first use. If the name already holds a plain string, the put is
	 * skipped.
	 */
	public void put(String key, String value, String dictionaryName) {
		if (data!=null) {
			synchronized(syncObject) {
				Object dictionary = data.get(dictionaryName);
				if  (dictionary == null) {
					dictionary = new HashMap<String, String>();
					data.put(dictionaryName, dictionary);
				}
				if (dictionary!=null && dictionary instanceof Map) {
					((Map<String, String>) dictionary).put(key, value);
				}
			}
		}
	}
	
	public void remove(String key) {
		if (data!=null) {
			synchronized(syncObject) {
				data.remove(key);
			}
		}
	}	

	@Inject
	public void internalInit() {
		try {
			File parentDir = applicationService.getPrivateDir("privateDir");
			ErrorCode.Trace.print("UserDataService:parentDir : " + parentDir.getAbsolutePath());

			File f = new File(parentDir, filename);
			// Without a file, data stays the empty map it started with.
			if (f.exists()) {
				@SuppressWarnings("UnnecessaryLocalVariable")
				String content = FileUtils.readFileToString(f);
				// The adapter registered for String turns each top-level value into a String or a
				// Map. For example, {"a":"1","d":{"k":"v"}} loads "a" as "1" and "d" as a map of k
				// to v.
				Gson gson = new GsonBuilder().registerTypeAdapter(String.class, new MapTypeAdapter()).create();

				Type type = new TypeToken<Map<String, String>>(){}.getType();
				data = gson.fromJson(content, type);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save() {
		try {
			if (data!=null) {
				File parentDir = applicationService.getPrivateDir("privateDir");
				File file = new File(parentDir, filename);
				Gson gson = new GsonBuilder().create();
				String jsonData;
				// Only serialisation holds the lock; the file is then overwritten in full, outside
				// the lock.
				synchronized(syncObject) {
					jsonData = gson.toJson(data);
				}
				BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				writer.write(jsonData);
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isUpdate() {	    
		return isUpdate;
	}

    static class MapTypeAdapter implements JsonDeserializer<Object> {
        @Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json instanceof JsonPrimitive) {
                return ((JsonPrimitive) json).getAsString();
            }
            if (json instanceof JsonObject) {
				JsonObject jo = (JsonObject)json;
                Map<String,String> map = new HashMap<String, String>();
				for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
					String key = entry.getKey();
					JsonElement value = entry.getValue();
					// A nested value that is not a primitive can make getAsString throw.
					// internalInit catches that, so the load is skipped.
					String resolvedEntry = value.getAsString();
					map.put(key, resolvedEntry);
				}

                return map;
            }
            // Any other element, such as an array, becomes null.
            return null;
        }
    }
}
