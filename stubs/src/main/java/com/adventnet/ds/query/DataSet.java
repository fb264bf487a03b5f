// Stand-in for the framework's DataSet: a forward-only view of a JDBC result set.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

	private final Statement statement;
	private final ResultSet resultSet;
	private boolean wasNull;

	public DataSet(Statement statement, ResultSet resultSet) {
		this.statement = statement;
		this.resultSet = resultSet;
	}

	public boolean next() {
		try {
			return resultSet.next();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public Object getValue(Object column) {
		try {
			Object value = column instanceof Integer ? resultSet.getObject((Integer) column) : resultSet.getObject(label((String) column));
			wasNull = value == null;
			return value;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A column asked for as "Table.COLUMN" is the column of that name in the result. */
	private static String label(String column) {
		return column.substring(column.indexOf('.') + 1).toUpperCase();
	}

	public Long getAsLong(Object column) {
		Object value = getValue(column);
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	public String getAsString(String column) {
		Object value = getValue(column);
		return value == null ? null : value.toString();
	}

	public boolean wasNull() {
		return wasNull;
	}

	public void close() {
		try {
			statement.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
