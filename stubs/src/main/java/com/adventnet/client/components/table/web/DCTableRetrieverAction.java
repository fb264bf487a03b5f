// Stand-in for the framework's table-view retriever: a Struts action whose subclasses narrow a view's query in
// setCriteria before it runs. The host renders a view (render) from its definition in conf/OSDeployer/osd-views.json:
// the base query (table, joins [table, referenced table, column, referenced column, join type], the columns
// "Table.COLUMN" - or "Table.COLUMN AS Name" - selected under their names, the base criteria [column, comparator,
// value] and the sort), narrowed by setCriteria, run,
// and written as a plain HTML table whose headers and cells the view's transformer renders. A column without a table
// (such as a check box) is rendered by the transformer alone.
package com.adventnet.client.components.table.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

public class DCTableRetrieverAction extends Action {

	public void setCriteria(SelectQuery query, ViewContext viewContext) {
	}

	/** The view of this definition, for the request, written to the response as an HTML table named after the view. */
	public void render(String viewName, JSONObject view, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(view.getString("table")));
		JSONArray joins = view.optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++) {
			JSONArray join = joins.getJSONArray(i);
			query.addJoin(new Join(join.getString(0), join.getString(1), new String[] { join.getString(2) }, new String[] { join.getString(3) }, join.getInt(4)));
		}
		List<String> names = new ArrayList<String>();
		JSONArray columns = view.getJSONArray("columns");
		for (int i = 0; i < columns.length(); i++) {
			String[] column = columns.getString(i).split(" AS ");
			String name = column[column.length - 1];
			names.add(name);
			if (column[0].contains(".")) {
				Column selected = Column.getColumn(column[0].substring(0, column[0].indexOf('.')), column[0].substring(column[0].indexOf('.') + 1));
				selected.setColumnAlias(name);
				query.addSelectColumn(selected);
			}
		}
		if (view.has("criteria")) {
			JSONArray criteria = view.getJSONArray("criteria");
			String column = criteria.getString(0);
			query.setCriteria(new Criteria(Column.getColumn(column.substring(0, column.indexOf('.')), column.substring(column.indexOf('.') + 1)), criteria.get(2), criteria.getInt(1)));
		}
		if (view.has("sort")) {
			String sort = view.getString("sort");
			query.addSortColumn(new SortColumn(Column.getColumn(sort.substring(0, sort.indexOf('.')), sort.substring(sort.indexOf('.') + 1)), !view.optBoolean("descending")));
		}
		setCriteria(query, new ViewContext(request));
		DefaultTransformer transformer = (DefaultTransformer) Class.forName(view.getString("transformer")).getDeclaredConstructor().newInstance();
		List<Object> params = new ArrayList<Object>();
		StringBuilder html = new StringBuilder("<table id=\"" + viewName + "\" border=\"1\">\n<tr>");
		List<String> shown = new ArrayList<String>();
		for (String name : names) {
			TransformerContext header = new TransformerContext(request, name, name, new HashMap<String, Object>());
			if (transformer.checkIfColumnRendererable(header)) {
				shown.add(name);
				transformer.renderHeader(header);
				html.append("<th>").append(header.getRenderedAttributes().get("VALUE")).append("</th>");
			}
		}
		html.append("</tr>\n");
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(query.toSql(params, false))) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
					for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
						values.put(rows.getMetaData().getColumnLabel(i), rows.getObject(i));
					}
					html.append("<tr>");
					for (String name : shown) {
						TransformerContext cell = new TransformerContext(request, name, name, values);
						transformer.renderCell(cell);
						html.append("<td>").append(cell.getRenderedAttributes().get("VALUE")).append("</td>");
					}
					html.append("</tr>\n");
				}
			}
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().print(html.append("</table>\n"));
	}
}
