// Stand-in for the framework's application handler: this is not the mobile-device product.
package com.me.devicemanagement.framework.server.common;

public class DMApplicationHandler {

	public static boolean isMdmProduct() {
		return false;
	}
}
