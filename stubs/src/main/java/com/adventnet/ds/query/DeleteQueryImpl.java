// Stand-in for the framework's DeleteQueryImpl: an SQL DELETE from one table by criteria.
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

	final String tableName;
	Criteria criteria;

	public DeleteQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String toSql(List<Object> params) {
		String sql = "DELETE FROM " + Column.quote(tableName);
		return criteria == null ? sql : sql + " WHERE " + criteria.toSql(params);
	}
}
