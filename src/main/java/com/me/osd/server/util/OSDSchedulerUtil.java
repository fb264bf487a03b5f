/*
 * Keeps the start time of the OSDTFTPServiceMonitorTask schedule in step with scheduled OSD tasks.
 * getTaskIdsFromTaskDetailsForStatus collects OSD task ids from TaskDetails.
 * getLeastScheduledTimeForOSDTasks asks the scheduler API for each task's next run and keeps the
 * earliest. updateTFTPSchedulerStartTime stores that time minus one hour in
 * OSDSchedulerExecutionTime through addOrUpdateSchedulerExecutionTime. runTFTPMonitorScheduler
 * reads the stored time back to decide whether the monitor should run now. The DataObject lookup
 * helpers return null for empty results and for errors instead of throwing.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDSchedulerUtil
{

	private static OSDSchedulerUtil osdSchedulerUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public static synchronized OSDSchedulerUtil getInstance()
	{

		if (osdSchedulerUtil == null)
		{
			osdSchedulerUtil = new OSDSchedulerUtil();
		}
		return osdSchedulerUtil;
	}

	//Return array of taskIds from TaskDetails for particular status
	public ArrayList<Long> getTaskIdsFromTaskDetailsForStatus(String status) throws Exception {

		// Stays empty when nothing matches or when any step fails, since errors are logged and not
		// thrown.
		ArrayList<Long> taskIds = new ArrayList<>();
		try {
			Criteria taskIdCrit = new Criteria(Column.getColumn("TaskDetails", "TYPE"),OSDConstants.OSD_TASK_TYPE,QueryConstants.EQUAL);
			String taskStatus = "";

			// Only the three known statuses narrow the query, matched case-insensitively after
			// trimming. Any other text leaves taskStatus empty and returns OSD tasks of every
			// status. A null status fails here and yields an empty list.
			switch (status.toUpperCase().trim()) {
			case ("SCHEDULED"):
				taskStatus = "SCHEDULED";
				break;
			case ("COMPLETED"):
				taskStatus = "COMPLETED";
				break;
			case ("SUSPENDED"):
				taskStatus = "SUSPENDED";
				break;
			default:
				break;
			}

			if (taskStatus != "") {
				taskIdCrit = taskIdCrit.and(Column.getColumn("TaskDetails", "STATUS"),
						taskStatus,QueryConstants.EQUAL);
			}

			DataObject taskDetailsDO = getTaskDetailsDO(taskIdCrit);

			if (taskDetailsDO != null && !taskDetailsDO.isEmpty()) {
				Iterator<Row> taskDetailRows = taskDetailsDO
						.getRows("TaskDetails");
				while (taskDetailRows.hasNext()) {
					Row taskDetailRow = taskDetailRows.next();
					taskIds.add(Long.parseLong(taskDetailRow.get("TASK_ID").toString()));
				}
			}

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in fetching taskIds from TaskDetails for status {0}:{1}",new Object[]{status,e});
		}
		return taskIds;
	}
	
	//get DO for passed criteria from TaskDetails
	public DataObject getTaskDetailsDO(Criteria criteria) throws Exception{
		try {
			DataObject taskDetailsDO = OSDUtil.getInstance().getPersistence().get("TaskDetails", criteria);
			if(taskDetailsDO == null || taskDetailsDO.isEmpty()){
				return null;
			}
			return taskDetailsDO;

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in fetching DO from TaskDetails:",e);
			return null;
		}
	} 

	//get DO for passed criteria from TaskEngine_Task
	public DataObject getTaskEngineTaskDO(Criteria criteria) throws Exception{
		try {
			DataObject taskDetailsDO = OSDUtil.getInstance().getPersistence().get("TaskEngine_Task", criteria);
			if(taskDetailsDO == null || taskDetailsDO.isEmpty()){
				return null;
			}
			return taskDetailsDO;

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in fetching DO from TaskEngine_Task:",e);
			return null;
		}
	} 

	//get DO for passed criteria from Scheduled_Task
	public DataObject getScheduledTaskDO(Criteria criteria) throws Exception{
		try {
			DataObject taskDetailsDO = OSDUtil.getInstance().getPersistence().get("Scheduled_Task", criteria);
			if(taskDetailsDO == null || taskDetailsDO.isEmpty()){
				return null;
			}
			return taskDetailsDO;

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in fetching DO from TaskEngine_Task:",e);
			return null;
		}
	}

	//Return the minimal scheduled time for all OSD tasks.
	public Long getLeastScheduledTimeForOSDTasks(Long lastMinScheduledTaskTime){
		// Starts from the caller's time, so only tasks due earlier than it can replace it.
		Long minScheduledTaskTime = lastMinScheduledTaskTime;
		try {
			ArrayList<Long> taskIds = getTaskIdsFromTaskDetailsForStatus("SCHEDULED");
			if(!taskIds.isEmpty()){
				for(Long taskId : taskIds){
					Long scheduleTimeForTaskId = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(taskId);
					// Example: starting at 10:00 with tasks due 09:30 and 11:00 leaves 09:30; a
					// single task at 11:00 leaves 10:00.
					if(minScheduledTaskTime>scheduleTimeForTaskId){
						minScheduledTaskTime = scheduleTimeForTaskId;
					}
				}
			}
			// When no task beats the starting time the result is 0, which
			// updateTFTPSchedulerStartTime treats as nothing to store.
			if(minScheduledTaskTime==lastMinScheduledTaskTime){
				minScheduledTaskTime = 0L;
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in  getting leastScheduledTime:{}", new Object[] {e});
		}
		return minScheduledTaskTime;
	}

	//update OSDSchedulerExecutionTime for OSDTFTPServiceMonitorTask if a scheduled OSD task runs earlier than the current start time
	public boolean updateTFTPSchedulerStartTime(){
		// Without a stored start time the current time is the baseline, so only tasks due before
		// now can move the monitor.
		Long lastSchedulerTime =  getCurrentExecutionStartTimeOfTFTPMonitor();
		if(lastSchedulerTime==null){
			lastSchedulerTime = System.currentTimeMillis();
		}
		Long leastSchedulerTime = getLeastScheduledTimeForOSDTasks(lastSchedulerTime);
		// run 1 hour before the earliest scheduled OSD task
		if(leastSchedulerTime !=0){
			// Example: an earliest task at 14:00 stores 13:00 as the monitor's start time.
			addOrUpdateSchedulerExecutionTime("OSDTFTPServiceMonitorTask",leastSchedulerTime-3600000L); //3600000 is number of milliseconds in 1hour
			return true;
		}
		return false;
	}

	//check scheduler needs to run or not by comparing execution time with currentTime
	public boolean runTFTPMonitorScheduler(){
		// Returns true only once the stored time has passed. With no stored time it tries to store
		// one and returns false for this call.
		Long lastSchedulerTime =  getCurrentExecutionStartTimeOfTFTPMonitor();
		if(lastSchedulerTime != null){
			if(lastSchedulerTime<System.currentTimeMillis()){
				return true;
			}
		}else{
			updateTFTPSchedulerStartTime();
		}
		return false;
	}

	//return current execution time of TFTPMonitor scheduler
	public Long getCurrentExecutionStartTimeOfTFTPMonitor(){
		Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("OSDTFTPServiceMonitorTask");		
		try {
			Criteria tftpMonitorClass =new Criteria(Column.getColumn("OSDSchedulerExecutionTime", "TASK_ID"),taskId,QueryConstants.EQUAL);
			Long executiontimeInMillis = Long.parseLong(DataAccess.get("OSDSchedulerExecutionTime",tftpMonitorClass).getRow("OSDSchedulerExecutionTime").get("TASK_START_TIME").toString());
			if(executiontimeInMillis==null){
				return taskId;
			}
			return executiontimeInMillis;
		} catch(NullPointerException npe){
			return null;
		}
		catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in  getting currentScheduledTime:{0}", new Object[] {e});
			return taskId;
		}
	} 

	//get scheduler execution DO for passed taskId
	public DataObject getSchedulerExecutionTimeDO(Long taskId){
		DataObject schedulerExecution = null;
		try {
			// A null or zero id skips the query and leaves the result null.
			if(taskId != null && taskId != 0L) {
				schedulerExecution = DataAccess.get("OSDSchedulerExecutionTime",new Criteria(Column.getColumn("OSDSchedulerExecutionTime", "TASK_ID"),taskId,QueryConstants.EQUAL));
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in  getting taskDO from osdtaskschedulertime:",e);
		}
		return schedulerExecution;
	}
	//add/update OSDSchedulerExecutionTime.
	public void addOrUpdateSchedulerExecutionTime(String taskName,Long taskStartTime){
		DataObject resultDO = null;
		Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(taskName);
		try{
			resultDO = getSchedulerExecutionTimeDO(taskId);
			// An existing row gets the new start time; otherwise a new row pairing the task id
			// with the time is added to the same DataObject.
			if(!resultDO.isEmpty()) {
				Row updateRow = resultDO.getRow("OSDSchedulerExecutionTime");
				updateRow.set("TASK_START_TIME",taskStartTime);  
				resultDO.updateRow(updateRow);
				OSDUtil.getInstance().getPersistence().update(resultDO);
			} else {
				Row metaDataRow = new Row("OSDSchedulerExecutionTime");
				metaDataRow.set("TASK_ID",taskId);
				metaDataRow.set("TASK_START_TIME",taskStartTime);  
				resultDO.addRow(metaDataRow);
				OSDUtil.getInstance().getPersistence().add(resultDO);
			}
		}catch (Exception e) {
			osdLogger.log(Level.SEVERE,"exception in  getting taskDO from osdtaskschedulertime:",e);
		}
	}
}
