/*
 * Runs an OSD task from a Properties bag. executeNow parses "operationType", creates a
 * task-details record, stores the new record's id back under "taskID", and then dispatches on the
 * type. Type 11 builds an OSDAgentDistributor from the same properties and installs the agent;
 * every other type does nothing.
 */
package com.me.osd.server.taskengine;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.osd.server.agent.OSDAgentDistributor;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDTaskExecutor {
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");  
	
	public void executeNow(Properties taskProperties) throws Exception{
		try{
			osdLogger.log(Level.INFO, "OSDTask executor called from {0}", new Object[]{taskProperties.get("calledFrom")});						
			// If "operationType" is missing, toString throws NullPointerException, which the
			// NumberFormatException handler does not catch. A non-numeric value is logged and
			// rethrown.
			int operationType = Integer.valueOf(taskProperties.get("operationType").toString());
			Long taskID=addTaskDetailsEntry(taskProperties);
			// The id is stored before dispatch so the distributor receives it in the same
			// properties. Properties rejects null values, so a null id stops here with a
			// NullPointerException.
			taskProperties.put("taskID",taskID);
			initiateProcess(operationType,taskProperties);
			
		}catch(NumberFormatException e){
			osdLogger.log(Level.WARNING, "Exception in executeNow : ",e);  
			throw e;
		}
	}
	
	private void initiateProcess(int operationType, Properties taskProperties) throws Exception{
		try{
			switch (operationType) {
			// PXE agent installation
			case 11:
				OSDAgentDistributor agentDistributor = new OSDAgentDistributor(taskProperties);
				agentDistributor.installAgent();
				break;
			default:
				break;
			
			} 		
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception in initiateProcess : ",e);  
			throw e;
		}
	}
	
	private Long addTaskDetailsEntry(Properties taskProperties) throws Exception{
		try{
			Long taskID = null;
			DataObject taskDetailsDO = DeviceMgmtTaskUtil.getInstance().createTaskDetailsDO(taskProperties);
			// The id stays null when createTaskDetailsDO returns an empty DataObject.
			if(!taskDetailsDO.isEmpty()) {
				taskID = (Long) taskDetailsDO.getFirstValue("TaskDetails", "TASK_ID");
			}
			return taskID;
		}catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception in addTasDetailsEntry : ",e);  
			throw e;

		}		
	}
}
