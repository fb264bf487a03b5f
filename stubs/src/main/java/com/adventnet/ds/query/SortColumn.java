// Stand-in for the framework's SortColumn: one ORDER BY term of a query or of DataObject.sortRows.
package com.adventnet.ds.query;

import java.util.List;

public class SortColumn {

	final Object column;
	final boolean ascending;

	public SortColumn(Object column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableName, String columnName, boolean ascending) {
		this(Column.getColumn(tableName, columnName), ascending);
	}

	public String getColumnName() {
		return column instanceof Column ? ((Column) column).columnName : null;
	}

	public boolean isAscending() {
		return ascending;
	}

	String toSql(List<Object> params) {
		String sql = column instanceof CaseExpression ? ((CaseExpression) column).toSql(params) : ((Column) column).toSql(params);
		return sql + (ascending ? " ASC" : " DESC");
	}
}
