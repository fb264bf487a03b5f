package com.me.osd.server.util;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDChartConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The charts of the OS Deployer dashboard, in the order each user arranged them (kept as a user parameter).
 */
public class OSDChartsUtil {

	public static final String DASHBOARD_SUMMARY_LIST = "OSDDashboard"; // No I18N
	private static final String[] DASHBOARD_CHARTS = { OSDChartConstants.IMAGES_BY_OS, OSDChartConstants.DEPLOYMENT_BY_OS, OSDChartConstants.IMAGES_BY_STATUS,
			OSDChartConstants.DEPLOYMENT_BY_STATUS, OSDChartConstants.DRIVER_BY_HARDWARE_TYPE, OSDChartConstants.RO_REPLICATION_BY_STATUS };
	private static OSDChartsUtil osdChartsUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public static synchronized OSDChartsUtil getInstance() {
		if (osdChartsUtil == null) {
			osdChartsUtil = new OSDChartsUtil();
		}
		return osdChartsUtil;
	}

	private List<Long> getChartOrder(Long loginId, String summaryList) {
		List<Long> order = new ArrayList<Long>();
		String storedOrder = SyMUtil.getUserParameter(loginId, summaryList + "_ORDER"); // No I18N
		if (storedOrder != null && !storedOrder.isEmpty()) {
			for (String chartId : storedOrder.split(",")) {
				order.add(Long.valueOf(chartId));
			}
		}
		for (long chartId = 1; chartId <= DASHBOARD_CHARTS.length; chartId++) {
			if (!order.contains(chartId)) {
				order.add(chartId);
			}
		}
		return order;
	}

	public LinkedHashMap getDashboardCharts() {
		LinkedHashMap<Long, HashMap<String, Object>> charts = new LinkedHashMap<Long, HashMap<String, Object>>();
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		for (Long chartId : getChartOrder(loginId, DASHBOARD_SUMMARY_LIST)) {
			String chartName = DASHBOARD_CHARTS[chartId.intValue() - 1];
			HashMap<String, Object> chart = new HashMap<String, Object>();
			chart.put("CHART_ID", chartId);
			chart.put("CHART_NAME", chartName);
			chart.put("CHART_TYPE", OSDChartConstants.GRAPH_CHART);
			chart.put("CHART_TITLE", I18N.getMsg("osd.chart." + chartName)); // No I18N
			chart.put("GENERATOR_CLASS", OSDChartConstants.CHART_GENERATOR_CLASS);
			charts.put(chartId, chart);
		}
		return charts;
	}

	/** Moves the dragged chart to the place of the chart it was dropped on. */
	public void updateChartDisplayOrder(Long loginId, String summaryList, Long dragId, Long dropId) throws Exception {
		try {
			String listName = summaryList == null ? DASHBOARD_SUMMARY_LIST : summaryList;
			List<Long> order = getChartOrder(loginId, listName);
			if (order.contains(dragId) && order.contains(dropId)) {
				int dropIndex = order.indexOf(dropId);
				order.remove(dragId);
				order.add(dropIndex, dragId);
			}
			String storedOrder = Arrays.toString(order.toArray()).replaceAll("[\\[\\] ]", "");
			SyMUtil.updateUserParameter(loginId, listName + "_ORDER", storedOrder); // No I18N
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while updating chart display order : ", e);
			throw e;
		}
	}
}
