package com.me.osd.test;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.adventnet.mfw.Starter;

/**
 * The program as it runs, once per test JVM: the host started with the README's settings (osd-host.properties) on a free
 * loopback port with an in-memory database, and HTTP calls to it as a browser or an agent makes them.
 */
public class OSDTestHost {

	private static Starter starter;

	public static synchronized Starter start() throws Exception {
		if (starter == null) {
			Properties settings = new Properties();
			try (InputStream in = new FileInputStream("osd-host.properties")) {
				settings.load(in);
			}
			settings.setProperty("osd.server.home", System.getenv().getOrDefault("OSD_SERVER_HOME", "target/test-server-home"));
			settings.setProperty("osd.db.url", "jdbc:h2:mem:osdtest;DB_CLOSE_DELAY=-1");
			settings.setProperty("osd.http.port", "0");
			settings.setProperty("osd.server.ip", "127.0.0.1");
			settings.setProperty("osd.webapp.dir", "src/main/webapp");
			starter = Starter.start(settings);
		}
		return starter;
	}

	public static String[] request(String method, String path, String body) throws Exception {
		return request(method, path, null, body);
	}

	/** A multipart/form-data POST of one file, as the console's upload forms send it. */
	public static String upload(String path, String fileName, String content) throws Exception {
		String body = "--osdpart\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--osdpart--\r\n";
		String[] response = request("POST", path, "multipart/form-data; boundary=osdpart", body);
		return response[1];
	}

	private static String[] request(String method, String path, String contentType, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + start().getPort() + path).openConnection();
		connection.setRequestMethod(method);
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null) {
				in.transferTo(content);
			}
		}
		return new String[] { String.valueOf(status), content.toString(StandardCharsets.UTF_8.name()) };
	}

	public static String get(String path) throws Exception {
		String[] response = request("GET", path, null);
		if (!"200".equals(response[0])) {
			throw new AssertionError("GET " + path + " answered " + response[0] + ": " + response[1]);
		}
		return response[1];
	}
}
