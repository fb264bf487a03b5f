// Stand-in for the on-premise settings: the SMTP configuration rows.
package com.me.devicemanagement.onpremise.webclient.settings;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class SettingsUtil {

	public static DataObject getSmtpDO() throws Exception {
		return DataAccess.get("SmtpConfiguration", null);
	}
}
