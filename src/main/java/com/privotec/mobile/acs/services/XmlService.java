/*
 * Reads an XML property-list file from a path with Android's pull parser and turns its nested
 * dict, array and string elements into a tree of LinkedHashMaps and Vectors. Each public parse
 * method opens the file, checks for a plist root, and builds the tree recursively, getting back
 * the first top-level dict. The in-app path then walks that tree to group item IDs and lists the
 * Consumables and Subscriptions keys separately. The remove-ads path just reads the RemoveAds
 * entry. Errors are logged and give null, and a malformed file also shows a dialog on the activity
 * stored by setMainActivity.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.util.Xml;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class XmlService {

	/**
	 * Result of getInAppItemsIDsUsingParser; it is built only inside this class, since the
	 * constructor is package-private.
	 */
	public static class InAppItems{
		/**
		 * Maps each ID to the IDs grouped under it, in the order they appear in the file; IDs with
		 * nothing beneath them map to an empty Vector.
		 */
		public Map<String, Vector<String>> inAppItems;
		/**
		 * This field and subscriptionItems hold the sorted keys of the Consumables and
		 * Subscriptions dicts, or null when that entry is absent or empty.
		 */
		public Vector<String> consumeableItems;
		public Vector<String> subscriptionItems;
		InAppItems(Map<String, Vector<String>> inAppItems, Vector<String> consumeableItems, Vector<String> subscriptionItems){
			this.inAppItems = inAppItems;
			this.consumeableItems = consumeableItems;
			this.subscriptionItems = subscriptionItems;
		}
	}

	public static final String TAG = XmlService.class.getSimpleName();

	@Inject 
	ApplicationService applicationService;

	@Inject 
	RepositoryService repositoryService;

	/**
	 * Must be called before any parse error can occur, because showErrorMessage builds its dialog
	 * on this activity.
	 */
	public static void setMainActivity(Activity activity){
		mainActivity = activity;
	}


    /**
     * A null namespace makes require skip the namespace check, so only the event type and tag name
     * are compared.
     */
    private static final String namespace = null;

	private static Activity mainActivity = null; 

	/**
	 * Returns the strings of the RemoveAds array, with no suffix trimming; returns null on I/O or
	 * parse errors, or when the file has no top-level dict.
	 */
	public static Vector<String> getRemoveAdsInAppItemsIDsUsingParser(String plistPath) {
		FileInputStream fstream = null;
		try {
			fstream = new FileInputStream(plistPath);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
			parser.setInput( fstream, null );
			// nextTag skips the XML declaration and whitespace; if the root is not plist, require
			// throws XmlPullParserException and the dialog branch runs.
			parser.nextTag( );
			parser.require( XmlPullParser.START_TAG, namespace, "plist" );
			Map plist = (Map) parseRemoveAdsItems( parser, null, null );
			if (plist == null) return null;
			// The returned stream is closed by the finally block before this value reaches the
			// caller.
			return (Vector<String>) plist.get("RemoveAds");

		} catch (FileNotFoundException e) {
			Log.e(TAG,"caught FileNotFoundException with file: "+plistPath+"exception message: "+e.getMessage(),e);
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			showErrorMessage("Error parsing MKStoreKitConfigs.plist","Error reading MKStorekitConfigs.plist. Maybe it is saved as binary?");
			Log.e(TAG,"caught XmlPullParserException with file "+plistPath+"exception message: "+e.getMessage(),e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG,"caught IOException while trying to parse file: "+plistPath+"exception message: "+e.getMessage(),e);
			e.printStackTrace();
		} finally {
			try {
				// With a null path the FileInputStream constructor throws NullPointerException,
				// which none of the catches handle; this block still logs the cause before the
				// exception leaves the method.
				if (plistPath == null)
					Log.e(TAG,"the resaon for the exception: plistPath is null" );
				if (fstream != null)
					fstream.close();
				else
					Log.e(TAG,"fstream is null");
			} catch (IOException e) {
				Log.e(TAG, "caught exception while trying to close inputStream"+e.getMessage(), e);
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Same flow as the remove-ads parser, but strings are trimmed by getItemSuffix and the tree is
	 * turned into an InAppItems.
	 */
	public static InAppItems getInAppItemsIDsUsingParser(String plistPath) {
		FileInputStream fstream = null;
		try {
			fstream = new FileInputStream(plistPath);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
			parser.setInput( fstream, null );
			parser.nextTag( );
			parser.require( XmlPullParser.START_TAG, namespace, "plist" );
			Map plist = (Map) parseItems( parser, null, null );
			if (plist == null) return null;
			Map<String, Vector<String>>inAppItems = new LinkedHashMap<String, Vector<String>>();
			// The walk starts with an empty group name, so IDs found before the first plain string
			// value belong to no group.
			getInAppItemsIDsUsingPlistMap(plist, inAppItems, "");
			// The values under these two keys are expected to be dicts, whose keys are the IDs;
			// keys are never trimmed by getItemSuffix.
			Vector<String> consumeableItems =  getInAppConsumablesItemsIDsUsingPlistMap(plist.get("Consumables"));
			Vector<String> subscriptionItems =  getInAppConsumablesItemsIDsUsingPlistMap(plist.get("Subscriptions"));
			return new InAppItems(inAppItems, consumeableItems, subscriptionItems);

		} catch (FileNotFoundException e) {
			Log.e(TAG,"caught FileNotFoundException with file: "+plistPath+"exception message: "+e.getMessage(),e);
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			showErrorMessage("Error parsing MKStoreKitConfigs.plist","Error reading MKStorekitConfigs.plist. Maybe it is saved as binary?");
			Log.e(TAG,"caught XmlPullParserException with file "+plistPath+"exception message: "+e.getMessage(),e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG,"caught IOException while trying to parse file: "+plistPath+"exception message: "+e.getMessage(),e);
			e.printStackTrace();
		} finally {
			try {
				if (plistPath == null)
					Log.e(TAG,"the resaon for the exception: plistPath is null" );
				if (fstream != null)
					fstream.close();
				else
					Log.e(TAG,"fstream is null");
			} catch (IOException e) {
				Log.e(TAG, "caught exception while trying to close inputStream"+e.getMessage(), e);
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Returns null for both a missing and an empty dict, so callers cannot tell those cases apart.
	 */
	private static  Vector<String> getInAppConsumablesItemsIDsUsingPlistMap(Object inAppItems) {
		if (inAppItems == null) return null;
		Map inAppItemsMap = (Map)inAppItems;
		if (inAppItemsMap.isEmpty()) return null;
		Set keys = inAppItemsMap.keySet();
		Vector<String> consumableItems = new Vector<String>();
		for (Object key : keys){
			consumableItems.add((String)key);
		}
		// Natural String order, so "b10" sorts before "b9".
		Collections.sort(consumableItems);
		return consumableItems;
	}


	/**
	 * Walks a dict in insertion order: a string value opens a new group named after it, and array
	 * strings join the current group. For example, {"P": "gold", "I": ["a","b"]} gives {gold: [a,
	 * b], a: [], b: []}. Entries whose value is null, such as keys followed by an unhandled tag,
	 * are ignored.
	 */
	@SuppressWarnings("unchecked")
	private static void getInAppItemsIDsUsingPlistMap(Map<String, Object>plist, Map<String, Vector<String>> inappItemsIDs, String name) {
		Set<Map.Entry<String, Object>> entrySet = plist.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			if (entry.getValue() instanceof String){
				// The group opened before this one gets the new string as a member, so a run of
				// string values chains each to the next.
				if (!name.isEmpty()){
					Vector<String> inAppItemNames = inappItemsIDs.get(name);
					if (inAppItemNames != null)
						inAppItemNames.add((String)entry.getValue());
				}
				// Reassigning the parameter affects only later entries of this loop; recursive
				// calls get their own copy, and changes there don't come back.
				name = (String)entry.getValue();
				inappItemsIDs.put(name,new Vector<String>());
			}
			else if (entry.getValue() instanceof Vector){
				Vector<Object> objVector = (Vector<Object>) entry.getValue();
				for (Object obj: objVector){
					if (obj instanceof String){
						String str = (String)obj;
						// Each array string also becomes its own group key, replacing any group of
						// the same name already stored.
						inappItemsIDs.put(str,new Vector<String>());
						Vector<String> inAppItemNames = inappItemsIDs.get(name);
						if (inAppItemNames != null)
							inAppItemNames.add(str);
					}
					else if (obj instanceof Map){
						getInAppItemsIDsUsingPlistMap((Map<String, Object>)obj, inappItemsIDs, name);
					}
					else{
						Assert.assertTrue(false);
					}
				}
			}
			else if (entry.getValue() instanceof Map){
				//consumables and subscriptions are collected separately
				if (!entry.getKey().equals("Consumables") && !entry.getKey().equals("Subscriptions"))
					getInAppItemsIDsUsingPlistMap((Map<String, Object>)entry.getValue(), inappItemsIDs, name);
			}

		}
	}

	/**
	 * Only the message argument reaches the dialog, which can be dismissed by OK or by cancelling.
	 */
	private static void showErrorMessage(String title, String message){

		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setMessage(message);
		builder.setTitle("Error parsing MKStoreKitConfigs.plist");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(true);
		builder.create().show();
	}


	/**
	 * Recursively fills target with the children of the element whose start tag was just consumed,
	 * and returns only from the top-level call, with target null, once the first dict is complete.
	 * lastKey carries the most recent key so that the next value lands under it.
	 */
	private static Object parseItems( XmlPullParser parser, Object target, String lastKey ) throws XmlPullParserException, IOException
	{
		// Children's end tags are used up by readElementName, skip or the recursive calls, so the
		// first END_TAG seen here closes the enclosing element.
		while( parser.next() != XmlPullParser.END_TAG ) {
			if( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("dict")) {
				Map dict = new LinkedHashMap<String, Object>();
				if (target instanceof Map<?, ?>) {
					((Map) target).put(lastKey,dict);
				} else if (target instanceof Vector<?>) {
					((Vector) target).add(dict);
				}

				parseItems(parser, dict, null);
				// At top level only the first dict is returned; anything after it inside plist is
				// never read.
				if (target == null) {
					return dict;
				}
			} else if (name.equals("key")) {
				String key;
				Assert.assertTrue(target instanceof Map<?, ?>);
				Map dict = (Map) target;
				key = readElementName( parser, name );
				// The null placeholder keeps key order and is overwritten by the next value; if
				// that value is a skipped tag such as a boolean, it stays null.
				dict.put(key, null);
				lastKey = key;
			} else if (name.equals("array")) {
				Assert.assertTrue(target instanceof Map<?, ?>);
				Map dict = (Map) target;
				Vector arr = new Vector<Object>();
				dict.put(lastKey, arr);
				parseItems( parser, arr, null );
			} else if (name.equals("string")) {
				// For example "a.b.gold" is stored as "gold".
				String val = getItemSuffix(readElementName( parser, name ));
				// Recursive calls pass a null lastKey, so strings inside an array are appended
				// rather than put under a key.
				if (lastKey != null) {
					Assert.assertTrue(target instanceof Map<?, ?>);
					((Map) target).put(lastKey,val);
				} else {
					Assert.assertTrue(target instanceof Vector<?>);
					((Vector) target).add(val);
				}
			} else {
				// Unhandled elements, e.g. integer or true, are passed over whole, including any
				// nested children.
				skip( parser );
			}
		}
		return null;
	}


	/**
	 * Identical to parseItems except that strings are stored whole, without getItemSuffix.
	 */
	private static Object parseRemoveAdsItems( XmlPullParser parser, Object target, String lastKey ) throws XmlPullParserException, IOException
	{
		while( parser.next() != XmlPullParser.END_TAG ) {
			if( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("dict")) {
				Map dict = new LinkedHashMap<String, Object>();
				if (target instanceof Map<?, ?>) {
					((Map) target).put(lastKey,dict);
				} else if (target instanceof Vector<?>) {
					((Vector) target).add(dict);
				}

				parseRemoveAdsItems( parser, dict, null );
				if (target == null) {
					return dict;
				}
			} else if (name.equals("key")) {
				String key;
				Assert.assertTrue(target instanceof Map<?, ?>);
				Map dict = (Map) target;
				key = readElementName( parser, name );
				dict.put(key, null);
				lastKey = key;
			} else if (name.equals("array")) {
				Assert.assertTrue(target instanceof Map<?, ?>);
				Map dict = (Map) target;
				Vector arr = new Vector<Object>();
				dict.put(lastKey, arr);
				parseRemoveAdsItems( parser, arr, null );
			} else if (name.equals("string")) {
				String val = readElementName( parser, name );
				if (lastKey != null) {
					Assert.assertTrue(target instanceof Map<?, ?>);
					((Map) target).put(lastKey,val);
				} else {
					Assert.assertTrue(target instanceof Vector<?>);
					((Vector) target).add(val);
				}
			} else {
				skip( parser );
			}
		}
		return null;
	}

	
	/**
	 * Text after the last dot; with no dot lastIndexOf gives -1, so the whole string is returned.
	 */
	private static String getItemSuffix(String inAppProperty) {
		return inAppProperty.substring(inAppProperty.lastIndexOf(".")+1,inAppProperty.length());
	}

	/**
	 * Expects the parser on the element's start tag and leaves it on the matching end tag,
	 * throwing if the element contains child tags instead of plain text.
	 */
	private static String readElementName( XmlPullParser parser, String tagName ) throws XmlPullParserException, IOException
	{
		parser.require( XmlPullParser.START_TAG, namespace, tagName );
		String key = readText( parser );
		parser.require( XmlPullParser.END_TAG, namespace, tagName );
		return key;
	}




	/**
	 * For an empty element next returns END_TAG directly, so the result is "" and the parser
	 * already sits on the end tag.
	 */
	private static String readText( XmlPullParser parser ) throws IOException, XmlPullParserException
	{
		String result = "";
		if ( parser.next( ) == XmlPullParser.TEXT )
		{
			result = parser.getText( );
			parser.nextTag( );
		}
		return result;
	}




	/**
	 * Counts nesting depth to find the matching end tag, e.g. <a><b/></a> goes 1, 2, 1, 0, and
	 * leaves the parser on that end tag.
	 */
	private static void skip( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		if( parser.getEventType( ) != XmlPullParser.START_TAG )
		{
			throw new IllegalStateException( );
		}
		int depth = 1;
		while( depth != 0 )
		{
			switch( parser.next( ) )
			{
			case XmlPullParser.END_TAG:
				--depth;
				break;
			case XmlPullParser.START_TAG:
				++depth;
				break;
			}
		}

	}

}
