// Stand-in for the desktop-management product's remote actions on its managed computers (the other edition's host,
// which commands its agents). The computers it manages are those of the host's directory description; its agent
// installs the image creator there (recorded in the computer's folder under the server home, as a push-install is)
// and reports the outcome of its task in the cache the OS Deployer polls (<OSD resource>_DC_AGENT_TASK_CACHE).
package com.adventnet.sym.server.util;

import java.util.Hashtable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDCacheConstants;
import com.me.osd.winaccess.OSDWinAccessProvider;

public class RemoteResourceUtil {

	public Boolean executeOSDImageCreatorInstall(Long dcResourceID) throws Exception {
		Row computer = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), dcResourceID, 0)).getFirstRow("Resource");
		String name = (String) computer.get("NAME");
		String domain = (String) computer.get("DOMAIN_NETBIOS_NAME");
		Hashtable<String, Object> taskStatus = new Hashtable<String, Object>();
		try {
			OSDWinAccessProvider.getInstance().InstallOrUninstallOSDAgent(true, true, name, domain, null, null, null, null, 0);
			taskStatus.put("OSD_ERROR_CODE", 0);
			taskStatus.put("OSD_ERROR_MESSAGE", "");
		} catch (SyMException e) {
			taskStatus.put("OSD_ERROR_CODE", e.getErrorCode());
			taskStatus.put("OSD_ERROR_MESSAGE", e.getMessage());
		}
		Criteria osdResource = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), name, 0, false)
				.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domain, 0, false));
		Object osdResourceID = DataAccess.get("OSDResource", osdResource).getFirstValue("OSDResource", "OSD_RESOURCE_ID");
		ApiFactoryProvider.getCacheAccessAPI().putCache(osdResourceID + "_" + OSDCacheConstants.DC_AGENT_TASK_CACHE, taskStatus);
		return true;
	}
}
