// Stand-in for the framework's Join: joins two tables on pairs of columns.
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = QueryConstants.LEFT_JOIN;
	public static final int INNER_JOIN = QueryConstants.INNER_JOIN;

	final String baseTable;
	final String referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	String toSql() {
		StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
		sql.append(Column.quote(referencedTable)).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			sql.append(Column.quote(baseTable)).append('.').append(Column.quote(baseColumns[i])).append(" = ")
					.append(Column.quote(referencedTable)).append('.').append(Column.quote(referencedColumns[i]));
		}
		return sql.toString();
	}
}
