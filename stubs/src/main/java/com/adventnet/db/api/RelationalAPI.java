// Stand-in for the framework's RelationalAPI: JDBC connections to the H2 database that holds the OSD schema,
// created from the schema script when its tables are absent, and raw query execution into a DataSet.
package com.adventnet.db.api;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

public class RelationalAPI {

	public static final String SCHEMA_RESOURCE = "/db/osd-schema.sql";
	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	private static RelationalAPI relationalAPI = null;
	private final String url;
	/** Held for the life of the process, so that the database stays open and another process joins it (H2's automatic server mode). */
	private Connection held;

	private RelationalAPI(String url) {
		this.url = url;
	}

	public static synchronized RelationalAPI getInstance() {
		if (relationalAPI == null) {
			open(System.getProperty("osd.db.url", "jdbc:h2:mem:osd;DB_CLOSE_DELAY=-1"));
		}
		return relationalAPI;
	}

	/** Opens the database at the JDBC url, keeps it open and creates the schema when it is missing. */
	public static synchronized void open(String url) {
		relationalAPI = new RelationalAPI(url);
		MetaDataUtil.clear();
		try (Connection connection = relationalAPI.getConnection(); Statement statement = connection.createStatement();
				InputStream script = RelationalAPI.class.getResourceAsStream(SCHEMA_RESOURCE)) {
			for (String sql : new String(script.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
			relationalAPI.held = relationalAPI.getConnection();
			LOGGER.info("OSD database ready at " + url);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the OSD schema at " + url, e);
		}
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		String sql = ((SelectQueryImpl) query).toSql(params, false);
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		ResultSet resultSet = statement.executeQuery();
		return new DataSet(statement, resultSet);
	}
}
