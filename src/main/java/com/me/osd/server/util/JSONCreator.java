/*
 * Turns a JSON string into an org.json JSONObject or JSONArray, choosing by the type code that
 * OSDUtil.getJSONType reports.
 */
package com.me.osd.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONCreator {

	private static JSONCreator jsonCreator = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public static synchronized JSONCreator getInstance()
    {
        if (jsonCreator == null)
        {
        	jsonCreator = new JSONCreator();
        }
        return jsonCreator;
    }
	
	/**
	 * Code 1 builds an object and code 2 an array. Any other code is logged together with the
	 * string and yields null, and a parse failure is also logged and yields null.
	 */
	public Object getJson(String jsonString) {
		try {
			 int jsonType =OSDUtil.getInstance().getJSONType(jsonString);
				switch(jsonType){
				case 1:
					return new JSONObject(jsonString);
				case 2:
					return new JSONArray(jsonString);
				default:
					osdLogger.log(Level.INFO, "Issue in JSON formation.. Kindly check the JSON formed : {0}", jsonString);
					return null;
				}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in JSON creation ", e);
		}
		return null;
	}
}
