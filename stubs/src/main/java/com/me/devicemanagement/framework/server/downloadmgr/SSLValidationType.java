// Stand-in for the framework's SSLValidationType: how a download checks the server's certificate.
package com.me.devicemanagement.framework.server.downloadmgr;

public class SSLValidationType {
}
