package com.me.osd.server.constants;

/**
 * These keys name user actions. Two values differ from their field names: SHOW_SHRINK_IMAGING
 * holds "SHOW_SHRINK_IMAGE" and OSD_ACTION_LOGS holds "OSD_ACTION_LOG_VIEWER". Search by value
 * when tracing use.
 */
public class OSDEvaluatorConstants {
    public static final String OS_DEPLOYMENT = "OS_DEPLOYMENT"; // No I18N
    public static final String CREATE_IMAGE = "CREATE_IMAGE"; // No I18N
    public static final String GET_COMPUTER_DETAILS = "GET_COMPUTER_DETAILS"; // No I18N
    public static final String START_IMAGING = "START_IMAGING"; // No I18N
    public static final String DOWNLOAD_IMAGE_CREATOR = "DOWNLOAD_IMAGE_CREATOR"; // No I18N
    public static final String DOWNLOAD_BRANCH_OFFICE = "DOWNLOAD_BRANCH_OFFICE"; // No I18N
    public static final String SHOW_SHRINK_IMAGING = "SHOW_SHRINK_IMAGE"; // No I18N
    public static final String SHRINK_AND_START_IMAGING = "SHRINK_AND_START_IMAGING"; // No I18N
    public static final String ADD_REPOSITORY = "ADD_REPOSITORY"; // No I18N
    public static final String RE_SCAN_REPOSITORY = "RE_SCAN_REPOSITORY"; // No I18N
    public static final String VIEW_INF_DRIVERS = "VIEW_INF_DRIVERS"; // No I18N
    public static final String CREATE_MEDIA = "CREATE_MEDIA"; // No I18N
    public static final String MODIFY_MEDIA = "MODIFY_MEDIA"; // No I18N
    public static final String CREATE_PACKAGES = "CREATE_PACKAGES"; // No I18N
    public static final String OSD_ACTION_LOGS = "OSD_ACTION_LOG_VIEWER"; // No I18N
    public static final String OSD_LICENSE_DETAILS = "OSD_LICENSE_DETAILS"; // No I18N
    public static final String CREATE_DEPLOYMENT    = "CREATE_DEPLOYMENT" ; // No I18N
    public static final String MODIFY_DEPLOYMENT    = "MODIFY_DEPLOYMENT" ; // No I18N
    public static final String CREATE_TEMPLATE      = "CREATE_TEMPLATE" ; // No I18N
    public static final String MODIFY_TEMPLATE      = "MODIFY_TEMPLATE" ; // No I18N
    public static final String ADD_APPLICATIONS             = "ADD_APPLICATIONS"; // No I18N
    public static final String ADD_COMPUTER_SETTINGS        =  "ADD_COMPUTER_SETTINGS"; // No I18N
}
