// Stand-in for the framework's message boxes. A message is shown unless hidden (rows of MessageStatus per customer).
// Its title and content are the I18N keys msg.<NAME>.title / msg.<NAME>.content, where NAME gets _WRITE or _READ by the
// user's roles when the message has such variants; the registered MsgHandler then fills in its values. A page's box shows the message the module's
// configuration names for it (message.<page>, handed on at start), unless that message is hidden.
package com.me.devicemanagement.framework.webclient.message;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class MessageProvider {

	private static final MessageProvider PROVIDER = new MessageProvider();
	private final Properties pages = new Properties();
	private MsgHandler msgHandler;

	public static MessageProvider getInstance() {
		return PROVIDER;
	}

	public void setMsgHandler(MsgHandler msgHandler) {
		this.msgHandler = msgHandler;
	}

	public void setPageMessage(String page, String message) {
		pages.setProperty(page, message);
	}

	private static Criteria criteria(String name, Long customerId) {
		return new Criteria(Column.getColumn("MessageStatus", "MSG_NAME"), name, 0).and(new Criteria(Column.getColumn("MessageStatus", "CUSTOMER_ID"), customerId, 0));
	}

	private boolean isHidden(String name, Long customerId) throws Exception {
		return Boolean.TRUE.equals(DataAccess.get("MessageStatus", criteria(name, customerId)).getFirstValue("MessageStatus", "IS_HIDDEN"));
	}

	private void setHidden(String name, Long customerId, boolean hidden) {
		try {
			DataObject dataObject = DataAccess.get("MessageStatus", criteria(name, customerId));
			if (dataObject.isEmpty()) {
				Row row = new Row("MessageStatus");
				row.set("MSG_NAME", name);
				row.set("CUSTOMER_ID", customerId);
				dataObject.addRow(row);
			}
			dataObject.set("MessageStatus", "IS_HIDDEN", hidden);
			SyMUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			Logger.getLogger("OSDLogger").log(Level.WARNING, "Cannot change message " + name, e);
		}
	}

	public void hideMessage(String name) {
		setHidden(name, CustomerInfoUtil.getInstance().getCustomerId(), true);
	}

	public void hideMessage(String name, Long customerId) {
		setHidden(name, customerId, true);
	}

	public void unhideMessage(String name) {
		setHidden(name, CustomerInfoUtil.getInstance().getCustomerId(), false);
	}

	public void unhideMessage(String name, Long customerId) {
		setHidden(name, customerId, false);
	}

	public Properties getPropertiesList(String name, Object userDefined, Long customerId, HttpServletRequest request) throws Exception {
		if (isHidden(pages.getProperty(name, name), customerId == null ? CustomerInfoUtil.getInstance().getCustomerId() : customerId)) {
			return null;
		}
		boolean write = DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "OSD_Imaging_Write")
				|| DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "OSD_Deployment_Write");
		String variant = name + (write ? "_WRITE" : "_READ");
		String messageName = I18N.getMsg("msg." + variant + ".title").equals("msg." + variant + ".title") ? name : variant;
		Properties properties = new Properties();
		properties.put("MSG_NAME", messageName);
		properties.put("MSG_TITLE", I18N.getMsg("msg." + messageName + ".title"));
		properties.put("MSG_CONTENT", I18N.getMsg("msg." + messageName + ".content"));
		return msgHandler == null ? properties : msgHandler.modifyMsgProperty(properties, (Properties) userDefined, request);
	}
}
