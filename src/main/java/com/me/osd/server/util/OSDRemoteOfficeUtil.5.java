package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDRemoteOfficeUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	private void processRepoValidationJSON(int status,
			Hashtable<String, Object> repoValidationHash) throws Exception {
		try {
			Long repoID = Long.parseLong(repoValidationHash.get(
					"SHARE_REPOSITORY_ID").toString());
			DataObject repoDO = OSDShareRepository.getInstance()
					.getShareRepositoryDO(repoID);
			if (!repoDO.isEmpty()) {
				Row repoRow = repoDO.getRow("ShareRepository");
				if (status == 1) {
					repoRow.set("STATUS", 0);
					repoRow.set("IS_SHARE_AVAILABLE", true);
					repoRow.set("REPOSITORY_FREE_SIZE",
							repoValidationHash.get("REPOSITORY_FREE_SIZE"));
				} else {
					repoRow.set("IS_SHARE_AVAILABLE", false);
					DataObject replicationDO = getImageReplicationDO(new Criteria(
							Column.getColumn("ImageReplicationDetails",
									"SHARE_REPOSITORY_ID"), repoID, 0));
					replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS", 0);
					OSDUtil.getInstance().getPersistence()
							.update(replicationDO);
				}
				repoDO.updateRow(repoRow);
				OSDUtil.getInstance().getPersistence().update(repoDO);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing Repository validation JSON..."
									+ e);
		}
	}

	/**
	 * Applies the PXE server install, uninstall or start/stop status
	 * reported by a remote office and logs the matching event.
	 */
	private void processPXEServerComponentStatusJSON(Long roID, int taskID,
			int status, Hashtable<String, Object> pxeServerHash)
			throws Exception {
		try {
			DataObject dsDO = getDSDO(roID);
			if (!dsDO.isEmpty()) {
				String i18nKey = "";
				int event = 0;
				Row dsRow = dsDO.getRow("OSDDSDetails");
				switch (taskID) {
				case 4:
					event = 10037;
					if (status == 1) {
						dsRow.set("PXE_SERVER_STATUS", 1);
						dsRow.set("REMARKS", I18N.getMsg(
								"osd.ro.pxeserver.INSTALLED_SUCCESSFULLY"));
						i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT";
					} else if (status == 0) {
						dsRow.set("PXE_SERVER_STATUS", -2);
						dsRow.set("REMARKS",
								pxeServerHash.get("ERROR_MESSAGE"));
						i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT_FAILED";
					}
					break;
				case 5:
					event = 10038;
					if (status == 1) {
						dsRow.set("PXE_SERVER_STATUS", 0);
						dsRow.set("REMARKS", I18N.getMsg(
								"osd.ro.pxeserver.UNINSTALLED_SUCCESSFULLY"));
						i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT";
					} else if (status == 0) {
						dsRow.set("PXE_SERVER_STATUS", -3);
						dsRow.set("REMARKS",
								pxeServerHash.get("OSD_ERROR_MSG"));
						i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT_FAILED";
					}
					break;
				case 6:
					if (status == 1 || status == 5) { // Start success
						event = 10039;
					} else if (status == 0) { // Stop success
						event = 10040;
					} else if (status == 6) {
						// Port 69 Blocked
						event = 10040;
					}
					if (status == 1 || status == 5) {
						dsRow.set("PXE_SERVER_STATUS", 2);
						i18nKey = "osd.ro.settings.PXE_SERVER_STARTED_EVENT";
					} else if (status == 0) {
						dsRow.set("PXE_SERVER_STATUS", 3);
						i18nKey = "osd.ro.settings.PXE_SERVER_STOPPED_EVENT";
					} else if (status == 6) {
						dsRow.set("PXE_SERVER_STATUS", 4);
						i18nKey = "osd.ro.settings.PXE_PORT_69_BLOCKED_EVENT";
					}
					break;
				default:
					break;
				}
				dsDO.updateRow(dsRow);
				OSDUtil.getInstance().getPersistence().update(dsDO);
				if (!i18nKey.equalsIgnoreCase("")) {
					Object i18nArgs = DCOSDUtil.getInstance()
							.getRemoteOfficeName(roID);
					DCEventLogUtil
							.getInstance()
							.addEvent(
									event,
									ApiFactoryProvider.getAuthUtilAccessAPI()
											.getLoginName(), null, i18nKey,
									i18nArgs, false);
				}
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing PXE server component status JSON..."
									+ e);
		}
	}

	/**
	 * PXE Media KnownStatus Intimation 1 - Success 0 - Failure 2 - In-progress
	 */
	private void processPXEMediaPublishStatusJSON(Long roID, int status,
			Hashtable<String, Object> pxeMediaPublishHash) throws Exception {
		try {
			int mediaStatus = -1;
			String remarks = "";
			String i18nKey = "";
			if (status == 1) { // Success
				mediaStatus = 1;
				remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISHED_SUCCESSFULLY");
				i18nKey = "osd.ro.settings.PXE_HOST_SUCCESS_EVENT";
			} else if (status == 0) { // Failed
				mediaStatus = 0;
				remarks = pxeMediaPublishHash.get("ERROR_MESSAGE").toString();
				i18nKey = "osd.ro.settings.PXE_HOST_FAILED_EVENT";
			} else if (status == 2) { // In-progress
				mediaStatus = 2;
				remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISH_INPROGRESS");
			}
			updatePXEMediaPublishStatus(roID, mediaStatus, remarks);
			if (!i18nKey.equalsIgnoreCase("")) {
				Object i18nArgs = this.getRoPXEMediaDO(roID).getFirstValue(
						"PEMediaDetails", "PE_MEDIA_NAME")
						+ "@@@"
						+ DCOSDUtil.getInstance().getRemoteOfficeName(roID);
				DCEventLogUtil
						.getInstance()
						.addEvent(
								10041,
								ApiFactoryProvider.getAuthUtilAccessAPI()
										.getLoginName(), null, i18nKey,
								i18nArgs, false);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing PXE media publish status JSON..."
									+ e);
		}
	}

	public void updatePXEMediaPublishStatus(Long roID, int mediaStatus,
			String remarks) throws Exception {
		try {
			DataObject dsDO = getDSDO(roID);
			if (!dsDO.isEmpty()) {
				Row dsRow = dsDO.getRow("OSDDSDetails");
				dsRow.set("PXE_MEDIA_PUBLISH_STATUS", mediaStatus);
				if(remarks != null) {
					dsRow.set("REMARKS", remarks);
				}
				dsDO.updateRow(dsRow);
				OSDUtil.getInstance().getPersistence().update(dsDO);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while updating PXE media publish status..."
									+ e);
		}
	}

	public void processImageReplicationStatusJSON(Long roID, int status,
			Hashtable<String, Object> imageReplicationHash) throws Exception {
		try {
			Long replicationID = Long.parseLong(imageReplicationHash.get(
					"IMAGE_REPLICATION_ID").toString());
			Long shareRepoID = Long.parseLong(imageReplicationHash.get(
					"SHARE_REPOSITORY_ID").toString());
			DataObject replicationDO = getImageReplicationDO(replicationID);
			if (!replicationDO.isEmpty()) {
				Row replicationRow = replicationDO
						.getRow("ImageReplicationDetails");
				if ((Long) replicationRow.get("REPLICATION_INITIATED_TIME") == -1) {
					replicationRow.set("REPLICATION_INITIATED_TIME",
							System.currentTimeMillis());
				}
				if (status == 1) { // Success
					replicationRow.set("REPLICATION_STATUS", 1);
					replicationRow.set("REMARKS", I18N
							.getMsg("osd.ro.imagereplication.COMPLETED"));
					replicationRow.set("REPLICATION_COMPLETED_TIME",
							System.currentTimeMillis());
					replicationRow.set("IMAGE_STATUS", 1);
					modifyImageReplicationDetailsJSON(roID, replicationID,
							8, false);
					OSDMETrackUtil.getInstance()
							.invokeImageReplicationSuccessMETrackListener(
									roID, shareRepoID,
									"IMAGE_REPLICATION_SUCCESS");
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					String imageName = OSDImagingUtil.getInstance()
							.getImageName(imageID);
					String remoteOfficeName = DCOSDUtil.getInstance()
							.getRemoteOfficeName(roID);
					Object i18nArgs = imageName + "@@@" + remoteOfficeName;
					DCEventLogUtil
							.getInstance()
							.addEvent(
									10042,
									ApiFactoryProvider
											.getAuthUtilAccessAPI()
											.getLoginName(),
									null,
									"osd.ro.imagereplication.SUCCESS_EVENT",
									i18nArgs, false);
				} else if (status == 0) { // Failed
					replicationRow.set("REPLICATION_STATUS", 0);
					replicationRow.set("REMARKS",
							imageReplicationHash.get("ERROR_MESSAGE"));
					replicationRow.set("REPLICATION_COMPLETED_TIME",
							System.currentTimeMillis());
					Row replicationErrorRow = replicationDO
							.getRow("ImageReplicationErrorCode");
					if (replicationErrorRow == null) {
						replicationErrorRow = new Row(
								"ImageReplicationErrorCode");
						replicationErrorRow.set("IMAGE_REPLICATION_ID",
								replicationID);
						replicationErrorRow.set("SYSTEM_ERROR_CODE",
								imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow
								.set("INTERNAL_ERROR_CODE",
										imageReplicationHash
												.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE",
								imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE",
								imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER",
								imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER",
								imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.addRow(replicationErrorRow);
					} else {
						replicationErrorRow.set("SYSTEM_ERROR_CODE",
								imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow
								.set("INTERNAL_ERROR_CODE",
										imageReplicationHash
												.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE",
								imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE",
								imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER",
								imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER",
								imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.updateRow(replicationErrorRow);
					}
					modifyImageReplicationDetailsJSON(roID, replicationID,
							8, false);
					OSDMETrackUtil.getInstance()
							.invokeImageReplicationFailedMETrackListener(
									roID,
									shareRepoID,
									Integer.parseInt(imageReplicationHash.get(
											"SYSTEM_ERROR_CODE").toString()),
									Integer.parseInt(imageReplicationHash.get(
											"INTERNAL_ERROR_CODE").toString()));
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					String imageName = OSDImagingUtil.getInstance()
							.getImageName(imageID);
					String remoteOfficeName = DCOSDUtil.getInstance()
							.getRemoteOfficeName(roID);
					Object i18nArgs = imageName + "@@@" + remoteOfficeName;
					DCEventLogUtil
							.getInstance()
							.addEvent(
									10044,
									ApiFactoryProvider
											.getAuthUtilAccessAPI()
											.getLoginName(),
									null,
									"osd.ro.imagereplication.FAILED_EVENT",
									i18nArgs, false);
				} else if (status == 2) {
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow
							.set("REMARKS", I18N
									.getMsg("osd.ro.imagereplication.INPROGRESS"));
					replicationRow.set("IMAGE_STATUS", 1);
					Row replicationProgressRow = replicationDO
							.getRow("ImageReplicationProgress");
					if (replicationProgressRow == null) {
						replicationProgressRow = new Row(
								"ImageReplicationProgress");
						replicationProgressRow.set("IMAGE_REPLICATION_ID",
								replicationID);
						replicationProgressRow.set("TOTAL_SIZE",
								imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE",
								imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT",
								imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME",
								imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED",
								imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED",
								imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED",
								imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.addRow(replicationProgressRow);
					} else {
						replicationProgressRow.set("IMAGE_REPLICATION_ID",
								replicationID);
						replicationProgressRow.set("TOTAL_SIZE",
								imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE",
								imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT",
								imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME",
								imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED",
								imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED",
								imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED",
								imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.updateRow(replicationProgressRow);
					}
				} else if (status == 5) {
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow
							.set("REMARKS", I18N
									.getMsg("osd.ro.imagereplication.INPROGRESS"));
					replicationRow.set("IMAGE_STATUS", 1);
					modifyImageReplicationDetailsJSON(roID, replicationID,
							5,
							false);
				} else if (status == 3) {
					replicationRow.set("REPLICATION_STATUS", 3);
					replicationRow.set("REMARKS", I18N
							.getMsg("osd.ro.imagereplication.STOPPED"));
					modifyImageReplicationDetailsJSON(roID, replicationID,
							8, false);
				} else if (status == 4) {
					replicationRow.set("REPLICATION_STATUS", 4);
					replicationRow.set("REMARKS", I18N
							.getMsg("osd.ro.imagereplication.PAUSED"));
				}
				replicationRow.set("LAST_UPDATED_TIME",
						System.currentTimeMillis());
				replicationDO.updateRow(replicationRow);
				OSDUtil.getInstance().getPersistence().update(replicationDO);
				if (status == 1
						|| status == 0
						|| status == 3) {
					checkServerChangesForHTTPRepositories((Long) replicationRow
							.get("IMAGE_ID"));
				}
			} else {
				modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing Image replication status JSON..."
									+ e);
		}
	}

	private void processPostImageReplicationStatusJSON(Long roID,
			Hashtable<String, Object> postImageReplicationHash) throws Exception {
		try {
			Long replicationID = Long.parseLong(postImageReplicationHash.get(
					"IMAGE_REPLICATION_ID").toString());
			DataObject replicationDO = OSDUtil.getInstance().getPersistence()
					.get("ImageReplicationDetails",
							new Criteria(Column.getColumn(
									"ImageReplicationDetails",
									"IMAGE_REPLICATION_ID"), replicationID, 0));
			if (!replicationDO.isEmpty()) {
				int replicationStatus = Integer.parseInt(replicationDO
						.getFirstValue("ImageReplicationDetails",
								"REPLICATION_STATUS").toString());
				if (replicationStatus == 1) {
					modifyImageReplicationDetailsJSON(roID, replicationID, -1,
							true);
				} else {
					modifyImageReplicationDetailsJSON(roID, replicationID,
							7, false);
				}
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing post image replication status JSON..."
									+ e);
		}
	}

	private void processImageDeletionStatusJSON(Long roID,
			Hashtable<String, Object> postImageReplicationHash) throws Exception {
		try {
			Long replicationID = Long.parseLong(postImageReplicationHash.get(
					"IMAGE_REPLICATION_ID").toString());
			DataObject replicationDO = OSDUtil.getInstance().getPersistence()
					.get("ImageReplicationDetails",
							new Criteria(Column.getColumn(
									"ImageReplicationDetails",
									"IMAGE_REPLICATION_ID"), replicationID, 0));
			if (!replicationDO.isEmpty()) {
				replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS",
						-1);
				OSDUtil.getInstance().getPersistence().update(replicationDO);
				modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing Image deletion status JSON..."
									+ e);
		}
	}
}
