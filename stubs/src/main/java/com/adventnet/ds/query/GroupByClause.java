// Stand-in for the framework's GroupByClause: the GROUP BY of a query, of Columns or GroupByColumns.
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {

	final List groupByColumns;

	public GroupByClause(List groupByColumns) {
		this.groupByColumns = groupByColumns;
	}

	String toSql(List<Object> params) {
		StringBuilder sql = new StringBuilder(" GROUP BY ");
		for (int i = 0; i < groupByColumns.size(); i++) {
			Object column = groupByColumns.get(i);
			sql.append(i > 0 ? ", " : "").append((column instanceof GroupByColumn ? ((GroupByColumn) column).column : (Column) column).toSql(params));
		}
		return sql.toString();
	}
}
