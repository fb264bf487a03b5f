// Stand-in for the framework's table-view retriever: a Struts action whose subclasses narrow a view's query in
// setCriteria before it runs.
package com.adventnet.client.components.table.web;

import org.apache.struts.action.Action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class DCTableRetrieverAction extends Action {

	public void setCriteria(SelectQuery query, ViewContext viewContext) {
	}
}
