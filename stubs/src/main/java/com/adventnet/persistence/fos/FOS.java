// Stand-in for the framework's fail-over service (FOS): a single server here, so fail-over is off.
package com.adventnet.persistence.fos;

public class FOS {

	public static boolean isEnabled() {
		return false;
	}
}
