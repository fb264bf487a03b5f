// Stand-in for the framework's SelectQueryImpl: builds the SQL SELECT run on the H2 database.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	final Table table;
	final List<Join> joins = new ArrayList<Join>();
	final List<Object> selectColumns = new ArrayList<Object>();
	final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	Criteria criteria;
	boolean distinct;
	GroupByClause groupByClause;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void addSelectColumn(Object column) {
		selectColumns.add(column);
	}

	public void addSelectColumn(Column column, int index) {
		selectColumns.add(Math.min(index, selectColumns.size()), column);
	}

	public void addSelectColumns(List columns) {
		selectColumns.addAll(columns);
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public List<Column> getSelectColumns() {
		List<Column> columns = new ArrayList<Column>();
		for (Object column : selectColumns) {
			if (column instanceof Column) {
				columns.add((Column) column);
			}
		}
		return columns;
	}

	public void removeSelectColumn(Object column) {
		if (column instanceof Integer) {
			selectColumns.remove(((Integer) column).intValue());
		} else {
			selectColumns.remove(column);
		}
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	/** The tables of this query in join order. */
	public List<String> getTableNames() {
		List<String> names = new ArrayList<String>();
		names.add(table.name);
		for (Join join : joins) {
			names.add(join.referencedTable);
		}
		return names;
	}

	/**
	 * SQL of this query. With allColumns every column of every table is selected, as a DataObject is built
	 * from whole rows, but for a grouped query; otherwise the select columns as given.
	 */
	public String toSql(List<Object> params, boolean allColumns) {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (distinct) {
			sql.append("DISTINCT ");
		}
		if (allColumns && groupByClause == null) {
			List<String> names = getTableNames();
			for (int i = 0; i < names.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(Column.quote(names.get(i))).append(".*");
			}
		} else {
			for (int i = 0; i < selectColumns.size(); i++) {
				Object column = selectColumns.get(i);
				sql.append(i > 0 ? ", " : "");
				if (column instanceof CaseExpression) {
					sql.append(((CaseExpression) column).toSql(params)).append(" AS ").append(Column.quote(((CaseExpression) column).alias));
				} else {
					Column c = (Column) column;
					sql.append(c.toSql(params));
					if (!"*".equals(c.columnName)) {
						sql.append(" AS ").append(Column.quote(c.getColumnAlias()));
					}
				}
			}
		}
		sql.append(" FROM ").append(Column.quote(table.name));
		for (Join join : joins) {
			sql.append(join.toSql(params));
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSql(params));
		}
		if (groupByClause != null) {
			sql.append(groupByClause.toSql(params));
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSql(params));
		}
		return sql.toString();
	}
}
