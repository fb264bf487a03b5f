// Stand-in for the framework's I18NUtil: remarks stored as "[i18n]key@@@arg1@@@arg2" are turned into messages.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.i18n.I18N;

public class I18NUtil {

	public static String[] parseI18NString(String remarks) {
		String text = remarks.startsWith("[i18n]") ? remarks.substring("[i18n]".length()) : remarks;
		return text.split("@@@", 2);
	}

	public static String transformRemarks(String key, String args) {
		try {
			return args == null ? I18N.getMsg(key) : I18N.getMsg(key, (Object[]) args.split("@@@"));
		} catch (Exception e) {
			return key;
		}
	}

	public static Object transformRemarksInEnglish(String remarks, Object locale) {
		if (remarks == null) {
			return null;
		}
		String[] parts = parseI18NString(remarks);
		return transformRemarks(parts[0], parts.length > 1 ? parts[1] : null);
	}
}
