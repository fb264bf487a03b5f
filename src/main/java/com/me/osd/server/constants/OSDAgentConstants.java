/*
 * Holds compile-time constants for the OS deployment agent. These are installer and helper file
 * names, grouped Windows error codes, string keys for properties and status values, and small
 * integer codes for tasks, name resolution, install routes, install states, result codes and agent
 * types. Nothing here has behaviour or mutable state of its own. Every String and int field is a
 * literal, so it is inlined into callers at compile time, and a changed value only reaches classes
 * that are recompiled. The same number, such as 1, appears in several groups, so a value alone
 * does not say which group it belongs to.
 */
package com.me.osd.server.constants;

public class OSDAgentConstants {

  public static final String AGENT = "agent";
  public static final String AGENT_PRODUCT_NAME = "Acme OSDeployer - Image creator";
  public static final String AGENT_MANUFACTURER_NAME = "AcmeCorp";
  /**
   * Installer package (.msi) and transform (.mst) names come in pairs. The agent has three
   * alternative transforms next to its default one: offline, DC and the plain name.
   */
  public static final String DS_MSI_NAME = "DCDistributionServer.msi";
  public static final String DS_MST_NAME = "DCDistributionServer.mst";
  public static final String AGENT_MSI_NAME = "OSDAgentSetup.msi";
  public static final String AGENT_MST_NAME = "OSDAgentSetup.mst";
  public static final String AGENT_MST_NAME_OFFLINE = "OSDAgentSetup_offline.mst";
  public static final String AGENT_MST_NAME_DC = "OSDAgentSetup_DC.mst";
  public static final String AGENT_INSTALLER_SETUP_EXE_NAME = "OSManagerInstallerSetup.exe";
  public static final String AGENT_IMAGE_REPLICATION_EXE_NAME = "ImageReplicator.exe";
  public static final String OS_MANAGER_DEPENDS_DLL_NAME = "OSManagerDepends.dll";
  public static final String SEVEN_ZIP_EXE_NAME = "7za.exe";
  public static final String AGENT_32_BIT = "32bit";
  public static final String AGENT_64_BIT = "64bit";
  public static final String AGENT_ERROR_FILE_NAME = "Report.json";
  public static final String IMAGE_CREATOR_ZIP_FILE_NAME = "OSDImageCreator";
  public static final String AGNT_EXE_NAME = "Manage.exe";

  /**
   * These are declared as Integer[] rather than int[], so Arrays.asList gives a List<Integer>
   * whose contains works on boxed codes. An int[] would instead become a one-element list holding
   * the array.
   */
  public static final Integer[] NETWORK_ERROR_CODES =
  {
    53, 67, 1203, 60005, 60007
  };

  /**
   * No value appears both here and in NETWORK_ERROR_CODES, so a code falls into at most one of the
   * two groups. PROCESS_ALREADY_USED_ERROR_CODE (32) is in neither.
   */
  public static final Integer[] CREDENTIAL_ERROR_CODES =
  {
    5, 86, 1326, 1330, 60009
  };
  public static final int PROCESS_ALREADY_USED_ERROR_CODE = 32;

