// Stand-in for the framework's WritableDataObject: rows per table in memory, with what was added, changed and deleted
// since they were read, so that Persistence.add/update can write the changes.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

public class WritableDataObject implements DataObject {

	final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	final List<Row> added = new ArrayList<Row>();
	final IdentityHashMap<Row, Map<String, Object>> snapshots = new IdentityHashMap<Row, Map<String, Object>>();
	final List<Row> deleted = new ArrayList<Row>();
	final List<Row> detachedUpdates = new ArrayList<Row>();

	public WritableDataObject() {
	}

	private List<Row> rows(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase());
		return rows == null ? Collections.<Row>emptyList() : rows;
	}

	private List<Row> rowsToFill(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase());
		if (rows == null) {
			rows = new ArrayList<Row>();
			tables.put(tableName.toUpperCase(), rows);
		}
		return rows;
	}

	private Row find(Row row) {
		for (Row existing : rows(row.tableName)) {
			if (existing == row) {
				return existing;
			}
		}
		String key = row.key();
		for (Row existing : rows(row.tableName)) {
			if (existing.key().equals(key)) {
				return existing;
			}
		}
		return null;
	}

	/** Adds a row as read from the database; the row held for it. */
	Row addLoadedRow(Row row) {
		Row existing = find(row);
		if (existing == null) {
			rowsToFill(row.tableName).add(row);
			snapshots.put(row, new LinkedHashMap<String, Object>(row.values));
		}
		return existing == null ? row : existing;
	}

	/** Forgets the changes once they are written. */
	void changesWritten() {
		added.clear();
		deleted.clear();
		detachedUpdates.clear();
		snapshots.clear();
		for (List<Row> rows : tables.values()) {
			for (Row row : rows) {
				snapshots.put(row, new LinkedHashMap<String, Object>(row.values));
			}
		}
	}

	/** Rows read from the database whose values changed since. */
	List<Row> changedRows() {
		List<Row> changed = new ArrayList<Row>();
		for (Map.Entry<Row, Map<String, Object>> entry : snapshots.entrySet()) {
			if (!entry.getValue().equals(entry.getKey().values)) {
				changed.add(entry.getKey());
			}
		}
		changed.addAll(detachedUpdates);
		return changed;
	}

	Map<String, Object> snapshot(Row row) {
		return snapshots.get(row);
	}

	public void addJoin(Join join) {
	}

	public void addRow(Row row) {
		rowsToFill(row.tableName).add(row);
		added.add(row);
	}

	public void append(DataObject dataObject) {
		merge(dataObject);
	}

	public Object clone() {
		WritableDataObject clone = new WritableDataObject();
		IdentityHashMap<Row, Row> copies = new IdentityHashMap<Row, Row>();
		for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
			List<Row> rows = new ArrayList<Row>();
			for (Row row : entry.getValue()) {
				Row copy = row.copy();
				copies.put(row, copy);
				rows.add(copy);
			}
			clone.tables.put(entry.getKey(), rows);
		}
		for (Row row : added) {
			clone.added.add(copies.get(row));
		}
		for (Map.Entry<Row, Map<String, Object>> entry : snapshots.entrySet()) {
			clone.snapshots.put(copies.get(entry.getKey()), new LinkedHashMap<String, Object>(entry.getValue()));
		}
		for (Row row : deleted) {
			clone.deleted.add(row.copy());
		}
		for (Row row : detachedUpdates) {
			clone.detachedUpdates.add(row.copy());
		}
		return clone;
	}

	public boolean containsTable(String tableName) {
		return !rows(tableName).isEmpty();
	}

	public void deleteRow(Row row) {
		Row existing = find(row);
		if (existing == null) {
			deleted.add(row);
			return;
		}
		rows(row.tableName).remove(existing);
		boolean wasAdded = false;
		for (Iterator<Row> it = added.iterator(); it.hasNext();) {
			if (it.next() == existing) {
				it.remove();
				wasAdded = true;
			}
		}
		if (!wasAdded) {
			Map<String, Object> snapshot = snapshots.remove(existing);
			Row original = existing.copy();
			if (snapshot != null) {
				original.values.clear();
				original.values.putAll(snapshot);
			}
			deleted.add(original);
		}
	}

	public void deleteRows(String tableName, Criteria criteria) {
		for (Row row : new ArrayList<Row>(rows(tableName))) {
			if (criteria == null || criteria.matches(row)) {
				deleteRow(row);
			}
		}
	}

	public Iterator get(String tableName, String columnName) {
		List<Object> values = new ArrayList<Object>();
		for (Row row : rows(tableName)) {
			values.add(row.get(columnName));
		}
		return values.iterator();
	}

	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	public Object getFirstValue(String tableName, Object column) {
		Row row = getRow(tableName);
		return row == null ? null : row.get(column);
	}

	public Row getRow(String tableName) {
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getRow(String tableName, Object condition) {
		Iterator rows = getRows(tableName, condition);
		return rows.hasNext() ? (Row) rows.next() : null;
	}

	public Iterator getRows(String tableName) {
		return new ArrayList<Row>(rows(tableName)).iterator();
	}

	public Iterator getRows(String tableName, Object condition) {
		List<Row> matching = new ArrayList<Row>();
		for (Row row : rows(tableName)) {
			if (condition == null || (condition instanceof Criteria ? ((Criteria) condition).matches(row) : related(row, (Row) condition))) {
				matching.add(row);
			}
		}
		return matching.iterator();
	}

	/** A row matches a condition row on the condition's key columns that both tables have. */
	private static boolean related(Row row, Row condition) {
		boolean compared = false;
		for (String column : condition.keyColumns()) {
			Object value = condition.values.get(column);
			if (value != null && (row.definition == null || row.definition.hasColumn(column))) {
				compared = true;
				if (!value.equals(row.values.get(column))) {
					return false;
				}
			}
		}
		return compared;
	}

	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public boolean isEmpty() {
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public void merge(DataObject dataObject) {
		WritableDataObject other = (WritableDataObject) dataObject;
		for (List<Row> rows : other.tables.values()) {
			for (Row row : rows) {
				if (find(row) != null) {
					continue;
				}
				rowsToFill(row.tableName).add(row);
				if (other.snapshots.containsKey(row)) {
					snapshots.put(row, other.snapshots.get(row));
				} else {
					added.add(row);
				}
			}
		}
		deleted.addAll(other.deleted);
		detachedUpdates.addAll(other.detachedUpdates);
	}

	public void set(String tableName, String columnName, Object value) {
		for (Row row : rows(tableName)) {
			row.set(columnName, value);
		}
	}

	public int size(String tableName) {
		return rows(tableName).size();
	}

	public void sortRows(String tableName, final SortColumn[] sortColumns) {
		rows(tableName).sort((a, b) -> {
			for (SortColumn sortColumn : sortColumns) {
				Comparable x = (Comparable) a.get(sortColumn.getColumnName());
				Comparable y = (Comparable) b.get(sortColumn.getColumnName());
				int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
				if (c != 0) {
					return sortColumn.isAscending() ? c : -c;
				}
			}
			return 0;
		});
	}

	public void updateRow(Row row) {
		Row existing = find(row);
		if (existing == null) {
			detachedUpdates.add(row);
		} else if (existing != row) {
			existing.values.putAll(row.values);
		}
	}

	/** The tables that hold rows, by the name the rows were made with. */
	public List<String> getTableNames() {
		List<String> names = new ArrayList<String>();
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				names.add(rows.get(0).getTableName());
			}
		}
		return names;
	}

	public String toString() {
		return tables.toString();
	}
}
