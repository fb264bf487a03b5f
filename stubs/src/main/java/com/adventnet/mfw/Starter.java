// Stand-in for the framework's server start (the host): reads the host settings, prepares the server home, opens the
// database, registers the framework services, serves the web application on embedded Tomcat (loopback), runs the
// OS Deployer module's OSDService and registers its scheduled tasks and queue processors; on stop it undoes all that.
package com.adventnet.mfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.ServerContainer;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ValveBase;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.WebSocketEndpoint;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;
import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;

public class Starter {

	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	/** Files of the server home that the module reads, copied from the main resources when absent. */
	private static final String[] SERVER_HOME_FILES = { "conf/OSDeployer/osdSettings.conf", "conf/OSDeployer/tftpSettings.conf", "conf/OSDeployer/osd-product.conf", "conf/OSDeployer/replicationSettings.conf",
			"bin/osd-tftp.bat", "bin/USBCopy.bat", "conf/wrapper_tftp.conf", "conf/osdTFTPLogging.properties", "conf/logging.properties" };
	private static final String DC_AGENT_VERSION = "1"; // the desktop-management agent's version on this host
	private static final String ZIPPER = "com/me/osd/server/zipper/ZipperMain.class";
	private static final String VIEWS = "/conf/OSDeployer/osd-views.json";
	private static final String MODULE_CONFIG = "/conf/OSDeployer/osd-module.properties";
	private static final String CHARTS = "conf/OSDeployer/graphs/";
	private static final String SERVICE_CLASS = "com.me.osd.server.service.OSDService";
	private static final String[][] CLIENT_MANAGERS = { { "ImageCreation", "com.me.osd.server.websocket.ImageCreationClientManager" },
			{ "OSDLog", "com.me.osd.server.websocket.OSDLogClientManager" }, { "OSDMulticast", "com.me.osd.server.websocket.OSDMulticastClientManager" } };

