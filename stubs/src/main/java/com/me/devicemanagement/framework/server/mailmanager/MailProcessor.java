// Stand-in for the framework's mail sender: nothing leaves this machine. A mail is written to the folder
// <server.home>/mails when the host setting osd.mail.configured is true; otherwise sending fails as unconfigured.
package com.me.devicemanagement.framework.server.mailmanager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;

public class MailProcessor {

	private static final MailProcessor PROCESSOR = new MailProcessor();

	public static MailProcessor getInstance() {
		return PROCESSOR;
	}

	public JSONObject sendMail(MailDetails mail, Properties properties) {
		JSONObject result = new JSONObject();
		if (!Boolean.getBoolean("osd.mail.configured")) {
			return result.put("Status", false).put("Remarks", "Mail server is not configured");
		}
		try {
			File folder = new File(System.getProperty("server.home", "."), "mails");
			folder.mkdirs();
			String text = "From: " + mail.fromAddress + "\nTo: " + mail.toAddress + "\nSubject: " + mail.subject + "\n\n" + mail.bodyContent;
			Files.write(new File(folder, System.currentTimeMillis() + ".eml").toPath(), text.getBytes(StandardCharsets.UTF_8));
			return result.put("Status", true);
		} catch (Exception e) {
			return result.put("Status", false).put("Remarks", e.toString());
		}
	}
}
