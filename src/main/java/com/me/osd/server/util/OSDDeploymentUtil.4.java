package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.admin.OSDShareRepository;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil {
	public static String userType = "USER_TYPE";
	public static String imageUser = "imageUser";
	public static String domainUser = "domainUser";
	public static String localUser = "localUser";

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public DataObject getSettingsUserAccounts(Long macAddressId) {
		try {
			SelectQuery selectUserQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
			selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, 1));
			selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, 1));
			selectUserQuery.addJoin(new Join("MacToUserMapping", "DeploymentUsers", new String[] { "DEPLOYMENT_USER_ID" }, new String[] { "DEPLOYMENT_USER_ID" }, 1));
			selectUserQuery.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[] { "DOMAIN_USER_ACCOUNT_ID" }, new String[] { "DOMAIN_USER_ACCOUNT_ID" }, 1));
			selectUserQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, 0, false));
			selectUserQuery.addSelectColumn(new Column(null, "*"));

			DataObject dataObject = OSDUtil.getInstance().getPersistence().get(selectUserQuery);

			if ((dataObject == null) || (dataObject.isEmpty())) {
				return null;
			}
			return dataObject;
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "EXception in getSettingsUserAccounts:", e);
		}
		return null;
	}

	public JSONArray getPackagesForTemplate(DataObject postDeploymentDO, int packageType) throws Exception {
		JSONObject packageObj = new JSONObject();

		JSONArray packageInstances = new JSONArray();
		try {
			Iterator<Row> packageItr = postDeploymentDO.getRows("PackageToTemplateMapping");

			DataObject serverInfoDO = OSDUtil.getInstance().getPersistence().get("OSDServerInfo", (Criteria) null);
			Row r = serverInfoDO.getFirstRow("OSDServerInfo");

			String baseURL = "http://" + r.get("SERVER_MAC_NAME") + ":" + r.get("SERVER_PORT");

			String baseDirectory = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
			while (packageItr.hasNext()) {
				Row mapRow = packageItr.next();
				Long packageId = Long.parseLong(mapRow.get("PACKAGE_ID").toString());

				packageObj = new JSONObject();
				JSONObject eachPackage = new JSONObject();

				eachPackage.put("PACKAGE_ID", packageId);
				DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, 0));

				if ((packageDO == null) || (packageDO.isEmpty())) {
					continue;
				}

				Row packageRow = packageDO.getRow("OSDPackage");
				String packageName = packageRow.get("PACKAGE_NAME").toString();
				eachPackage.put("PACKAGE_NAME", packageName);
				eachPackage.put("PACKAGE_TYPE", packageRow.get("PACKAGE_TYPE"));
				eachPackage.put("INSTALL_COMMAND", packageRow.get("INSTALL_CMD").toString().trim());
				eachPackage.put("BASE_URL", baseURL);

				Iterator<Row> fileRows = OSDPackage.getInstance().getIncludedFilesForPackage(packageId).getRows("OSDPackageSourceURL");
				JSONArray filesIncluded = new JSONArray();
				while (fileRows.hasNext()) {
					try {
						Row fileRow = fileRows.next();
						filesIncluded.put(fileRow.get("URL").toString().replaceAll("\\\\", "/"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				eachPackage.put("INSTALL_FILES", filesIncluded);

				String path = (baseDirectory + "\\" + packageRow.get("PACKAGE_PATH").toString());

				File inputFile = new File(path);
				eachPackage.put("PACKAGE_SIZE", OSDUtil.getInstance().folderSize(inputFile));

				// -1 accepts packages of every type
				if (packageType == eachPackage.getInt("PACKAGE_TYPE") || packageType == -1) {
					osdLogger.log(Level.INFO, "found match:" + packageType + " check type:" + eachPackage.get("PACKAGE_TYPE"));
					packageObj.put("Packages", eachPackage);
					packageInstances.put(packageObj);
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return packageInstances;
	}

	public JSONObject getDriverSettingsForTemplate(DataObject postDeploymentDO) throws Exception {
		try {
			JSONObject driverSettingsObj = new JSONObject();
			JSONObject driverObj;
			Row shareRepositoryRow;
			JSONObject storageDetails;
			JSONArray driverDetails = new JSONArray();
			String computerName;
			Iterator<Row> driversIte = postDeploymentDO.getRows("DriverRepository");

			while (driversIte.hasNext()) {
				Row driverRow = (Row) driversIte.next();
				int storageType = ((Integer) driverRow.get("STORAGE_TYPE")).intValue();
				driverObj = new JSONObject();
				storageDetails = new JSONObject();
				storageDetails.put("STORAGE_TYPE", storageType);
				if (storageType == 2) {
					storageDetails.put("SAVE_LOCATION", driverRow.get("PATH"));
				} else if (storageType == 1) {
					Long shareRepositoryID = (Long) driverRow.get("SHARE_REPOSITORY_ID");
					shareRepositoryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getRow("ShareRepository");
					String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();

					Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");

					storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
					storageDetails.put("SAVE_LOCATION", saveLocation);
					storageDetails.put("FILE_NAME", "");

					String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
					Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);

					DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
					computerName = "";
					if (saveLocation.indexOf("\\", 2) == -1) {
						computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
					} else {
						computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
					}

					storageDetails.put("ID", credentialID);
					storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
					storageDetails.put("COMPUTER_NAME", computerName);
					storageDetails.put("NAME", credentialDetails[0]);
					storageDetails.put("DESCRIPTION", credentialDetails[1]);
					storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
				}
				driverObj.put("STORAGE_DETAILS", storageDetails);
				driverDetails.put(driverObj);
			}
			driverSettingsObj.put("Drivers", driverDetails);

			return driverSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDriverSettingsForTemplate", e);
			throw e;
		}
	}

	public void addOrModifyTemplate(String templateJSONStr, Long loginId, String loginName, boolean modify) throws Exception {
		try {
			Hashtable<String, Object> templateJSONHash = JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(templateJSONStr), new Hashtable<>());

			DataObject templateDO = OSDUtil.getInstance().getPersistence().constructDataObject();

			Row templateVersionRow = null;
			DataObject templateVersionDO = null;
			DataObject taskDO = null;
			if (!(modify)) {
				templateVersionRow = new Row("DeploymentTemplateVersion");
				templateVersionRow.set("CURRENT_VERSION", Integer.valueOf(1));
				templateDO.addRow(templateVersionRow);
			} else {
				Long templateID = Long.valueOf(templateJSONHash.get("TEMPLATE_ID").toString());
				templateVersionDO = getTemplateVersionDO(templateID);
				templateVersionDO.set("DeploymentTemplate", "STATUS", Integer.valueOf(2));

				templateVersionRow = templateVersionDO.getFirstRow("DeploymentTemplateVersion");
				templateVersionRow.set("CURRENT_VERSION", Integer.valueOf(((Integer) templateVersionRow.get("CURRENT_VERSION")).intValue() + 1));
				templateVersionDO.updateRow(templateVersionRow);

				taskDO = OSDTaskConfigUtil.getInstance().getTaskInfoDetails(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, 0));
			}

			Row templateRow = new Row("DeploymentTemplate");
			templateRow.set("UNIQUE_TEMPLATE_ID", templateVersionRow.get("UNIQUE_TEMPLATE_ID"));
			templateRow.set("VERSION", templateVersionRow.get("CURRENT_VERSION"));

			templateRow.set("TEMPLATE_NAME", templateJSONHash.get("TEMPLATE_NAME"));
			templateRow.set("IMAGE_ID", templateJSONHash.get("IMAGE_ID"));
			templateRow.set("TARGET_DISK", templateJSONHash.get("TARGET_DISK"));
			templateRow.set("DEPLOYMENT_TYPE", templateJSONHash.get("IS_DISK_ERASE"));

			String diskAdjustment = templateJSONHash.get("DISK_ADJUSTMENT").toString();
			if (diskAdjustment.equalsIgnoreCase(I18N.getMsg("osd.common.ENABLE", new Object[0])))
				templateRow.set("TARGET_DISK_ADJUSTMENT", Boolean.valueOf(true));
			else if (diskAdjustment.equalsIgnoreCase(I18N.getMsg("osd.common.DISABLE", new Object[0]))) {
				templateRow.set("TARGET_DISK_ADJUSTMENT", Boolean.valueOf(false));
			}
			templateRow.set("CREATED_BY", loginId);
			templateRow.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
			templateRow.set("LAST_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));

			templateRow.set("STATUS", Integer.valueOf(1));

			List partitionIDArray = (ArrayList) templateJSONHash.get("PARTITION_ID");
			for (Iterator localIterator = partitionIDArray.iterator(); localIterator.hasNext();) {
				Object partitionID = localIterator.next();
				Hashtable partitionHash = (Hashtable) partitionID;
				Row partitionsRow = new Row("DeploymentPartitions");
				partitionsRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
				partitionsRow.set("PARTITION_ID", partitionHash.get("PARTITION_ID"));
				templateDO.addRow(partitionsRow);

				if (templateJSONHash.get("IS_DISK_ERASE").toString().equals("0")) {
					Row partitionSettingsRow = new Row("PartitionSettings");
					partitionSettingsRow.set("DEPLOYMENT_PARTITION_ID", partitionsRow.get("DEPLOYMENT_PARTITION_ID"));
					partitionSettingsRow.set("PARTITION_TYPE", partitionHash.get("PARTITION_DEPLOY_METHOD"));
					partitionSettingsRow.set("TARGET_PARTITION_NUMBER", partitionHash.get("PARTITION_REPLACE_NUMBER"));

					templateDO.addRow(partitionSettingsRow);
				}
			}

			Row postDeploymentRow = new Row("PostDeploymentActions");
			postDeploymentRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
			postDeploymentRow.set("COMPUTER_SETTING_OVERRIDE", "true".equals(String.valueOf(templateJSONHash.get("retainTemplateSetting"))) ? Integer.valueOf(0) : Integer.valueOf(1));

			String machineAction = templateJSONHash.get("MACHINE_ACTION").toString();
			if (machineAction.equalsIgnoreCase(I18N.getMsg("osd.common.SHUTDOWN", new Object[0])))
				postDeploymentRow.set("MACHINE_ACTION", Integer.valueOf(1));
			else if (machineAction.equalsIgnoreCase(I18N.getMsg("osd.common.RESTART", new Object[0]))) {
				postDeploymentRow.set("MACHINE_ACTION", Integer.valueOf(2));
			}

			int sidChange = Integer.parseInt(templateJSONHash.get("SID_ACTION").toString());
			postDeploymentRow.set("SID_ACTION", Integer.valueOf(sidChange));

			if (templateJSONHash.containsKey("SET_SID")) {
				postDeploymentRow.set("SET_SID", templateJSONHash.get("SET_SID"));
			}
			templateDO.addRow(postDeploymentRow);

			if ((templateJSONHash.containsKey("SET_COMPUTER_NAME")) || (templateJSONHash.containsKey("SET_DOMAIN_ID"))) {
				Row targetComputerRow = new Row("TargetComputerDetails");
				targetComputerRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
				if (templateJSONHash.get("SET_COMPUTER_NAME") != null) {
					targetComputerRow.set("SET_COMPUTER_NAME", templateJSONHash.get("SET_COMPUTER_NAME"));
					targetComputerRow.set("COMPUTER_FULL_NAME", templateJSONHash.get("SET_COMPUTER_NAME"));
				}

				if (templateJSONHash.get("SET_DOMAIN_ID") != null) {
					targetComputerRow.set("SET_DOMAIN_ID", templateJSONHash.get("SET_DOMAIN_ID"));
				}

				if (templateJSONHash.get("SET_CREDENTIAL_ID") != null) {
					targetComputerRow.set("SET_CREDENTIAL_ID", templateJSONHash.get("SET_CREDENTIAL_ID"));
				}

				if (templateJSONHash.get("SET_OU_ID") != null) {
					// value is "label@@@distinguishedName", "--" meaning no OU
					String ouDetails = URLDecoder.decode(templateJSONHash.get("SET_OU_ID").toString(), "UTF-8");
					String ouLabel = ouDetails.split("@@@")[0];
					String ouValue = ouDetails.split("@@@")[1];

					if (!(ouValue.equals("--"))) {
						Row ouRow = new Row("DomainOU");
						ouRow.set("OU_LABEL_NAME", ouLabel);
						ouRow.set("OU_DISTINGUISHED_NAME", ouValue);
						templateDO.addRow(ouRow);

						Row ouMappingRow = new Row("DomainOUToTemplateMapping");
						ouMappingRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						ouMappingRow.set("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID"));
						templateDO.addRow(ouMappingRow);
					}
				}

				templateDO.addRow(targetComputerRow);
			}
			if (templateJSONHash.containsKey("SET_COMPUTER_NAME")) {
				Row machineDynamicNameRow = new Row("DynamicMachinePattern");
				machineDynamicNameRow.set("MACHINE_PATTERN_NAME", templateJSONHash.get("SET_COMPUTER_NAME").toString());
				machineDynamicNameRow.set("LAST_MACHINE_NAME", "");
				machineDynamicNameRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
				templateDO.addRow(machineDynamicNameRow);
			}

			if (templateJSONHash.containsKey("DeploymentUsers")) {
				List userArray = (ArrayList) templateJSONHash.get("DeploymentUsers");
				for (Object userObj : userArray) {
					Hashtable<String, Object> userHash = (Hashtable) userObj;

					String userType = (String) userHash.get(OSDDeploymentUtil.userType);

					if (userType.equals(localUser)) {
						Row userRow = new Row("UsersToTemplateMapping");
						userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						userRow.set("DEPLOYMENT_USER_ID", userHash.get("DEPLOYMENT_USER_ID"));
						templateDO.addRow(userRow);
					} else if (userType.equals(domainUser)) {
						Long domainUserAccountID = getInstance().addDomainUserAccount(userHash, Long.parseLong(templateJSONHash.get("SET_DOMAIN_ID").toString()));
						Row userRow = new Row("DomainUsersToTemplateMapping");
						userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						userRow.set("DOMAIN_USER_ACCOUNT_ID", domainUserAccountID);
						templateDO.addRow(userRow);
					} else if (userType.equals(imageUser)) {
						templateRow.set("DELETE_EXISITING_USERS", userHash.get("DELETE_IMAGE_USERS"));
					}

				}

			}

			if (Boolean.valueOf(templateJSONHash.get("POST_DEPLOYMENT_DISABLE").toString()).booleanValue()) {
				templateRow.set("DELETE_EXISITING_USERS", Boolean.valueOf(true));
			}

			templateDO.addRow(templateRow);

			if (templateJSONHash.containsKey("OSDPackage")) {
				List<Hashtable> pacakageArray = (ArrayList) templateJSONHash.get("OSDPackage");

				for (Hashtable packageIdHash : pacakageArray) {
					Set packageID = packageIdHash.keySet();

					for (Object packageId : packageID) {
						// keys look like "<prefix>_<packageId>"
						Row userRow = new Row("PackageToTemplateMapping");
						userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						userRow.set("PACKAGE_ID", Long.valueOf(Long.parseLong(packageId.toString().split("_")[1])));
						templateDO.addRow(userRow);
					}
				}
			}

			if (templateJSONHash.containsKey("DRIVER_REPOSITORY_ID")) {
				List driverIDArray = (ArrayList) templateJSONHash.get("DRIVER_REPOSITORY_ID");
				for (Object driverID : driverIDArray) {
					Hashtable driverHash = (Hashtable) driverID;
					Row driversRow = new Row("DeploymentDrivers");
					driversRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
					driversRow.set("DRIVER_REPOSITORY_ID", driverHash.get("DRIVER_REPOSITORY_ID"));
					templateDO.addRow(driversRow);
				}
			}
			if (modify) {
				OSDUtil.getInstance().getPersistence().update(templateVersionDO);
			}

			OSDUtil.getInstance().getPersistence().add(templateDO);
			if (modify) {
				if (!(taskDO.isEmpty())) {
					taskDO.set("OSDDeploymentTaskInfo", "TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));

					OSDUtil.getInstance().getPersistence().update(taskDO);
				}

			}

			DataObject imageNameDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), templateJSONHash.get("IMAGE_ID"), 0));
			String imageName = imageNameDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();

			String i18nKey = (modify) ? "osd.deployment.template.TEMPLATE_MODIFIED_EVENT" : "osd.deployment.template.TEMPLATE_CREATED_EVENT";

			Object i18nArgs = templateJSONHash.get("TEMPLATE_NAME") + "@@@" + imageName;

			int eventCode = (modify) ? 10030 : 10006;
			DCEventLogUtil.getInstance().addEvent(eventCode, loginName, null, i18nKey, i18nArgs, false);

			Boolean partitionDep = templateJSONHash.get("IS_DISK_ERASE").toString().equals("1") ? Boolean.TRUE : Boolean.FALSE;
			OSDMETrackUtil.getInstance().invokeTemplateCreationMETrackListener(modify, sidChange, partitionDep.booleanValue());
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while adding Template details", e);
			throw e;
		}
	}


}
