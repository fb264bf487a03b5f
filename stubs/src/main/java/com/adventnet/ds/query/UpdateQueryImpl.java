// Stand-in for the framework's UpdateQueryImpl: an SQL UPDATE of one table by criteria.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

	final String tableName;
	final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
	Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	public String toSql(List<Object> params) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(Column.quote(tableName)).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
			sql.append(i++ > 0 ? ", " : "").append(Column.quote(entry.getKey())).append(" = ?");
			params.add(entry.getValue());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSql(params));
		}
		return sql.toString();
	}
}
