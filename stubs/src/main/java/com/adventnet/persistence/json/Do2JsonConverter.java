// Stand-in for the framework's Do2JsonConverter: a DataObject as JSON, {"Table": [{"COLUMN": value, ...}, ...], ...}.
package com.adventnet.persistence.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class Do2JsonConverter {

	public static JSONObject getJsonObject(DataObject dataObject) throws Exception {
		JSONObject json = new JSONObject();
		for (String tableName : ((WritableDataObject) dataObject).getTableNames()) {
			JSONArray rows = new JSONArray();
			for (Iterator it = dataObject.getRows(tableName); it.hasNext();) {
				Row row = (Row) it.next();
				JSONObject rowJson = new JSONObject();
				for (Object column : row.getColumns()) {
					rowJson.put((String) column, row.get(column) == null ? JSONObject.NULL : row.get(column));
				}
				rows.put(rowJson);
			}
			json.put(tableName, rows);
		}
		return json;
	}

	public static Object getJsonString(DataObject dataObject) throws Exception {
		return getJsonObject(dataObject).toString();
	}

	public static String getSerializedJsonString(DataObject dataObject) throws Exception {
		return getJsonObject(dataObject).toString();
	}
}
