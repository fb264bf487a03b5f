package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.TaskTargetCsv;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MacDeploymentSettings {
    private static MacDeploymentSettings macSettings = null;
    private Logger osdlogger = Logger.getLogger("OSDLogger");

    public static synchronized MacDeploymentSettings getInstance() {
        if (macSettings == null) {
            macSettings = new MacDeploymentSettings();
        }
        return macSettings;
    }

    public void validateMacImport(List listOfValues) throws Exception {
        try {
            if (listOfValues == null || listOfValues.isEmpty()) {
                osdlogger.log(Level.INFO, "List is empty. Returning false.");
                throw new Exception("The CSV file is blank");
            } else {
                String[] firstRow = (String[])listOfValues.get(0);
                Hashtable indexHash = this.getColumnIndex(firstRow);
                if (indexHash == null) {
                    osdlogger.log(Level.INFO, "The CSV file was not in recommended format.  The header values are not present or is not as recommended");

                    for(int i = 0; i < firstRow.length; ++i) {
                        osdlogger.log(Level.INFO, "First Row Value (" + i + ") : " + firstRow[i]);
                    }

                    throw new Exception(I18N.getMsg("osd.task.target.HEADER_ERROR_MSG"));
                } else {
                    boolean validateRows = this.validateCSVRows(listOfValues, firstRow.length);
                    if (!validateRows) {
                        throw new Exception(I18N.getMsg("osd.task.target.DATA_MISMATCH"));
                    } else if (listOfValues.size() <= 1) {
                        osdlogger.log(Level.INFO, "CSV with only header added");
                        throw new Exception(I18N.getMsg("osd.task.target.NO_VALUES"));
                    } else {
                        int macAddressIndex = (Integer)indexHash.get("MAC_ADDRESS");
                        int computerNameIndex = -1;
                        osdlogger.log(Level.INFO, "firstRow:" + (indexHash.get("COMPUTER_NAME") != null));
                        if (indexHash.get("COMPUTER_NAME") != null) {
                            computerNameIndex = (Integer)indexHash.get("COMPUTER_NAME");
                        }

                        int serviceTagIndex = -1;
                        if (indexHash.get("SERVICE_TAG") != null) {
                            serviceTagIndex = (Integer)indexHash.get("SERVICE_TAG");
                        }

                        Iterator iterator = listOfValues.iterator();
                        int rowIndex = 0;
                        Hashtable<String, JSONObject> targetValues = new Hashtable();

                        while(iterator.hasNext()) {
                            String[] values = (String[])iterator.next();
                            if (rowIndex != 0) {
                                String macAddress = null;
                                int length = values.length;
                                if (length == 0 || length == 1 && (values[0] == null || "".equals(values[0].trim()))) {
                                    continue;
                                }

                                if (length > macAddressIndex) {
                                    macAddress = values[macAddressIndex];
                                    macAddress = macAddress.toUpperCase();
                                }

                                if (macAddress == null) {
                                    osdlogger.log(Level.INFO, "MAC Address is null. Cant add the details.  Proceeding to the next record");
                                    osdlogger.log(Level.INFO, "MAC Address : " + macAddress);
                                    continue;
                                }

                                boolean isMACRetired = OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress);
                                if (isMACRetired) {
                                    throw new Exception(I18N.getMsg("osd.task.target.MAC_ADDRESS_RETIRED"));
                                }

                                JSONObject targetDetails = new JSONObject();
                                if (macAddress == null || !TaskTargetCsv.getInstance().validateMAC(macAddress)) {
                                    throw new Exception(I18N.getMsg("osd.task.target.INVALID_MAC_ADDRESS"));
                                }

                                macAddress = macAddress.replaceAll("-", ":");
                                targetDetails.put("MAC_ADDRESS", macAddress);
                                Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress, OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
                                if (macAddressId != null) {
                                    targetDetails.put("MAC_ADDRESS_ID", macAddressId);
                                }

                                if (computerNameIndex != -1) {
                                    String computerName = values[computerNameIndex];
                                    if (computerName.length() > 15) {
                                        throw new Exception(I18N.getMsg("osd.task.target.COMPUTER_LENGTH"));
                                    }

                                    if (!this.validateComputerName(computerName)) {
                                        throw new Exception(I18N.getMsg("osd.task.target.INVALID_COMPUTER_NAME"));
                                    }

                                    targetDetails.put("COMPUTER_NAME", computerName);
                                }

                                if (serviceTagIndex != -1) {
                                    String serviceTag = values[serviceTagIndex];
                                    if (!this.validateSerialValue(serviceTag).equals("")) {
                                        throw new Exception(I18N.getMsg("osd.settings.computer.SERVICE_TAG"));
                                    }

                                    targetDetails.put("SERVICE_TAG", serviceTag);
                                }

                                if (targetValues.containsKey(macAddress)) {
                                    throw new Exception(I18N.getMsg("osd.task.target.DUPLICATE_VALUES"));
                                }

                                targetValues.put(macAddress, targetDetails);
                            }

                            ++rowIndex;
                        }

                        this.addMACSettings(targetValues);
                    }
                }
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in validating import MAC for deployment settings:", e);
            throw e;
        }
    }

    public String validateSerialValue(String serialNo) {
        serialNo = serialNo.replaceAll("[a-zA-Z0-9]", "");
        return serialNo;
    }

    public void addMACSettings(Hashtable<String, JSONObject> targetValues) throws Exception {
        try {
            Set<String> keyset = targetValues.keySet();
            Iterator keyIterator = keyset.iterator();

            while(true) {
                while(true) {
                    if (!keyIterator.hasNext()) {
                        return;
                    }

                    String key = (String)keyIterator.next();
                    JSONObject values = (JSONObject)targetValues.get(key);
                    Long macAddressId = values.getLong("MAC_ADDRESS_ID");
                    SelectQuery macSettingsQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
                    macSettingsQuery.addJoin(new Join("MACToComputerSettings", "CompSettingsToServiceTagMap", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
                    macSettingsQuery.addJoin(new Join("CompSettingsToServiceTagMap", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
                    Criteria crit = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
                    macSettingsQuery.setCriteria(crit);
                    macSettingsQuery.addSelectColumn(new Column((String)null, "*"));
                    DataObject dataObject = OSDUtil.getInstance().getPersistence().get(macSettingsQuery);
                    if (!dataObject.isEmpty()) {
                        Row macToSettingsRow = dataObject.getRow("MACToComputerSettings");
                        String computerName = values.optString("COMPUTER_NAME");
                        if (!"".equals(computerName)) {
                            macToSettingsRow.set("COMPUTER_NAME", computerName);
                        }

                        if (values.has("SERVICE_TAG")) {
                            String serviceTag = values.getString("SERVICE_TAG");
                            if (!"".equals(serviceTag)) {
                                Long serviceTagMapId = -1L;
                                if (dataObject.containsTable("CompSettingsToServiceTagMap")) {
                                    serviceTagMapId = Long.parseLong(dataObject.getFirstValue("CompSettingsToServiceTagMap", "SERVICE_MAP_ID").toString());
                                }

                                if (serviceTagMapId != -1L) {
                                    Row serviceTagRow = dataObject.getRow("ServiceTag");
                                    serviceTagRow.set("SERVICE_TAG", serviceTag);
                                    dataObject.updateRow(serviceTagRow);
                                } else {
                                    String serviceTagId = this.addServiceTag(serviceTag);
                                    if (serviceTagId != "") {
                                        Row serviceTagMapRow = new Row("CompSettingsToServiceTagMap");
                                        serviceTagMapRow.set("SERIVCE_TAG_ID", serviceTagId);
                                        serviceTagMapRow.set("MAC_SETTINGS_ID", macToSettingsRow.get("MAC_SETTINGS_ID"));
                                        DataObject addDataObject = new WritableDataObject();
                                        addDataObject.addRow(serviceTagMapRow);
                                        OSDUtil.getInstance().getPersistence().add(addDataObject);
                                    }
                                }
                            }
                        }

                        dataObject.updateRow(macToSettingsRow);
                        OSDUtil.getInstance().getPersistence().update(dataObject);
                    } else {
                        Row macToSettingsRow = new Row("MACToComputerSettings");
                        macToSettingsRow.set("COMPUTER_NAME", values.optString("COMPUTER_NAME"));
                        macToSettingsRow.set("MAC_ADDRESS_ID", values.get("MAC_ADDRESS_ID"));
                        dataObject.addRow(macToSettingsRow);
                        if (values.has("SERVICE_TAG")) {
                            String serviceTag = values.getString("SERVICE_TAG");
                            if (serviceTag != null && !"".equals(serviceTag)) {
                                String serviceTagId = this.addServiceTag(serviceTag);
                                if (serviceTagId == "") {
                                    throw new Exception(I18N.getMsg("osd.settings.mac.MAC_SETTING_SERVICE_TAG_EXCEPTION"));
                                }

                                Row serviceTagMap = new Row("CompSettingsToServiceTagMap");
                                serviceTagMap.set("SERIVCE_TAG_ID", Long.parseLong(serviceTagId));
                                serviceTagMap.set("MAC_SETTINGS_ID", macToSettingsRow.get("MAC_SETTINGS_ID"));
                                dataObject.addRow(serviceTagMap);
                            }
                        }

                        OSDUtil.getInstance().getPersistence().add(dataObject);
                    }
                }
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettings : ", e);
            throw e;
        }
    }

    public Long getMACServiceTagMap(Long macSettingsId) {
        try {
            Criteria macSettingsCriteria = new Criteria(Column.getColumn("CompSettingsToServiceTagMap", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
            DataObject settingsMacDo = OSDUtil.getInstance().getPersistence().get("CompSettingsToServiceTagMap", macSettingsCriteria);
            if (!settingsMacDo.isEmpty()) {
                return Long.parseLong(settingsMacDo.getFirstValue("CompSettingsToServiceTagMap", "MAC_SETTINGS_ID").toString());
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getMACServiceTagMap: ", e);
        }

        return -1L;
    }

    public String addServiceTag(String serviceTag) throws Exception {
        try {
            Row serviceTagRow = new Row("ServiceTag");
            serviceTagRow.set("SERVICE_TAG", serviceTag);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(serviceTagRow);
            OSDUtil.getInstance().getPersistence().add(dataObject);
            return dataObject.getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString();
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in adding service tag");
            return "";
        }
    }

    public boolean validateComputerName(String computerName) {
        try {
            computerName = computerName.replaceAll("[a-zA-Z0-9]", "");
            computerName = computerName.replaceAll("-", "");
            if (computerName.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in validateComputerName: ", e);
        }

        return false;
    }

    public boolean validateCSVRows(List listOfValues, int numberOfCols) {
        try {
            Iterator iterator = listOfValues.iterator();
            int rowIndex = 0;

            while(iterator.hasNext()) {
                String[] values = (String[])iterator.next();
                if (rowIndex != 0) {
                    if (values.length != numberOfCols) {
                        return false;
                    }
                } else {
                    numberOfCols = values.length;
                    ++rowIndex;
                }
            }

            return true;
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in validateCSVRows:", e);
            return true;
        }
    }

    private Hashtable getColumnIndex(String[] firstRow) {
        Hashtable indexHash = new Hashtable();
        if (firstRow == null) {
            return null;
        } else {
            int length = firstRow.length;

            for(int i = 0; i < length; ++i) {
                if ("MAC_ADDRESS".equalsIgnoreCase(firstRow[i])) {
                    indexHash.put("MAC_ADDRESS", i);
                } else if ("COMPUTER_NAME".equalsIgnoreCase(firstRow[i])) {
                    indexHash.put("COMPUTER_NAME", i);
                } else if (firstRow[i].equalsIgnoreCase("SERVICE_TAG")) {
                    indexHash.put("SERVICE_TAG", i);
                }
            }

            this.osdlogger.log(Level.INFO, "IndexHash : " + indexHash);
            if (indexHash.containsKey("MAC_ADDRESS")) {
                this.osdlogger.log(Level.INFO, "MAC Address field is there in first row of csv file");
                return indexHash;
            } else {
                this.osdlogger.log(Level.INFO, "MAC Address field is NOT there in first row of csv file.. Returning null" + indexHash);
                return null;
            }
        }
    }

    public String getDomainComputerSettingReq(Long macAddressId, String serviceTag) {
        String domain = "";

        try {
            SelectQuery macSettingsQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            macSettingsQuery.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            Criteria crit = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            macSettingsQuery.setCriteria(crit);
            macSettingsQuery.addSelectColumn(new Column((String)null, "*"));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(macSettingsQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                if (dataObject.containsTable("ServiceTag") && serviceTag != null) {
                    Row serviceTagRow = dataObject.getRow("ServiceTag", new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"), serviceTag, QueryConstants.EQUAL, false));
                    if (!serviceTagRow.getValues().isEmpty()) {
                        Long serviceTagId = Long.parseLong(serviceTagRow.get("SERIVCE_TAG_ID").toString());
                        Long macSettingsId = Long.parseLong(dataObject.getRow("CompSettingsToServiceTagMap", new Criteria(Column.getColumn("CompSettingsToServiceTagMap", "SERIVCE_TAG_ID"), serviceTagId, QueryConstants.EQUAL)).get("MAC_SETTINGS_ID").toString());
                        Row domainRow = dataObject.getRow("MacSettingsDomains", new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL));
                        return String.valueOf(domainRow.get("DOMAIN_NAME"));
                    }
                }

                if (!dataObject.containsTable("MacSettingsDomains")) {
                    return "";
                }

                domain = String.valueOf(dataObject.getFirstValue("MacSettingsDomains", "DOMAIN_NAME"));
                return domain;
            }
        } catch (Exception e) {
            this.osdlogger.log(Level.SEVERE, "Exception :", e);
        }

        return domain;
    }

    public void removeMacSettings(Long macSettingsId) throws Exception {
        try {
            Criteria macSettingsCrit = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(macSettingsCrit);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception removeMacSettings:", e);
        }

    }

    public void addMACSettingsTargetDomain(String domainName, Long macSettingId) {
        try {
            Criteria macSettingCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", macSettingCriteria);
            Row domainRow;
            if (!dataObject.isEmpty()) {
                domainRow = dataObject.getFirstRow("MacSettingsDomains");
                domainRow.set("DOMAIN_NAME", domainName);
                dataObject.updateRow(domainRow);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            } else {
                domainRow = new Row("MacSettingsDomains");
                domainRow.set("DOMAIN_NAME", domainName);
                domainRow.set("MAC_SETTINGS_ID", macSettingId);
                dataObject.addRow(domainRow);
                OSDUtil.getInstance().getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettingTargetDomain:", e);
        }

    }

    public DataObject getMACSettingsTargetDomain(Long macSettingId) {
        try {
            Criteria macSettingCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", macSettingCriteria);
            if (dataObject.isEmpty()) {
                return null;
            }

            return dataObject;
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettingTargetDomain:", e);
            return null;
        }
    }

    public Long getMacSettingId(Long macAddressId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MACToComputerSettings", criteria);
            if (!dataObject.isEmpty()) {
                return Long.parseLong(dataObject.getFirstValue("MACToComputerSettings", "MAC_SETTINGS_ID").toString());
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getMacSettingsId:", e);
        }

        return -1L;
    }

    public void addMacSettingUsers(String usersAdded, Long macSettingId, Long domainId) {
        try {
            String[] userDetails = usersAdded.split(",");

            // Each entry is '$'-separated; local users carry their id in the third field
            for(int index = 0; index < userDetails.length; ++index) {
                if (userDetails[index].startsWith("local_usr$")) {
                    Long userId = Long.parseLong(userDetails[index].split("\\$")[2].toString());
                    this.addLocalUserSetting(macSettingId, userId);
                } else {
                    String userName = userDetails[index].split("\\$")[1];
                    String groupName = userDetails[index].split("\\$")[2];
                    this.addDomainUserSetting(macSettingId, userName, domainId, groupName);
                }
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMacSettingUsers:", e);
        }

    }

    public void addLocalUserSetting(Long macSettingId, Long userId) {
        try {
            DataObject dataObject = new WritableDataObject();
            Row domainRow = new Row("MacToUserMapping");
            domainRow.set("DEPLOYMENT_USER_ID", userId);
            domainRow.set("MAC_SETTINGS_ID", macSettingId);
            dataObject.addRow(domainRow);
            OSDUtil.getInstance().getPersistence().add(dataObject);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettingTargetDomain:", e);
        }

    }

    public void addDomainUserSetting(Long macSettingId, String userName, Long domainId, String groupName) {
        try {
            Hashtable<String, Object> indexHash = new Hashtable();
            indexHash.put("USER_NAME", userName);
            indexHash.put("GROUP_NAME", groupName);
            Long userId = -1L;
            userId = OSDDeploymentUtil.getInstance().addDomainUserAccount(indexHash, domainId);
            Criteria macSettingCriteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            macSettingCriteria = macSettingCriteria.and(Column.getColumn("MacToDomainUserMapping", "DOMAIN_USER_ACCOUNT_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacToDomainUserMapping", macSettingCriteria);
            Row domainRow;
            if (userId != -1L && dataObject.isEmpty()) {
                domainRow = new Row("MacToDomainUserMapping");
                domainRow.set("DOMAIN_USER_ACCOUNT_ID", userId);
                domainRow.set("MAC_SETTINGS_ID", macSettingId);
                dataObject.addRow(domainRow);
                OSDUtil.getInstance().getPersistence().add(dataObject);
            } else {
                this.osdlogger.log(Level.INFO, "---------Could not find domain user id for given domain:" + domainId);
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettingTargetDomain:", e);
        }

    }

    public void addMACSettings(HttpServletRequest request) {
        try {
            String macAddress = request.getParameter("macAddress");
            macAddress = macAddress.toUpperCase();
            Long domainSelectId = Long.parseLong(request.getParameter("domainSelect"));
            String targetName = request.getParameter("targetName");
            String serviceTag = request.getParameter("serviceTag");
            String usersAdded = request.getParameter("usersAdded");
            macAddress = macAddress.replaceAll("-", ":");
            Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress, OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
            JSONObject targetDetails = new JSONObject();
            targetDetails.put("MAC_ADDRESS", macAddress);
            if (macAddressId != null) {
                targetDetails.put("MAC_ADDRESS_ID", macAddressId);
            }

            targetDetails.put("COMPUTER_NAME", targetName);
            targetDetails.put("SERVICE_TAG", serviceTag);
            Hashtable<String, JSONObject> targetValues = new Hashtable();
            targetValues.put(macAddress, targetDetails);
            this.addMACSettings(targetValues);
            Long macSettingId = this.getMacSettingId(macAddressId);
            String domainName = DomainHandler.getInstance().getDomainInfo(domainSelectId).getProperty("NAME");
            Criteria macSettingCriteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
            macSettingCriteria = new Criteria(Column.getColumn("MacToUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
            if (macSettingId != -1L) {
                if (!domainName.trim().isEmpty()) {
                    this.addMACSettingsTargetDomain(domainName, macSettingId);
                }

                if (!usersAdded.trim().isEmpty()) {
                    this.addMacSettingUsers(usersAdded, macSettingId, domainSelectId);
                }
            }

            OSDMETrackUtil.getInstance().invokeMachineSettingsListener(OSDConstants.MACHINE_SETTING_ADDED);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettings:", e);
        }

    }

    public ArrayList<Hashtable<String, String>> localUsersList(Long macSettingsId) {
        ArrayList<Hashtable<String, String>> userList = new ArrayList();

        try {
            SelectQuery getUsersQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            getUsersQuery.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            getUsersQuery.addJoin(new Join("MacToUserMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN));
            getUsersQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            getUsersQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(getUsersQuery);
            if (!dataObject.isEmpty()) {
                Iterator rowIterator = dataObject.getRows("DeploymentUsers");

                while(rowIterator.hasNext()) {
                    Hashtable<String, String> userAccounts = new Hashtable();
                    Row userRow = (Row)rowIterator.next();
                    userAccounts.put("USER_ACCOUNT", userRow.get("GROUP_NAME").toString() + "\\" + userRow.get("USER_NAME").toString());
                    userList.add(userAccounts);
                }
            }
        } catch (Exception e) {
            this.osdlogger.log(Level.SEVERE, "Exception in fetching user accounts for mac settings id:" + macSettingsId + " :", e);
        }

        return userList;
    }

    public ArrayList<Hashtable<String, String>> domainUsersList(Long macSettingsId) {
        ArrayList<Hashtable<String, String>> userList = new ArrayList();

        try {
            SelectQuery getUsersQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            getUsersQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.INNER_JOIN));
            getUsersQuery.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, Join.INNER_JOIN));
            getUsersQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            getUsersQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(getUsersQuery);
            if (!dataObject.isEmpty()) {
                Iterator rowIterator = dataObject.getRows("DomainUserAccounts");

                while(rowIterator.hasNext()) {
                    Hashtable<String, String> userAccounts = new Hashtable();
                    Row userRow = (Row)rowIterator.next();
                    userAccounts.put("USER_ACCOUNT", userRow.get("USER_ACCOUNT_GROUP_NAME").toString() + "\\" + userRow.get("USER_ACCOUNT_NAME").toString());
                    userList.add(userAccounts);
                }
            }
        } catch (Exception e) {
            this.osdlogger.log(Level.SEVERE, "Exception in fetching user accounts for mac settings id:" + macSettingsId + " :", e);
        }

        return userList;
    }

    public void saveDeploymentSettings(Long macSettingId, Long deploymentId) {
        try {
            Criteria deploymentCrit = new Criteria(Column.getColumn("DeploymentToSetting", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(deploymentCrit);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentToSetting", deploymentCrit);
            if (dataObject.isEmpty()) {
                Row mapRow = new Row("DeploymentToSetting");
                mapRow.set("DEPLOYMENT_ID", deploymentId);
                mapRow.set("MAC_SETTINGS_ID", macSettingId);
                dataObject.addRow(mapRow);
                OSDUtil.getInstance().getPersistence().add(dataObject);
            }

            OSDMETrackUtil.getInstance().invokeMachineSettingsListener(OSDConstants.MACHINE_SETTING_DEPLOYMENT_STARTED);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in inserting saveDeploymentSetting:", e);
        }

    }

    public void saveDeploymentSettingsMac(Long macAddressId, Long deploymentId) {
        try {
            Long macSettingId = this.getMacSettingId(macAddressId);
            if (macSettingId != -1L) {
                this.saveDeploymentSettings(macSettingId, deploymentId);
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in inserting saveDeploymentSetting:", e);
        }

    }

    public Long getMacSettingDeployment(Long deploymentId) {
        try {
            Criteria macCriteria = new Criteria(Column.getColumn("DeploymentToSetting", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
            DataObject macSettingDO = OSDUtil.getInstance().getPersistence().get("DeploymentToSetting", macCriteria);
            return macSettingDO.isEmpty() ? null : Long.parseLong(macSettingDO.getFirstValue("DeploymentToSetting", "MAC_SETTINGS_ID").toString());
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getting getMacSettingDeployment:", e);
            return null;
        }
    }

    public String getDomainName(Long deploymentId) {
        try {
            Long macSettingsId = this.getMacSettingDeployment(deploymentId);
            if (macSettingsId == null) {
                return "";
            } else {
                Criteria domainSettingCrit = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
                DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", domainSettingCrit);
                return dataObject.isEmpty() ? "" : dataObject.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getting getDomainName:", e);
            return "";
        }
    }

    public String getSettingDomainName(Long macAddressId) {
        try {
            Long macSettingsId = this.getMacSettingId(macAddressId);
            if (macSettingsId == null) {
                return "";
            } else {
                Criteria domainSettingCrit = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
                DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", domainSettingCrit);
                return dataObject.isEmpty() ? "" : dataObject.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getting getDomainName:", e);
            return "";
        }
    }
}
