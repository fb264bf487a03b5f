// Stand-in for the framework's DBUtil: the values of one column over rows.
package com.me.devicemanagement.framework.server.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.persistence.Row;

public class DBUtil {

	public static List getColumnValuesAsList(Iterator rows, String columnName) {
		List values = new ArrayList();
		while (rows.hasNext()) {
			values.add(((Row) rows.next()).get(columnName));
		}
		return values;
	}
}
