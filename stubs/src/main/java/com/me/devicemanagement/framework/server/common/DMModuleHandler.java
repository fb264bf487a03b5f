// Stand-in for the framework's module handler: the OS Deployer module is enabled unless the DMModule table says not.
package com.me.devicemanagement.framework.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DMModuleHandler {

	public static boolean isOSDEnabled() {
		try {
			DataObject module = DataAccess.get("DMModule", new Criteria(Column.getColumn("DMModule", "MODULE_NAME"), "OSDeployer", 0));
			return module.isEmpty() || !Boolean.FALSE.equals(module.getFirstValue("DMModule", "IS_ENABLED"));
		} catch (Exception e) {
			return true;
		}
	}
}
