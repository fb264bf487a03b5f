package com.me.osd.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.json.JSONObject;
import org.zeromq.ZMQ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

import com.adventnet.mfw.Starter;
import com.me.osd.server.multicast.MulticastConstants;
import com.me.osd.server.multicast.UDPData;

/**
 * The program as it runs, once per test JVM: the host started with the README's settings (osd-host.properties) on a free
 * loopback port with an in-memory database, and HTTP calls to it as a browser (keeping its session) or an agent makes them.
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
			CookieHandler.setDefault(new CookieManager());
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

	/** The agent's end of a websocket: it keeps what the server sends it. */
	@ClientEndpoint
	public static class Agent {
		public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

		@OnMessage
		public void onMessage(String message) {
			received.add(message);
		}
	}

	/** An agent connected to a client manager (ImageCreation, OSDLog, OSDMulticast) under its client id. */
	public static Session connect(Agent agent, String manager, Object clientID) throws Exception {
		return ContainerProvider.getWebSocketContainer().connectToServer(agent, URI.create("ws://127.0.0.1:" + start().getPort() + "/osdws/" + manager + "/" + clientID));
	}

	/** A target that boots into a running task: its agent, connected as clientID, sends the task's auth code until it is given its deployment; its session. */
	public static Session bootTarget(Agent agent, long clientID, String mac, String authCode) throws Exception {
		Session session = connect(agent, "ImageCreation", clientID);
		String answer = null;
		for (int i = 0; i < 30 && (answer == null || !answer.contains("DEPLOYMENT_ID")); i++) {
			session.getBasicRemote().sendText("{\"MAC_ADDRESS\":\"" + mac + "\",\"TASK_AUTH_CODE\":\"" + authCode + "\"}");
			answer = agent.received.poll(2, TimeUnit.SECONDS);
		}
		if (answer == null || !answer.contains("DEPLOYMENT_ID")) {
			throw new AssertionError("No deployment for " + mac + ": " + answer);
		}
		return session;
	}

	/**
	 * A deployed computer's multicast receiver on this machine: it joins the group of the multicast IP, keeps the data packets in
	 * sequence, acknowledges over OSDMulticast (its client id: the task status id) the packets the server waits for, and leaves
	 * the group once it has the given number of bytes; what it received by the server's last packet.
	 */
	public static byte[] receiveMulticast(String multicastIP, Object taskStatusID, long bytes) throws Exception {
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket group = context.socket(ZMQ.SUB);
		group.setReceiveTimeOut(120000);
		group.connect("pgm://127.0.0.1;" + multicastIP + ":" + MulticastConstants.MULTICAST_PORT);
		group.subscribe(new byte[0]);
		Session server = connect(new Agent(), "OSDMulticast", taskStatusID);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		short type = 0;
		long next = 1;
		try {
			while (type != MulticastConstants.DATA_COMPLETE_REQUEST && type != MulticastConstants.DATA_STOP_REQUEST) {
				UDPData packet = new UDPData(group.recv(0));
				type = packet.getShort(0);
				if (type == MulticastConstants.DATA_REQUEST) {
					long sequence = packet.getLong(2);
					if (sequence == next) {
						data.write(packet.getDataInBytes(22), 0, packet.getInt(18));
						next++;
					}
					if (sequence == 1 || sequence % 1000 == 0) {
						respond(server, MulticastConstants.DATA_ACK_RESPONSE, sequence);
					}
					if (data.size() == bytes) {
						respond(server, MulticastConstants.GROUP_LEAVE_RESPONSE, sequence);
					}
				}
			}
		} finally {
			server.close();
			group.close();
			context.term();
		}
		return data.toByteArray();
	}

	private static void respond(Session server, short type, long sequence) throws Exception {
		UDPData response = new UDPData(18);
		response.put(0, type);
		response.put(2, sequence);
		response.put(10, 0L);
		server.getBasicRemote().sendBinary(ByteBuffer.wrap(response.getDataInBytes(0)));
	}

	/** The credential of the described domain's account, as the console adds it; its id. */
	public static String labCredential() throws Exception {
		String json = "{\"CREDENTIALNAME\":\"labadmin\",\"USERNAME\":\"administrator\",\"PASSWORD\":\"Osd@Lab1\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"OSDLAB\"}";
		return new JSONObject(request("POST", "/osdSettings.do?actionToCall=addOrModifyCredential", "CredentialData=" + URLEncoder.encode(json, "UTF-8"))[1]).getString("credentialID");
	}

	/** An image repository on a new folder; its id. */
	public static String repository(String name) throws Exception {
		File share = new File(System.getProperty("java.io.tmpdir"), "osd-test-" + name + "-" + System.nanoTime());
		share.mkdirs();
		return new JSONObject(get("/shareRepository.do?actionToCall=addShareRepo&shareName=" + name + "&sharePath=" + share + "&credentialId=" + labCredential())).get("Error").toString();
	}

	/** A computer of the described domain whose agent registered itself; its resource id. */
	public static Long registeredPC(String computer) throws Exception {
		request("POST", "/servlet/OSDServlet", "{\"AgentRegistration\":{\"COMPUTER_NAME\":\"" + computer + "\",\"COMPUTER_DOMAIN_NAME\":\"OSDLAB\",\"AGENT_TYPE\":1,"
				+ "\"OS_TYPE\":2,\"OS_NAME\":\"Windows 11\",\"OS_ARCHITECTURE\":64,\"MANUFACTURER_NAME\":\"Acme\",\"MODEL_NAME\":\"Box 1\"}}");
		return (Long) DataAccess.get("OSDResource", new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), computer, 0)).getFirstValue("OSDResource", "OSD_RESOURCE_ID");
	}

	/** The console's start of an online image of the computer into the repository; its answer. */
	public static String startImaging(Long resourceID, String repositoryID, String imageName) throws Exception {
		return startImaging(resourceID, repositoryID, imageName, 1, resourceID);
	}

	/** The same, of the given type (1 online, 2 offline), sent to the agent of the given client id. */
	public static String startImaging(Long resourceID, String repositoryID, String imageName, int imageType, long clientID) throws Exception {
		return get("/onlineImageCreation.do?actionToCall=startImaging&imgType=" + imageType + "&physicalDisk=0&osName=Windows+11&compressionLevel=1&memoryUsageLevel=1&BIOS_MODE=1"
				+ "&HARD_DISK_SIZE=64000&DISK_STYLE=1&DISK_DRIVER_TYPE=3&SECURED_BOOT_MODE=0&reCreateType=0&oldImageID=-1&postValidation=true&shareRepositoryID=" + repositoryID
				+ "&resID=" + resourceID + "&clientID=" + clientID + "&imageName=" + URLEncoder.encode(imageName, "UTF-8") + "&partitionsSelected="
				+ URLEncoder.encode("System@@@@@@7@@@500@@@300@@@1@@@0@@@500@@@0###Windows@@@C@@@7@@@60000@@@20000@@@1@@@501@@@60501@@@0###", "UTF-8"));
	}

	/** An image started on a registered PC while its agent is away, so it stays in the library; its id. */
	public static Object image(String computer, String imageName) throws Exception {
		startImaging(registeredPC(computer), repository(imageName), imageName);
		return DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, 0)).getFirstValue("ImageDetails", "IMAGE_ID");
	}

	/**
	 * A task named NAME over the template NAME-template of an image NAME-image of PC05, with one target, committed with the
	 * target type and the scheduler the console posts; its TASK_ID and TASK_AUTH_CODE.
	 */
	public static JSONObject task(String name, String mac, int targetType, String scheduler) throws Exception {
		return task(name, mac, targetType, scheduler, "\"NETWORK_SETTINGS\":{\"BROADCAST\":1,\"BANDWIDTH\":0},\"ADVANCED_OPTIONS\":{\"INITIATION_WAIT_TIME\":30}");
	}

	/** The same, with the given NETWORK_SETTINGS and ADVANCED_OPTIONS of the task. */
	public static JSONObject task(String name, String mac, int targetType, String scheduler, String settings) throws Exception {
		Object imageID = image("PC05", name + "-image");
		Object partitionID = DataAccess.get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0)).getFirstValue("ImagePartitions", "PARTITION_ID");
		String template = "{\"TEMPLATE_NAME\":\"" + name + "-template\",\"IMAGE_ID\":" + imageID + ",\"TARGET_DISK\":0,\"IS_DISK_ERASE\":1,\"DISK_ADJUSTMENT\":\"Enable\",\"PARTITION_ID\":[{\"PARTITION_ID\":"
				+ partitionID + "}],\"retainTemplateSetting\":\"true\",\"MACHINE_ACTION\":\"Restart\",\"SID_ACTION\":1,\"POST_DEPLOYMENT_DISABLE\":false}";
		request("POST", "/osdDeployment.do?actionToCall=createDeploymentTemplate", "deploymentDetails=" + URLEncoder.encode(template, "UTF-8"));
		Object templateID = DataAccess.get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), name + "-template", 0)).getFirstValue("DeploymentTemplate", "TEMPLATE_ID");

		String tasks = "/tasks.do?actionToCall=";
		String authCode = get(tasks + "addTask").replaceAll("(?s).*<th>TASK_AUTH_CODE</th><td>([^<]*)</td>.*", "$1");
		long taskID = new JSONObject(get(tasks + "validateTaskDetails&templateName=" + templateID + "&taskName=" + name + "&description=" + name)).getLong("taskID");
		get(tasks + "addNewTarget&taskID=" + taskID + "&mac=" + mac + "&ip=&subnetMask=&computerName=" + name.toUpperCase() + "01&description=" + name);
		String task = "{\"TASK_ID\":" + taskID + ",\"ALWAYS_ACTIVE\":false,\"TARGET_TYPE\":" + targetType + ",\"TASK_AUTH_CODE\":\"" + authCode + "\",\"SCHEDULE_TYPE\":0," + settings + "}";
		String created = request("POST", tasks + "CreateTask", "isModification=false&scheduler=" + URLEncoder.encode(scheduler, "UTF-8") + "&taskDetails=" + URLEncoder.encode(task, "UTF-8"))[1];
		return new JSONObject().put("TASK_ID", taskID).put("TASK_AUTH_CODE", authCode).put("created", created);
	}
}
