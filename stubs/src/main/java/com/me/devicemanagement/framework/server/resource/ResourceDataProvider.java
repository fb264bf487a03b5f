// Stand-in for the framework's resource data: rows of the table Resource.
package com.me.devicemanagement.framework.server.resource;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class ResourceDataProvider {

	public static DataObject getResourceDO(Criteria criteria) throws Exception {
		return DataAccess.get("Resource", criteria);
	}
}
