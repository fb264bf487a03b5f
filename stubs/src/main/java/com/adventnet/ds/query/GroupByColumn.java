// Stand-in for the framework's GroupByColumn: one GROUP BY term.
package com.adventnet.ds.query;

public class GroupByColumn {

	final Column column;
	final boolean caseSensitive;

	public GroupByColumn(Column column, boolean caseSensitive) {
		this.column = column;
		this.caseSensitive = caseSensitive;
	}
}
