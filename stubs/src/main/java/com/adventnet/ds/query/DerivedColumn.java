// Stand-in for the framework's DerivedColumn: a sub-query used as the value of an IN / NOT IN criteria.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn {

	final String name;
	final SelectQuery subQuery;

	public DerivedColumn(String name, SelectQuery subQuery) {
		this.name = name;
		this.subQuery = subQuery;
	}

	String toSql(List<Object> params) {
		return ((SelectQueryImpl) subQuery).toSql(params, false);
	}
}
