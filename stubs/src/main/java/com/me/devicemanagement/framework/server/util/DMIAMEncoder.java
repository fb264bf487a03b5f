// Stand-in for the framework's HTML encoder.
package com.me.devicemanagement.framework.server.util;

public class DMIAMEncoder {

	public static Object encodeHTML(String text) {
		return encodeHTMLAttribute(text);
	}

	public static String encodeHTMLAttribute(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;");
	}
}
