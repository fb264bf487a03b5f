// Stand-in for the framework's domain handler: managed Windows domains are rows of ManagedDomain (with a Resource row
// each); nothing contacts a domain controller.
package com.me.devicemanagement.framework.server.admin;

import java.util.Properties;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

public class DomainHandler {

	private static final DomainHandler HANDLER = new DomainHandler();

	public static DomainHandler getInstance() {
		return HANDLER;
	}

	public Properties getDomainInfo(Object nameOrId) throws SyMException {
		Properties properties = nameOrId instanceof Long ? SoMADUtil.getInstance().getManagedDomainInfo((Long) nameOrId) : SoMADUtil.getInstance().getManagedDomainInfo(String.valueOf(nameOrId));
		if (properties == null) {
			throw new SyMException(1001, "Domain " + nameOrId + " is not managed", null);
		}
		return properties;
	}

	public DataObject addOrUpdateManagedDomain(Properties domainProps) throws Exception {
		return SoMADUtil.getInstance().addOrUpdateManagedDomain(domainProps);
	}

	public String getErrorMessageForErrorID(int errorId) {
		return I18N.getMsg("dc.common.domain.error." + errorId);
	}
}
