// Stand-in for the framework's task records: rows of the table TaskDetails (TASK_ID, TYPE, STATUS).
package com.me.devicemanagement.framework.server.task;

import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class DeviceMgmtTaskUtil {

	private static final DeviceMgmtTaskUtil UTIL = new DeviceMgmtTaskUtil();

	public static DeviceMgmtTaskUtil getInstance() {
		return UTIL;
	}

	private static void setAll(Row row, Properties properties) {
		for (String column : new String[] { "TYPE", "STATUS", "STARTTIME" }) {
			if (properties.get(column) != null) {
				row.set(column, properties.get(column));
			}
		}
	}

	public DataObject createTaskDetailsDO(Properties properties) throws DataAccessException {
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("TaskDetails");
		setAll(row, properties);
		dataObject.addRow(row);
		return SyMUtil.getPersistence().add(dataObject);
	}

	public void updateTaskDetails(Long taskId, Properties properties) throws DataAccessException {
		DataObject dataObject = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 0));
		Row row = dataObject.getFirstRow("TaskDetails");
		if (row != null) {
			setAll(row, properties);
			SyMUtil.getPersistence().update(dataObject);
		}
	}
}
