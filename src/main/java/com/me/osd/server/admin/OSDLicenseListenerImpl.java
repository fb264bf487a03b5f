/*
 * Releases OSD trial licenses through OSDUtil on every license change, logging any exception so
 * that none leaves licenseChanged.
 */
package com.me.osd.server.admin;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLicenseListenerImpl implements LicenseListener {
	
    private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void licenseChanged(LicenseEvent licenseEvent) {
		try{
			OSDUtil.getInstance().freeTrialExpireLicense();
		}catch (Exception e) {
			osdLogger.log(Level.SEVERE,"Exception in freeing OSD licenses on migration to free version :", e);
		}
	}

}
