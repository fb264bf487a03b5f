package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and changes the TFTP server settings in conf/OSDeployer/tftpSettings.conf of the server home:
 * TFTP_ROOT_DIRECTORY (the folder of the PXE boot files served) and TFTP_PORT.
 */
public class TFTPUtil {

	public static final String TFTP_ROOT_DIRECTORY = "TFTP_ROOT_DIRECTORY";
	public static final String TFTP_PORT = "TFTP_PORT";
	public static final int DEFAULT_TFTP_PORT = 69;
	private static TFTPUtil tftpUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDTFTPLogger");

	public static synchronized TFTPUtil getInstance() {
		if (tftpUtil == null) {
			tftpUtil = new TFTPUtil();
		}
		return tftpUtil;
	}

	public File getTFTPSettingsFile() {
		return new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf");
	}

	public Properties getTFTPSettings() {
		Properties tftpSettings = new Properties();
		File settingsFile = getTFTPSettingsFile();
		if (settingsFile.exists()) {
			try (FileInputStream fis = new FileInputStream(settingsFile)) {
				tftpSettings.load(fis);
			} catch (Exception e) {
				osdLogger.log(Level.WARNING, "Exception while reading TFTP settings : ", e);
			}
		}
		return tftpSettings;
	}

	public int getTFTPPort() {
		return Integer.parseInt(getTFTPSettings().getProperty(TFTP_PORT, String.valueOf(DEFAULT_TFTP_PORT)).trim());
	}

	public String getTFTPRootDirectory() {
		return getTFTPSettings().getProperty(TFTP_ROOT_DIRECTORY);
	}

	public synchronized boolean modifyTFTPSettings(String key, String value) {
		Properties tftpSettings = getTFTPSettings();
		tftpSettings.setProperty(key, value);
		File settingsFile = getTFTPSettingsFile();
		settingsFile.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
			tftpSettings.store(fos, "This file contains settings for TFTP Server hosting"); // No I18N
			return true;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while modifying TFTP settings : ", e);
			return false;
		}
	}
}
