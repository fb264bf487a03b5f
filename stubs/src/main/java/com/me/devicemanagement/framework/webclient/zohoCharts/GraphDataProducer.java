// Stand-in for the framework's chart data producer (a renderer's part): the chart's properties are the request's
// parameters, with the chart's name.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import java.util.HashMap;
import java.util.Map;

public class GraphDataProducer {

	public HashMap<String, String> getChartProps(String chartName, Map parameters) {
		HashMap<String, String> props = new HashMap<String, String>();
		for (Object entry : parameters.entrySet()) {
			props.put(String.valueOf(((Map.Entry) entry).getKey()), String.valueOf(((Map.Entry) entry).getValue()));
		}
		props.put("chartName", chartName);
		return props;
	}
}
