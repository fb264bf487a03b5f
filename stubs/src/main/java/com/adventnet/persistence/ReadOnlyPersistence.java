// Stand-in for the framework's ReadOnlyPersistence: reads through the same database as Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public class ReadOnlyPersistence {

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return new Persistence().get(tableName, criteria);
	}
}
