// Stand-in for the framework's table-view retriever: a Struts action whose subclasses narrow a view's query in
// setCriteria before it runs. The host renders a view (render) from its definition in conf/OSDeployer/osd-views.json:
// the base query (table, joins [table, referenced table, column, referenced column, join type, optional condition
// [column of the referenced table, comparator, value]], the columns "Table.COLUMN" - or "Table.COLUMN AS Name" - with
// their display names ("...|Display name", an I18N key or text) selected under their names in their order (one with an
// empty display name, "...|", is selected there but not shown, as a TRAction may replace a column by its index), the
// helper columns the transformer reads but that are not shown, selected after them, the base criteria [column,
// comparator, value], or a list of them, and the sort), narrowed by setCriteria, run, and written as a plain HTML table
// whose headers and cells the view's transformer renders. A column without a table (such as a check box or a computed
// column) is rendered by the transformer alone.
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
import com.adventnet.i18n.I18N;

public class DCTableRetrieverAction extends Action {

	public void setCriteria(SelectQuery query, ViewContext viewContext) {
	}

	/** The view of this definition, for the request, written to the response as an HTML table named after the view. */
	public void render(String viewName, JSONObject view, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(view.getString("table")));
		JSONArray joins = view.optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++) {
			JSONArray join = joins.getJSONArray(i);
			JSONArray condition = join.optJSONArray(5);
			query.addJoin(new Join(join.getString(0), join.getString(1), new String[] { join.getString(2) }, new String[] { join.getString(3) },
					condition == null ? null : criteria(join.getString(1) + "." + condition.getString(0), condition), join.getInt(4)));
		}
		List<String> names = new ArrayList<String>();
		Map<String, String> displayNames = new HashMap<String, String>();
		JSONArray columns = view.getJSONArray("columns");
		JSONArray helpers = view.optJSONArray("helpers");
		for (int i = 0; i < columns.length() + (helpers == null ? 0 : helpers.length()); i++) {
			String[] displayed = (i < columns.length() ? columns.getString(i) : helpers.getString(i - columns.length())).split("\\|", -1);
			String[] column = displayed[0].split(" AS ");
			String name = column[column.length - 1];
			if (i < columns.length() && !(displayed.length > 1 && displayed[1].isEmpty())) {
				names.add(name);
				displayNames.put(name, I18N.getMsg(displayed.length > 1 ? displayed[1] : name));
			}
			if (column[0].contains(".")) {
				Column selected = Column.getColumn(column[0].substring(0, column[0].indexOf('.')), column[0].substring(column[0].indexOf('.') + 1));
				selected.setColumnAlias(name);
				query.addSelectColumn(selected);
			}
		}
		JSONArray criteria = view.optJSONArray("criteria");
		// one criterion [column, comparator, value], or a list of them that all hold
		criteria = criteria == null || criteria.optJSONArray(0) != null ? criteria : new JSONArray().put(criteria);
		for (int i = 0; criteria != null && i < criteria.length(); i++) {
			Criteria base = criteria(criteria.getJSONArray(i).getString(0), criteria.getJSONArray(i));
			query.setCriteria(query.getCriteria() == null ? base : query.getCriteria().and(base));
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
			TransformerContext header = new TransformerContext(request, name, displayNames.get(name), new HashMap<String, Object>());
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
						TransformerContext cell = new TransformerContext(request, name, displayNames.get(name), values);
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

	/** The criterion [column, comparator, value] on the column named Table.COLUMN; a list value is a list (IN), null in it included. */
	private static Criteria criteria(String column, JSONArray criterion) {
		Object value = criterion.get(2) instanceof JSONArray ? criterion.getJSONArray(2).toList().toArray() : criterion.get(2);
		return new Criteria(Column.getColumn(column.substring(0, column.indexOf('.')), column.substring(column.indexOf('.') + 1)), value, criterion.getInt(1));
	}
}
