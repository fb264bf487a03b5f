// Stand-in for the framework's Encoder: Base64 encoding of stored secrets such as proxy passwords.
package com.me.devicemanagement.framework.server.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encoder {

	public static String convertFromBase(String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}

	public static Object convertToNewBase(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
