// Stand-in for the framework's CaseExpression: CASE WHEN column = value THEN result ... ELSE result END.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression {

	final Column column;
	final String alias;
	private final List<Object[]> whens = new ArrayList<Object[]>();
	private Integer elseValue;

	public CaseExpression(String tableName, String columnName, String alias) {
		this.column = Column.getColumn(tableName, columnName);
		this.alias = alias;
	}

	public void addWhen(String value, int result) {
		whens.add(new Object[] { value, result });
	}

	public void elseVal(int result) {
		this.elseValue = result;
	}

	String toSql(List<Object> params) {
		StringBuilder sql = new StringBuilder("CASE");
		for (Object[] when : whens) {
			sql.append(" WHEN CAST(").append(column.toSql(params)).append(" AS VARCHAR) = ? THEN ").append(when[1]);
			params.add(when[0]);
		}
		if (elseValue != null) {
			sql.append(" ELSE ").append(elseValue);
		}
		return sql.append(" END").toString();
	}
}
