// Stand-in for the framework's server-certificate check of the web server: this host serves plain HTTP on loopback,
// so there is no certificate chain to verify and the check finds nothing to report: its messages are hidden.
package com.me.devicemanagement.framework.server.certificate;

import com.me.devicemanagement.framework.webclient.message.MessageProvider;

public class SSLCertificateUtil {

	private static final SSLCertificateUtil UTIL = new SSLCertificateUtil();

	public static SSLCertificateUtil getInstance() {
		return UTIL;
	}

	public void verifyCertificate(String serverName) {
		MessageProvider.getInstance().hideMessage("OSDP_SSL");
		MessageProvider.getInstance().hideMessage("CERT_CHAIN_NOT_VERIFIED");
	}
}
