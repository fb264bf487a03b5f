package com.me.osd.webclient.action.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.osd.test.OSDTestHost;

/** Deployment templates (issue 11): created over an image, modified, shown and deleted as the editor does. */
public class TemplateJobsTest {

	private static final String TEMPLATES = "/osdDeployment.do?actionToCall=";

	/** An image started on a registered computer into a repository (its agent is away, so it did not get far). */
	private static Object capturedImage(String name) throws Exception {
		String credential = "{\"CREDENTIALNAME\":\"labadmin\",\"USERNAME\":\"administrator\",\"PASSWORD\":\"Osd@Lab1\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"OSDLAB\"}";
		String credentialID = new JSONObject(OSDTestHost.request("POST", "/osdSettings.do?actionToCall=addOrModifyCredential", "CredentialData=" + URLEncoder.encode(credential, "UTF-8"))[1])
				.getString("credentialID");
		File share = new File(System.getProperty("java.io.tmpdir"), "osd-template-test-" + System.nanoTime());
		share.mkdirs();
		String repositoryID = new JSONObject(OSDTestHost.get("/shareRepository.do?actionToCall=addShareRepo&shareName=" + name + "&sharePath=" + share + "&credentialId=" + credentialID))
				.get("Error").toString();
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"AgentRegistration\":{\"COMPUTER_NAME\":\"PC01\",\"COMPUTER_DOMAIN_NAME\":\"OSDLAB\",\"MANUFACTURER_NAME\":\"Acme\",\"MODEL_NAME\":\"Box 1\"}}");
		Object resourceID = DataAccess.get("OSDResource", new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), "PC01", 0)).getFirstValue("OSDResource", "OSD_RESOURCE_ID");
		OSDTestHost.get("/onlineImageCreation.do?actionToCall=startImaging&imgType=1&physicalDisk=0&osName=Windows+11&compressionLevel=1&memoryUsageLevel=1&BIOS_MODE=1"
				+ "&HARD_DISK_SIZE=64000&DISK_STYLE=1&DISK_DRIVER_TYPE=3&SECURED_BOOT_MODE=0&reCreateType=0&oldImageID=-1&postValidation=true&shareRepositoryID=" + repositoryID
				+ "&resID=" + resourceID + "&clientID=" + resourceID + "&imageName=" + name + "&partitionsSelected=" + URLEncoder.encode("Windows@@@C@@@7@@@60000@@@20000@@@1@@@0@@@60000@@@0###", "UTF-8"));
		return DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), name, 0)).getFirstValue("ImageDetails", "IMAGE_ID");
	}

	private static String template(Object templateID, String name, Object imageID) throws Exception {
		Object partitionID = DataAccess.get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0)).getFirstValue("ImagePartitions", "PARTITION_ID");
		String json = "{" + (templateID == null ? "" : "\"TEMPLATE_ID\":" + templateID + ",") + "\"TEMPLATE_NAME\":\"" + name + "\",\"IMAGE_ID\":" + imageID
				+ ",\"TARGET_DISK\":0,\"IS_DISK_ERASE\":1,\"DISK_ADJUSTMENT\":\"Enable\",\"PARTITION_ID\":[{\"PARTITION_ID\":" + partitionID + "}],"
				+ "\"retainTemplateSetting\":\"true\",\"MACHINE_ACTION\":\"Restart\",\"SID_ACTION\":1,\"SET_COMPUTER_NAME\":\"LAB{01}\",\"POST_DEPLOYMENT_DISABLE\":false}";
		return "deploymentDetails=" + URLEncoder.encode(json, "UTF-8");
	}

	private static DataObject templates(String name) throws Exception {
		return DataAccess.get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), name, 0));
	}

	@Test
	public void templateIsCreatedByTheSignedInUserModifiedAndShown() throws Exception {
		Object imageID = capturedImage("tpl-image");
		assertEquals("true", OSDTestHost.get(TEMPLATES + "validateTemplateName&templateName=Lab"));
		assertEquals("true", OSDTestHost.request("POST", TEMPLATES + "createDeploymentTemplate", template(null, "Lab", imageID))[1]);
		assertEquals("false", OSDTestHost.get(TEMPLATES + "validateTemplateName&templateName=lab"));
		DataObject created = templates("Lab");
		assertEquals(1L, created.getFirstValue("DeploymentTemplate", "CREATED_BY"));
		Object templateID = OSDTestHost.get(TEMPLATES + "getTemplateID&templateName=Lab").trim();
		assertEquals(created.getFirstValue("DeploymentTemplate", "TEMPLATE_ID").toString(), templateID);
		assertEquals("LAB{01}", DataAccess.get("DynamicMachinePattern", new Criteria(Column.getColumn("DynamicMachinePattern", "TEMPLATE_ID"), Long.valueOf(templateID.toString()), 0))
				.getFirstValue("DynamicMachinePattern", "MACHINE_PATTERN_NAME"));

		assertEquals("true", OSDTestHost.request("POST", TEMPLATES + "modifyDeploymentTemplate", template(templateID, "Lab", imageID))[1]);
		Criteria current = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), "Lab", 0).and(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0));
		Object modifiedID = DataAccess.get("DeploymentTemplate", current).getFirstValue("DeploymentTemplate", "TEMPLATE_ID");
		assertEquals(2, DataAccess.get("DeploymentTemplate", current).getFirstValue("DeploymentTemplate", "VERSION"));
		String shown = OSDTestHost.get(TEMPLATES + "showDeploymentTemplate&isPop=0&templateID=" + modifiedID);
		assertTrue(shown.contains("<th>TEMPLATE_NAME</th><td>Lab</td>") && shown.contains("<th>IMAGE_NAME</th><td>tpl-image</td>"), shown);
	}

	@Test
	public void unusedTemplateIsDeleted() throws Exception {
		Object imageID = capturedImage("tpl-delete-image");
		OSDTestHost.request("POST", TEMPLATES + "createDeploymentTemplate", template(null, "Short-lived", imageID));
		Object templateID = templates("Short-lived").getFirstValue("DeploymentTemplate", "TEMPLATE_ID");
		OSDTestHost.get(TEMPLATES + "deleteTemplates&templateIDs=" + templateID);
		assertTrue(templates("Short-lived").isEmpty());
	}
}
