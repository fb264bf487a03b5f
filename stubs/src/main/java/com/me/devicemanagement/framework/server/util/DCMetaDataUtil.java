// Stand-in for the framework's client data folders: <server.home>/webapps/DesktopCentral/client-data[/<customer id>].
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {

	private static final DCMetaDataUtil UTIL = new DCMetaDataUtil();

	public static DCMetaDataUtil getInstance() {
		return UTIL;
	}

	public Object getClientDataParentDir() {
		return System.getProperty("server.home", ".") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data";
	}

	public Object getClientDataDir(Long customerId) {
		return getClientDataParentDir() + File.separator + customerId;
	}
}
