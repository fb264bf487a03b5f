// Stand-in for the framework's DataAccess: static access to the Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public class DataAccess {

	private static final Persistence PERSISTENCE = new Persistence();

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return PERSISTENCE.get(tableName, criteria);
	}

	public static void delete(Row row) throws DataAccessException {
		PERSISTENCE.delete(row);
	}
}
