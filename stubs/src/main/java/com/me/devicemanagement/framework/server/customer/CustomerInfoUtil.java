// Stand-in for the framework's customer information: an on-premise installation with one customer. The product is
// the standalone OS Deployer unless the host setting osd.edition is "dc" (OS Deployer inside the desktop-management product).
package com.me.devicemanagement.framework.server.customer;

import java.util.Properties;

public class CustomerInfoUtil {

	public static final Long DEFAULT_CUSTOMER_ID = 1L;
	public static boolean isSAS = false;
	private static CustomerInfoUtil customerInfoUtil = new CustomerInfoUtil();

	public static CustomerInfoUtil getInstance() {
		return customerInfoUtil;
	}

	public static boolean isDC() {
		return "dc".equalsIgnoreCase(System.getProperty("osd.edition", "osd"));
	}

	public static boolean isOSDProduct() {
		return !isDC();
	}

	public boolean isMSP() {
		return false;
	}

	public Long getCustomerId() {
		return DEFAULT_CUSTOMER_ID;
	}

	public Long getDefaultCustomer() {
		return DEFAULT_CUSTOMER_ID;
	}

	public Long[] getCustomerIdsFromDB() {
		return new Long[] { DEFAULT_CUSTOMER_ID };
	}

	public Properties getCustomerInfo(Long customerId) {
		Properties properties = new Properties();
		properties.put("CUSTOMER_ID", customerId);
		return properties;
	}
}
