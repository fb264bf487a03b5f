// Stand-in for the framework's product URLs and names (host settings osd.product.<name>).
package com.me.devicemanagement.framework.webclient.common;

public class ProductUrlLoader {

	private static final ProductUrlLoader LOADER = new ProductUrlLoader();

	public static ProductUrlLoader getInstance() {
		return LOADER;
	}

	public String getValue(String name) {
		return System.getProperty("osd.product." + name, "displayname".equals(name) ? "OS Deployer" : "");
	}
}
