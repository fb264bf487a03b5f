// Stand-in for the framework's DomainInfo: a Windows domain's NetBIOS name.
package com.me.devicemanagement.framework.winaccess;

public class DomainInfo {

	public String strNetBIOSName;
}
