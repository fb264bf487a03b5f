// Stand-in for the framework's DefaultTransformer: renders a table-view cell as its value and a header as its name.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

	protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
		return true;
	}

	public void renderCell(TransformerContext context) {
		Object value = context.getAssociatedPropertyValue(context.getPropertyName());
		context.getRenderedAttributes().put("VALUE", value == null ? "--" : value);
	}

	public void renderHeader(TransformerContext context) throws Exception {
		context.getRenderedAttributes().put("VALUE", context.getDisplayName());
	}
}
