/*
 * Registers tracker classes by fully qualified name, each mapped to a label, and hands that map to
 * METrackerHandler when data is uploaded. Installation details come directly from a fresh
 * METrackerHandler.
 */
package com.me.osd.server.metracker;

import com.me.devicemanagement.onpremise.server.metrack.METrackerAPI;
import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;

import java.util.HashMap;
import java.util.Properties;

public class MEOSDTrackerImpl extends METrackerAPI {

    private HashMap<String, String> trackerHash = null;

    /**
     * uploadData reads trackerHash, which is built only here, so every instance has its map before
     * any upload.
     */
    public MEOSDTrackerImpl() {
        addTrackers();
    }

    private HashMap addTrackers() {
        trackerHash = new HashMap<String, String>();
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerCommonImpl", "inputcommon");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerUACImpl", "inputusermgmt");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerI18NImpl", "inputi18n");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerEvaluatorImpl", "inputdcpageclicks");
        // Entry for MEOSDTrackerCommonImpl, keyed by its fully qualified class name and labelled
        // inputosd.
        trackerHash.put("com.me.osd.server.metracker.MEOSDTrackerCommonImpl", "inputosd");
        return trackerHash;
    }

    @Override
    public void uploadData() {
        // Each upload creates a new handler and passes it the same map built by the constructor.
        new METrackerHandler().postTrackingData(trackerHash);
    }

    @Override
    public Properties getInstallationDetails() {
        Properties installationDetails = new METrackerHandler().getInstallationDetails();
        return installationDetails;
    }

}