  /**
   * From here on each key's text is its own field name unless noted otherwise, so a key can be
   * searched for by either.
   */
  public static final String SERVERNAME = "SERVERNAME";
  public static final String SERVERIPADDRESS = "SERVERIPADDRESS";
  public static final String SERVERPORT = "SERVERPORT";
  public static final String SERVERFLATNAME = "SERVERFLATNAME";
  public static final String SERVERSECUREPORT = "SERVERSECUREPORT";
  public static final String WSPORT = "WSPORT";
  public static final String WSSPORT = "WSSPORT";
  public static final String SERVERINSTALLTIME = "SERVERINSTALLTIME";
  public static final String SERVERPROTOCOL = "SERVERPROTOCOL";
  public static final String AGENTVERSION = "AGENTVERSION";
  /**
   * These three are standard Windows Installer property names. Those names are case-sensitive, so
   * the values keep their mixed case even though the field names are upper case.
   */
  public static final String PRODUCTNAME = "ProductName";
  public static final String MANUFACTURER = "Manufacturer";
  public static final String PRODUCTVERSION = "ProductVersion";
  public static final String ENABLEREMOTEOFFICEMGMT = "ENABLEREMOTEOFFICEMGMT";
  public static final String REMOTEOFFICEID = "REMOTEOFFICEID";
  public static final String REMOTEOFFICENAME = "REMOTEOFFICENAME";
  public static final String ENABLEPROXY = "ENABLEPROXY";
  /**
   * ALLUSERS and MSIRESTARTMANAGERCONTROL are also standard Windows Installer property names and
   * must keep this exact spelling.
   */
  public static final String ALLUSERS = "ALLUSERS";
  public static final String ENABLESILENT = "ENABLESILENT";
  public static final String MSPNAME = "MSPNAME";
  public static final String CUSTOMERNAME = "CUSTOMERNAME";
  public static final String CUSTOMERID = "CUSTOMERID";
  public static final String MSIRESTARTMANAGERCONTROL = "MSIRESTARTMANAGERCONTROL";
  public static final String ISWSCLIENTCONNECTED = "ISWSCLIENTCONNECTED";
  public static final String WSPOLLTIME = "WSPOLLTIME";
  public static final String WSTIMEOUT = "WSTIMEOUT";
  public static final String AGENT_AVAILABLE = "AGENT_AVAILABLE";
  public static final String IMAGE_NAME_AVAILABLE = "IMAGE_NAME_AVAILABLE";
  public static final String IMAGE_INPROGRESS = "IMAGE_INPROGRESS";
  public static final String AGENT_INSTALLATION_STATUS = "AGENT_INSTALLATION_STATUS";
  public static final String AGENT_INSTALLATION_CODE = "AGENT_INSTALLATION_CODE";
  public static final String AGENT_INSTALLATION_REMARKS = "AGENT_INSTALLATION_REMARKS";
  public static final String AGENT_INSTALLATION_JSON_RECEIVED = "AGENT_INSTALLATION_JSON_RECEIVED";
  public static final String VALIDATE_AGENT_JSON_RECEIVED = "VALIDATE_AGENT_JSON_RECEIVED";
  public static final String DOWNLOAD_AGENT_JSON_RECEIVED = "DOWNLOAD_AGENT_JSON_RECEIVED";
  public static final String VALIDATE_AGENT_SUCCESS = "VALIDATE_AGENT_SUCCESS";
  public static final String INSTALL_AGENT = "INSTALL_AGENT";
  public static final String SEND_DISK_REQUEST = "SEND_DISK_REQUEST";
  public static final String VALIDATE_AGENT_MESSAGE = "VALIDATE_AGENT_MESSAGE";
  public static final String UNINSTALL_AGENT_JSON_RECEIVED = "UNINSTALL_AGENT_JSON_RECEIVED";
  public static final String UNINSTALL_AGENT_SUCCESS = "UNINSTALL_AGENT_SUCCESS";
  public static final String UNINSTALL_AGENT_MESSAGE = "UNINSTALL_AGENT_MESSAGE";
  /**
   * The SYSTEM and INTERNAL error keys each come with a matching module key and line-number key,
   * but OSD_ERROR_CODE has no module or line key of its own.
   */
  public static final String OSD_ERROR_CODE = "OSD_ERROR_CODE";
  public static final String SYSTEM_ERROR_CODE = "SYSTEM_ERROR_CODE";
  public static final String INTERNAL_ERROR_CODE = "INTERNAL_ERROR_CODE";
  public static final String SYSTEM_MODULE = "SYSTEM_MODULE";
  public static final String SYSTEM_LINE_NUM = "SYSTEM_LINE_NUM";
  public static final String INTERNAL_MODULE = "INTERNAL_MODULE";
  public static final String INTERNAL_LINE_NUM = "INTERNAL_LINE_NUM";
  public static final String FILE_ACCESS_TYPE = "FILE_ACCESS_TYPE";
  public static final String REQ_TYPE = "REQ_TYPE";
  public static final String OSD_TASK_ID = "OSD_TASK_ID";
  /**
   * OSD_ERROR_MESSAGE and OSD_ERROR_MSG are separate keys with different text, so one cannot stand
   * in for the other.
   */
  public static final String OSD_ERROR_MESSAGE = "OSD_ERROR_MESSAGE";
  public static final String OSD_ERROR_MSG = "OSD_ERROR_MSG";
  public static final String OSD_ERROR_IMG = "OSD_ERROR_IMG";
  public static final String AGENT_ERROR_JSON_WRITTEN = "AGENT_ERROR_JSON_WRITTEN";
  public static final String AGENT_ERROR_JSON_MESSAGE = "AGENT_ERROR_JSON_MESSAGE";
  public static final String COMPUTER_DETAILS_FROM_AGENT_STATUS = "COMPUTER_DETAILS_FROM_AGENT_STATUS";
  public static final String COMPUTER_DETAILS_FROM_AGENT_FAILED = "COMPUTER_DETAILS_FROM_AGENT_FAILED";
  public static final String COMPUTER_DETAILS_FROM_AGENT_REMARKS = "COMPUTER_DETAILS_FROM_AGENT_REMARKS";
  public static final String COMPUTER_DETAILS_FROM_AGENT_JSON = "COMPUTER_DETAILS_FROM_AGENT_JSON";
  /**
   * These two break the name-equals-value pattern: the keys are the literal texts
   * "AgentResourceState" and "STATE".
   */
  public static final String  AGENT_RESOURCE_STATE = "AgentResourceState";
  public static final String  AGENT_STATE= "STATE";
  /**
   * Value 11 lies outside the 1 to 5 range of the task codes below, so it cannot be mistaken for
   * one of them.
   */
  public static final int OSD_AGENT_INSTALLATION = 11;
  /**
   * Task kinds are numbered 1 to 5 with no repeats.
   */
  public static final int AGENT_INSTALLATION_TASK = 1;
  public static final int AGENT_UNINSTALLATION_TASK = 2;
  public static final int AGENT_VALIDATION_TASK = 3;
  public static final int AGENT_CONNECTION_TASK = 4;
  public static final int DC_AGENT_TASK = 5;
  /**
   * Each resolution code has a text constant below with the same name plus _TEXT. For example, -1
   * goes with "Not reachable by Name and DNS", 1 with "Resolved by Name" and 2 with "Resolved by
   * FQDN".
   */
  public static final int OSD_COMPUTER_NOT_RESOLVED = -1;//No I18N
  public static final int OSD_COMPUTER_RESOLVED_BY_NAME = 1;//No I18N
  public static final int OSD_COMPUTER_RESOLVED_BY_FQDN = 2;//No I18N
  public static final String OSD_COMPUTER_NOT_RESOLVED_TEXT = "Not reachable by Name and DNS";//No I18N
  public static final String OSD_COMPUTER_RESOLVED_BY_NAME_TEXT = "Resolved by Name";//No I18N
  public static final String OSD_COMPUTER_RESOLVED_BY_FQDN_TEXT = "Resolved by FQDN";//No I18N
  public static final String OSD_AGENT_INSTALL_STATUS = "OSD_AGENT_INSTALL_STATUS";
  public static final String OSD_AGENT_INSTALL_CODE = "OSD_AGENT_INSTALL_CODE";
  public static final String OSD_AGENT_INSTALL_REMARKS = "OSD_AGENT_INSTALL_REMARKS";
  public static final String OSD_AGENT_VALIDATE_STATUS = "OSD_AGENT_VALIDATE_STATUS";
  public static final String OSD_AGENT_VALIDATE_CODE = "OSD_AGENT_VALIDATE_CODE";
  public static final String OSD_AGENT_VALIDATE_REMARKS = "OSD_AGENT_VALIDATE_REMARKS";
  public static final String OSD_AGENT_COPY_STATUS = "OSD_AGENT_COPY_STATUS";
  public static final String OSD_AGENT_COPY_CODE = "OSD_AGENT_COPY_CODE";
  public static final String OSD_AGENT_COPY_REMARKS = "OSD_AGENT_COPY_REMARKS";
  public static final String OSD_AGENT_COPY_READ_KB = "OSD_AGENT_COPY_READ_KB";
  public static final String OSD_AGENT_TYPE = "OSD_AGENT_TYPE";
  public static final String SHOW_DOWNLOAD_IMAGE_CREATOR = "SHOW_DOWNLOAD_IMAGE_CREATOR";
  public static final String DOWNLOAD_IMAGE_CREATOR_MSG = "DOWNLOAD_IMAGE_CREATOR_MSG";
  /**
   * For codes 1 to 6, an odd code n is a plain route and n + 1 is its FQDN variant (1/2 name, 3/4
   * primary IP, 5/6 secondary IP). Web socket (7) and DC (8) have no FQDN pair.
   */
  public static final int AGENT_INSTALL_NAME = 1;//No I18N
  public static final int AGENT_INSTALL_NAME_FQDN = 2;//No I18N
  public static final int AGENT_INSTALL_PRIMARY_IP = 3;//No I18N
  public static final int AGENT_INSTALL_PRIMARY_IP_FQDN = 4;//No I18N
  public static final int AGENT_INSTALL_SECONDARY_IP = 5;//No I18N
  public static final int AGENT_INSTALL_SECONDARY_IP_FQDN = 6;//No I18N
  public static final int AGENT_INSTALL_WEB_SOCKET = 7;//No I18N
  public static final int AGENT_INSTALL_THROUGH_DC = 8;//No I18N
  /**
   * There are three install states, and only the unavailable one is negative.
   */
  public static final int OSD_AGENT_INSTALLED = 1;
  public static final int OSD_AGENT_UNINSTALLED = 0;
  public static final int OSD_AGENT_UNAVAILABLE = -1;
  
