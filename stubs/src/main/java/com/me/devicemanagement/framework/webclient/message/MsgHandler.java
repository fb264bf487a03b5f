// Stand-in for the framework's MsgHandler: fills in the text of the product's message boxes.
package com.me.devicemanagement.framework.webclient.message;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface MsgHandler {

	Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception;
}
