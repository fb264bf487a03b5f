// Stand-in for the framework's table definition: columns, their Java types, primary key and generated key of a table,
// read from the H2 database's own metadata.
package com.adventnet.db.persistence.metadata.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;

public class TableDefinition {

	private final String tableName;
	private final Map<String, Class<?>> columnTypes = new LinkedHashMap<String, Class<?>>();
	private final List<String> primaryKey = new ArrayList<String>();
	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
	private final List<String> parentTables = new ArrayList<String>();
	private String generatedColumn;
	private long lastGeneratedValue = Long.MIN_VALUE;

	TableDefinition(String tableName, Connection connection) throws Exception {
		this.tableName = tableName;
		DatabaseMetaData metaData = connection.getMetaData();
		try (ResultSet columns = metaData.getColumns(null, "PUBLIC", tableName.toUpperCase(), null)) {
			while (columns.next()) {
				String name = columns.getString("COLUMN_NAME");
				columnTypes.put(name, javaType(columns.getInt("DATA_TYPE")));
				if ("YES".equals(columns.getString("IS_AUTOINCREMENT"))) {
					generatedColumn = name;
				} else if (columns.getString("COLUMN_DEF") != null) {
					defaults.put(name, literal(columns.getString("COLUMN_DEF")));
				}
			}
		}
		try (ResultSet keys = metaData.getPrimaryKeys(null, "PUBLIC", tableName.toUpperCase())) {
			Map<Integer, String> ordered = new java.util.TreeMap<Integer, String>();
			while (keys.next()) {
				ordered.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
			}
			primaryKey.addAll(ordered.values());
		}
		try (ResultSet parents = metaData.getImportedKeys(null, "PUBLIC", tableName.toUpperCase())) {
			while (parents.next()) {
				parentTables.add(parents.getString("PKTABLE_NAME"));
			}
		}
	}

	private static Object literal(String sql) {
		String text = sql.trim();
		if (text.startsWith("'")) {
			return text.substring(1, text.length() - 1).replace("''", "'");
		}
		if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
			return Boolean.valueOf(text);
		}
		return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
	}

	/** Column values a new row starts with. */
	public Map<String, Object> getDefaults() {
		Map<String, Object> typed = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : defaults.entrySet()) {
			typed.put(entry.getKey(), convert(entry.getKey(), entry.getValue()));
		}
		return typed;
	}

	/** How far this table is from tables that refer to no other: parents are written before their children. */
	public int getDepth() {
		int depth = 0;
		for (String parent : parentTables) {
			if (!parent.equalsIgnoreCase(tableName)) {
				depth = Math.max(depth, 1 + MetaDataUtil.getTableDefinitionByName(parent).getDepth());
			}
		}
		return depth;
	}

	private static Class<?> javaType(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
			return Long.class;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return Integer.class;
		case Types.BOOLEAN:
		case Types.BIT:
			return Boolean.class;
		case Types.REAL:
		case Types.FLOAT:
			return Float.class;
		case Types.DOUBLE:
			return Double.class;
		default:
			return String.class;
		}
	}

	public Collection getColumnNames() {
		return new ArrayList<String>(columnTypes.keySet());
	}

	public boolean hasColumn(String columnName) {
		return columnTypes.containsKey(columnName.toUpperCase());
	}

	public List<String> getPrimaryKey() {
		return primaryKey;
	}

	public String getGeneratedColumn() {
		return generatedColumn;
	}

	/** The next value of the generated key, taken when a Row of this table is created. */
	public synchronized long nextGeneratedValue() throws Exception {
		if (lastGeneratedValue == Long.MIN_VALUE) {
			try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
					ResultSet max = statement.executeQuery("SELECT MAX(\"" + generatedColumn + "\") FROM \"" + tableName.toUpperCase() + "\"")) {
				max.next();
				lastGeneratedValue = max.getLong(1);
			}
		}
		return ++lastGeneratedValue;
	}

	/** Converts a value to the Java type of the column, as the database hands it back. */
	public Object convert(String columnName, Object value) {
		Class<?> type = columnTypes.get(columnName.toUpperCase());
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		}
		String text = value.toString().trim();
		if (type == String.class) {
			return value.toString();
		}
		if (type == Boolean.class) {
			return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf("1".equals(text) || Boolean.parseBoolean(text));
		}
		if (text.isEmpty()) {
			return null;
		}
		if (type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(new java.math.BigDecimal(text).longValue());
		}
		if (type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(new java.math.BigDecimal(text).intValue());
		}
		if (type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
		}
		return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
	}
}
