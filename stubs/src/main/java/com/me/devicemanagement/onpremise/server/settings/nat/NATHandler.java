// Stand-in for the on-premise NAT settings: from <server.home>/conf/nat.conf (NAT_ADDRESS ...), empty when absent.
package com.me.devicemanagement.onpremise.server.settings.nat;

import java.io.File;
import java.util.Properties;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

public class NATHandler {

	public static Properties getNATConfigurationProperties() {
		return FileAccessUtil.readProperties(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "nat.conf");
	}
}
