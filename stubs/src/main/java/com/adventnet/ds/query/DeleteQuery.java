// Stand-in for the framework's DeleteQuery.
package com.adventnet.ds.query;

public interface DeleteQuery {

	void setCriteria(Criteria criteria);
}
