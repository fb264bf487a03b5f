// Stand-in for the framework's Criteria: a condition tree, turned into SQL for queries and evaluated in memory on Rows.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.adventnet.persistence.Row;

public class Criteria {

	public static final int EQUAL = QueryConstants.EQUAL;
	public static final int IN = QueryConstants.IN;

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final boolean isAnd;
	private boolean negated;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.isAnd = false;
	}

	private Criteria(Criteria left, Criteria right, boolean isAnd) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.isAnd = isAnd;
	}

	public Criteria and(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, criteria, true);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, criteria, false);
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	public Criteria negate() {
		Criteria copy = left != null ? new Criteria(left, right, isAnd) : new Criteria(column, value, comparator, caseSensitive);
		copy.negated = !negated;
		return copy;
	}

	/** The table of the first column named in this criteria. */
	public String getTableName() {
		return left != null ? left.getTableName() : column.tableName;
	}

	private static List<Object> values(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value instanceof java.util.Collection) {
			list.addAll((java.util.Collection) value);
		} else {
			list.add(value);
		}
		return list;
	}

	private static Object sqlValue(Object value) {
		return value instanceof Character ? value.toString() : value;
	}

	public String toSql(List<Object> params) {
		String sql = left != null ? "(" + left.toSql(params) + (isAnd ? " AND " : " OR ") + right.toSql(params) + ")" : leafSql(params);
		return negated ? "NOT (" + sql + ")" : sql;
	}

	private String leafSql(List<Object> params) {
		String col = column.toSql(params);
		boolean ignoreCase = !caseSensitive;
		if (ignoreCase) {
			col = "UPPER(CAST(" + col + " AS VARCHAR))";
		}
		if (value instanceof Column) {
			return col + operator() + ((Column) value).toSql(params);
		}
		if (value instanceof DerivedColumn) {
			return col + (comparator == QueryConstants.NOT_IN ? " NOT IN (" : " IN (") + ((DerivedColumn) value).toSql(params) + ")";
		}
		switch (comparator) {
		case QueryConstants.IN:
		case QueryConstants.NOT_IN: {
			List<Object> list = values(value);
			// a null among the values of IN also matches an empty column
			String orNull = list.remove(null) && comparator == QueryConstants.IN ? " OR " + col + " IS NULL" : "";
			if (list.isEmpty()) {
				return comparator == QueryConstants.IN ? (orNull.isEmpty() ? "1=0" : col + " IS NULL") : "1=1";
			}
			StringBuilder sql = new StringBuilder(col).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < list.size(); i++) {
				sql.append(i > 0 ? ", ?" : "?");
				params.add(ignoreCase ? String.valueOf(list.get(i)).toUpperCase(Locale.ROOT) : sqlValue(list.get(i)));
			}
			return orNull.isEmpty() ? sql.append(")").toString() : "(" + sql.append(")") + orNull + ")";
		}
		case QueryConstants.LIKE:
		case QueryConstants.CONTAINS: {
			String pattern = String.valueOf(value);
			pattern = comparator == QueryConstants.CONTAINS ? "%" + pattern.replace("%", "\\%").replace("_", "\\_") + "%" : pattern.replace('*', '%');
			params.add(ignoreCase ? pattern.toUpperCase(Locale.ROOT) : pattern);
			return "CAST(" + col + " AS VARCHAR) LIKE ?";
		}
		default:
			Object single = values(value).isEmpty() ? null : values(value).get(0);
			if (single == null) {
				return col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
			}
			params.add(ignoreCase ? String.valueOf(single).toUpperCase(Locale.ROOT) : sqlValue(single));
			return col + operator() + "?";
		}
	}

	private String operator() {
		switch (comparator) {
		case QueryConstants.NOT_EQUAL:
			return " <> ";
		case QueryConstants.GREATER_EQUAL:
			return " >= ";
		case QueryConstants.GREATER_THAN:
			return " > ";
		case QueryConstants.LESS_EQUAL:
			return " <= ";
		case QueryConstants.LESS_THAN:
			return " < ";
		default:
			return " = ";
		}
	}

	/** Evaluates this criteria on a row held in memory; a column of another table, on the rows of it joined to the row. */
	public boolean matches(Row row) {
		boolean result;
		if (left != null) {
			result = isAnd ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		} else {
			List<Row> rows = row.getRows(column.tableName);
			result = rows.isEmpty() && leafMatches(null);
			for (Row joined : rows) {
				result = result || leafMatches(joined.get(column.columnName));
			}
		}
		return negated ? !result : result;
	}

	private boolean leafMatches(Object actual) {
		switch (comparator) {
		case QueryConstants.IN:
		case QueryConstants.NOT_IN: {
			boolean found = false;
			for (Object candidate : values(value)) {
				found = found || compare(actual, candidate) == 0;
			}
			return comparator == QueryConstants.IN ? found : !found;
		}
		case QueryConstants.LIKE:
		case QueryConstants.CONTAINS: {
			if (actual == null) {
				return false;
			}
			String text = caseSensitive ? actual.toString() : actual.toString().toUpperCase(Locale.ROOT);
			String pattern = caseSensitive ? String.valueOf(value) : String.valueOf(value).toUpperCase(Locale.ROOT);
			if (comparator == QueryConstants.CONTAINS) {
				return text.contains(pattern);
			}
			return text.matches(("\\Q" + pattern.replace("*", "%") + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		}
		default:
			Object expected = values(value).isEmpty() ? null : values(value).get(0);
			if (actual == null || expected == null) {
				boolean bothNull = actual == null && expected == null;
				return comparator == QueryConstants.NOT_EQUAL ? !bothNull : comparator == QueryConstants.EQUAL && bothNull;
			}
			int c = compare(actual, expected);
			switch (comparator) {
			case QueryConstants.NOT_EQUAL:
				return c != 0;
			case QueryConstants.GREATER_EQUAL:
				return c >= 0;
			case QueryConstants.GREATER_THAN:
				return c > 0;
			case QueryConstants.LESS_EQUAL:
				return c <= 0;
			case QueryConstants.LESS_THAN:
				return c < 0;
			default:
				return c == 0;
			}
		}
	}

	private int compare(Object actual, Object expected) {
		if (actual == null || expected == null) {
			return actual == expected ? 0 : 1;
		}
		if (actual instanceof Number && (expected instanceof Number || expected.toString().matches("-?\\d+(\\.\\d+)?"))) {
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
		}
		String a = actual.toString();
		String e = expected.toString();
		return caseSensitive ? a.compareTo(e) : a.compareToIgnoreCase(e);
	}
}
