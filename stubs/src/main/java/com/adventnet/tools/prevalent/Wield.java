// Stand-in for the framework's licence-file loader: there is no licence file here; the licence stays the free edition
// that LicenseProvider answers.
package com.adventnet.tools.prevalent;

public class Wield {

	private static final Wield WIELD = new Wield();

	public static Wield getInstance() {
		return WIELD;
	}

	public void validateInvoke(String title, String serverDir, boolean silent, String libDir, boolean showDialog) {
	}
}