	private Tomcat tomcat;
	private com.adventnet.mfw.service.Service service;

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		File settingsFile = new File(args.length > 0 ? args[0] : "osd-host.properties");
		if (settingsFile.exists()) {
			try (InputStream in = new FileInputStream(settingsFile)) {
				settings.load(in);
			}
		}
		final Starter starter = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(starter::stop));
		starter.tomcat.getServer().await();
	}

	/** Starts the host with the given settings; a setting given as a system property wins. */
	public static Starter start(Properties settings) throws Exception {
		for (String name : settings.stringPropertyNames()) {
			if (System.getProperty(name) == null) {
				System.setProperty(name, settings.getProperty(name));
			}
		}
		File home = new File(System.getProperty("osd.server.home", "server-home")).getAbsoluteFile();
		System.setProperty("server.home", home.getPath());
		System.setProperty("server.dir", home.getPath());
		prepareServerHome(home);
		RelationalAPI.open(System.getProperty("osd.db.url", "jdbc:h2:file:" + new File(home, "db/osd").getPath() + ";AUTO_SERVER=TRUE"));
		seedHostRows();

		Starter starter = new Starter();
		MessageProvider.getInstance().setMsgHandler((MsgHandler) instance("com.me.osd.webclient.message.OSDMessageHandler"));
		LicenseListenerHandler.getInstance().addLicenseListener((LicenseListener) instance("com.me.osd.server.admin.OSDLicenseListenerImpl"));
		starter.startWebServer();
		starter.writeDistributionServerTransforms();
		starter.service = (com.adventnet.mfw.service.Service) instance(SERVICE_CLASS);
		starter.service.create(null);
		starter.service.start();
		LOGGER.info("OSDService created and started");
		starter.registerModule();
		LOGGER.info("OS Deployer server up on http://127.0.0.1:" + starter.getPort() + "/");
		return starter;
	}

	private static Object instance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	private static void prepareServerHome(File home) throws Exception {
		for (String path : SERVER_HOME_FILES) {
			File file = new File(home, path);
			if (!file.exists()) {
				try (InputStream in = Starter.class.getResourceAsStream("/" + path)) {
					if (in != null) {
						file.getParentFile().mkdirs();
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		new File(home, "webapps/DesktopCentral/client-data/1/osDeployer").mkdirs();
		new File(home, "webapps/DesktopCentral/client-data/agent").mkdirs();
		new File(home, "logs/osDeployer/imagingLogs").mkdirs();
		new File(home, "logs/osDeployer/deploymentLogs").mkdirs();
		// the class path of this server (the class loader's, where a launcher such as Maven's exec:java made one), for the
		// PXE (TFTP) service that the service-control stand-in starts
		String classPath = System.getProperty("java.class.path");
		if (Starter.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder();
			for (URL url : ((URLClassLoader) Starter.class.getClassLoader()).getURLs()) {
				urls.append(urls.length() == 0 ? "" : File.pathSeparator).append(new File(url.toURI()).getPath());
			}
			classPath = urls.toString();
		}
		Files.write(new File(home, "conf/classpath").toPath(), classPath.getBytes());
		// what the zipper process of remote office driver replication is run with: lib/OSDeployerZip.jar (its class),
		// lib/json.jar and the server's JRE launcher jre/bin/java.exe (the stand-in of stubs/bin)
		File lib = new File(home, "lib");
		lib.mkdirs();
		Files.copy(Paths.get(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()), new File(lib, "json.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "OSDeployerZip.jar"))); InputStream zipper = Starter.class.getResourceAsStream("/" + ZIPPER)) {
			jar.putNextEntry(new JarEntry(ZIPPER));
			zipper.transferTo(jar);
		}
		File java = new File(home, "jre/bin/java.exe");
		java.getParentFile().mkdirs();
		Files.copy(new File("stubs/bin/java.exe").toPath(), java.toPath(), StandardCopyOption.REPLACE_EXISTING);
		java.setExecutable(true);
	}

	/** The host's own rows: its signed-in user, the server's addresses and the discovered domains. */
	private static void seedHostRows() throws Exception {
		Persistence persistence = new Persistence();
		DataObject user = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), 1L, 0));
		if (user.isEmpty()) {
			Row row = new Row("AaaUser");
			row.set("USER_ID", 1L);
			row.set("FIRST_NAME", System.getProperty("osd.user.name", "admin"));
			user.addRow(row);
			persistence.add(user);
		}
		DataObject serverInfo = DataAccess.get("DCServerInfo", null);
		Row row = serverInfo.getFirstRow("DCServerInfo");
		if (row == null) {
			row = new Row("DCServerInfo");
			serverInfo.addRow(row);
		}
		row.set("SERVER_MAC_IPADDR", System.getProperty("osd.server.ip", "127.0.0.1"));
		row.set("SERVER_SEC_IPADDR", System.getProperty("osd.server.ip", "127.0.0.1"));
		row.set("AGENT_VERSION", DC_AGENT_VERSION);
		serverInfo.updateRow(row);
		persistence.update(serverInfo);
		// the remote offices that the framework manages: those of the host settings
		for (String office : ADAccessProvider.list(System.getProperty("osd.remoteOffices"))) {
			Criteria named = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), office, 0);
			if (DataAccess.get("BranchOfficeDetails", named).isEmpty()) {
				DataObject offices = persistence.constructDataObject();
				Row branchOffice = new Row("BranchOfficeDetails");
				branchOffice.set("BRANCH_OFFICE_NAME", office);
				offices.addRow(branchOffice);
				persistence.add(offices);
				setOSDEnabled(branchOffice.get("BRANCH_OFFICE_ID"), false);
			}
		}
		// the domains the framework discovers on the network: those of the directory description
		for (String domain : ADAccessProvider.list(System.getProperty("osd.directory.domains"))) {
			if (SoMADUtil.getInstance().getManagedDomainInfo(domain) == null) {
				Properties domainProps = new Properties();
				domainProps.setProperty("DOMAIN_NETBIOS_NAME", domain);
				domainProps.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
				SoMADUtil.getInstance().addOrUpdateManagedDomain(domainProps);
			}
			// in the desktop-management edition, its computers: those described, each with that product's agent installed
			for (String computer : CustomerInfoUtil.isDC() ? ADAccessProvider.list(ADAccessProvider.describedDomain(domain).getProperty("computers")) : Collections.<String>emptyList()) {
				Criteria named = new Criteria(Column.getColumn("Resource", "NAME"), computer, 0, false).and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0));
				if (DataAccess.get("Resource", named.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0, false))).isEmpty()) {
					DataObject managed = persistence.constructDataObject();
					Row resource = new Row("Resource");
					resource.set("NAME", computer);
					resource.set("DOMAIN_NETBIOS_NAME", domain);
					resource.set("RESOURCE_TYPE", 1);
					resource.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
					managed.addRow(resource);
					Row agent = new Row("ManagedComputer");
					agent.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
					agent.set("AGENT_VERSION", DC_AGENT_VERSION);
					agent.set("INSTALLATION_STATUS", 22);
					managed.addRow(agent);
					persistence.add(managed);
				}
			}
		}
	}

	/** The framework's record of whether OSD is on for a remote office, which its remote office page keeps. */
	private static void setOSDEnabled(Object officeID, boolean enabled) throws Exception {
		DataObject status = DataAccess.get("BranchOfficeStatusForOSD", new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "BRANCH_OFFICE_ID"), officeID, 0));
		Row row = status.isEmpty() ? new Row("BranchOfficeStatusForOSD") : status.getFirstRow("BranchOfficeStatusForOSD");
		row.set("BRANCH_OFFICE_ID", officeID);
		row.set("OSD_ENABLED_STATUS", enabled);
		if (status.isEmpty()) {
			status.addRow(row);
		}
		new Persistence().update(status);
	}

	/**
	 * The framework's installer transform of each remote office's distribution server (client-data/1/agent/ID/ID_DCDistributionServer.mst),
	 * as the module writes its agent's: the server's name, address and port and the office's id, which that server needs.
	 */
	private void writeDistributionServerTransforms() throws Exception {
		Criteria remote = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), 1L, QueryConstants.NOT_EQUAL);
		for (Iterator<?> offices = DataAccess.get("BranchOfficeDetails", remote).getRows("BranchOfficeDetails"); offices.hasNext();) {
			Object officeID = ((Row) offices.next()).get("BRANCH_OFFICE_ID");
			Properties transform = new Properties();
			transform.setProperty("SERVER_MAC_NAME", System.getProperty("osd.server.name", "localhost"));
			transform.setProperty("SERVER_MAC_IPADDR", System.getProperty("osd.server.ip", "127.0.0.1"));
			transform.setProperty("SERVER_PORT", String.valueOf(getPort()));
			transform.setProperty("BRANCH_OFFICE_ID", String.valueOf(officeID));
			File mst = new File(System.getProperty("server.home"), "webapps/DesktopCentral/client-data/1/agent/" + officeID + "/" + officeID + "_DCDistributionServer.mst");
			mst.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(mst)) {
				transform.store(out, "Distribution server installer transform"); // No I18N
			}
		}
	}

	private void startWebServer() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("server.home"), "tomcat").getPath());
		tomcat.setPort(Integer.parseInt(System.getProperty("osd.http.port", "8020")));
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addWebapp("", new File(System.getProperty("osd.webapp.dir", "src/main/webapp")).getAbsolutePath());
		context.setParentClassLoader(Starter.class.getClassLoader());
		context.setAllowCasualMultipartParsing(true);
		// the framework's sign-in: every request comes from the host's signed-in user; the front web server's locations, the
		// HTTP repository (/osdrepository/ and /NAME/ of its folder) and the repositories added to it, are served from their folders
		context.getPipeline().addValve(new ValveBase() {
			@Override
			public void invoke(Request request, Response response) throws java.io.IOException, javax.servlet.ServletException {
				File served = servedFile(request.getDecodedRequestURI());
				if (served != null && request.getMethod().matches("GET|HEAD")) {
					response.setContentType("application/octet-stream");
					response.setContentLengthLong(served.length());
					if ("GET".equals(request.getMethod())) {
						Files.copy(served.toPath(), response.getOutputStream());
					}
					return;
				}
				request.setUserPrincipal(new GenericPrincipal(System.getProperty("osd.user.name", "admin"), null,
						java.util.Arrays.asList(System.getProperty("osd.user.roles", DMUserHandler.ALL_ROLES).split("\\s*,\\s*"))));
				getNext().invoke(request, response);
			}
		});
		// the framework's remote office settings, where OSD is turned on or off for an office (RO) with its replication
		// policy and image repositories (roDetails), handed on to the module as the framework does
		Tomcat.addServlet(context, "remoteOfficeSettings", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
				try {
					Object util = Class.forName("com.me.osd.server.util.OSDRemoteOfficeUtil").getMethod("getInstance").invoke(null);
					util.getClass().getMethod("addRemoteOfficeMappingForOSD", Long.class, Long.class, Object.class, boolean.class, boolean.class, Long.class).invoke(util,
							Long.valueOf(request.getParameter("RO")), CustomerInfoUtil.getInstance().getCustomerId(), request.getParameter("roDetails"), true,
							Boolean.parseBoolean(request.getParameter("osdEnabled")), null);
					setOSDEnabled(Long.valueOf(request.getParameter("RO")), Boolean.parseBoolean(request.getParameter("osdEnabled")));
					response.getWriter().print("true");
				} catch (Exception e) {
					throw new java.io.IOException(e);
				}
			}
		});
		context.addServletMappingDecoded("/framework/remoteOffice", "remoteOfficeSettings");
		// the framework's dashboard chart request: /framework/chart?chartName=NAME answers the JSON of that dashboard chart,
		// made by the generator class that the module names for it from the chart's definition file
		Tomcat.addServlet(context, "dashboardCharts", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
				try {
					Object util = Class.forName("com.me.osd.server.util.OSDChartsUtil").getMethod("getInstance").invoke(null);
					for (Object chart : ((Map<?, ?>) util.getClass().getMethod("getDashboardCharts").invoke(util)).values()) {
						if (((Map<?, ?>) chart).get("CHART_NAME").equals(request.getParameter("chartName"))) {
							ZohoChartJSONGeneratorImpl generator = (ZohoChartJSONGeneratorImpl) instance((String) ((Map<?, ?>) chart).get("GENERATOR_CLASS"));
							generator.chartName = request.getParameter("chartName");
							generator.xmlFileName = CHARTS + generator.chartName + ".xml";
							response.setContentType("application/json");
							response.getWriter().print(generator.constructChartData().toJSONString());
							return;
						}
					}
					response.sendError(404, "No dashboard chart " + request.getParameter("chartName"));
				} catch (Exception e) {
					throw new java.io.IOException(e);
				}
			}
		});
		context.addServletMappingDecoded("/framework/chart", "dashboardCharts");
		// the framework's table views: /views/NAME renders the view NAME of conf/OSDeployer/osd-views.json through its TRAction
		Tomcat.addServlet(context, "tableViews", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
				try (InputStream in = Starter.class.getResourceAsStream(VIEWS)) {
					String name = request.getPathInfo().substring(1);
					JSONObject view = new JSONObject(new String(in.readAllBytes(), "UTF-8")).optJSONObject(name);
					if (view == null) {
						response.sendError(404, "No view " + name);
						return;
					}
					((DCTableRetrieverAction) instance(view.getString("traction"))).render(name, view, request, response);
				} catch (java.io.IOException e) {
					throw e;
				} catch (Exception e) {
					throw new java.io.IOException(e);
				}
			}
		});
		context.addServletMappingDecoded("/views/*", "tableViews");
		tomcat.start();
		for (String[] manager : CLIENT_MANAGERS) {
			WebSocketEndpoint.register(manager[0], Class.forName(manager[1]).asSubclass(AsyncClientManager.class));
		}
		((ServerContainer) context.getServletContext().getAttribute(ServerContainer.class.getName())).addEndpoint(WebSocketEndpoint.class);
		System.setProperty("osd.http.port", String.valueOf(getPort()));
	}

	/** The file of a front web server location that the path names (/NAME/FILE), if there is one. */
	private static File servedFile(String path) throws java.io.IOException {
		String[] parts = path.substring(1).split("/", 2);
		String repository = WebServerUtil.getWebServerSettings().getProperty("osdrepository.loc");
		String folder = NginxServerUtils.getLocation(parts[0]);
		if (folder == null && ("osdrepository".equals(parts[0]) || parts[0].equals(new File(repository).getName()))) {
			folder = repository;
		}
		if (folder == null || parts.length < 2) {
			return null;
		}
		File file = new File(folder, parts[1]).getCanonicalFile();
		return file.isFile() && file.toPath().startsWith(new File(folder).getCanonicalFile().toPath()) ? file : null;
	}

	private void registerModule() throws Exception {
		Properties module = new Properties();
		try (InputStream in = Starter.class.getResourceAsStream(MODULE_CONFIG)) {
			module.load(in);
		}
		for (String name : module.stringPropertyNames()) {
			String[] value = module.getProperty(name).split("\\s*,\\s*");
			if (name.startsWith("task.")) {
				long period = Long.parseLong(value[1]) * 1000L;
				ApiFactoryProvider.getSchedulerAPI().scheduleTask(name.substring("task.".length()), value[0], period, period);
			} else if (name.startsWith("queue.")) {
				DCQueueHandler.registerProcessor(name.substring("queue.".length()), (DCQueueDataProcessor) instance(value[0]));
			} else if (name.startsWith("tracker.")) {
				// the framework's usage-tracking upload, which asks the module's tracker for its data at each period
				METrackerHandler.registerTracker(value[0]);
				long period = Long.parseLong(value[1]) * 1000L;
				ApiFactoryProvider.getSchedulerAPI().scheduleTask("METrackerUpload", METrackerHandler.class.getName(), period, period);
			} else if (name.startsWith("message.")) {
				MessageProvider.getInstance().setPageMessage(name.substring("message.".length()), value[0]);
			}
		}
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	public void stop() {
		try {
			service.stop();
			service.destroy();
			// the log handlers may already be closed when the JVM shuts down
			System.err.println("OSDService stopped and destroyed");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Stopping the OS Deployer module failed", e);
		}
		ApiFactoryProvider.getSchedulerAPI().shutdown();
		DCQueueHandler.shutdown();
		PersistenceUtil.shutdown();
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Stopping the web server failed", e);
		}
	}
}
