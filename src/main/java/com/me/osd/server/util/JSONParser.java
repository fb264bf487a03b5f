/*
 * Converts org.json values into nested Hashtables. Objects become tables keyed by field name,
 * arrays become lists of converted elements, and leaf values inside objects become their string
 * form. parseJson and parseArray call each other recursively, and any failure is logged and
 * rethrown. isValidJSONString only checks whether the text parses as an object or an array.
 */
package com.me.osd.server.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser
{

	/**
	 * Lazily created singleton shared by all callers; getInstance is synchronized so only one
	 * instance is built.
	 */
	private static JSONParser jsonParser = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public static synchronized JSONParser getInstance()
	{

		if (jsonParser == null)
		{
			jsonParser = new JSONParser();
		}
		return jsonParser;
	}

	
	/**
	 * Fills and returns returnHashTable for an object. For an array it returns a fresh table from
	 * parseArray and drops the one passed in. For any other value it stores the value under its
	 * own string form.
	 */
	public Hashtable<String,Object> parseJson(Object json,Hashtable returnHashTable) throws Exception
	{
		if(json instanceof JSONObject){
			JSONObject inputJsonObject = (JSONObject) json;
			Iterator<String> keys = inputJsonObject.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				try {
					Object value = inputJsonObject.get(key);
					if((value instanceof JSONArray) || (value instanceof JSONObject)){
						
						if(value instanceof JSONArray){
							//ignoring any key value pairs across the array object and going to save only the values inside the array.
							Hashtable inner = parseArray(value);
							// parseArray wraps its list under "head", so the key maps straight to
							// the list; for example {"x":[1]} yields x -> [{"1": 1}].
							returnHashTable.put(key,inner.get("head"));
						}
						else{
							Hashtable inner = parseJson(value,new Hashtable<String,Object>());
							returnHashTable.put(key,inner); 
						}
					}
					else{
						// Leaf values are stored as text, so numbers and booleans lose their type
						// and JSONObject.NULL becomes the string null.
						returnHashTable.put(key, value.toString()); 
					}
				} catch (Exception e) {
					osdLogger.log(Level.SEVERE," exception in parsing jsonobject ",e);
					throw e;
				}
			}
		}
		else if(json instanceof JSONArray){
			returnHashTable = parseArray((JSONArray) json);
		}
		else{
			returnHashTable.put(json.toString(),json);
		}
		return returnHashTable;
	}
	
	private Hashtable<String,Object> parseArray(Object json) throws Exception
	{
		JSONArray inputJsonArray = (JSONArray)json;
		Hashtable returnHashtable = new Hashtable<String, Object>();
		List list = new ArrayList();
		for(int i=0;i<inputJsonArray.length();i++)
		{
			Hashtable inner = new Hashtable();
			try
			{
				// Each element gets its own empty table, so a scalar element becomes a one-entry
				// table keyed by its text.
				list.add(parseJson(inputJsonArray.get(i),inner));
			}
			catch (Exception e)
			{
				osdLogger.log(Level.SEVERE,"exception in parsing JSON Array:",e);
				throw e;
			}
		}
		returnHashtable.put("head", list);
		return returnHashtable;
	}
	
	/**
	 * Tries object parsing first and falls back to array parsing; false comes back only when both
	 * throw JSONException.
	 */
	public boolean isValidJSONString(String jsonString){
		try{
			new JSONObject(jsonString);
		} catch (JSONException ex) {
			try {
				new JSONArray(jsonString);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}
}
