// Stand-in for the framework's I18N: messages from the bundle i18n/messages in the main resources;
// a key with no entry comes back as the key.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class I18N {

	private static String pattern(String key) {
		try {
			return ResourceBundle.getBundle("i18n.messages").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getMsg(String key) {
		return pattern(key);
	}

	public static String getMsg(String key, Object args) throws SyMException {
		Object[] arguments = args instanceof Object[] ? (Object[]) args : new Object[] { args };
		String pattern = pattern(key);
		return arguments.length == 0 || pattern.equals(key) ? pattern : MessageFormat.format(pattern.replace("'", "''"), arguments);
	}
}
