// Stand-in for the framework's SyMUtil: the persistence, and server-wide and per-user parameters kept in the tables
// SyMParameter and UserParameter.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

public class SyMUtil {

	private static final Persistence PERSISTENCE = new Persistence();
	private static final CachedPersistence CACHED_PERSISTENCE = new CachedPersistence();

	public static Persistence getPersistence() {
		return PERSISTENCE;
	}

	public static CachedPersistence getCachedPersistence() {
		return CACHED_PERSISTENCE;
	}

	public static Object getDCServerInfoDO() throws Exception {
		return DataAccess.get("DCServerInfo", null);
	}

	public static String getSyMParameter(String name) {
		try {
			return (String) DataAccess.get("SyMParameter", new Criteria(Column.getColumn("SyMParameter", "PARAM_NAME"), name, 0)).getFirstValue("SyMParameter", "PARAM_VALUE");
		} catch (Exception e) {
			return null;
		}
	}

	private static Criteria userCriteria(Long userId, String name) {
		return new Criteria(Column.getColumn("UserParameter", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("UserParameter", "PARAM_NAME"), name, 0));
	}

	public static String getUserParameter(Long userId, String name) {
		try {
			return (String) DataAccess.get("UserParameter", userCriteria(userId, name)).getFirstValue("UserParameter", "PARAM_VALUE");
		} catch (Exception e) {
			return null;
		}
	}

	public static void updateUserParameter(Long userId, String name, Object value) throws Exception {
		DataObject dataObject = DataAccess.get("UserParameter", userCriteria(userId, name));
		if (dataObject.isEmpty()) {
			Row row = new Row("UserParameter");
			row.set("USER_ID", userId);
			row.set("PARAM_NAME", name);
			row.set("PARAM_VALUE", value);
			dataObject.addRow(row);
		} else {
			dataObject.set("UserParameter", "PARAM_VALUE", value);
		}
		PERSISTENCE.update(dataObject);
	}
}
