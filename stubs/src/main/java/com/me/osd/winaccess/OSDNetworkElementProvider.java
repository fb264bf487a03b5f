// Stand-in for the product's native (JNI) Windows network element: a domain, computer or share of the network browser.
package com.me.osd.winaccess;

public class OSDNetworkElementProvider {

	public String name;
	public String path;
	public int type;
	public boolean hasChildren;

	public OSDNetworkElementProvider(String name, String path, int type, boolean hasChildren) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.hasChildren = hasChildren;
	}
}
