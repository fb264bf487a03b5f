// Stand-in for the framework's StandAlonePersistence: a command-line tool's start of the database without the server.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

public class StandAlonePersistence {

	public void startServer() throws Exception {
		RelationalAPI.getInstance();
	}
}
