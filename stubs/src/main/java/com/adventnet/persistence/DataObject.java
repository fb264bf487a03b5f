// Stand-in for the framework's DataObject: rows of several tables held in memory, with their changes.
package com.adventnet.persistence;

import java.util.Iterator;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

public interface DataObject {

	void addJoin(Join join);

	void addRow(Row row);

	void append(DataObject dataObject);

	Object clone();

	boolean containsTable(String tableName);

	void deleteRow(Row row);

	void deleteRows(String tableName, Criteria criteria);

	Iterator get(String tableName, String columnName);

	Row getFirstRow(String tableName);

	Object getFirstValue(String tableName, Object column);

	Row getRow(String tableName);

	Row getRow(String tableName, Object condition);

	Iterator getRows(String tableName);

	Iterator getRows(String tableName, Object condition);

	Object getValue(String tableName, String columnName, Criteria criteria);

	boolean isEmpty();

	void merge(DataObject dataObject);

	void set(String tableName, String columnName, Object value);

	int size(String tableName);

	void sortRows(String tableName, SortColumn[] sortColumns);

	void updateRow(Row row);
}
