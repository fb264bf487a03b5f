// Stand-in for the framework's SelectQuery.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addJoin(Join join);

	void addSelectColumn(Object column);

	void addSelectColumn(Column column, int index);

	void addSelectColumns(List columns);

	void addSortColumn(SortColumn sortColumn);

	Criteria getCriteria();

	List<Column> getSelectColumns();

	void removeSelectColumn(Object column);

	void setCriteria(Criteria criteria);

	void setDistinct(boolean distinct);

	void setGroupByClause(GroupByClause groupByClause);
}
