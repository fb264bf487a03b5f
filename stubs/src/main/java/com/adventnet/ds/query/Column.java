// Stand-in for the framework's Column: a table column in a query, optionally aggregated or aliased.
package com.adventnet.ds.query;

import java.util.List;

public class Column {

	final String tableName;
	final String columnName;
	String columnAlias;
	String function;

	public Column(String tableName, String columnName) {
		this(tableName, columnName, null);
	}

	public Column(String tableName, String columnName, String columnAlias) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	private Column withFunction(String function) {
		Column column = new Column(tableName, columnName, columnAlias);
		column.function = function;
		return column;
	}

	public Column count() {
		return withFunction("DISTINCT".equals(function) ? "COUNT DISTINCT" : "COUNT");
	}

	public Column distinct() {
		return withFunction("DISTINCT");
	}

	public Column maximum() {
		return withFunction("MAX");
	}

	public Column summation() {
		return withFunction("SUM");
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getColumnAlias() {
		return columnAlias != null ? columnAlias : columnName;
	}

	static String quote(String name) {
		return "\"" + name.toUpperCase() + "\"";
	}

	String toSql(List<Object> params) {
		String sql = "*".equals(columnName) ? (tableName == null ? "*" : quote(tableName) + ".*")
				: (tableName == null ? quote(columnName) : quote(tableName) + "." + quote(columnName));
		if ("DISTINCT".equals(function)) {
			return "DISTINCT " + sql;
		}
		if (function != null && function.startsWith("COUNT")) {
			// the framework's counts are INTEGER
			return "CAST(COUNT(" + function.substring(5) + " " + sql + ") AS INTEGER)";
		}
		if (function != null) {
			return function + "(" + sql + ")";
		}
		return sql;
	}
}
