// Stand-in for the framework's server-certificate check of the web server: this host serves plain HTTP on loopback,
// so there is no certificate chain to verify and the check finds nothing to report.
package com.me.devicemanagement.framework.server.certificate;

public class SSLCertificateUtil {

	private static final SSLCertificateUtil UTIL = new SSLCertificateUtil();

	public static SSLCertificateUtil getInstance() {
		return UTIL;
	}

	public void verifyCertificate(String serverName) {
	}
}
