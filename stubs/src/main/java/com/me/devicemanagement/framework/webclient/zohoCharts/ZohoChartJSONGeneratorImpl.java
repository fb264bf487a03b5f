// Stand-in for the framework's chart JSON generator (the chart renderer's part): plain JSON of the chart's parts; its
// series are the rows of the query of the chart's definition, run on the database (label, count), labels as message texts.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.i18n.I18N;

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
		String query = graphDataProducer.getChartProps(chartName, parameterMap).get("query");
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery(query)) {
			while (rows.next()) {
				JSONArray point = new JSONArray();
				point.add(I18N.getMsg(String.valueOf(rows.getObject(1))));
				point.add(rows.getLong(2));
				series.add(point);
			}
		} catch (Exception e) {
			throw new IllegalStateException("The query of the chart " + chartName + " failed", e);
		}
		return series;
	}

	public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
		JSONObject axes = new JSONObject();
		axes.put("x", xAxisLabel);
		axes.put("y", yAxisLabel);
		JSONObject xColumn = new JSONObject();
		xColumn.put("columnname", xAxisLabel);
		xColumn.put("datatype", "ordinal");
		JSONObject format = new JSONObject();
		format.put("format", new JSONObject());
		JSONObject yColumn = new JSONObject();
		yColumn.put("columnname", yAxisLabel);
		yColumn.put("datatype", "numeric");
		yColumn.put("numeric", format);
		JSONArray columns = new JSONArray();
		columns.add(xColumn);
		columns.add(yColumn);
		JSONObject metaData = new JSONObject();
		metaData.put("axes", axes);
		metaData.put("columns", columns);
		return metaData;
	}

	public JSONObject constructLegendJSON(String chartName) {
		return new JSONObject();
	}
}
