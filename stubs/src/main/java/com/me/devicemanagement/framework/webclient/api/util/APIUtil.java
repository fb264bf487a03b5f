// Stand-in for the desktop-management product's REST API (its inventory): that product is not on this host, so every
// call answers an empty list.
package com.me.devicemanagement.framework.webclient.api.util;

import org.json.JSONArray;

public class APIUtil {

	private Object output;

	public void handleMethodInvocation(APIRequest request) {
		output = new JSONArray();
	}

	public Object getOutput() {
		return output;
	}
}
