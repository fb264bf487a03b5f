package com.me.osd.server.wol;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Subnet calculations (netmask, broadcast, low and high address) for Wake-on-LAN targets given in CIDR notation.
 */
public class WOLSubnetUtils extends SubnetUtils {

	public WOLSubnetUtils(String cidrNotation) {
		super(cidrNotation);
	}
}
