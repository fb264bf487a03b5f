// Stand-in for the framework's Active Directory access. No domain controller is reachable from this machine, so it
// answers from the directory description of the host settings (osd.directory.*, see osd-host.properties): the domains,
// and for each its AD name and domain controller (none for a workgroup), the account that may read it, its OUs
// (parent/child), its computers and its users.
package com.me.devicemanagement.onpremise.winaccess;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class ADAccessProvider {

	/** The Windows error "The specified domain either does not exist or could not be contacted". */
	public static final int ERROR_NO_SUCH_DOMAIN = 1355;
	/** The Windows error "The user name or password is incorrect". */
	public static final int ERROR_LOGON_FAILURE = 1326;
	private static final ADAccessProvider PROVIDER = new ADAccessProvider();

	public static ADAccessProvider getInstance() {
		return PROVIDER;
	}

	/** The values of a comma-separated host setting. */
	public static List<String> list(String value) {
		List<String> values = new ArrayList<String>();
		for (String item : (value == null ? "" : value).split(",")) {
			if (!item.trim().isEmpty()) {
				values.add(item.trim());
			}
		}
		return values;
	}

	/** The described domain of that name: its settings without the osd.directory.NAME. prefix, and NAME; null if none. */
	public static Properties describedDomain(String domainName) {
		for (String name : list(System.getProperty("osd.directory.domains"))) {
			if (name.equalsIgnoreCase(domainName)) {
				Properties domain = new Properties();
				String prefix = "osd.directory." + name + ".";
				for (String key : System.getProperties().stringPropertyNames()) {
					if (key.startsWith(prefix)) {
						domain.setProperty(key.substring(prefix.length()), System.getProperty(key));
					}
				}
				domain.setProperty("NAME", name);
				return domain;
			}
		}
		return null;
	}

	private static Properties adDomain(String domainName) {
		Properties domain = describedDomain(domainName);
		return domain == null || domain.getProperty("adDomainName") == null ? null : domain;
	}

	private static String baseDN(Properties domain) {
		return "DC=" + String.join(",DC=", domain.getProperty("adDomainName").split("\\."));
	}

	/** The OUs (type 6) right under the parent's distinguished name; containers (type 9) there are none. */
	public List getADObjects(String domainName, int objectType, String filter, List attributes, int limit) {
		List objects = new ArrayList();
		Properties domain = adDomain(domainName);
		if (domain == null || objectType != 6) {
			return objects;
		}
		for (String path : list(domain.getProperty("ous"))) {
			String dn = baseDN(domain);
			String parent = dn;
			String name = null;
			for (String part : path.split("/")) {
				parent = dn;
				name = part.trim();
				dn = "OU=" + name + "," + dn;
			}
			if (parent.equalsIgnoreCase(filter)) {
				Hashtable ou = new Hashtable();
				ou.put("name", name);
				ou.put("objectGUID", dn);
				ou.put("distinguishedName", dn);
				objects.add(ou);
			}
		}
		return objects;
	}

	/** The computers (type 1) or users (type 2) of the domain whose name holds the filter (all for an empty filter). */
	public List searchAndFetchADObject(String domainName, int objectType, List attributes, String filter) {
		List objects = new ArrayList();
		Properties domain = adDomain(domainName);
		if (domain == null) {
			return objects;
		}
		for (String name : list(domain.getProperty(objectType == 1 ? "computers" : "users"))) {
			if (filter != null && !name.toLowerCase().contains(filter.toLowerCase())) {
				continue;
			}
			Properties object = new Properties();
			object.setProperty("objectGUID", UUID.nameUUIDFromBytes((domain.getProperty("NAME") + "\\" + name).getBytes()).toString());
			object.setProperty("name", name);
			object.setProperty("sAMAccountName", objectType == 1 ? name + "$" : name);
			if (objectType == 1) {
				object.setProperty("dNSHostName", name + "." + domain.getProperty("adDomainName"));
			} else {
				object.setProperty("userPrincipalName", name + "@" + domain.getProperty("adDomainName"));
			}
			objects.add(object);
		}
		return objects;
	}

	/** The domain's distinguished name, for its described account. */
	public String getDomainGUID(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, Integer port)
			throws SyMException {
		int errorCode = validatePasswordWithErrorCode(domainName, adDomainName, dcName, userName, password, isSSL, port);
		if (errorCode != 0) {
			throw new SyMException(errorCode, "Cannot read the domain " + domainName + " (error " + errorCode + ")", null);
		}
		return baseDN(adDomain(domainName));
	}

	/** Whether the domain holds a computer (type 1) or user of that name. */
	public boolean isValidADObjectName(String domainName, String name, int objectType) {
		Properties domain = describedDomain(domainName);
		if (domain == null || name == null) {
			return false;
		}
		for (String described : list(domain.getProperty(objectType == 1 ? "computers" : "users"))) {
			if (described.equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}

	public boolean validatePassword(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, int port) {
		return validatePasswordWithErrorCode(domainName, adDomainName, dcName, userName, password, isSSL, port) == 0;
	}

	/** 0 for the domain's described account (user name with or without its domain), else the Windows error. */
	public int validatePasswordWithErrorCode(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, Integer port) {
		Properties domain = adDomain(domainName);
		if (domain == null) {
			return ERROR_NO_SUCH_DOMAIN;
		}
		String user = userName == null ? "" : userName.replaceAll("^.*\\\\", "").replaceAll("@.*$", "");
		return user.equalsIgnoreCase(domain.getProperty("userName")) && domain.getProperty("password", "").equals(password) ? 0 : ERROR_LOGON_FAILURE;
	}
}
