// Stand-in for the framework's chart data producer: a chart's properties are those of its definition file (XML_NAME of
// the parameters, a properties XML file among the module's resources: its query, axis label keys), with the chart's name.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GraphDataProducer {

	public HashMap<String, String> getChartProps(String chartName, Map parameters) {
		Properties definition = new Properties();
		try (InputStream in = GraphDataProducer.class.getResourceAsStream("/" + String.valueOf(parameters.get("XML_NAME")).replace(File.separatorChar, '/'))) {
			definition.loadFromXML(in);
		} catch (Exception e) {
			throw new IllegalStateException("No definition of the chart " + chartName + " at " + parameters.get("XML_NAME"), e);
		}
		HashMap<String, String> props = new HashMap<String, String>();
		for (String name : definition.stringPropertyNames()) {
			props.put(name, definition.getProperty(name));
		}
		props.put("chartName", chartName);
		return props;
	}
}
