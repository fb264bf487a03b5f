// Stand-in for the framework's Join: joins two tables on pairs of columns (and a condition on the joined table, if given).
package com.adventnet.ds.query;

import java.util.List;

public class Join {

	public static final int LEFT_JOIN = QueryConstants.LEFT_JOIN;
	public static final int INNER_JOIN = QueryConstants.INNER_JOIN;

	final String baseTable;
	final String referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final int joinType;
	final Criteria condition;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable, referencedTable, baseColumns, referencedColumns, null, joinType);
	}

	/** A join whose referenced rows also meet the condition (as the host's table views join them). */
	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, Criteria condition, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.condition = condition;
		this.joinType = joinType;
	}

	String toSql(List<Object> params) {
		StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
		sql.append(Column.quote(referencedTable)).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			sql.append(Column.quote(baseTable)).append('.').append(Column.quote(baseColumns[i])).append(" = ")
					.append(Column.quote(referencedTable)).append('.').append(Column.quote(referencedColumns[i]));
		}
		if (condition != null) {
			sql.append(" AND ").append(condition.toSql(params));
		}
		return sql.toString();
	}
}
