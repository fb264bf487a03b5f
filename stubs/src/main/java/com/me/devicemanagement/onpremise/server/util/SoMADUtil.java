// Stand-in for the on-premise managed-domain utility: the framework's, plus the lists it derives.
package com.me.devicemanagement.onpremise.server.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.NativeException;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class SoMADUtil {

	private static final SoMADUtil UTIL = new SoMADUtil();
	private final com.me.devicemanagement.framework.server.util.SoMADUtil framework = com.me.devicemanagement.framework.server.util.SoMADUtil.getInstance();

	public static SoMADUtil getInstance() {
		return UTIL;
	}

	public Properties getManagedDomainInfo(String domainName) throws NativeException, SyMException {
		return framework.getManagedDomainInfo(domainName);
	}

	public List getManagedDomainNamesWithoutCredential(Long customerId) throws SyMException {
		try {
			List names = new ArrayList();
			for (Iterator rows = framework.getManagedDomainsDO(framework.getCriteriaForDomainWithoutCredential()).getRows("ManagedDomain"); rows.hasNext();) {
				names.add(((Row) rows.next()).get("NAME"));
			}
			return names;
		} catch (Exception e) {
			throw new SyMException(1000, e);
		}
	}

	/** Domains whose stored password was found wrong: no domain is validated against a controller here. */
	public List getPasswordChangedManagedDomainNames(Long customerId) {
		return new ArrayList();
	}

	public void setCurrentDomainDetails(Properties domainDetails) {
		framework.setCurrentDomainDetails(domainDetails);
	}
}
