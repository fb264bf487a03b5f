// Stand-in for the framework's default chart theme (the chart renderer's part): no theme values.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import org.json.simple.JSONObject;

public class DefaultChartThemeGenerator {

	public JSONObject constructChartData() {
		return new JSONObject();
	}
}
