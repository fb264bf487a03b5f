// Stand-in for the framework's TransformerContext: one cell (or header) of a table view being rendered - the row's
// values by "Table.COLUMN" name, the column's property and display names, and the attributes rendered for it.
package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TransformerContext {

	private final HttpServletRequest request;
	private final String propertyName;
	private final String displayName;
	private final Map<String, Object> rowValues;
	private final HashMap renderedAttributes = new HashMap();

	public TransformerContext(HttpServletRequest request, String propertyName, String displayName, Map<String, Object> rowValues) {
		this.request = request;
		this.propertyName = propertyName;
		this.displayName = displayName;
		this.rowValues = rowValues;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Object getAssociatedPropertyValue(String name) {
		return rowValues.get(name);
	}

	public HashMap getRenderedAttributes() {
		return renderedAttributes;
	}
}
