// Stand-in for the framework's MetaDataUtil: table definitions of the OSD schema.
package com.adventnet.db.persistence.metadata.util;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.db.api.RelationalAPI;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<String, TableDefinition>();

	public static TableDefinition getTableDefinitionByName(String tableName) {
		String key = tableName.toUpperCase();
		TableDefinition definition = DEFINITIONS.get(key);
		if (definition == null) {
			try (Connection connection = RelationalAPI.getInstance().getConnection()) {
				definition = new TableDefinition(tableName, connection);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read the definition of table " + tableName, e);
			}
			if (definition.getColumnNames().isEmpty()) {
				return null;
			}
			// one definition a table, so that concurrent rows take their generated keys from one counter
			TableDefinition first = DEFINITIONS.putIfAbsent(key, definition);
			definition = first == null ? definition : first;
		}
		return definition;
	}

	/** Forgets the definitions read, when the database is created anew. */
	public static void clear() {
		DEFINITIONS.clear();
	}
}
