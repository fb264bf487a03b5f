/*
 * Lazily created singleton that prepares and checks migration archives. getCheckSum produces
 * SHA-256 hex of a file. createValidateConf writes short hash fingerprints of configuration
 * values, and addZipCheckSum appends the zip's checksum to that file. migrationValidate later
 * compares the fingerprints and the checksum against the current install. unzipFunction and
 * copyDirectory move files and append each handled entry to a progress file.
 */
package com.me.osd.server.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class DCMigrationZipUtil {


	private static DCMigrationZipUtil dcMigrationZipUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized DCMigrationZipUtil getInstance() {
		if (DCMigrationZipUtil.dcMigrationZipUtil == null) {
			DCMigrationZipUtil.dcMigrationZipUtil = new DCMigrationZipUtil();
		}
		return DCMigrationZipUtil.dcMigrationZipUtil;
	}


	/**
	 * Returns null on any failure, such as an unknown algorithm, and also passes on null when
	 * getFileChecksum fails to read the file.
	 */
	public String getCheckSum(String fileName) {
		try {
			File file = new File(fileName);
			MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
			String checksum = getFileChecksum(msgDigest, file);
			return checksum;
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in getCheckSum:", e);
		}
		return null;

	}

	/**
	 * Reads the file in 1024-byte chunks into the digest. digest() resets it afterwards, so each
	 * call needs a new or reset MessageDigest. Returns null on a read error.
	 */
	public String getFileChecksum(MessageDigest digest, File file)
	{

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			byte[] byteArray = new byte[1024];
			int bytesCount = 0;       
			while ((bytesCount = fis.read(byteArray)) != -1) 
			{
				digest.update(byteArray, 0, bytesCount);
			};
			fis.close();

			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for(int i=0; i< bytes.length ;i++)
			{
				// Adding 0x100 gives a value from 256 to 511, which is always three hex digits,
				// and substring(1) keeps the last two. For byte 0x0a: 10 + 256 = 266, which gives
				// "10a" and then "0a". SHA-256 therefore yields 64 characters.
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			return sb.toString();
		}
		catch(Exception e){
			osdLogger.log(Level.SEVERE, "Exception in getFileChecksum", e);
		}finally{
			try {
				if(fis!=null)
				{
					fis.close();
				}
			}catch (Exception ex) {
				osdLogger.log(Level.SEVERE, "Exception while closing Stream : "+ex);
			}
		}
		return null;
	}

	/**
	 * The PrintWriter is opened before the properties are read, so destPath is created or
	 * truncated even if reading fails. Any exception is logged with an empty message.
	 */
	public void createValidateConf(String compatibilityConf, String destPath) {
		String value = null;
		try {
			final PrintWriter pw = new PrintWriter(new File(destPath));
			final StringBuilder sb = new StringBuilder();
			Properties props = StartupUtil.getProperties(compatibilityConf);
			Set<Object> properties = props.keySet();
			// The branch is chosen by a substring test on the path. For product.conf only
			// "buildnumber" is written, renamed to "dcbuildnumber"; any other file has every key
			// written under its own name.
			if(compatibilityConf.contains("product.conf"))
			{
				if(properties.contains("buildnumber"))
				{
					value = props.getProperty("buildnumber").toString();
					sb.append("dcbuildnumber=");
					// Mode 1 fingerprints with MD5 and SHA-384. validProdVersion uses the same
					// mode, which lets the values match.
					value = getComparisonChecksum(value, 1);
					sb.append(value);
					sb.append('\n');
				}
			}
			else
			{
				for (Object property : properties) {
					value = props.getProperty(property.toString());
					sb.append(property.toString() + "=");
					value = getComparisonChecksum(value, 1);
					sb.append(value);
					sb.append('\n');
				}
			}
			pw.print(sb.toString());
			pw.close();
		}
		catch (Exception e) {
			osdLogger.log(Level.SEVERE, "");
		}

	}

	/**
	 * Opens in append mode and adds one line, "migZipVal=<sha256>". If the checksum failed, this
	 * writes the literal text "migZipVal=null".
	 */
	public void addZipCheckSum(String zipFilePath, String encConfPath) {
		try {
			final String checksum = getCheckSum(zipFilePath);
			final BufferedWriter out = new BufferedWriter(new FileWriter(new File(encConfPath), true));
			out.write("migZipVal=" + checksum + "\n");
			out.close();
		}  catch (Exception e) {
			osdLogger.log(Level.SEVERE, "execption in addZipCheckSum:", e);
		}
	}

	/**
	 * Modes 0 to 4 each pick two digests. Any other mode leaves both strings empty, so substring
	 * fails in getCombinedChecksum, and that exception is caught here, returning null.
	 */
	@SuppressWarnings("null")
	private String getComparisonChecksum(String inputVal,int constant)
	{
		try{
			String checksum1 = "";
			String checksum2 = "";
			switch(constant)
			{
			case 0:
				checksum1 = DigestUtils.md2Hex(inputVal);
				checksum2 = DigestUtils.sha512Hex(inputVal);
				break;
			case 1:
				checksum1 = DigestUtils.md5Hex(inputVal);
				checksum2 = DigestUtils.sha384Hex(inputVal);
				break;
			case 2:
				checksum1 = DigestUtils.sha1Hex(inputVal);
				checksum2 = DigestUtils.sha256Hex(inputVal);
				break;
			case 3:
				checksum1 = DigestUtils.sha256Hex(inputVal);
				checksum2 = DigestUtils.sha512Hex(inputVal);
				break;
			case 4:
				checksum1 = DigestUtils.sha1Hex(inputVal);
				checksum2 = DigestUtils.sha384Hex(inputVal);
				break;
			default:
				break;
			}
			return getCombinedChecksum(checksum1,checksum2);
		} catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getComparisonChecksum:", e);
			return null;
		}
	}

	private static String getCombinedChecksum(String checksum1,String checksum2)
	{
		// Keeps the first three and last three hex characters of each digest, 12 characters in
		// all. For example, "5d4…f1e" and "9a0…7b2" give "5d4f1e9a07b2".
		checksum1 = checksum1.substring(0,3) + checksum1.substring(checksum1.length()-3, checksum1.length());
		checksum2 = checksum2.substring(0,3) + checksum2.substring(checksum2.length()-3, checksum2.length());
		return checksum1 + checksum2;
	}

	/**
	 * Checks, in order, dcbuildnumber, osdbuildnumber and migZipVal, and returns at the first
	 * mismatch with status "false" and an errorMsg. Missing keys are skipped, so a file with none
	 * of them passes with status "true". An exception returns an object with no status.
	 */
	public JSONObject migrationValidate(String validateConfPath,String migrationZip)
	{
		JSONObject returnObj = new JSONObject(); 
		try
		{
			Properties props = StartupUtil.getProperties(validateConfPath);
			if(props.containsKey("dcbuildnumber")){
				// validProdVersion replaces the path it receives, so both build checks read
				// compatible-product.conf.
				Boolean isValidVer = validProdVersion(props.getProperty("dcbuildnumber").toString(),"dcbuildnumber",OSDUtil.getInstance().getServerInstallationPath() + File.separator + "conf" + File.separator + "compatible-product.conf");
				if(!isValidVer){
					returnObj.put("status", "false");
					returnObj.put("errorMsg", "Dc build number did not match");
					return returnObj;
				}

			}
			if(props.containsKey("osdbuildnumber")){
				Boolean isValidVer = validProdVersion(props.getProperty("osdbuildnumber").toString(),"osdbuildnumber",OSDUtil.getInstance().getServerInstallationPath() + File.separator + "conf" + File.separator + "product.conf");	

				if(!isValidVer){
					returnObj.put("status", "false");
					returnObj.put("errorMsg", "OSD build number did not match");
					return returnObj;
				}

			}//No I18N
			if(props.containsKey("migZipVal")){
				Boolean ziStatus = zipModification(props.getProperty("migZipVal").toString(),migrationZip);
				if(!ziStatus){
					returnObj.put("status","false");
					returnObj.put("errorMsg","Migration zip modified");
					return returnObj;
				}
			}//No I18N

			returnObj.put("status","true");//No I18N


		}
		catch(Exception e){

		}

		return returnObj;
	}

	/**
	 * Fingerprints the value stored under validateProd in mode 1 and compares it with checkVal.
	 * Returns false when the key is absent or on any error.
	 */
	public Boolean validProdVersion(String checkVal,String validateProd,String compatibilityFilePath)
	{
		Boolean isValid = false;
		try{
			compatibilityFilePath = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "conf" + File.separator + "compatible-product.conf";
			Properties props = StartupUtil.getProperties(compatibilityFilePath);
			Set<Object> properties = props.keySet();

			if(properties.contains(validateProd)){
				String value = props.getProperty(validateProd);
				if(checkVal.equals(getComparisonChecksum(value,1)))
				{
					isValid = true;
				}
			}

		} catch(Exception e)
		{
			osdLogger.log(Level.INFO, "Exception in validateBuildVersions:", e);
		}
		return isValid;
	}

	public Boolean validateZipVer(String zipValidFile,int validationType)
	{
		Boolean isValidZip = false;

		try{
			switch(validationType)

			{
			case 1:break;
			case 2:break;
			case 3:break;
			case 4:break;
			case 5:break;
			default:
				break;

			}
		} catch(Exception e)
		{				
			osdLogger.log(Level.SEVERE, "Exception in validateZipVer:", e);	
		}
		return isValidZip;
	}

	/**
	 * Recomputes the SHA-256 of the zip. If getCheckSum returns null, isEmpty throws, the
	 * exception is caught, and the result is false.
	 */
	public Boolean zipModification(String storedSum,String zipPath)
	{
		Boolean isSame = false;
		try{
			String currentMd5Sum = getCheckSum(zipPath);
			if(!currentMd5Sum.isEmpty() && currentMd5Sum.equals(storedSum))
			{
				isSame = true;
			}

		} catch(Exception e)
		{				
			osdLogger.log(Level.SEVERE, "Exception in zipModification:", e);	
		}
		return isSame;
	}


	/**
	 * Creates the destination folder if needed, then extracts entries one at a time. Each entry's
	 * canonical path must fall under the canonical destination. Failures are caught as
	 * IOException, which ends the extraction.
	 */
	public void unzipFunction(String destinationFolder,String zipFile) {
		File directory = new File(destinationFolder);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		byte[] buffer = new byte[2048];
		FileInputStream fInput = null;
		FileOutputStream fOutput = null;
		try {
			fInput = new FileInputStream(zipFile);
			ZipInputStream zipInput = new ZipInputStream(fInput);
			ZipEntry entry = zipInput.getNextEntry();

			String canonicalDestinationDirPath = directory.getCanonicalPath();

			while(entry != null)
			{   
				String entryName = entry.getName();
				File file = new File(destinationFolder + File.separator + entryName);
				osdLogger.log(Level.INFO, "Unzip file " + entryName + " to "+ file.getAbsolutePath());
				String canonicalDestinationFile = file.getCanonicalPath();
				// The separator is appended so that a sibling such as /a/bc does not pass for
				// /a/b. An entry named "../c" under /a/b resolves to /a/c and fails the test.
				if (canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
					if(entry.isDirectory()){
						File newDir = new File(file.getAbsolutePath());
						if(!newDir.exists()){
							boolean success = newDir.mkdirs();
							if(!success)	{
								osdLogger.log(Level.INFO, "Problem creating Folder");
							}
						}

					}else{
						// Parent folders are not created here, so a file entry must follow its
						// directory entry. Otherwise FileNotFoundException ends the extraction.
						fOutput = new FileOutputStream(file);
						int count = 0;
						while ((count = zipInput.read(buffer)) > 0)
						{
							fOutput.write(buffer, 0, count);
						}
						fOutput.close();
					}

					// Records only the bare name, with type 1, so two entries with the same name
					// in different folders produce identical lines.
					createProgressFile(file.getName(),1);
					zipInput.closeEntry();
					entry = zipInput.getNextEntry();
				} else {
					// stop extracting at the first entry that escapes the target directory
					osdLogger.log(Level.WARNING, "Entry is outside of the target directory: " + entry.getName());
					break;
				}
			}
			zipInput.closeEntry();
			zipInput.close();
			fInput.close();
		} catch (IOException e) {
			osdLogger.log(Level.SEVERE, "Exception in unzipFunction:", e);
		} finally{
			try{
				if(fInput!=null)
				{
					fInput.close();
				}
				if(fOutput!=null)
				{
					fOutput.close();
				}
			}catch (Exception ex) {
				osdLogger.log(Level.SEVERE, "Exception while closing Stream : "+ex);
			}
		}

	}

	/**
	 * Appends "name=type" to tempMigration/progress.conf under the server installation path. The
	 * tempMigration folder must already exist, and failures only print a stack trace. Callers use
	 * type 1 for unzip and type 2 for copy.
	 */
	public void createProgressFile(String fileName,int opertionType)
	{
		try {
			final BufferedWriter out = new BufferedWriter(new FileWriter(new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "tempMigration" + File.separator + "progress.conf"), true));
			out.write(fileName.toString() + "=" + opertionType + "\n");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the source is missing or when copying throws an IOException.
	 */
	public Boolean fileCopy(File srcFolder,File destFolder)
	{
		if (!srcFolder.exists()) {
			osdLogger.log(Level.INFO, "Directory does not exist.");
			return false;	
		} else {
			try {
				copyDirectory(srcFolder, destFolder);
			} catch (IOException e) {
				osdLogger.log(Level.SEVERE, "Exception in  fileCopy:", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Recurses through directories and creates each target folder with a single-level mkdir, so
	 * the parent of the top-level target must already exist. Each file overwrites its target and
	 * is first logged by canonical source path with type 2.
	 */
	public void copyDirectory(File src, File target) throws IOException{
		if (src.isDirectory()) {

			if (!target.exists() ) {
				target.mkdir();
			}

			String[] children = src.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(src, children[i]), new File(target, children[i]));
			}
		}
		else {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(target);
			DCMigrationZipUtil.getInstance().createProgressFile(src.getCanonicalPath(),2);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}
}
