/*
 * Collects the shared string keys, numeric codes, file and folder names, and size and time values
 * that the deployment server code uses. The class has no methods, and every field is public static
 * final. Most fields are compile-time constants that Java copies into each class that reads them,
 * so changing a value means recompiling every user. The boxed Integer and Long fields, the two int
 * arrays and DC_SYSTEM_USER are not compile-time constants. Reading any of those runs class
 * initialization, which calls ApiFactoryProvider. Numeric codes are grouped by purpose, and small
 * values such as 0, 1 and 2 repeat across groups, so a bare number only has meaning next to the
 * group it came from.
 */
package com.me.osd.server.constants;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class OSDConstants {

	public static final String OS_NAME = "OS_NAME";
	public static final String OSD_AGENT_VERSION = "osdagentversion";
	public static final String OSD_DS_VERSION = "osddsversion";
	public static final String OSD_PXE_JAR_VERSION = "osdpxejarversion";
	public static final String OSD_PXE_COMPONENT_VERSION = "osdpxecomponentversion";
	/**
	 * The value includes its leading dot, so it is appended straight to a base name with no
	 * separator in between. For example, a base of "agent" gives "agent.osdi".
	 */
	public static final String OSD_AGENT_EXTENSION = ".osdi";
	public static final String CLIENT_DATA_FOLDER = "client-data";
	public static final String REPLICATION_POLICY_FOLDER = "replication-policies";
	public static final String PXE_SERVER_ZIP_NAME = "PXE-Server.zip";
	public static final String REMOTE_OFFICE_ZIP_NAME = "OSD-RemoteOffice.zip";
	public static final String PXE_MEDIA_ZIP_NAME = "PXE_BOOT.zip";
	/**
	 * This is human-readable text containing spaces and mixed case, not an upper-case key token.
	 * Any equality test against it must match it exactly.
	 */
	public static final String RESTART_SERVICE = "Restart the SERVER Completely";
	public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
	public static final String DEPLOYMENT_METHOD = "DEPLOYMENT_METHOD";
	public static final String IS_SERVER_RESTART_REQUIRED = "IS_SERVER_RESTART_REQUIRED";
	public static final String MANAGE_ENGINE_DESKTOP_DENTRAL = "ManageEngine Desktop Central";
	/**
	 * The leading dot is part of the value. OSD_IMAGE_REQUEST_FILE_NAME already ends in ".json",
	 * so appending this to it would give "imageRequest.json.json".
	 */
	public static final String JSON_FILE_EXTENSION = ".json";
	/**
	 * The image creation modes use 1 and 2, the same numbers as SHARE_STORAGE_LOCATION and
	 * LOCAL_STORAGE_LOCATION further down. Only the field the number is stored in tells the two
	 * apart.
	 */
	public static final int ONLINE_IMAGE_CREATION = 1;
	public static final int OFFLINE_IMAGE_CREATION = 2;
	//OSD task constants
	public static final String IP_ADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";	
	
	/**
	 * These task keys are camelCase, unlike the upper-case JSON keys later in the class. String
	 * keys compare case-sensitively in Java maps and JSON objects, so "taskID" and "TASK_ID" (see
	 * TASK_ID) are different keys.
	 */
	public static final String OSD_TASK_AGENT_INSTALL_CREDENTIAL = "credentialID";
	public static final String OSD_TASK_OPERATION_TYPE = "operationType";
	public static final String OSD_TASK_CALLED_FROM = "calledFrom";
	public static final String OSD_TASK_USER_NAME = "userName";
	public static final String OSD_TASK_ID = "taskID";
	public static final String OSD_TASK_NAME = "taskName";
	public static final String OSD_TASK_SCHEDULER_TIME = "schedulerTime";
	public static final String OSD_TASK_POOL_NAME = "poolName";
	//JSON Validator Integers
	public static final int JSON_ARRAY_VALIDATED = 2;
	/**
	 * With JSON_ARRAY_VALIDATED above, the validator results are 0 (not JSON), 1 (object) and 2
	 * (array). Any nonzero result means the text parsed as one of the two JSON kinds, so callers
	 * should test for the specific named value rather than simply for nonzero.
	 */
	public static final int JSON_OBJECT_VALIDATED = 1;
	public static final int JSON_VALIDATOR_NOT_JSON = 0;
	public static final String JSON_ARRAY_HASHTABLE_KEY="head";
	
	/**
	 * Each of these values is a single directory name with no separator. Code that builds a path
	 * from several of them must insert the separator itself, for example SEPARATOR_BACKSLASH.
	 */
	public static final String	OSD_AGENT_FOLDER_NAME = "agent";
	public static final String OSD_32BIT_FOLDER_NAME = "32bit";
	public static final String OSD_64BIT_FOLDER_NAME = "64bit";
	public static final String OSD_FOLDER_NAME = "osd";
	public static final String OSD_BIN_FOLDER_NAME = "bin";
	public static final String OSD_CONF_FOLDER_NAME = "conf";
	public static final String OSD_JRE_FOLDER_NAME = "jre";
	public static final String OSD_LIB_FOLDER_NAME = "lib";
	public static final String OSD_MIGRATION_TEMP = "tempMigration";
	public static final String OSD_DOMAIN_RESOURCE_FOLDER_NAME = "domains";
	public static final String OSD_CLIENT_DATA_RESOURCE_FOLDER_NAME = "osdresources";
	public static final String OSD_CLIENT_DATA_DIR_NAME = "osDeployer";
	public static final String OSD_RO_DIR_NAME = "remoteOffice";
	
	/**
	 * The file name already carries its ".json" extension. The keyword constant below is a
	 * separate lookup token, not a path.
	 */
	public static final String OSD_IMAGE_REQUEST_FILE_NAME = "imageRequest.json";
	public static final String OSD_IMAGE_REQUEST_FILE_PATH_KEYWORD = "OSD_IMAGE_REQUEST_FILE_PATH";
	
	/**
	 * These location codes start at 1. STORAGE_TYPE_SHARE, under share management, is 0. The two
	 * sets are different codes, so a value from one must not be stored where the other is
	 * expected.
	 */
	public static final int SHARE_STORAGE_LOCATION = 1;
    public static final int LOCAL_STORAGE_LOCATION = 2;
    
    //Json Constants
    public static final String SERVER_MACHINE_NAME = "SERVER_NAME";
    /**
     * The keys in this JSON block are upper-case field names. Several values repeat elsewhere in
     * the class ("COMPUTER_NAME", "DOMAIN_NAME", "STATUS"), so two differently named constants can
     * address the same JSON field.
     */
    public static final String SERVER_IP = "SERVER_IP";
    public static final String HTTP_PORT = "PORT";
    public static final String HTTPS_PORT="SECURE_PORT";
    public static final String HTTP_URL = "HTTP_URL";
    public static final String CONTENT_LENGTH = "CONTENT_LENGTH";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String VALUE1 = "VALUE1";
    public static final String VALUE2 = "VALUE2";
    public static final String SERVER_JSON_OSD_REQUEST = "OSDRequest";
    public static final String SERVER_JSON_ACTIVE_APPLICATION = "ACTIVE_APPLICATION";
    public static final String SERVER_JSON_REQUEST_TYPE = "REQUEST_TYPE";
    public static final String SERVER_JSON_IMAGE_CREATION = "ImageCreation";
    public static final String SERVER_JSON_IMAGE_ID = "IMAGE_ID";
    public static final String SERVER_JSON_DISK_INFO = "DISK_INFO";
    public static final String SERVER_JSON_PARTITION_ID = "PARTITION_ID";
    public static final String SERVER_JSON_DRIVE_NAME = "DRIVE_NAME";
    public static final String SERVER_JSON_DRIVE_LETTER = "DRIVE_LETTER";
    public static final String SERVER_JSON_FILE_SYSTEM = "FILE_SYSTEM";
    public static final String SERVER_JSON_TOTAL_SIZE = "TOTAL_SIZE";
    public static final String SERVER_JSON_USED_SPACE = "USED_SPACE";
    public static final String SERVER_JSON_FREE_SPACE = "FREE_SPACE";
    public static final String SERVER_JSON_IS_OS_AVAILABLE = "IS_OSAVAILABLE";
    public static final String SERVER_JSON_ENCRYPTION_STATUS = "ENCRYPTION_STATUS";
    public static final String SERVER_JSON_PARTITION_START_OFFSET = "IMAGE_PART_START_OFFSET";
    public static final String SERVER_JSON_PARTITION_END_OFFSET = "IMAGE_PART_END_OFFSET";
    public static final String SERVER_JSON_SAVE_LOCATION = "SAVE_LOCATION";
    public static final String SERVER_JSON_FILE_NAME = "FILE_NAME";
    public static final String SERVER_JSON_STORAGE_TYPE = "STORAGE_TYPE";
    public static final String SERVER_JSON_SHARE_DETAILS = "STORAGE_DETAILS";
    /**
     * The share credential fields are written under generic keys: "ID", "NAME" for the user name,
     * and "DESCRIPTION" for the password. Someone reading the JSON must look for those key values,
     * not the constant names.
     */
    public static final String SERVER_JSON_SHARE_CREDENTIAL_ID = "ID";
    /**
     * "DOMAIN_NAME" equals the value of DOMAIN_NAME further down, and the next line's
     * "COMPUTER_NAME" equals COMPUTER_NAME. Either constant of each pair reads the same field.
     */
    public static final String SERVER_JSON_SHARE_CREDENTIAL_DOMAIN_NAME = "DOMAIN_NAME";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_COMPUTER_NAME = "COMPUTER_NAME";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_USER_NAME = "NAME";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_PASSWORD = "DESCRIPTION";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_ENC_TYPE = "ENC_TYPE";
    public static final String SERVER_JSON_COMPRESSION_LEVEL = "COMPRESSION_LEVEL";
    public static final String SERVER_JSON_MEMORY_USAGE_LEVEL = "MEMORY_USAGE_LEVEL";
    public static final String SERVER_JSON_COMPRESSION_LIBRARY = "COMPRESSION_LIBRARY";
    public static final String SERVER_JSON_IMAGE_PASSWORD = "IMAGE_PASSWORD";
    public static final String SERVER_JSON_IMAGE_COMPRESSION = "IMAGE_COMPRESSION";
    public static final String SERVER_JSON_IMAGE_CPU_PRIORITY = "IMAGE_CPU_PRIORITY";
    public static final String SERVER_JSON_IMAGED_COMPUTER_DETAILS = "ImagedComputerDetails";
    public static final String SERVER_JSON_DEPLOYMENT = "Deployment";
    public static final String SERVER_JSON_DEPLOYMENT_TEMPLATES = "DeploymentTemplates";
    public static final String SERVER_JSON_DEPLOYMENT_SETTINGS = "DeploymentSettings";
    public static final String SERVER_JSON_PARTITION_DEPLOY_METHOD = "PARTITION_DEPLOY_METHOD";
    public static final String SERVER_JSON_PARTITION_REPLACE_NUMBER = "PARTITION_REPLACE_NUMBER";
    
    
    /**
     * Mixed-case values here, such as "TargetDiskSettings" and "NetworkPreference", sit beside
     * upper-case snake-case values such as "DISK_NUMBER". The casing is part of the key and must
     * be kept exactly.
     */
    public static final String TARGET_DISK_SETTINGS = "TargetDiskSettings";
    public static final String DISK_NUMBER = "DISK_NUMBER";
    public static final String DISK_ADJUSTMENT = "DISK_ADJUSTMENT";
    public static final String IS_DISK_ERASE = "IS_DISK_ERASE";
    public static final String NETWORK_PREFERENCE_SETTINGS = "NetworkPreference";
    /**
     * TRANSFER_MODE_UNICAST ("unicast") and TRANSFER_MODE_BANDWIDTH (1024) are declared further
     * down, apart from these keys.
     */
    public static final String TRANSFER_MODE = "TRANSFER_MODE";
    public static final String BANDWIDTH = "BANDWIDTH";
    public static final String IP_ADDR = "IP_ADDRESS";
    public static final String PORT_NUMBER = "PORT_NUMBER";
    public static final String TOPIC_FILTER = "TOPIC_FILTER";
    public static final String TRANSFER_RATE = "TRANSFER_RATE";

    //Added for image settings
    public static final String IMAGE_SETTINGS = "ImageSettings";
    
    public static final String POST_DEPLOYMENT_SETTINGS = "PostDeploymentSettings";
    public static final String AFTER_DEPLOYMENT = "AFTER_DEPLOYMENT";
    public static final String COMP_SETTING_OVERRIDE = "COMP_SETTING_OVERRIDE";
    public static final String DO_POST_DEPLOYMENT = "DO_POST_DEPLOYMENT";
    public static final String SATA_REGISTRY_MODE = "SATA_REGISTRY_MODE";
    public static final String FIRMWARE_UPDATION_MODE = "FIRMWARE_UPDATION_MODE";
    public static final String DELETE_OLD_USERS = "DELETE_OLD_USERS";
    public static final String MACHINE_SETTINGS = "MachineSettings";
    public static final String OPERATING_SYSTEM_DETAILS = "OperatingSystemDetails";
    public static final String COMPUTER_NAME = "COMPUTER_NAME";
    public static final String COMPUTER_NETBIOS_NAME = "COMPUTER_NETBIOS_NAME";
    public static final String ADMIN_NAME = "ADMIN_NAME";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String DNS_SERVER_IP = "DNS_SERVER_IP";
    public static final String COMPUTER_AD_CHECK = "COMPUTER_AD_CHECK";
    public static final String SECURITY_ATTRIBUTES = "SecurityAttributes";
    /**
     * SID_REQUEST and SID are keys. The numeric SID choices are RETAIN_SID 0, GENERATE_UNIQUE_SID
     * 1 and USER_INPUT_SID 2, declared under the SID codes.
     */
    public static final String SID_REQUEST = "SID_REQUEST";
    public static final String SID = "SID";
    public static final String DOMAIN_OU = "DomainOU";
    public static final String OU = "OU";
    public static final String USER_ACCOUNTS = "UserAccounts";
    public static final String USER_ACCOUNT = "UserAccount";
    public static final String DRIVER_SETTINGS = "DriverSettings";
    public static final String OSD_PACKAGES = "OSDPackages";
    public static final String DRIVERS = "Drivers";
    public static final String OLD_DOMAIN_NETBIOS_NAME = "OLD_DOMAIN_NETBIOS_NAME";
    public static final String OLD_IS_AD_DOMAIN = "OLD_IS_AD_DOMAIN";
    public static final String OLD_DOMAIN_NAME = "OLD_DOMAIN_NAME";
    public static final String OLD_DC_NAME = "OLD_DC_NAME";
    public static final String OLD_ADMIN_NAME = "OLD_ADMIN_NAME";
    public static final String OLD_PASSWORD = "OLD_PASSWORD";
    public static final String INITIATED_TIME = "INITIATED_TIME";
    public static final String MACHINE_NAME_ASSIGNED = "MACHINE_NAME_ASSIGNED";
    public static final String COMPUTER_NAME_REQUEST = "ComputerNameRequest";
    public static final String COMPUTER_SETTING_REQUEST = "ComputerSettingRequest";
    public static final String POST_DEPLOYMENT_STATUS = "PostDeploymentStatus";
    public static final String PARTITION_SHRINK_STATUS = "PartitionShrink";
    public static final String APPLICATION_REQUEST = "ApplicationPackageRequest";
    
    /**
     * PARTITION_SHRINK_STATE is a key. The state values it pairs with by name are
     * SHRINK_STARTED_STATE 1 and SHRINK_COMPLETED_STATE 2.
     */
    public static final String PARTITION_SHRINK_STATE = "SHRINK_STATE";
    public static final String IS_PARTITION_SHRINK_ERROR = "IS_SHRINK_ERROR";
    public static final String IS_PARTITION_SHRINK_AVAILABLE = "IS_SHRINK_AVAILABLE";
    
    public static final String REMOTE_OFFICE_STATUS = "OSDROStatus";
    public static final String REMOTE_OFFICE_ERROR_STATUS = "OSDROErrorStatus";
    
    /**
     * These values are upper-case keys, except COMPUTER_NAME_RESPONSE, which is
     * "ComputerNameResponse" and follows the mixed-case style of the request names above it.
     */
    public static final String HDD_REGISTRY_INFO = "HDD_REGISTRY_INFO";
    public static final String SID_INFO = "SID_INFO";
    public static final String OLD_SID = "OLD_SID";
    public static final String NEW_SID = "NEW_SID";
    public static final String SATA_CONTROL_SET_VALUES = "SATA_CONTROL_SET_VALUES";
    public static final String COMPUTER_NAME_RESPONSE = "ComputerNameResponse";
    public static final String OSD_VERSION = "OSD_VERSION";
    public static final String IS_DOMAIN_USER = "IS_DOMAIN_USER";
    public static final String MULTICAST_DATA_FETCHED = "MULTICAST_DATA_FETCHED";
  
    public static final String REPLICATION_TASK = "REPLICATION_TASK";
   
    //image request types - used to request tasks to server
    public static final int START_REQUEST_TYPE = 1;
    /**
     * Request types run 1 to 10, 14 to 17 and 20 to 25. No constant in this group uses 11 to 13,
     * 18 or 19. The first four (1 to 4) match IMAGE_STATUS_STARTED through IMAGE_STATUS_PAUSED
     * numerically but belong to a different group.
     */
    public static final int STOP_REQUEST_TYPE = 2;
    public static final int PAUSE_REQUEST_TYPE = 3;
    public static final int RESUME_REQUEST_TYPE = 4;
    public static final int GET_DISK_INFO_REQUEST_TYPE = 5;
    public static final int GET_IMAGE_INFO_REQUEST_TYPE = 6;
    public static final int GET_RESOURCE_ID_REQUEST_TYPE = 7;
    public static final int GET_DEPLOYMENT_TEMPLATES_REQUEST_TYPE = 8;
    public static final int TASK_UPCOMING = 9;
    public static final int NO_LICENSE_FOUND = 10;
    public static final int SHARE_REPOSITORY_REQUEST = 14;
    public static final int SERVER_INFO_REQUEST = 15;
    public static final int DRIVER_REPOSITORY_REQUEST = 16;
    public static final int RETRY_REQUEST = 17;
    public static final int AGENT_VALIDATION_REQUEST = 20;
    public static final int AGENT_REINSTALL_REQUEST = 21;
    public static final int AGENT_BOOT_REQUEST = 22;
    public static final int AGENT_UNINSTALL_REQUEST = 23;
    public static final int AGENT_SHRINK_REQUEST = 24;
    public static final int OFFLINE_IMAGE_VALIDATION_REQUEST = 25;
    //shrink status
    public static final int GET_SHRINK_DATA_REQUEST = 0;
    /**
     * The shrink status codes run from GET_SHRINK_DATA_REQUEST 0 through
     * SHRINK_REVERT_COMPLETED_STATUS 6, each value used once.
     */
    public static final int SHRINK_DATA_RESPONSE = 1;
    public static final int DO_SHRINK_PARTITION_REQUEST = 2;
    public static final int SHRINK_COMPLETED_STATUS = 3;
    public static final int SHRINK_PROGRESS_STATUS = 4;
    public static final int SHRINK_REVERT_PROGRESS_STATUS = 5;
    public static final int SHRINK_REVERT_COMPLETED_STATUS = 6;
    /**
     * A membership test against this array accepts exactly 1, 2 and -2. Because it is an array, it
     * is not a compile-time constant, so reading it runs class initialization, including the
     * DC_SYSTEM_USER lookup.
     */
    public static final int[] SHRINK_SUCCESS_STATUSSES = {1, 2, -2};
	//shrink state
    public static final int SHRINK_STARTED_STATE = 1;
    public static final int SHRINK_COMPLETED_STATE = 2;
    
    //JSON Root names
    public static final String USER_ACCOUNT_JSON_HEADER = "ImageUserAccounts";
    /**
     * These are JSON root names, mostly mixed-case. DRIVER_LIBRARY_JSON_HEADER ("DRIVER_REQUEST")
     * and DC_ERROR_REPORT_JSON_HEADER ("ErrorReportDC") hold values that differ from their
     * constant names, so search by value when tracing a message.
     */
    public static final String AGENT_REGISTRATION_JSON_HEADER  = "AgentRegistration";
    public static final String AGENT_INSTALLATION_JSON_HEADER = "AgentInstallation";
    public static final String COMPUTER_DETAILS_JSON_HEADER = "ComputerDetails";
    public static final String PARTITION_DETAILS_JSON_HEADER = "PartitionDetails";
    public static final String IMAGE_STATUS_JSON_HEADER = "ImageStatus";
    public static final String ERROR_JSON_HEADER = "Error";
    public static final String ERROR_REPORT_JSON_HEADER = "ErrorReport";
    public static final String DC_ERROR_REPORT_JSON_HEADER = "ErrorReportDC";
    public static final String SHARE_REPOSITORY = "ShareRepository";
    public static final String DRIVER_REPOSITORY = "DriverRepository";
    public static final String OFFLINE_IMAGE_VALIDATION = "OfflineImageValidation";
    public static final String IS_VALID_IMAGE_NAME = "IsValidImageName";
    public static final String IS_DRIVER_REPO_CONFIGURED = "IsDriverRepoConfigured";
    public static final String PATCHER_STATUS_JSON_HEADER = "PatcherStatus";
    public static final String DRIVER_STATUS_JSON_HEADER = "DriverStatus";
    public static final String DRIVER_LIBRARY_JSON_HEADER = "DRIVER_REQUEST";
    public static final String DRIVER_LIBRARY_SCAN_JSON_HEADER = "ServerDBResponse";
    public static final String IN_PROGRESS_JSON_HEADER = "InProgress";
    public static final String MANUAL_LICENSE_VALIDATION = "LicenseValidation";
    public static final String LICENSE_REQUEST_TYPE = "LICENSE_REQUEST_TYPE";
    

    /**
     * JSON_STATUS and STATUS (declared later) both hold "STATUS", so they name the same field.
     * JSON_CODE is "CODE", the key under which the header codes below are written.
     */
    public static final String JSON_CODE = "CODE";
    public static final String JSON_STATUS = "STATUS";
    public static final String MESSAGE = "MESSAGE";
    public static final String TASK_ID = "TASK_ID";
	public static final String TASK_STATUS = "TASK_STATUS";
    public static final String JSON_ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String SERVER_INSTALL_TIME_HEADER = "SERVER_INSTALL_TIME";
    public static final String IS_SHARE_HIDDEN = "IS_SHARE_HIDDEN";
    
    //JSON Header Codes
    public static final int AGENT_INSTALLATION_JSON_CODE  = 1;
    /**
     * The header codes run 1 to 6, each used once.
     */
    public static final int COMPUTER_DETAILS_JSON_CODE	  = 2;
    public static final int PARTITION_DETAILS_JSON_CODE	  = 3;
    public static final int IMAGE_CREATION_JSON_CODE	  = 4;
    public static final int IMAGE_DEPLOYMENT_JSON_CODE    = 5;
    public static final int POST_IMAGE_DEPLOYMENT_JSON_CODE = 6;
    
    //task status codes
    public static final int IMAGE_STATUS_STARTED 		  = 1;
    /**
     * Image task statuses run 1 to 5. They share numbers with the start, stop, pause and resume
     * request types (1 to 4), so the field they are read from decides which meaning applies.
     */
    public static final int IMAGE_STATUS_COMPLETED 		  = 2;
    public static final int IMAGE_STATUS_STOPPED 		  = 3;
    public static final int IMAGE_STATUS_PAUSED			  = 4;
    public static final int IMAGE_STATUS_RESUMED   		  = 5;
    //SID codes
    public static final int RETAIN_SID 					  = 0;
    /**
     * The SID choices are 0, 1 and 2. RETAIN_SID is 0, which is also the default value of an unset
     * int field in Java.
     */
    public static final int GENERATE_UNIQUE_SID			  = 1;
    public static final int USER_INPUT_SID				  = 2;
    
    //added for getting target machine details.
    
    public static final int SHUTDOWN_TARGET_MACHINE 	  = 1;
    /**
     * The target machine action is 1 for shutdown and 2 for restart.
     */
    public static final int RESTART_TARGET_MACHINE 		  = 2;
    
    //Added for task status API
    public static final int COMPUTER_NAME_CHANGE_TASK 	  = 1;
    /**
     * Task types run 1 to 6, then 8. No constant in this group uses 7.
     */
    public static final int DOMAIN_CHANGE_TASK 			  = 2;
    public static final int USER_MANAGEMENT_TASK 		  = 3;
    public static final int DRIVERS_INSTALLATION_TASK 	  = 4;
    public static final int POST_DEPLOYMENT_TASK 	  	  = 5;
    public static final int PACKAGE_INSTALLATION_TASK	  = 6;
    public static final int OU_ADDITION_TASK 			  = 8;
    //status codes
    public static final int SID_CHANGE_TASK 				      = 1;
    /**
     * SID_CHANGE_TASK and HDD_REGISTRY_TASK sit under the status-code comment but reuse 1 and 2.
     * The task progress sequence is TASK_STARTED 1 through TASK_COMPLETED 5, in that order.
     */
    public static final int HDD_REGISTRY_TASK 			  = 2;
    public static final int TASK_STARTED 				  = 1;
    public static final int TASK_PROGRESS	 			  = 2;
    public static final int TASK_FAILED 				  = 3;
    public static final int TASK_SUCCESS 				  = 4;
    public static final int TASK_COMPLETED 				  = 5;
    //driver status codes
    public static final int DRIVER_INSTALLED 			  = 1;
    /**
     * DRIVER_MISSED is 0. An int field that was never assigned therefore reads as missed, not
     * installed.
     */
    public static final int DRIVER_MISSED 				  = 0;
    public static final int DRIVER_REPLICATION_FAILED     = 2;
    //driver request types
    public static final int DRIVER_HARDWARE_ID 			  = 1;
    public static final int DRIVER_COMPATIBLE_ID 		  = 2;
	//POST DEPLOYMENT MACHINE SETTINGS	
    public static final int MACHINE_SETTING_ADDED								= 1;
    /**
     * Machine setting stages run 1 to 3, from added through successful.
     */
    public static final int MACHINE_SETTING_DEPLOYMENT_STARTED		            = 2;
    public static final int MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL		        = 3;
    
    //  Queue 
    // osd to server queue 
    public static final String OSD_PROGRESS_QUEUE									= "osd-progress-queue";
    /**
     * The queue names are what separate the three queues. Each paired _DATA value is 1, so that
     * number alone does not identify a queue.
     */
    public static final int OSD_PROGRESS_QUEUE_DATA									= 1;
    
    public static final String OSD_CLIENT_LOG_QUEUE									= "osd-client-log-queue";
    public static final int OSD_CLIENT_LOG_QUEUE_DATA									= 1;
    
    public static final String OSD_IMG_REP_PROGRESS_QUEUE									= "osd-imgrep-progress-queue";
    public static final int OSD_IMG_REP_PROGRESS_QUEUE_DATA									= 1;
    
    /**
     * These are property keys, not port numbers. The port values are read from wherever these keys
     * are stored.
     */
    public static final String WEB_SOCKET_HTTP_PORT = "ws.port";
    public static final String WEB_SOCKET_HTTPS_PORT = "wss.port";
    /**
     * The poll time and timeout are held as decimal strings, so they must be parsed before numeric
     * use. For example, Long.parseLong("15000") gives 15000.
     */
    public static final String WEB_SOCKET_POLL_TIME = "15000";
    public static final String WEB_SOCKET_TIMEOUT = "18000000";
    
    public static final String TRANSFER_MODE_UNICAST = "unicast";
    
    /**
     * The bandwidth value is a long, 1024.
     */
    public static final long TRANSFER_MODE_BANDWIDTH = 1024;
    
    /**
     * The configuration and replication info file names each already carry ".json".
     */
    public static final String OSD_SERVER_INFO_FILE_NAME = "OSDConfig.json";
	public static final String OSD_RO_INFO_FILE_NAME = "OSDROConfig.json";
	public static final String OSD_RO_REPO_INFO_FILE_NAME = "OSDRORepositoryInfo.json";
	public static final String ONDEMAND_IMAGE_REPLICATION_FILE_NAME = "OndemandImageReplicationInfo.json";
	public static final String SCHEDULED_IMAGE_REPLICATION_FILE_NAME = "ScheduledImageReplicationInfo.json";
	/**
	 * These server info keys are PascalCase, unlike the upper-case request keys above. A reader
	 * must match the exact casing, for example "IsProxyEnabled".
	 */
	public static final String OSD_SERVER_INFO = "OSD";
	public static final String OSD_SERVER_INFO_HEADER = "OSDServerInfo";
	public static final String AGENT = "Agent";
	public static final String IS_ENABLE_DP = "IsEnableDP";
	public static final String IS_ENABLE_RO = "IsEnableRO";
	public static final String VERSION = "Version";
	public static final String MSP = "MSP";
	public static final String CUSTOMER_ID = "CustomerId";
	public static final String CUSTOMER_NAME = "CustomerName";
	public static final String PROXY = "Proxy";
	public static final String IS_PROXY_ENABLED = "IsProxyEnabled";
	public static final String PASSWORD = "Password";
	public static final String USER_NAME = "UserName";
	public static final String SERVER_NAME = "ServerName";
	public static final String BYPASS = "ByPass";
	public static final String IS_ENABLED = "IsEnabled";
	public static final String DP = "DP";
	public static final String RO = "RO";
	public static final String NAME = "Name";
	public static final String DS_VERSION = "DSVersion";
	public static final String PXE_JAR_VERSION = "PXEJarVersion";
	public static final String PXE_COMPONENT_VERSION = "PXEComponentVersion";
	public static final String PXE_ZIP_PATH = "PXEZipPath";
	public static final String REPLICATION_POLICY_PATH = "ReplicationPolicyPath";
	public static final String SERVER = "Server";
	public static final String IS_WS_CLIENT_CONNECTED = "IsWSClientConnected";
	public static final String WS_TIMEOUT = "WSTimeout";
	public static final String PORT = "Port";
	public static final String SECURE_PORT = "SecurePort";
	public static final String WS_PORT = "WSPort";
	public static final String WSS_PORT = "WSSPort";
	public static final String PROTOCOL = "Protocol";
	public static final String WS_POLL_TIME = "WSPollTime";
	public static final String SERVER_INSTALL_TIME = "ServerInstallTime";
	public static final String SERVER_OFFSET = "ServerOffset";
	public static final String FLAT_NAME = "FlatName";
	public static final String IP_ADDRESS = "IPAddress";
	public static final String SEC_IP_ADDRESS = "SecIPAddress";
	
	public static final String LICENSE_OSD = "OSDeployer";
	
	public static final String OSD = "osd";
	/**
	 * The license count keys are mixed-case. LICENSE_UNLIMITED is the lowercase text "unlimited",
	 * and String.equals with it is case-sensitive.
	 */
	public static final String LICENSE_DEPLOYMENT_COUNT = "NumberOfDeployments";
	public static final String LICENSE_MACHINE_COUNT = "NumberOfDeploymentMachines";
	public static final String LICENSE_WORKSTATION_MACHINE_COUNT = "NumberOfWorkstationMachines";
	public static final String LICENSE_SERVER_MACHINE_COUNT = "NumberOfServerMachines"; 
	public static final String LICENSE_IMAGES_COUNT = "NumberOfImages";
	public static final String LICENSE_UNLIMITED = "unlimited";
	
	public static final String TRIAL_APPLIED = "TRIAL_APPLIED";
	public static final String TRIAL_APPLIED_TIMESTAMP = "TRIAL_APPLIED_TIMESTAMP";
	public static final String TRIAL_WORKSTATIONS = "TRIAL_WORKSTATIONS";
	public static final String TRIAL_SERVERS = "TRIAL_SERVERS";
	/**
	 * The trial limits are plain counts: 3 images, 50 workstations and 10 servers.
	 */
	public static final int FREE_TRIAL_IMAGES_COUNT = 3;
	public static final int TRIAL_WORKSTATION_LICENSE_COUNT = 50;
	public static final int TRIAL_SERVER_LICENSE_COUNT = 10;
	
	public static final String OSD_HTTP_REPO_LOC = "osdHttpRepo.loc";
	public static final String OSD_HTTP_REPO_LOC_PREV = "osdHttpRepo_temp";
	public static final String OSD_HTTP_STORE_NAME = "OSDHttpRepository";
	public static final String HTTP_REPO_EDIT_IN_PROGRESS = "http_repo_edit_in_progress";
	
	

	/**
	 * These are three bean names, each distinct.
	 */
	public static final String OSD_PERSISTENCE_BEAN_NAME = "OSDPersistence";
	public static final String OSD_CACHEDPERSISTENCE_BEAN_NAME = "OSDCachedPersistence";
	public static final String OSD_PERSISTENCELITE_BEAN_NAME = "OSDPersistenceLite";

	/**
	 * 69 is the well-known TFTP port. PXE_PORT_69_BLOCKED, near the end of the class, is a status
	 * code (6), not a port.
	 */
	public static final int TFTP_DEFAULT_PORT_NO = 69;

	/**
	 * Each option starts with a space, so it can be concatenated directly onto a command. For
	 * example, TFTP_BAT_RUN_COMMAND + INSTALL_OPTION gives "cmd /c osd-tftp.bat -i".
	 */
	public static final String INSTALL_OPTION = " -i";
	public static final String REMOVE_OPTION = " -r";
	public static final String START_OPTION = " -t";
	public static final String STOP_OPTION = " -p";
	public static final String TFTP_BAT_RUN_COMMAND = "cmd /c osd-tftp.bat";
	/**
	 * "sc query" is the Windows service-control query command. The service name on the next line
	 * contains spaces, so it must be quoted when placed on a command line.
	 */
	public static final String SERVICE_CONTROLLER_QUERY_RUN_CMD = "sc query";
	public static final String TFTP_SERVICE_NAME = "ManageEngine OS Deployer PXE Server";
	
	public static final long MULTICAST_MAXIMUM_PACKET_LOSS = 100;
	
	/**
	 * Both scheduler frequencies are strings, "2" and "5", and need parsing before arithmetic.
	 */
	public static final String OSD_OVERALL_SCHEDULER_FREQUENCY = "2";
	public static final String TFTP_SERVICE_SCHEDULER_FREQUENCY = "5";

	/**
	 * The three request string keys pair by name with the values 1 to 3 below.
	 * NEW_LICENSE_REQUEST_VALUE 4 and LICENSE_RETIRED_VALUE 5 complete the range.
	 */
	public static final String LICENSE_DOWNGRADE_REQUEST = "LICENSE_DOWNGRADE_REQUEST";
	public static final String LICENSE_UPGRADED_REQUEST = "LICENSE_UPGRADED_REQUEST";
	public static final String LICENSE_MATCH_REQUEST = "LICENSE_MATCH_REQUEST";

	public static final int LICENSE_DOWNGRADE_REQUEST_VALUE = 1;
	public static final int LICENSE_UPGRADED_REQUEST_VALUE = 2;
	public static final int LICENSE_MATCH_REQUEST_VALUE = 3;
	public static final int NEW_LICENSE_REQUEST_VALUE = 4;
	public static final int LICENSE_RETIRED_VALUE = 5;

	public static final String SCHEDULED = "SCHEDULED";
	public static final String COMPLETED = "COMPLETED";
	public static final String SUSPENDED = "SUSPENDED";
	/**
	 * OSD_TASK_TYPE is a boxed Integer holding 9999. That is outside the default Integer cache
	 * (-128 to 127), so comparing it with == against another boxed 9999 can be false. Use equals
	 * or unbox it.
	 */
	public static final Integer OSD_TASK_TYPE = 9999;
	public static final String TASK_WAIT_TIME = "TASK_WAIT_TIME";
	public static final String LICENSE_LIMIT_EXCEEDED = "LICENSE_LIMIT_EXCEEDED";
	public static final String LICENSE_RETIRED = "LICENSE_RETIRED";
	// Time for Non responsive targets
	public static final Long TIME_OUT_NON_RESPONSIVE_TARGETS = 1800000L;
	public static final Long TIME_OUT_SLOW_RESPONSIVE_TARGETS = 900000L;
	// Target Status Values for Deployment task
	public static final Integer NON_COMMITTED_TARGETS = -1;
	public static final Integer TARGET_DEPLOYED_STATUS = 1;
	public static final Integer TARGET_NOT_DEPLOYED_STATUS = 2;
	public static final Integer LICENSE_NOT_DEPLOYED = -2;
	/**
	 * SERVER_OS_STATUS 1 and DESKTOP_OS_STATUS 2 reuse the numbers of TARGET_DEPLOYED_STATUS and
	 * TARGET_NOT_DEPLOYED_STATUS. Which meaning applies depends on the field being read.
	 */
	public static final Integer SERVER_OS_STATUS = 1;
	public static final Integer DESKTOP_OS_STATUS = 2;
	public static final Integer TARGET_RETIRED_STATUS = 0;
	public static final Integer LICENSE_APPROVAL_WAITING_STATUS = 16;
	public static final Integer LICENSE_APPROVAL_DENIED_STATUS = 17;
	public static final Integer LICENSE_LIMIT_EXCEEDED_STATUS = 15;
	// Task status values
	public static final Integer TASK_TARGET_SCHEDULED = 3;
	public static final Integer TASK_COMMITTED = 0;
	public static final Integer TASK_DELETED = -2;
	public static final Integer TASK_NON_COMMITTED = -1;

	public static final String TFTP_SERVICE_MONITORING_SCHEDULER_NAME = "OSDTFTPServiceMonitorTask";
	public static final String OSD_PE_MEDIA_DIRECTORY = "osdPEMedia";
	public static final String OSD_PE_TOOL_TEMPORARY_FOLDER_NAME = "osdPETool";
	
	
	/* DRIVERS RELATED*/
	
	public static final String DRIVER_SCAN_DETAILS = "DRIVER_SCAN_DETAILS";
	public static final String DRIVER_LIST = "DRIVER_LIST";
	public static final String DRIVER_INFO = "DRIVER_INFO";
	/**
	 * The version ranges are held as FROM/TO key pairs for the major, minor and build parts.
	 */
	public static final String MAJOR_VERSION_FROM = "MAJOR_VERSION_FROM";
	public static final String MAJOR_VERSION_TO = "MAJOR_VERSION_TO";
	public static final String MINOR_VERSION_FROM = "MINOR_VERSION_FROM";
	public static final String MINOR_VERSION_TO = "MINOR_VERSION_TO";
	public static final String BUILD_NUMBER_FROM = "BUILD_NUMBER_FROM";
	public static final String BUILD_NUMBER_TO = "BUILD_NUMBER_TO";
	public static final String HARDWARE_ID_LIST = "HARDWARE_ID_LIST";
	public static final String COMPATIBLE_ID_LIST = "COMPATIBLE_ID_LIST";
	public static final String OS_ARCHITECTURE = "OS_ARCHITECTURE";
	/**
	 * BIT is a suffix. For example, OS_ARCHITECTURE_64 + BIT concatenates the Integer's text to
	 * give "64-bit".
	 */
	public static final String BIT = "-bit";
	
	public static final Integer OS_ARCHITECTURE_64 = 64;
	public static final Integer OS_ARCHITECTURE_32 = 32;
	public static final String IS_AD_DOMAIN = "IS_AD_DOMAIN";
	public static final String COMMON_DRIVERS_FOLDER_NAME = "OSDCommonDrivers";
	
	/**
	 * The (long) cast applies to the first 1024, so the whole product is computed in long:
	 * 5,368,709,120. In int arithmetic, 5 × 2^30 would wrap to 1,073,741,824.
	 */
	public static final Long DRIVER_SPACE_REQUIRED = (long) 1024*1024*1024*5; //5GB 
	public static final String DRIVER_SCAN_FILE = "OSDDriverScanResult.json";
	/**
	 * The trailing underscore is part of the prefix, so whatever follows is joined without a
	 * separator.
	 */
	public static final String DRIVER_OSD_PARAMS = "DriverLibrary_";
	
	public static final String MESSAGE_JSON_HEADER = "Message";
	/**
	 * "\\" in Java source is one backslash character, so this string has length 1.
	 */
	public static final String SEPARATOR_BACKSLASH = "\\";
	
	public static final String DRIVER_DB_REPLY = "DriverDBReply";	
	public static final String SOURCE_FOLDER = "SOURCE_FOLDER";
	public static final String MANUFACTURER_NAME = "MANUFACTURER_NAME";
	public static final String MODEL_NAME = "MODEL_NAME";
	/**
	 * CONSTANT_ZERO_STRING is text and CONSTANT_ZERO is a boxed Integer. They never compare equal
	 * to each other with equals.
	 */
	public static final String CONSTANT_ZERO_STRING = "0";
	public static final Integer CONSTANT_ZERO = 0;
	
	
	// Permission
	public static final String OSD_IMAGING_WRITE = "OSD_Imaging_Write";
	public static final String OSD_IMAGING_READ = "OSD_Imaging_Read";
	public static final String OSD_DEPLOYMENT_WRITE = "OSD_Deployment_Write";
	public static final String OSD_DEPLOYMENT_READ = "OSD_Deployment_Read";
	public static final String VALUE = "VALUE";
	/**
	 * LONG_ONE to LONG_THREE are boxed Longs (1, 2, 3). They are not compile-time constants, so
	 * reading them runs class initialization.
	 */
	public static final Long LONG_ONE = 1l;
	public static final Long LONG_TWO = 2l;
	public static final Long LONG_THREE = 3l;
	public static final String ACTION = "Action";
	public static final String IS_EXPORT = "isExport";
	public static final String DURATION = "Duration";
	
	//Offline Image Creation
	public static final String NO_MEDIA_CREATE_MSG_BOX = "OSD_MEDIA_CREATION";
	
	
	/*Share Management */
	public static final String NETWORK_DRIVER_PATH = "NETWORK_DRIVER_PATH";
	/**
	 * STORAGE_STATUS_DISABLED is -1 and ENABLED is 0. The storage types are 0 share, 1 driver
	 * repository and 2 driver library. STORAGE_TYPE_DRIVER, declared below, is also 1, so it
	 * matches the driver repository type.
	 */
	public static final Integer STORAGE_STATUS_DISABLED = -1;
	public static final Integer STORAGE_STATUS_ENABLED = 0;
	public static final Integer STORAGE_TYPE_SHARE = 0;
	public static final Integer ACTIVE_SHARE_STATUS = 0;
	/**
	 * VALIDATION_PENDING_SHARE_STATUS is -2 and ACTIVE_SHARE_STATUS is 0.
	 */
	public static final Integer VALIDATION_PENDING_SHARE_STATUS = -2;
	public static final Integer STORAGE_TYPE_DRIVER_REPOSITORY = 1;
	public static final Integer STORAGE_TYPE_DRIVER_LIBRARY = 2;
	public static final String DRIVER_LIBRARY_OLD_SHARE = "DriverLibraryOldShare";
	public static final String DRIVER_LIBRARY_NEW_SHARE_NAME = "newShareName";
	
	/**
	 * DRIVER_DATE holds "DATE", while DRIVER_DATE_UPDATE, declared further down, holds
	 * "DRIVER_DATE". Do not mix the two by name.
	 */
	public static final String DRIVER_DATE = "DATE";
	public static final String DRIVER_VERSION = "VERSION";
	public static final String DRIVER_INF_FILE_NAME = "INF_FILENAME";
	public static final String DRIVER_CLASS = "CLASS";
	public static final String DRIVER_PROVIDER_NAME = "PROVIDER_NAME";
	public static final Integer STORAGE_TYPE_DRIVER = 1;
	public static final String DRIVER_LIBRARY_NEW_SHARE ="DriverLibraryNewShare";
	public static final Integer DRIVER_LIBRARY_NATIVE_SCAN = 0;
	public static final String SCANNED_JSON_FOLDER_NAME = "scannedDrivers";
	/**
	 * The value is a single comma.
	 */
	public static final String COMMA_SEPARATOR = ",";
	
	/* Mickey */
	public static final String SHOW_TREE_NAVIGATION= "SHOW_TREE_NAVIGATION";
	public static final String DISABLE_LEFT_TREE_NAVIGATION = "disableTreeNavigation";
	/* Action Render Mickey */
	public static final String MICKEY_VIEW_ACTION_STRING = "<div style=\"padding-left:10px\"><a href=\"<JS_ACTION_CALL>\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
	public static final String MICKEY_VIEW_ACTION_REPLACE_STRING = "<JS_ACTION_CALL>";
	public static final String PRE_VALIDATION = "PreValidation";
	public static final String START_DATE = "startDate";
	public static final String TODAY = "today";
	public static final String YESTERDAY = "yesterday";  

    // Service status of targets in post imaging
	public static final int TARGET_FAILED_TO_CONNECT = -3;
	public static final int POST_DEPLOYMENT_NOT_STARTED = -2;
	public static final int DEPLOYMENT_NOT_STARTED = -1;
	public static final int DEPLOYMENT_FAILED = 0;
	public static final int DEPLOYMENT_SUCCESS = 1;
	public static final int DEPLOYMENT_IN_PROGRESS = 2;
	public static final int DEPLOYMENT_SCHEDULED = 3;
	public static final int DEPLOYMENT_PAUSED = 4;
	public static final int DEPLOYMENT_STOPPED = 5;
	public static final int POST_DEPLOYMENT_STARTED = 6;
	public static final int POST_DEPLOYMENT_COMPLETED = 7;
	public static final int SETTING_COMPUTER_NAME = 8;
	public static final int ADDING_DOMAIN = 9;
	public static final int CREATING_USER_ACCOUNTS = 10;
	public static final int INSTALLING_DRIVERS = 11;
	public static final int DEPLOYING_PACKAGES = 12;
	public static final int TARGET_CONFLICTS = 13;
	public static final int TARGET_CONNECTED = 14;
	public static final int LICENSE_LIMIT_EXCEEDS = 15;
	public static final int LICENSE_APPROVAL_PENDING = 16;
	public static final int LICENSE_DOWNGRADE_DENIED = 17;
	public static final int SLOW_RESPONSIVE_TARGET = 18;
	public static final int POST_DEPLOYMENT_FAILED = 19;
	public static final int CHANGING_SID = 20;
	
	public static final String GET_AUTH_CODE = "GET_AUTH_CODE";
	public static final String RESPONSE_VALIDITY = "RESPONSE_VALIDITY";
	public static final String TASK_AUTH_CODE = "TASK_AUTH_CODE";
	
	public static final String MANUAL_DEPLOYMENT = "MANUAL_DEPLOYMENT";
	public static final String SHRINK_DEPLOYMENT = "SHRINK_DEPLOYMENT";
	public static final String SERVER_AUTH_REQUEST = "ServerRequest";
	public static final String STATUS = "STATUS";
	
	/**
	 * The task auth values are 1, 2, 4, 6, 7 and 3, declared out of numeric order. None of them is
	 * 5.
	 */
	public static final int TASK_AUTH_SHOW = 1;
	public static final int TASK_AUTH_INVALID = 2;
	public static final int TASK_AUTH_CONFLICTED = 4;
	public static final int TASK_AUTH_VALID = 6;
	public static final int TASK_AUTH_ALWAYS = 7;
	public static final int TASK_AUTH_EXPIRED = 3;
	
	/**
	 * The auth request kinds are 1 and 2.
	 */
	public static final int TASK_AUTH_REQUEST = 1;
	public static final int OSD_AUTH_REQUEST = 2;
	
	/**
	 * The credential check results are 1 valid, 2 invalid and 5 no write access. No constant here
	 * uses 3 or 4.
	 */
	public static final int USER_CREDENTIAL_VALID = 1;
	public static final int USER_CREDENTIAL_INVALID = 2;
	public static final int USER_CREDENTIAL_NO_OSD_WRITE_ACCESS = 5;
	
	/**
	 * ONE_MINUTE_LONG is 3600000 / 60 = 60000. ONE_DAY_LONG is 3600000 × 24 = 86,400,000, the same
	 * value as ONE_DAY_IN_MILLI_SECONDS further down.
	 */
	public static final long ONE_HOUR_LONG = 3600000l;
	public static final long ONE_MINUTE_LONG = ONE_HOUR_LONG / 60;
	public static final long ONE_DAY_LONG = ONE_HOUR_LONG * 24;
	
	//Preconditions
	public static final String OSD_TASK_MODULE = "TASK_MODULE";
	/**
	 * These are module names for preconditions, each distinct.
	 */
	public static final String OSD_MEDIA_MODULE = "MEDIA_MODULE";
	public static final String OSD_AUDIT_MODULE = "AUDIT_MODULE";

	// UI
	public static final String INNER_TAB_COMPONENT = "innerTab";
	/**
	 * These are UI component and flag names. INNER_TAB_COMPONENT and LOADING_GETTING_STARTED use
	 * camelCase, while OSD_GETTING_STARTED_CLOSE is upper-case.
	 */
	public static final String LOADING_GETTING_STARTED = "loadGettingStarted";
	public static final String OSD_GETTING_STARTED_CLOSE = "OSD_GETTING_STARTED_CLOSE";
	
	// Windows Host of WinPE Media
	public static final String WIN_PE_INSTALL_HELP_DOC_W8_ABOVE = "w8"; // Windows 8 and above
	public static final String WIN_PE_INSTALL_HELP_DOC_VISTA = "vis";// Windows Vista
	public static final String WIN_PE_INSTALL_HELP_DOC_BELOW_VISTA = "sp"; // Windows XP
	public static final String HELP_DOC_HASH_TAG = "HELP_DOC_HASH_TAG";
	
	// Processor architecture constants for WinPE creation
	public static final int PROCESSOR_ARCHITECTURE_AMD64 = 9;
	/**
	 * With the AMD64 constant above, these values match the Windows SYSTEM_INFO processor
	 * architecture codes: 9, 5, 6, 0 and 0xffff (65535 as the unknown marker).
	 */
	public static final int PROCESSOR_ARCHITECTURE_ARM = 5;
	public static final int PROCESSOR_ARCHITECTURE_IA64 = 6;
	public static final int PROCESSOR_ARCHITECTURE_INTEL = 0;
	public static final int PROCESSOR_ARCHITECTURE_UNKNOWN = 0xffff;
	
	/**
	 * The pass code length is 4.
	 */
	public static final int TASK_PASS_CODE_LENGTH = 4;
	
	public static final String USBCOPY_BAT="USBCopy.bat";

	/**
	 * MEDIA_CURRENT_STATUS is a key. Its values run 0 free through 4 updating, so an unset int
	 * reads as free.
	 */
	public static final String MEDIA_CURRENT_STATUS = "MEDIA_CURRENT_STATUS";
	public static final int MEDIA_CURRENT_STATUS_FREE = 0;
	public static final int MEDIA_CURRENT_STATUS_CREATION = 1;
	public static final int MEDIA_CURRENT_STATUS_MODIFICATION = 2;
	public static final int MEDIA_CURRENT_STATUS_COPY = 3;
	public static final int MEDIA_CURRENT_STATUS_UPDATING = 4;
	public static final int MEDIA_THRESHOLD = 3;

	public static final String MEDIA_DOWNLOAD_INPROGRESS = "MEDIA_DOWNLOAD_INPROGRESS";
	/**
	 * The IP-change and outdated markers are negative (-1 and -2). The media progress codes below
	 * run 1 to 14, so the two ranges never collide.
	 */
	public static final int SERVER_IP_CHANGE_DETECTED = -1;
	public static final int MEDIA_VERSION_OUTDATED = -2;

	/**
	 * The media progress codes run 1 to 14 without gaps. They come in sets of in progress, success
	 * and failure for creation, modification and update, followed by copy, ready and remote-office
	 * steps.
	 */
	public static final int MEDIA_CREATION_IS_IN_PROGRESS = 1;
	public static final int MEDIA_CREATED_SUCCESSFULLY = 2;
	public static final int MEDIA_CREATION_FAILED = 3;
	public static final int MEDIA_MODIFICATION_IS_IN_PROGRESS = 4;
	public static final int MEDIA_MODIFICATION_SUCCESSFULLY = 5;
	public static final int MEDIA_MODIFICATION_FAILED = 6;
	public static final int MEDIA_UPDATING_IS_IN_PROGRESS = 7;
	public static final int MEDIA_UPDATING_FAILED = 8;
	public static final int MEDIA_UPDATED_SUCCESSFULLY = 9;
	public static final int MEDIA_COPY_SUCCESSFULLY = 10;
	public static final int MEDIA_COPY_FAILED = 11;
	public static final int MEDIA_READY_FOR_DOWNLOAD = 12;
	public static final int MODIFYING_MEDIA_FOR_RO = 13;
	public static final int CREATING_MEDIA_ZIP_FOR_RO = 14;

	/**
	 * DRIVER_ADDED_SUCCESSFULLY is 0 and DRIVER_ADDED_FAILED is 1. This is the reverse of
	 * DRIVER_INSTALLED 1 and DRIVER_MISSED 0, so the two groups must not be mixed.
	 */
	public static final int DRIVER_ADDED_SUCCESSFULLY = 0;
	public static final int DRIVER_ADDED_FAILED = 1;
	
	
	/**
	 * The cast makes the product long: 4,294,967,296. Plain int arithmetic on 1024*1024*1024*4
	 * would wrap to exactly 0.
	 */
	public static final long TOOL_SPACE_REQUIRED = (long) 1024*1024*1024*4; //4GB
	/**
	 * The folder name ends with a space that is part of the value, so anything appended follows
	 * that space.
	 */
	public static final String TOOL_DOWNLOAD_FOLDER_NAME = "OSD WinPE Tool ";
	public static final String TOOL_FILE_NAME = "adksetup.exe";
	public static final String TOOL_VERSION_10_URL = "https://download.microsoft.com/download/5/D/9/5D915042-FCAA-4859-A1C3-29E198690493/adk/adksetup.exe";
	public static final String TOOL_VERSION_5_URL = "https://download.microsoft.com/download/6/A/E/6AEA92B0-A412-4622-983E-5B305D2EBE56/adk/adksetup.exe";
	public static final String TOOL_VERSION_4_URL = "https://download.microsoft.com/download/9/9/F/99F5E440-5EB5-4952-9935-B99662C3DF70/adk/adksetup.exe";
	/**
	 * The three sizes exceed Integer.MAX_VALUE (2,147,483,647), so each literal needs its l
	 * suffix; without it, the literal does not compile. The sizes are listed in the same 10, 5, 4
	 * order as the download entries above.
	 */
	public static final long TOOL_VERSION_10_SIZE = 3273289168l;
	public static final long TOOL_VERSION_5_SIZE = 3193704940l;
	public static final long TOOL_VERSION_4_SIZE = 2742838552l;
	public static final int TOOL_DOWNLOAD_THRESHOLD = 85;
	/**
	 * TOOL_PROGRESS_CHECK_INTERVAL is an int, 10000.
	 */
	public static final int TOOL_PROGRESS_CHECK_INTERVAL = 10000;
	public static final String TOOL_DOWNLOAD_LOG_FILE = "DownloadSetuplog.txt";
	public static final String TOOL_DOWNLOAD_LOG_FOLDER = "Logs";
	public static final String TOOL_DOWNLOAD_INSTALL_SETUP_FOLDER = "InstallSetup";
	/**
	 * This is a literal text fragment that begins with a colon and a space. A search for it must
	 * include both characters exactly.
	 */
	public static final String TOOL_DOWNLOAD_SUCCESS_CODE = ": Exit code: 0x0";
	public static final String TOOL_INSTALL_LOG_FILE = "InstallSetuplog.txt";
	public static final String SHOW_TOOL_STATUS = "showMediaToolDownloadStatus";
	public static final String LAST_TOOL_STOPPED_TIME = "lastToolDownloadStopped";
	/**
	 * 10 * 1000 is computed in int as 10000 and then widened to long.
	 */
	public static final long TOOL_STOP_TIME = (10 * 1000);

	/**
	 * The user account flags are 0 hidden and 1 shown.
	 */
	public static final int USER_ACCOUNT_HIDDEN = 0;
	public static final int USER_ACCOUNT_SHOWN = 1;

	public static final String OSD_SERVER_IP_CHANGED = "OSD_SERVER_IP_CHANGED";

	// Media Upgradation & Creation
	public static final String OSD_MEDIA_VERSION = "osdMediaVersion";
	public static final String PE_TOOL_INFO="PE_TOOL_INFO";

	/* Win PE relate constants are below */
	public static final String ASSESSMENT_AND_DEPLOYMENT_KIT = "Assessment and Deployment Kit";
	public static final String WINDOWS_PREINSTALLATION_ENVIRONMENT = "Windows Preinstallation Environment";
	public static final String COPY_PE_CMD = "copype.cmd";
	public static final String DEPLOYMENT_TOOLS = "Deployment Tools";
	public static final String AMD_64 = "amd64";
	public static final String DISM = "DISM";
	public static final String DISM_EXE = "dism.exe";
	public static final String SERVICING = "Servicing";
	public static final String PE_TOOLS = "PETools";
	public static final String PE_IMG_EXE = "peimg.exe";

	// Midway Media IP configuration
	public static final String OSD_SERVER_IP_CHANGE_DETECTED_AT = "OSD_SERVER_IP_CHANGE_DETECTED_AT";

	// media upgradation constants

	public static final String ZIP_FILE_PATH = "ZIP_FILE_PATH";
	public static final String ZIP_FOLDER_NAME = "ZIP_FOLDER_NAME";
	public static final String ZIP_RENAME_FILE = "ZIP_RENAME_FILE";
	public static final double OSD_AGENT_VERSION_NEEDS_TO_UPDATE = 2.6;
	public static final String OFFLINE_AGENT_INSTALLATION = "offline";
	public static final String DOMAIN_OU_INFO = "DOMAIN_OU_INFO";
	
	// license related :::
	
	public static final String DELIMETER = "__";
	public static final String EQUAL = "=";
	public static final String SERVER_LICENSE = "sl";
	public static final String WORKSTATION_LICENSE = "wl";
	public static final String EXTENDED_SERVERS = "es";
	public static final String EXTENDED_WORKSTATIONS = "ew";
	public static final String EXTENDED_LICENSES_APPLIED = "etl";
	public static final String EXTENDED_LICENSES_TIMESTAMP = "ete";
	public static final String IMG = "img";
	public static final String D_IMG = "dimg";
	public static final String D_TMP = "dtmp";
	public static final String B_M = "bm";
	public static final String D_WK = "dwk";
	public static final String D_SR = "dsr";
	public static final String L_SR = "lsr";
	public static final String L_WK = "lwk";
	public static final String ME_TR = "meTr";
	public static final String HYPHEN = "-";
	public static final String PIPE = "|";
	
	// Deployment Type
	public static final long PXE = 1l;
	public static final long USB = 2l;
	public static final long ISO = 3l;
	
	// Software Deployment : Token Creation
	public static final String POST_DEPLOYMENT_TIMEOUT = "POST_DEPLOYMENT_TIMEOUT";
	/**
	 * The array holds -2, 6, 8, 10, 11, 12 and 20. A status counts as in progress only if it is
	 * one of those seven values. Reading the array runs class initialization.
	 */
	public static final int POST_DEPLOYMENT_IN_PROGRESS_STATUSSES[] = { POST_DEPLOYMENT_NOT_STARTED, POST_DEPLOYMENT_STARTED, SETTING_COMPUTER_NAME, CREATING_USER_ACCOUNTS, INSTALLING_DRIVERS,DEPLOYING_PACKAGES, CHANGING_SID};
	/**
	 * Ten kind names and ten suffix keys follow, listed in the same order: image, template, task,
	 * the three media kinds, the three repository kinds and application.
	 */
	public static final String IMAGE_NAME = "Image";
	public static final String TEMPLATE_NAME = "Template";
	public static final String TASK_NAME = "DeploymentTask";
	public static final String PXE_MEDIA_NAME = "PXEMedia";
	public static final String USB_MEDIA_NAME = "USBMedia";
	public static final String ISO_MEDIA_NAME = "ISOMedia";
	public static final String IMAGE_REPOSITORY_NAME = "ImageRepository";
	public static final String AUTOMATIC_REPOSITORY_NAME = "AutomaticCollection";
	public static final String MANUAL_REPOSITORY_NAME = "ManualCollection";
	public static final String APPLICATION_NAME = "Application";
	public static final String IMAGE_SUFFIX = "image-suffix";
	public static final String TEMPLATE_SUFFIX = "template-suffix";
	public static final String TASK_SUFFIX = "task-suffix";
	public static final String PXE_MEDIA_SUFFIX = "pxe-suffix";
	public static final String USB_MEDIA_SUFFIX = "usb-suffix";
	public static final String ISO_MEDIA_SUFFIX = "iso-suffix";
	public static final String IMAGE_REPOSITORY_SUFFIX = "image-repo-suffix";
	public static final String AUTOMATIC_REPOSITORY_SUFFIX = "automatic-repo-suffix";
	public static final String MANUAL_REPOSITORY_SUFFIX = "manual-repo-suffix";
	public static final String APPLICATION_SUFFIX = "application-suffix";
	
	//Driver Collection Constants.
	public static final String DRIVER_COLLECTION_TYPE = "DRIVER_COLLECTION_TYPE";
	public static final int DRIVER_COLLECTION_TYPE_DC_AGENT = 1;
	public static final int DRIVER_COLLECTION_TYPE_IMAGE_CREATOR = 0;
	public static final int DRIVER_COLLECTION_REQUEST_SENT = 0;
	public static final int DRIVER_COLLECTION_RESPONSE_RECEIVED = 1;
	public static final String DC_RESOURCE_ID = "DC_RESOURCE_ID";
	public static final String DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE = "DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE";
	public static final String NO_CREDENTIAL_SPECIFIED = "NO_CREDENTIAL_SPECIFIED";
	
	// Remote Office
	
	public static final String REPLICATION_POLICY_ID = "ReplicationPolicyID";
	public static final String ONDEMAND_IMAGE_REP_VER = "OndemandImageReplicationVersion";
	public static final String SCHEDULED_IMAGE_REP_VER = "ScheduledImageReplicationVersion";
	public static final String PXE_PUBLISH_VER = "PXEPublishVersion";
	public static final String RO_REPOSITORY_VER = "RORepositoryVersion";
	public static final String REPLICATION_POLICY_VER = "ReplicationPolicyVersion";
	public static final String PXE_MEDIA_ZIP_PATH = "PXEMediaZipPath";
	public static final String WS_RECONNECTION_INTERVAL = "WSReconnectionInterval";
	public static final String IMAGE_VALIDATION_INTERVAL = "ImageValidationInterval";
	public static final String PXE_VALIDATION_INTERVAL = "PXEValidationInterval";
	public static final String IMAGE_REPO_INFO = "ImageRepositoryInfo";
	public static final String DRIVER_REPO_INFO = "DriverRepositoryInfo";
	public static final String IMAGE_REPLICATION_DETAILS = "ImageReplicationDetails";
	
	/**
	 * The log cleanup keys carry their units in their names: days, MB, and timestamps.
	 */
	public static final String ENABLE_OSD_LOG_CLEANUP = "ENABLE_OSD_LOG_CLEANUP";
	public static final String SUCCESS_LOG_TIMEOUT_IN_DAYS = "SUCCESS_LOG_TIMEOUT_IN_DAYS";
	public static final String FAILURE_LOG_TIMEOUT_IN_DAYS = "FAILURE_LOG_TIMEOUT_IN_DAYS";
	public static final String SCAN_DELETE_LOG_TIMEOUT_IN_DAYS = "SCAN_DELETE_LOG_TIMEOUT_IN_DAYS";
	public static final String LOG_SIZE_PER_RESOURCE_IN_MB = "LOG_SIZE_PER_RESOURCE_IN_MB";
	public static final String LAST_LOG_DELETION_TIME = "LAST_LOG_DELETION_TIME";
	public static final String LAST_LOG_SCAN_DELETE_TIME = "LAST_LOG_SCAN_DELETE_TIME";
	
	/**
	 * 86400000 equals ONE_DAY_LONG. 1048576 is 1024 × 1024.
	 */
	public static final long ONE_DAY_IN_MILLI_SECONDS = 86400000L;
	public static final long ONE_MEGA_BYTE_VALUE = 1048576L;
	
	//Default time intervals in milli-seconds
	public static final long WS_RECONNECTION_INTERVAL_VAL = 600000L;
	public static final long IMAGE_VALIDATION_INTERVAL_VAL = 3600000L;
	public static final long PXE_VALIDATION_INTERVAL_VAL = 3600000L;
	
	/**
	 * The remote office task types run 1 to 11, each used once.
	 */
	public static final int RO_DS_INSTALLATION_TASK = 1;
	public static final int RO_DS_UNINSTALLATION_TASK = 2;
	public static final int RO_REPOSITORY_VALIDATION_TASK = 3;
	public static final int RO_PXE_SERVER_INSTALLATION_TASK = 4;
	public static final int RO_PXE_SERVER_UNINSTALLATION_TASK = 5;
	public static final int RO_PXE_SERVER_LIVE_STATUS_TASK = 6;
	public static final int RO_PXE_MEDIA_PUBLISH_TASK = 7;
	public static final int RO_IMAGE_REPLICATION_TASK = 8;
	public static final int RO_POST_IMAGE_REPLICATION_TASK = 9;
	public static final int RO_IMAGE_DELETE_TASK = 10;
	public static final int RO_IMAGE_VALIDATION_TASK = 11;

	/**
	 * PXE publish states run -1 not published, 0 failed, 1 published, 2 in progress and 3 creating
	 * zip.
	 */
	public static final int RO_PXE_MEDIA_NOT_PUBLISHED = -1;
	public static final int RO_PXE_MEDIA_PUBLISH_FAILED = 0;
	public static final int RO_PXE_MEDIA_PUBLISHED = 1;
	public static final int RO_PXE_MEDIA_PUBLISH_IN_PROGESS = 2;
	public static final int RO_PXE_MEDIA_CREATING_ZIP = 3;
	
	/**
	 * Remote office statuses run 0 to 5, with RO_STATUS_STARTED placed last at 5.
	 */
	public static final int RO_STATUS_FAILED = 0;
	public static final int RO_STATUS_SUCCESS = 1;
	public static final int RO_STATUS_INPROGRESS = 2;
	public static final int RO_STATUS_STOPPED = 3;
	public static final int RO_STATUS_PAUSED = 4;
	public static final int RO_STATUS_STARTED = 5;
	
	/**
	 * The replication task actions run 1 to 8. The first four follow the start, stop, pause and
	 * resume order of the request types.
	 */
	public static final int RO_IMAGE_REPLICATION_START_TASK = 1;
	public static final int RO_IMAGE_REPLICATION_STOP_TASK = 2;
	public static final int RO_IMAGE_REPLICATION_PAUSE_TASK = 3;
	public static final int RO_IMAGE_REPLICATION_RESUME_TASK = 4;
	public static final int RO_IMAGE_REPLICATION_INPROGRESS_TASK = 5;
	public static final int RO_IMAGE_REPLICATION_FORCE_START_TASK = 6;
	public static final int RO_IMAGE_REPLICATION_DELETE_IMAGE_TASK = 7;
	public static final int RO_IMAGE_REPLICATION_DELETE_METADATA_TASK = 8;
	
	public static final String OSD_LOGGER = "OSDLogger";
	public static final String BRANCH_OFFICE_DETAILS = "BranchOfficeDetails";
	public static final String BRANCH_OFFICE_PROXY_DETAILS = "BranchOffProxyDetails";
	public static final String REPLICATION_POLICY_DETAILS = "ReplicationPolicyDetails";
	
	/**
	 * Replication statuses run -3 to 7 without gaps. FAILED 0 and SUCCESS 1 match RO_STATUS_FAILED
	 * and RO_STATUS_SUCCESS.
	 */
	public static final int IMAGE_REPLICATION_RESTART_REQUIRED = -3;
	public static final int IMAGE_REPLICATION_DELETED = -2;	
	public static final int IMAGE_REPLICATION_NOT_STARTED = -1;
	public static final int IMAGE_REPLICATION_FAILED = 0;
	public static final int IMAGE_REPLICATION_SUCCESS = 1;	
	public static final int IMAGE_REPLICATION_INPROGRESS = 2;
	public static final int IMAGE_REPLICATION_STOPPED = 3;
	public static final int IMAGE_REPLICATION_PAUSED = 4;
	public static final int IMAGE_REPLICATION_STOPPING = 5;
	public static final int IMAGE_REPLICATION_PAUSING = 6;
	public static final int IMAGE_REPLICATION_RESUMING = 7;
	
	/**
	 * The zip validation scopes are 1 for all products and 2 for this one.
	 */
	public static final int ALL_PRODUCT_ZIP_VALIDATION = 1;
	public static final int OSD_PRODUCT_ZIP_VALIDATION = 2;
	
	public static final int DS_YET_TO_INSTALL = -1;
	
	/**
	 * FALSE is the lowercase text "false". String.equals with it does not match "False" or
	 * "FALSE".
	 */
	public static final String FALSE = "false";
	public static final int LOCAL_OFFICE = 1;
	
	public static final String DRIVER_REPLICATION = "DriverReplicationTimestamp";
	
	public static final String REPLICATION_SETTINGS_FILE = "replicationSettings.conf";
	
	//directory browsing constants
	public static final String ALIAS_STRUCTURE_KEY = "apache.httpd.alias_structure";
	public static final String ALIAS_STRUCTURE_REPLACE_STRING = "apache.httpd.alias_replace_string";
	public static final String DIRECTORY_STRUCTURE_KEY = "apache.httpd.directory_listing_structure";
	public static final String DIRECTORY_STRUCTURE_REPLACE_STRING = "apache.httpd.directory_listing_replace_string";
	public static final String LOCATION_STRUCTURE_KEY = "nginx.http.location_listing_structure";
	public static final String LOCATION_STRUCTURE_REPLACE_STRING = "nginx.http.location_listing_replace_string";
	
	public static final String OSD_RO_DRIVER_REPLICATION_STATUS = "OSDRODriverReplicationStatus";
	public static final String OSD_RO_DRIVER_SCAN_DETAILS = "OSDRODriverScanDetails";
	
	/**
	 * The replication status task kinds are 1 for drivers and 2 for zip files.
	 */
	public static final int TASK_DRIVER_REPLICATION_STATUS = 1;
	public static final int TASK_ZIP_FILE_REPLICATION_STATUS = 2;

	/**
	 * These upper-case keys describe replication segments, errors and driver zips. CURRENT_SEGMENT
	 * and TOTAL_SEGMENT are separate keys.
	 */
	public static final String REMOTE_OFFICE_ID = "REMOTE_OFFICE_ID";
	public static final String BRANCH_OFFICE_ID = "BRANCH_OFFICE_ID";
	public static final String CURRENT_SEGMENT = "CURRENT_SEGMENT";
	public static final String TOTAL_SEGMENT = "TOTAL_SEGMENT";
	public static final String OSD_STATUS_MSG = "OSD_STATUS_MSG";
	public static final String SYSTEM_ERROR_CODE = "SYSTEM_ERROR_CODE";
	public static final String INTERNAL_ERROR_CODE = "INTERNAL_ERROR_CODE";
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String ACTUAL_TOTAL_SIZE = "ACTUAL_TOTAL_SIZE";
	public static final String DRIVER_ZIP_DETAILS = "DRIVER_ZIP_DETAILS";
	public static final String DRIVERS_FOLDER_LIST = "DRIVERS_FOLDER_LIST";
	public static final String CREATED_TIME = "CREATED_TIME";
	public static final String SIZE = "SIZE";
	public static final String DRIVER_ID = "DRIVER_ID";
	public static final String ZIP_URL = "ZIP_URL";
	public static final String ZIP_NAME = "ZIP_NAME";
	public static final String DESTINATION_DRIVER_PATH = "DESTINATION_DRIVER_PATH";
	
	/**
	 * These zip and folder keys are camelCase, while PRE_INSTALLED_DRIVER_LIST and the keys after
	 * it are upper-case.
	 */
	public static final String FOLDER_SIZE = "folderSize";
	public static final String ZIP_FILE_SIZE = "zipFileSize";
	public static final String ZIP_FILE_NAME = "zipFileName";
	public static final String ZIP_FILE_DETAILS = "zipFileDetails";
	public static final String HTTP_REPOSITORY_PATH = "httpRepositoryPath";
	public static final String PRE_INSTALLED_DRIVER_LIST = "PRE_INSTALLED_DRIVER_LIST";
	public static final String DRIVER_DATE_UPDATE = "DRIVER_DATE";
	public static final String COUNT = "COUNT";
	public static final String IMAGE_COUNT = "IMAGE_COUNT";
	
	public static final int IN_ACTIVE_DEPLOYMENT_TEMPLATES = 2;
	/**
	 * This is the only field set by a method call. It is filled from ApiFactoryProvider during
	 * class initialization, which runs on first access to any field that is not a compile-time
	 * constant. If that call throws, the class fails to initialize, and every later access to such
	 * fields fails too.
	 */
	public static final String DC_SYSTEM_USER = ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName();
	
	public static final String AUTOMATIC_DRIVER_COLLECTION = "AUTOMATIC_DRIVER_COLLECTION";
	
	/*Port 69 is blocked Or not Blocked */
	public static final int PXE_PORT_69_BLOCKED = 6;
	
	
}