  /**
   * Result codes 80001 to 80007 run without gaps, so the next code in that series would be 80008.
   * 61001 stands apart from that series.
   */
  public static final int CONNECTION_NOT_ESTABLISHED_ERROR_CODE = 61001;
  public static final int NO_AGENT_FOUND_CODE = 80001;
  public static final int AGENT_UPDATE_SUCCESS_CODE = 80002;
  public static final int SAME_AGENT_INSTALLED_CODE = 80003;
  public static final int AGENT_UPGRADE_REQUIRED_CODE = 80004;
  public static final int WEBSOCKET_RETRY_CODE = 80005;
  public static final int WEBSOCKET_FAILED_CODE = 80006;
  public static final int TASK_INPROGRESS_CODE = 80007;
  /**
   * This is a mixed-case JSON key, and its exact text "ClientID" has to match.
   */
  public static final String JSON_CLIENT_ID_STRING = "ClientID";
  
  public static final String AGENT_METADATA_FILE_NAME = "agentDetails"; //No I18N
  public static final String AGENT_INSTALL_DATA_FILE_NAME = "agentInstallData"; //No I18N
  /**
   * The value "AGENTINSTALLSTATUS" differs from the field name, so searching stored data by the
   * field name will not find it.
   */
  public static final String AGENTINSTALLATIONTYPE = "AGENTINSTALLSTATUS"; //No I18N
  /**
   * The install types are compared as literal strings, and their text ("automatic", "download",
   * "dcAgent") is unrelated to the field names.
   */
  public static final String AGENT_INSTALL_TYPE_ONLINE = "automatic";
  public static final String AGENT_INSTALL_TYPE_OFFLINE = "download";
  public static final String AGENT_INSTALL_TYPE_DC = "dcAgent";

  /**
   * The combined type 3 equals AGENT_TYPE_IMAGE_CREATOR | AGENT_TYPE_DRIVER_COLLECTOR (1 | 2), so
   * changing either single value breaks that equality.
   */
  public static final int AGENT_TYPE_IMAGE_CREATOR = 1;
  public static final int AGENT_TYPE_DRIVER_COLLECTOR = 2;
  public static final int AGENT_TYPE_IMAGE_AND_DRIVER = 3;
}
