// Stand-in for the framework's Active Directory access: no domain controller is reachable from this machine, so
// searches find nothing, names are checked only for form and passwords cannot be validated.
package com.me.devicemanagement.onpremise.winaccess;

import java.util.ArrayList;
import java.util.List;

public class ADAccessProvider {

	/** The Windows error "The specified domain either does not exist or could not be contacted". */
	public static final int ERROR_NO_SUCH_DOMAIN = 1355;
	private static final ADAccessProvider PROVIDER = new ADAccessProvider();

	public static ADAccessProvider getInstance() {
		return PROVIDER;
	}

	public List getADObjects(String domainName, int objectType, String filter, List attributes, int limit) {
		return new ArrayList();
	}

	public List searchAndFetchADObject(String domainName, int objectType, List attributes, String filter) {
		return new ArrayList();
	}

	public String getDomainGUID(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, Integer port) {
		return "";
	}

	public boolean isValidADObjectName(String domainName, String name, int objectType) {
		return name != null && !name.trim().isEmpty() && !name.matches(".*[\\\\/:*?\"<>|].*");
	}

	public boolean validatePassword(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, int port) {
		return false;
	}

	public int validatePasswordWithErrorCode(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, Integer port) {
		return ERROR_NO_SUCH_DOMAIN;
	}
}
