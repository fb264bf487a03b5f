// Stand-in for the framework's Row: the column values of one table row, typed by the table's definition.
// A new Row starts with the columns' default values; a table's generated key gets its value at once.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TableDefinition;

public class Row {

	final String tableName;
	final TableDefinition definition;
	final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
	/** Made by the caller (not read from the database), and the columns it was given since. */
	final boolean made;
	final Set<String> givenColumns = new LinkedHashSet<String>();
	/** The rows of other tables that were read joined to this one. */
	final List<Row> joinedRows = new ArrayList<Row>();

	public Row(String tableName) {
		this(tableName, true);
	}

	Row(String tableName, boolean generateKey) {
		this.tableName = tableName;
		this.made = generateKey;
		this.definition = MetaDataUtil.getTableDefinitionByName(tableName);
		if (generateKey && definition != null) {
			values.putAll(definition.getDefaults());
		}
		if (generateKey && definition != null && definition.getGeneratedColumn() != null) {
			try {
				values.put(definition.getGeneratedColumn(), definition.nextGeneratedValue());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot generate the key of " + tableName, e);
			}
		}
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(Object column) {
		if (column instanceof Integer) {
			List<String> names = columnNames();
			int index = (Integer) column - 1;
			return index >= 0 && index < names.size() ? values.get(names.get(index)) : null;
		}
		return values.get(column.toString().toUpperCase());
	}

	public void set(String column, Object value) {
		values.put(column.toUpperCase(), definition == null ? value : definition.convert(column, value));
		givenColumns.add(column.toUpperCase());
	}

	public List getColumns() throws DataAccessException {
		return columnNames();
	}

	public List getValues() {
		List<Object> list = new ArrayList<Object>();
		for (String name : columnNames()) {
			list.add(values.get(name));
		}
		return list;
	}

	public void setAll(Object all) {
		if (all instanceof Map) {
			for (Object entry : ((Map) all).entrySet()) {
				set(((Map.Entry) entry).getKey().toString(), ((Map.Entry) entry).getValue());
			}
		} else {
			Iterator names = columnNames().iterator();
			for (Object value : (Collection) all) {
				if (names.hasNext()) {
					set((String) names.next(), value);
				}
			}
		}
	}

	/** This row, when of the given table, else the rows of that table that were read joined to it. */
	public List<Row> getRows(String table) {
		if (table == null || table.equalsIgnoreCase(tableName)) {
			return Collections.singletonList(this);
		}
		List<Row> rows = new ArrayList<Row>();
		for (Row row : joinedRows) {
			if (row.tableName.equalsIgnoreCase(table)) {
				rows.add(row);
			}
		}
		return rows;
	}

	private List<String> columnNames() {
		if (definition == null) {
			return new ArrayList<String>(values.keySet());
		}
		return new ArrayList<String>(definition.getColumnNames());
	}

	/** The primary key's columns; a row read without them (a grouped query's) is known by the columns it has. */
	List<String> keyColumns() {
		return definition == null || !values.keySet().containsAll(definition.getPrimaryKey()) || definition.getPrimaryKey().isEmpty() ? new ArrayList<String>(values.keySet())
				: definition.getPrimaryKey();
	}

	/** The primary key values of this row, as one comparable string. */
	String key() {
		StringBuilder key = new StringBuilder(tableName.toUpperCase());
		for (String column : keyColumns()) {
			key.append('|').append(values.get(column));
		}
		return key.toString();
	}

	Row copy() {
		Row copy = new Row(tableName, false);
		copy.values.putAll(values);
		return copy;
	}

	public String toString() {
		return tableName + values;
	}
}
