// Stand-in for the framework's Persistence: reads DataObjects with SQL on the H2 database and writes their changes.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

public class Persistence {

	private static String quote(String name) {
		return "\"" + name.toUpperCase() + "\"";
	}

	private static int execute(Connection connection, String sql, List<Object> params) throws Exception {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			return statement.executeUpdate();
		}
	}

	public DataObject constructDataObject() throws DataAccessException {
		return new WritableDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		SelectQueryImpl selectQuery = (SelectQueryImpl) query;
		Map<String, String> tableNames = new HashMap<String, String>();
		for (String name : selectQuery.getTableNames()) {
			tableNames.put(name.toUpperCase(), name);
		}
		List<Object> params = new ArrayList<Object>();
		String sql = selectQuery.toSql(params, true);
		WritableDataObject dataObject = new WritableDataObject();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				while (resultSet.next()) {
					Map<String, Row> rows = new java.util.LinkedHashMap<String, Row>();
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						String table = tableNames.get(metaData.getTableName(i).toUpperCase());
						if (table == null) {
							continue; // a computed column of a grouped query
						}
						Row row = rows.get(table);
						if (row == null) {
							row = new Row(table, false);
							rows.put(table, row);
						}
						row.values.put(metaData.getColumnName(i).toUpperCase(), resultSet.getObject(i));
					}
					List<Row> held = new ArrayList<Row>();
					for (Row row : rows.values()) {
						boolean present = false;
						for (String column : row.keyColumns()) {
							present = present || row.values.get(column) != null;
						}
						if (present) {
							held.add(dataObject.addLoadedRow(row));
						}
					}
					for (Row row : held) {
						for (Row joined : held) {
							if (joined != row && !row.joinedRows.contains(joined)) {
								row.joinedRows.add(joined);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new DataAccessException("Query failed: " + sql, e);
		}
		return dataObject;
	}

	public DataObject get(String tableName, Object condition) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(new Column(null, "*"));
		query.setCriteria(condition instanceof Row ? lookupCriteria(tableName, (Row) condition) : (Criteria) condition);
		return get(query);
	}

	/** A row that the caller made looks up the rows with the values it was given; a row read from the database, by its key. */
	private static Criteria lookupCriteria(String tableName, Row row) {
		if (!row.made) {
			return keyCriteria(tableName, row);
		}
		Criteria criteria = null;
		for (String column : row.givenColumns) {
			Criteria c = new Criteria(Column.getColumn(tableName, column), row.values.get(column), 0);
			criteria = criteria == null ? c : criteria.and(c);
		}
		return criteria;
	}

	/** The rows of the table with the row's key: its own row, or the rows of another table that refer to it by the key's columns. */
	private static Criteria keyCriteria(String tableName, Row row) {
		Criteria criteria = null;
		for (String column : row.keyColumns()) {
			Criteria c = new Criteria(Column.getColumn(tableName, column), row.values.get(column), 0);
			criteria = criteria == null ? c : criteria.and(c);
		}
		return criteria;
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return update(dataObject);
	}

	public DataObject update(Object update) throws DataAccessException {
		if (update instanceof UpdateQuery) {
			List<Object> params = new ArrayList<Object>();
			String sql = ((UpdateQueryImpl) update).toSql(params);
			try (Connection connection = RelationalAPI.getInstance().getConnection()) {
				execute(connection, sql, params);
			} catch (Exception e) {
				throw new DataAccessException("Update failed: " + sql, e);
			}
			return null;
		}
		WritableDataObject dataObject = (WritableDataObject) update;
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			connection.setAutoCommit(false);
			try {
				List<Row> deleted = new ArrayList<Row>(dataObject.deleted);
				deleted.sort((a, b) -> depth(b) - depth(a));
				for (Row row : deleted) {
					delete(connection, row);
				}
				List<Row> added = new ArrayList<Row>(dataObject.added);
				added.sort((a, b) -> depth(a) - depth(b));
				for (Row row : added) {
					insert(connection, row);
				}
				for (Row row : dataObject.changedRows()) {
					Map<String, Object> snapshot = dataObject.snapshot(row);
					Row where = row.copy();
					if (snapshot != null) {
						where.values.clear();
						where.values.putAll(snapshot);
					}
					List<Object> params = new ArrayList<Object>();
					StringBuilder sql = new StringBuilder("UPDATE ").append(quote(row.tableName)).append(" SET ");
					int i = 0;
					for (Map.Entry<String, Object> entry : row.values.entrySet()) {
						sql.append(i++ > 0 ? ", " : "").append(quote(entry.getKey())).append(" = ?");
						params.add(entry.getValue());
					}
					sql.append(" WHERE ").append(keyCriteria(where.tableName, where).toSql(params));
					execute(connection, sql.toString(), params);
				}
				connection.commit();
			} catch (Exception e) {
				connection.rollback();
				throw e;
			}
		} catch (Exception e) {
			throw new DataAccessException("Writing the data object failed: " + e.getMessage(), e);
		}
		dataObject.changesWritten();
		return dataObject;
	}

	private static int depth(Row row) {
		return row.definition == null ? 0 : row.definition.getDepth();
	}

	private static void insert(Connection connection, Row row) throws Exception {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : row.values.entrySet()) {
			columns.append(params.isEmpty() ? "" : ", ").append(quote(entry.getKey()));
			marks.append(params.isEmpty() ? "?" : ", ?");
			params.add(entry.getValue());
		}
		execute(connection, "INSERT INTO " + quote(row.tableName) + " (" + columns + ") VALUES (" + marks + ")", params);
	}

	private static void delete(Connection connection, Row row) throws Exception {
		List<Object> params = new ArrayList<Object>();
		execute(connection, "DELETE FROM " + quote(row.tableName) + " WHERE " + keyCriteria(row.tableName, row).toSql(params), params);
	}

	public void delete(Object delete) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		String sql = null;
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			if (delete instanceof Row) {
				delete(connection, (Row) delete);
				return;
			}
			if (delete instanceof Criteria) {
				sql = "DELETE FROM " + quote(((Criteria) delete).getTableName()) + " WHERE " + ((Criteria) delete).toSql(params);
			} else {
				sql = ((DeleteQueryImpl) (DeleteQuery) delete).toSql(params);
			}
			execute(connection, sql, params);
		} catch (Exception e) {
			throw new DataAccessException("Delete failed: " + sql, e);
		}
	}
}
