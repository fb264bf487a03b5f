package com.me.osd.webclient.action.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;


import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.osd.test.OSDTestHost;

/** Deployment templates: created over an image, modified, shown and deleted as the editor does. */
public class TemplateJobsTest {

	private static final String TEMPLATES = "/osdDeployment.do?actionToCall=";

	/** A template over the image that names the computer, puts it in the OU Sales of OSDLAB and adds alice of that domain. */
	private static String template(Object templateID, String name, Object imageID) throws Exception {
		Object domainID = DataAccess.get("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "NAME"), "OSDLAB", 0)).getFirstValue("ManagedDomain", "RESOURCE_ID");
		Object partitionID = DataAccess.get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0)).getFirstValue("ImagePartitions", "PARTITION_ID");
		String json = "{" + (templateID == null ? "" : "\"TEMPLATE_ID\":" + templateID + ",") + "\"TEMPLATE_NAME\":\"" + name + "\",\"IMAGE_ID\":" + imageID
				+ ",\"TARGET_DISK\":0,\"IS_DISK_ERASE\":1,\"DISK_ADJUSTMENT\":\"Enable\",\"PARTITION_ID\":[{\"PARTITION_ID\":" + partitionID + "}],"
				+ "\"retainTemplateSetting\":\"true\",\"MACHINE_ACTION\":\"Restart\",\"SID_ACTION\":1,\"SET_COMPUTER_NAME\":\"LAB{01}\",\"POST_DEPLOYMENT_DISABLE\":false,"
				+ "\"SET_DOMAIN_ID\":" + domainID + ",\"SET_OU_ID\":\"Sales%40%40%40OU%3DSales%2CDC%3Dosdlab%2CDC%3Dlocal\","
				+ "\"DeploymentUsers\":[{\"USER_TYPE\":\"domainUser\",\"USER_NAME\":\"alice\",\"GROUP_NAME\":\"Users\"}]}";
		return "deploymentDetails=" + URLEncoder.encode(json, "UTF-8");
	}

	private static DataObject templates(String name) throws Exception {
		return DataAccess.get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), name, 0));
	}

	@Test
	public void templateIsCreatedByTheSignedInUserModifiedAndShown() throws Exception {
		Object imageID = OSDTestHost.image("PC01", "tpl-image");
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
		assertEquals(1, DataAccess.get("DomainUserAccounts", new Criteria(Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_NAME"), "alice", 0)).size("DomainUserAccounts"));
		assertEquals("Sales", DataAccess.get("DomainOU", new Criteria(Column.getColumn("DomainOU", "OU_DISTINGUISHED_NAME"), "OU=Sales,DC=osdlab,DC=local", 0)).getFirstValue("DomainOU", "OU_LABEL_NAME"));
		String shown = OSDTestHost.get(TEMPLATES + "showDeploymentTemplate&isPop=0&templateID=" + modifiedID);
		assertTrue(shown.contains("<th>TEMPLATE_NAME</th><td>Lab</td>") && shown.contains("<th>IMAGE_NAME</th><td>tpl-image</td>"), shown);
	}

	@Test
	public void unusedTemplateIsDeleted() throws Exception {
		Object imageID = OSDTestHost.image("PC01", "tpl-delete-image");
		OSDTestHost.request("POST", TEMPLATES + "createDeploymentTemplate", template(null, "Short-lived", imageID));
		Object templateID = templates("Short-lived").getFirstValue("DeploymentTemplate", "TEMPLATE_ID");
		OSDTestHost.get(TEMPLATES + "deleteTemplates&templateIDs=" + templateID);
		assertTrue(templates("Short-lived").isEmpty());
	}
}
