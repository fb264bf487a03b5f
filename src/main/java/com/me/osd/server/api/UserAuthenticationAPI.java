package com.me.osd.server.api;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Authenticates the user name and password that an agent sends, locally or against the Active Directory domain.
 * The summary holds the user on success, or error_code and error_description.
 */
public class UserAuthenticationAPI {

	private static UserAuthenticationAPI userAuthenticationAPI = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public static synchronized UserAuthenticationAPI getInstance() {
		if (userAuthenticationAPI == null) {
			userAuthenticationAPI = new UserAuthenticationAPI();
		}
		return userAuthenticationAPI;
	}

	public JSONObject apiAuthenticateUser(APIRequest apiRequest) {
		JSONObject authenticationSummary = new JSONObject();
		HashMap parameterList = apiRequest.parameterList;
		String userName = (String) parameterList.get("username");
		String password = (String) parameterList.get("password");
		String domainName = (String) parameterList.get("domainname");
		boolean authenticated;
		if ("ad_authentication".equals(parameterList.get("auth_type"))) { // No I18N
			authenticated = ADAccessProvider.getInstance().validatePassword(domainName, domainName, null, userName, password, Boolean.FALSE, 389);
		} else {
			authenticated = DMUserHandler.isValidPassword(userName, password);
		}
		if (authenticated) {
			authenticationSummary.put("user_name", userName); // No I18N
			authenticationSummary.put("domain_name", domainName == null ? JSONObject.NULL : domainName); // No I18N
		} else {
			osdLogger.log(Level.INFO, "Authentication failed for user {0}", userName);
			authenticationSummary.put("error_code", 401); // No I18N
			authenticationSummary.put("error_description", "Invalid user name or password"); // No I18N
		}
		return authenticationSummary;
	}
}
