// Stand-in for the framework's mail settings: configured when the host setting osd.mail.configured is true,
// sender from osd.mail.from.
package com.me.devicemanagement.framework.server.factory;

import java.util.HashMap;
import java.util.Map;

public class MailSettingAPI {

	public Object isMailServerConfigured() {
		return Boolean.getBoolean("osd.mail.configured");
	}

	public Map getMailSenderDetails() {
		Map details = new HashMap();
		details.put("mail.fromAddress", System.getProperty("osd.mail.from", "osd@localhost"));
		return details;
	}
}
