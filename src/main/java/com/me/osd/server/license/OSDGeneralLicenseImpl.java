/*
 * Licence handling for the OS deployment product, built on LicenseImpl, that decides from the
 * licence type and the deployed machine counts how the free edition is treated. Both free-edition
 * checks use the same test: the "free_edition_computer_defined" parameter is unset or false, and
 * at least one workstation or server deployment exists. setFreeEditionConfiguredStatus stores the
 * result of that test as a cache flag. isFreeEditionForwardRequired returns it, and fires the
 * licence listeners when no deployments exist. isClearedDetailsForFreeEdition removes the other
 * technicians and expires the trial licences.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.devicemanagement.onpremise.server.license.LicenseImpl;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OSDGeneralLicenseImpl extends LicenseImpl implements LicenseAPI{
    private Logger logger = Logger.getLogger(OSDGeneralLicenseImpl.class.getName());

    public boolean isLicenseExpiryMsgRequired() {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        // Only the trial type "T" needs the expiry message; a null or any other type gives false.
        if (licenseType != null && licenseType.equals("T")){
            return true;
        }
        return false;
    }

    public void setFreeEditionConfiguredStatus() {
        try {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            // The flag is reset to false first, so an earlier true is cleared whenever the test
            // below fails or the licence is not free; a null licence type throws on the next line
            // after this reset.
            ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", false);//No I18N
            if (licenseType.equals("F")) {
                logger.log(Level.INFO, "Fetching deployment count in Free Edition");
                int workStationLicenseDeployed=OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
                int serverLicenseDeployed=OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
                String isFreeEditionDefined = SyMUtil.getSyMParameter("free_edition_computer_defined");//No I18N
                // The parameter check ignores case here, and at least one deployment of either OS
                // type is needed to set the flag.
                if ((isFreeEditionDefined == null || isFreeEditionDefined.equalsIgnoreCase("false")) && (workStationLicenseDeployed > 0 || serverLicenseDeployed > 0)) {
                    ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", true);//No I18N
                }
            }
        }
        catch (Exception e) {
        logger.log(Level.INFO, "Exception in setFreeEditionConfiguredStatus ", e);//No I18N
       }
    }

    public boolean isClearedDetailsForFreeEdition(HttpServletRequest request){
        try {
            Long currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Every technician account except the one making the request is deleted.
            DMOnPremiseUserHandler.deleteDCUsersExceptCurrent(currentlyLoggedInUserLoginId);
            logger.log(Level.INFO, "Additional Technicians Deleted(Except currently logged in user) successfully");
            // This runs only after the deletion succeeds; if the deletion throws, trial licences
            // are not expired and false is returned.
            OSDUtil.getInstance().freeTrialExpireLicense();
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while clearing Free edition handling...", e);
        } 
        return false;
    }

    @Override
    public boolean isFreeEditionForwardRequired()
    {
        // Here the parameter must be null or exactly "false", matched with case.
        if (SyMUtil.getSyMParameter("free_edition_computer_defined") == null || SyMUtil.getSyMParameter("free_edition_computer_defined").equals("false")) {
            int workStationLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
            int serverLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
            logger.log(Level.INFO, "Workstation Deployment Count : " + workStationLicenseDeployed);
            logger.log(Level.INFO, "Server Deployment Count : " + serverLicenseDeployed);
            if (workStationLicenseDeployed > 0 || serverLicenseDeployed > 0) {
                return true;
            }
            else {
                // With no deployments, the listeners get a default LicenseEvent and the method
                // still returns false; when the parameter is set to another value, no listener is
                // fired.
                LicenseEvent licenseEvent = new LicenseEvent();
                logger.log(Level.INFO, "Invoking License Listener on Moving to Free Edition, when no Deployments are detected");
                LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);
            }
        }
        return false;
    }

}
