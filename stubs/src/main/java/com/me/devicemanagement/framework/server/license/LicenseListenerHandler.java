// Stand-in for the framework's licence listener registry: the start registers the product's listeners.
package com.me.devicemanagement.framework.server.license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseListenerHandler {

	private static final LicenseListenerHandler HANDLER = new LicenseListenerHandler();
	private final List<LicenseListener> listeners = new CopyOnWriteArrayList<LicenseListener>();

	public static LicenseListenerHandler getInstance() {
		return HANDLER;
	}

	public void addLicenseListener(LicenseListener listener) {
		listeners.add(listener);
	}

	public void invokeLicenseChangedListeners(LicenseEvent event) {
		for (LicenseListener listener : listeners) {
			listener.licenseChanged(event);
		}
	}
}
