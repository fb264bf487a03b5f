// Stand-in for the framework's scheduler. Schedules are rows of the table Schedule (their id is also their task id);
// a schedule runs its SchedulerExecutionInterface class on a timer: once at "startTime" (epoch millis) of its JSON, then
// every "period" millis when the JSON has one. The start registers the module's periodic tasks the same way.
// executeAsynchronously runs a task at once on the pool named by "poolName" (default asynchThreadPool).
package com.me.devicemanagement.framework.server.factory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

public class SchedulerAPI {

	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	private final Persistence persistence = new Persistence();
	private final Map<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	private ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(2);

	private Row scheduleRow(Object nameOrId) {
		try {
			Criteria criteria = nameOrId instanceof Number ? new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), ((Number) nameOrId).longValue(), 0)
					: new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), String.valueOf(nameOrId), 0);
			return DataAccess.get("Schedule", criteria).getFirstRow("Schedule");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read schedule " + nameOrId, e);
			return null;
		}
	}

	private void run(String className, Properties properties) {
		try {
			((SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(properties);
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Task " + className + " failed", e);
		}
	}

	public void executeAsynchronously(String className, HashMap taskInfo, Properties properties) {
		String poolName = taskInfo != null && taskInfo.get("poolName") != null ? taskInfo.get("poolName").toString() : "asynchThreadPool";
		((ScheduledThreadPoolExecutor) PersistenceUtil.getExecutor(poolName)).execute(() -> run(className, properties));
	}

	/** Runs a task every period millis, first after delay millis, and keeps its schedule row. */
	public Long scheduleTask(String scheduleName, String className, long delay, long period) {
		JSONObject json = new JSONObject().put("startTime", System.currentTimeMillis() + delay).put("period", period);
		return createScheduleFromJson(json, null, scheduleName, scheduleName, null, scheduleName, className, null, null, null, null, null);
	}

	public Long createScheduleFromJson(JSONObject json, String operationType, String scheduleName, String taskName, String module, String description,
			String className, Object arg1, Object arg2, Object arg3, Long customerId, Long userId) {
		try {
			Row row = scheduleRow(scheduleName);
			DataObject dataObject = new WritableDataObject();
			if (row == null) {
				row = new Row("Schedule");
				row.set("SCHEDULE_NAME", scheduleName);
				row.set("IS_ENABLED", Boolean.TRUE);
				dataObject.addRow(row);
			} else {
				dataObject = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), 0));
				row = dataObject.getFirstRow("Schedule");
			}
			row.set("CLASS_NAME", className);
			row.set("SCHEDULE_JSON", json.toString());
			row.set("NEXT_EXECUTION_TIME", json.optLong("startTime", 0L) > 0 ? json.optLong("startTime") : null);
			persistence.update(dataObject);
			arm(row);
			return (Long) row.get("SCHEDULE_ID");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot create schedule " + scheduleName, e);
			return null;
		}
	}

	private void arm(Row row) {
		String name = (String) row.get("SCHEDULE_NAME");
		ScheduledFuture<?> old = timers.remove(name);
		if (old != null) {
			old.cancel(false);
		}
		JSONObject json = new JSONObject((String) row.get("SCHEDULE_JSON"));
		if (!Boolean.TRUE.equals(row.get("IS_ENABLED")) || !json.has("startTime")) {
			return;
		}
		final Long scheduleId = (Long) row.get("SCHEDULE_ID");
		final String className = (String) row.get("CLASS_NAME");
		long delay = Math.max(0L, json.getLong("startTime") - System.currentTimeMillis());
		long period = json.optLong("period", 0L);
		Runnable task = () -> {
			Properties properties = new Properties();
			properties.put("schedulerClassID", String.valueOf(scheduleId));
			if (period > 0) {
				setNextExecutionTime(scheduleId, System.currentTimeMillis() + period);
			}
			run(className, properties);
		};
		timers.put(name, period > 0 ? timer.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS) : timer.schedule(task, delay, TimeUnit.MILLISECONDS));
	}

	private void setNextExecutionTime(Long scheduleId, Long time) {
		try {
			DataObject dataObject = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
			dataObject.set("Schedule", "NEXT_EXECUTION_TIME", time);
			persistence.update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot update schedule " + scheduleId, e);
		}
	}

	public void addOrUpdateScheduleSpecificInput(Long taskId, String name, String value) {
		Row row = scheduleRow(taskId);
		if (row != null) {
			JSONObject json = new JSONObject((String) row.get("SCHEDULE_JSON"));
			json.put(name, value);
			try {
				DataObject dataObject = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), taskId, 0));
				dataObject.set("Schedule", "SCHEDULE_JSON", json.toString());
				persistence.update(dataObject);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Cannot update schedule " + taskId, e);
			}
		}
	}

	public Long getNextExecutionTimeForSchedule(String scheduleName) {
		Row row = scheduleRow(scheduleName);
		return row == null ? null : (Long) row.get("NEXT_EXECUTION_TIME");
	}

	public Long getNextExecutionTimeForTask(Long taskId) {
		Row row = scheduleRow(taskId);
		return row == null ? null : (Long) row.get("NEXT_EXECUTION_TIME");
	}

	public String getScheduleNameForTask(Long taskId) {
		Row row = scheduleRow(taskId);
		return row == null ? null : (String) row.get("SCHEDULE_NAME");
	}

	public Hashtable getScheduledValues(String scheduleName) {
		Hashtable values = new Hashtable();
		Row row = scheduleRow(scheduleName);
		if (row != null) {
			JSONObject json = new JSONObject((String) row.get("SCHEDULE_JSON"));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				values.put(key, json.get(key));
			}
		}
		return values;
	}

	public boolean getSchedulerState(Long taskId) {
		Row row = scheduleRow(taskId);
		return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED"));
	}

	public Long getTaskIDForSchedule(Object nameOrId) {
		Row row = scheduleRow(nameOrId);
		return row == null ? null : (Long) row.get("SCHEDULE_ID");
	}

	public boolean isScheduleCreated(String scheduleName) {
		return scheduleRow(scheduleName) != null;
	}

	public boolean isSchedulerDisabled(String scheduleName) {
		Row row = scheduleRow(scheduleName);
		return row != null && !Boolean.TRUE.equals(row.get("IS_ENABLED"));
	}

	public void removeScheduler(String scheduleName) {
		ScheduledFuture<?> old = timers.remove(scheduleName);
		if (old != null) {
			old.cancel(false);
		}
		try {
			persistence.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot remove schedule " + scheduleName, e);
		}
	}

	public void setSchedulerState(boolean enabled, String scheduleName) {
		try {
			DataObject dataObject = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
			if (!dataObject.isEmpty()) {
				dataObject.set("Schedule", "IS_ENABLED", enabled);
				persistence.update(dataObject);
				arm(dataObject.getFirstRow("Schedule"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot change schedule " + scheduleName, e);
		}
	}

	/** Puts the schedule's values, as JSON, in the request attribute "schedulerJson" for the page. */
	public void setScheduledValuesInJson(String scheduleName, HttpServletRequest request, boolean once, boolean daily, boolean monthly) {
		request.setAttribute("schedulerJson", new JSONObject(scheduleName == null ? new Hashtable() : getScheduledValues(scheduleName)).toString());
	}

	public void shutdown() {
		timer.shutdownNow();
		timers.clear();
		timer = new ScheduledThreadPoolExecutor(2);
	}
}
