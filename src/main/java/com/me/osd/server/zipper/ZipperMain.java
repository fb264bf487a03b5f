package com.me.osd.server.zipper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zips driver folders for remote office driver replication, in its own process (OSDZipUtil runs it from
 * lib/OSDeployerZip.jar with lib/json.jar). Its argument is a JSON array of driver folders (STORAGE_LOCATION and
 * DRIVER_LIBRARY_PATH, the folder's ids, and httpRepositoryPath, where the zip is written); it prints
 * {"errorString": the folders that could not be zipped, "zipFileDetails": [each folder zipped, with its zipFileName,
 * zipFileSize and folderSize]}.
 */
public class ZipperMain {

	public static void main(String[] args) throws Exception {
		JSONArray folders = new JSONArray(args[0]);
		JSONArray zipFileDetails = new JSONArray();
		StringJoiner errors = new StringJoiner("; ");
		for (int index = 0; index < folders.length(); index++) {
			JSONObject folder = folders.getJSONObject(index);
			File source = new File(folder.getString("STORAGE_LOCATION"), folder.getString("DRIVER_LIBRARY_PATH").replace('\\', File.separatorChar));
			String zipFileName = folder.get("SHARE_REPOSITORY_ID") + "_" + folder.get("DRIVER_LIBRARY_PATH_ID") + ".zip";
			File zipFile = new File(folder.getString("httpRepositoryPath"), zipFileName);
			try {
				long folderSize = zip(source, zipFile);
				zipFileDetails.put(new JSONObject(folder.toMap()).put("zipFileName", zipFileName).put("zipFileSize", String.valueOf(zipFile.length()))
						.put("folderSize", String.valueOf(folderSize)));
			} catch (IOException e) {
				zipFile.delete();
				errors.add(source + ": " + e);
			}
		}
		System.out.println(new JSONObject().put("errorString", errors.toString()).put("zipFileDetails", zipFileDetails));
	}

	/** The files of the folder written to the zip file; the size of those files. */
	private static long zip(File folder, File zipFile) throws IOException {
		if (!folder.isDirectory()) {
			throw new FileNotFoundException("The driver folder does not exist");
		}
		long folderSize = 0;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> files = Files.walk(folder.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
				folderSize += Files.size(file);
			}
		}
		return folderSize;
	}
}
