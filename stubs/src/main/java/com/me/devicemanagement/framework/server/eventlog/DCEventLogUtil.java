// Stand-in for the framework's event log: each event is a row of the table EventLog.
package com.me.devicemanagement.framework.server.eventlog;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class DCEventLogUtil {

	private static final DCEventLogUtil EVENT_LOG = new DCEventLogUtil();

	public static DCEventLogUtil getInstance() {
		return EVENT_LOG;
	}

	public void addEvent(int eventCode, String userName, Object resource, String remarks, Object remarksArgs, boolean notify) throws SyMException {
		addEvent(eventCode, userName, resource, remarks, remarksArgs == null ? null : remarksArgs.toString(), notify, CustomerInfoUtil.getInstance().getCustomerId());
	}

	public void addEvent(int eventCode, String userName, Object resource, String remarks, String remarksArgs, boolean notify, Long customerId) {
		try {
			Row row = new Row("EventLog");
			row.set("EVENT_CODE", eventCode);
			row.set("USER_NAME", userName);
			row.set("REMARKS", remarks);
			row.set("REMARKS_ARGS", remarksArgs);
			row.set("CUSTOMER_ID", customerId);
			row.set("EVENT_TIME", System.currentTimeMillis());
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			new Persistence().add(dataObject);
		} catch (Exception e) {
			Logger.getLogger("OSDLogger").log(Level.WARNING, "Cannot log event " + eventCode, e);
		}
	}
}
