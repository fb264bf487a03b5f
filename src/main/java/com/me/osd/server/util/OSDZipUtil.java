/*
 * Runs a separate zipper Java process from the server's bundled JRE and passes it a JSON array
 * string as its only argument. The calling thread reads the child's standard output to the end
 * while a helper thread drains its error stream into memory, so neither pipe can fill and stall
 * the child. Once both streams end, any error text becomes an exception; otherwise the joined
 * output lines are returned.
 */
package com.me.osd.server.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDZipUtil {

    private static OSDZipUtil osdZipUtil = null;

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public static synchronized OSDZipUtil getInstance() {

        if (osdZipUtil == null) {
            osdZipUtil = new OSDZipUtil();
        }
        return osdZipUtil;
    }

    public String createZipFileByExecJar(String jsonArrayString) throws Exception {
        Process zipperProcess = null;
        String serverHomePath = OSDUtil.getInstance().getServerInstallationPath();
        String execJarPath = serverHomePath + File.separator+ "lib"+ File.separator+ "OSDeployerZip.jar";
        String jsonJarPath = serverHomePath + File.separator+ "lib"+ File.separator+ "json.jar";
        
        String mainClassPath = "com.me.osd.server.zipper.ZipperMain";
        String javaExePath = serverHomePath + File.separator+ "jre"+ File.separator+ "bin"+ File.separator+ "java.exe";
        // The classpath joins the two jars with ';', the Windows separator, which matches the
        // java.exe path.
        zipperProcess = Runtime.getRuntime().exec(new String[] {javaExePath, "-cp",execJarPath+ ";" + jsonJarPath, mainClassPath, jsonArrayString});
        // Closing stdin at once tells the child that no input will arrive.
        zipperProcess.getOutputStream().close();
  
        final InputStream errorStream = zipperProcess.getErrorStream();
        final ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
        // Stderr is drained on its own thread while stdout is read below. Reading them one after
        // the other could block if the child filled the pipe that is not being read.
        Thread errorReader = new Thread(() -> copyStream(errorStream, errorBytes));
        errorReader.start();

    	String output = getoutput(zipperProcess);

        // Waits for the reader so the full error text is captured before it is checked.
        errorReader.join();
        processErrorStream(new ByteArrayInputStream(errorBytes.toByteArray()));

        return output;
    }

    private String getoutput(Process zipperProcess) throws IOException {
        StringJoiner joiner = new StringJoiner("\n");
        BufferedReader stdout = new BufferedReader(new InputStreamReader(zipperProcess.getInputStream()));
        String line;
        while ((line = stdout.readLine()) != null) {
            joiner.add(line);
        }
        stdout.close();
     
        // Lines are joined with \n, so the trailing newline is dropped and no output gives an
        // empty string.
        return joiner.toString();
    }

    private void copyStream(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[4096];
        int read;
        // try-with-resources closes the error stream when it ends or a read fails; on failure the
        // bytes read so far are kept.
        try (InputStream input = in) {
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Error while reading zipper error stream", e);
        }
    }

    private void processErrorStream(InputStream errorStream) throws Exception {

        BufferedReader stderr = new BufferedReader(new InputStreamReader(errorStream));
        StringJoiner joiner = new StringJoiner("\n");
        String line;
        while ((line = stderr.readLine()) != null) {
            joiner.add(line);
        }
        stderr.close();
        String error = joiner.toString();
        // Any text on stderr, even a warning, fails the call, and the stdout result is then
        // discarded.
        if (error != null && !"".equals(error)) {
            throw new Exception("Exception while ziping/compressing drivers "+ error);
        }

    }


}
