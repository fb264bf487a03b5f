// Stand-in for the framework's MailDetails: one mail to send.
package com.me.devicemanagement.framework.server.mailmanager;

public class MailDetails {

	public final String fromAddress;
	public final String toAddress;
	public String senderDisplayName;
	public String subject;
	public String bodyContent;
	public Object attachment;

	public MailDetails(String fromAddress, String toAddress) {
		this.fromAddress = fromAddress;
		this.toAddress = toAddress;
	}
}
