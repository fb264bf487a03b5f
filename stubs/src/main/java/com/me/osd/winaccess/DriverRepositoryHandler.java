// Stand-in for the product's native (JNI) driver-repository handler, Windows code that is not on this machine.
// Share paths are folders here (backslashes read as separators); the file work is done for real on them.
package com.me.osd.winaccess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class DriverRepositoryHandler {

	private static final DriverRepositoryHandler HANDLER = new DriverRepositoryHandler();

	public static DriverRepositoryHandler getInstance() {
		return HANDLER;
	}

	static File file(String sharePath) {
		return new File(sharePath.replace('\\', '/'));
	}

	public int OpenNetworkConnection(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) {
		return file(sharePath).isDirectory() ? 0 : 53;
	}

	public int CloseNetworkConnection(String sharePath) {
		return 0;
	}

	public int CheckWriteAccessOnShareFolder(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain,
			String testFolderName, boolean delete) throws SyMException {
		File testFolder = new File(file(sharePath), testFolderName);
		if (!testFolder.mkdirs()) {
			throw new SyMException(5, "Access is denied to " + sharePath, null);
		}
		if (delete) {
			testFolder.delete();
		}
		return 1;
	}

	public void CreateFolderOnShare(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain, String folderName) {
		new File(file(sharePath), folderName).mkdirs();
	}

	public long GetShareFolderFreeSpace(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) throws SyMException {
		if (!file(sharePath).exists()) {
			throw new SyMException(53, "The network path was not found: " + sharePath, null);
		}
		return file(sharePath).getUsableSpace();
	}

	public long GetShareFolderSize(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) {
		return file(sharePath).exists() ? FileUtils.sizeOf(file(sharePath)) : 0L;
	}

	public int MoveDirectory(String fromPath, String fromComputer, String fromDomain, String fromUser, String fromPassword, boolean fromIsAD, String toPath,
			String toComputer, String toDomain, String toUser, String toPassword, boolean toIsAD) {
		try {
			File to = file(toPath);
			if (to.exists()) {
				FileUtils.copyDirectory(file(fromPath), to);
				FileUtils.deleteDirectory(file(fromPath));
			} else {
				FileUtils.moveDirectory(file(fromPath), to);
			}
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/** The .inf files under the folder changed after the given time. */
	static ArrayList<File> infFiles(String folderPath, long modifiedAfter) {
		ArrayList<File> infFiles = new ArrayList<File>();
		if (file(folderPath).isDirectory()) {
			try (Stream<Path> paths = Files.walk(file(folderPath).toPath())) {
				paths.filter(p -> p.toString().toLowerCase().endsWith(".inf")).filter(p -> p.toFile().lastModified() > modifiedAfter).sorted()
						.forEach(p -> infFiles.add(p.toFile()));
			} catch (Exception e) {
				// an unreadable folder has no drivers to list
			}
		}
		return infFiles;
	}

	/**
	 * The native scan of a share: each .inf file changed after modifiedAfter is read and its driver written as one result
	 * file in outputFolder, {"ServerDBResponse":{"DRIVER_SCAN_DETAILS":[driver]}}. The answer is the newest change time
	 * seen, then the names of the result files; empty when nothing changed.
	 */
	public ArrayList<String> ScanDriverRepository(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain,
			String outputFolder, Integer scanType, String modifiedAfter) {
		ArrayList<String> result = new ArrayList<String>();
		long newest = modifiedAfter == null || modifiedAfter.isEmpty() ? 0L : Long.parseLong(modifiedAfter);
		for (File inf : infFiles(sharePath, newest)) {
			try {
				JSONObject details = new JSONObject().put("DRIVER_SCAN_DETAILS", new JSONArray().put(readInf(inf)));
				File resultFile = new File(outputFolder, result.size() + "_" + inf.getName() + ".json");
				Files.write(resultFile.toPath(), new JSONObject().put("ServerDBResponse", details).toString().getBytes(StandardCharsets.UTF_8));
				result.add(resultFile.getName());
				newest = Math.max(newest, inf.lastModified());
			} catch (Exception e) {
				// an unreadable .inf file holds no driver
			}
		}
		if (!result.isEmpty()) {
			result.add(0, String.valueOf(newest));
		}
		return result;
	}

	/**
	 * A driver as the scan reports it: class, provider, date and version of [Version], and for each models section of
	 * [Manufacturer] (one per target OS decoration, NT[arch][.major[.minor[.productType[.suiteMask[.build]]]]]) the
	 * architecture (16 any, 32 x86, 9 amd64, 6 ia64, 5 arm, 12 arm64), OS versions and the hardware ids it installs on.
	 */
	static JSONObject readInf(File inf) throws Exception {
		byte[] bytes = Files.readAllBytes(inf.toPath());
		boolean unicode = bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE;
		Map<String, List<String>> sections = new HashMap<String, List<String>>();
		List<String> section = new ArrayList<String>();
		for (String line : new String(bytes, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1).split("\\r?\\n")) {
			line = line.replaceAll(";[^\"]*$", "").trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				section = new ArrayList<String>();
				sections.put(line.substring(1, line.length() - 1).trim().toLowerCase(), section);
			} else if (!line.isEmpty()) {
				section.add(line);
			}
		}
		Map<String, String> strings = values(sections.get("strings"), new HashMap<String, String>(), true);
		Map<String, String> version = values(sections.get("version"), strings, true);
		String[] driverVer = (version.getOrDefault("driverver", "") + ",").split(",");
		JSONArray driverInfo = new JSONArray();
		for (Map.Entry<String, String> manufacturer : values(sections.get("manufacturer"), strings, false).entrySet()) {
			String[] models = manufacturer.getValue().split(",");
			for (int i = models.length == 1 ? 0 : 1; i < models.length; i++) {
				String decoration = i == 0 ? "NT" : models[i].trim();
				String[] target = (decoration + ".0.0.0.0.0").split("\\.");
				String arch = target[0].substring(Math.min(2, target[0].length())).toLowerCase();
				JSONArray hardwareIDs = new JSONArray();
				for (String model : sections.getOrDefault((models[0].trim() + (i == 0 ? "" : "." + decoration)).toLowerCase(), new ArrayList<String>())) {
					String[] ids = model.split("=", 2)[model.contains("=") ? 1 : 0].split(",");
					for (int id = 1; id < ids.length; id++) {
						hardwareIDs.put(ids[id].trim());
					}
				}
				driverInfo.put(new JSONObject().put("MANUFACTURER", manufacturer.getKey()).put("HARDWARE_ID_LIST", hardwareIDs)
						.put("PROCESSOR_ARCHITECTURE", Arrays.asList("", "x86", "amd64", "ia64", "arm", "arm64").indexOf(arch) < 0 ? 16
								: new int[] { 16, 32, 9, 6, 5, 12 }[Arrays.asList("", "x86", "amd64", "ia64", "arm", "arm64").indexOf(arch)])
						.put("MAJOR_VERSION_FROM", Integer.decode(target[1])).put("MINOR_VERSION_FROM", Integer.decode(target[2]))
						.put("PRODUCT_TYPE", Integer.decode(target[3])).put("SUITE_MASK", Integer.decode(target[4])).put("BUILD_NUMBER_FROM", Integer.decode(target[5]))
						.put("MAJOR_VERSION_TO", 0).put("MINOR_VERSION_TO", 0).put("BUILD_NUMBER_TO", 0));
			}
		}
		return new JSONObject().put("INF_FILENAME", inf.getName()).put("SOURCE_FOLDER", inf.getParent()).put("CLASS", version.getOrDefault("class", ""))
				.put("PROVIDER_NAME", version.getOrDefault("provider", "")).put("DATE", driverVer[0].trim()).put("VERSION", driverVer[1].trim()).put("DRIVER_INFO", driverInfo);
	}

	/** The key = value lines of a section, %string% tokens and quotes resolved (keys in lower case if asked). */
	private static Map<String, String> values(List<String> lines, Map<String, String> strings, boolean lowerKeys) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String line : lines == null ? new ArrayList<String>() : lines) {
			String[] pair = resolve(line, strings).split("=", 2);
			values.put(lowerKeys ? pair[0].trim().toLowerCase() : pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
		}
		return values;
	}

	private static String resolve(String text, Map<String, String> strings) {
		Matcher token = Pattern.compile("%([^%]+)%").matcher(text);
		StringBuilder resolved = new StringBuilder();
		while (token.find()) {
			token.appendReplacement(resolved, Matcher.quoteReplacement(strings.getOrDefault(token.group(1).toLowerCase(), token.group())));
		}
		return token.appendTail(resolved).toString().replace("\"", "");
	}
}
