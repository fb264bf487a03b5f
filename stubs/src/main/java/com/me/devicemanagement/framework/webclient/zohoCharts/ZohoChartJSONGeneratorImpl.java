// Stand-in for the framework's chart JSON generator (the chart renderer's part): plain JSON of the chart's parts.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ZohoChartJSONGeneratorImpl {

	public String chartName;
	public Object xmlFileName;
	public Map parameterMap = new HashMap();
	public Map zohoChartProps = new HashMap();
	public GraphDataProducer graphDataProducer = new GraphDataProducer();

	public JSONObject constructChartData() {
		JSONObject chartData = new JSONObject();
		chartData.put("chartName", chartName);
		return chartData;
	}

	public Object constructCanvasData() {
		return new JSONObject();
	}

	public Object constructSeriesData() {
		JSONArray series = new JSONArray();
		Object data = parameterMap.get("data");
		if (data != null) {
			series.add(data);
		}
		return series;
	}

	public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
		JSONObject axes = new JSONObject();
		axes.put("x", xAxisLabel);
		axes.put("y", yAxisLabel);
		JSONObject metaData = new JSONObject();
		metaData.put("axes", axes);
		return metaData;
	}

	public JSONObject constructLegendJSON(String chartName) {
		return new JSONObject();
	}
}
