// Stand-in for the framework's credential store: rows of the table Credential (passwords kept encrypted) and the
// user-to-credential mapping UserCredentialMapping.
package com.me.devicemanagement.framework.server.admin;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class CredentialManager {

	public static final int ENCRYPTION_TYPE = 8;
	protected Logger out = Logger.getLogger("OSDLogger");

	public DataObject getCredentialDO(Criteria criteria) throws DataAccessException {
		return DataAccess.get("Credential", criteria);
	}

	public Long addOrUpdateCredential(Properties credProps) {
		try {
			String name = credProps.getProperty("CredentialName");
			DataObject dataObject = getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_NAME"), name, 0, false));
			Row row = dataObject.getFirstRow("Credential");
			if (row == null) {
				row = new Row("Credential");
				dataObject.addRow(row);
			}
			row.set("CREDENTIAL_NAME", name);
			row.set("CRD_USERNAME", credProps.getProperty("UserName"));
			if (credProps.getProperty("PassWord") != null) {
				row.set("CRD_PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(credProps.getProperty("PassWord"), ENCRYPTION_TYPE));
				row.set("CRD_ENC_TYPE", ENCRYPTION_TYPE);
			}
			row.set("CREDENTIAL_TYPE", Integer.valueOf(credProps.getProperty("CredentialType", "303")));
			row.set("CRD_STATUS", 1);
			row.set("DESCRIPTION", credProps.getProperty("Description"));
			dataObject.updateRow(row);
			SyMUtil.getPersistence().update(dataObject);
			return (Long) row.get("CREDENTIAL_ID");
		} catch (Exception e) {
			out.log(Level.SEVERE, "Cannot add or update credential", e);
			return null;
		}
	}

	public void addOrUpdateUserCredentialRel(Long credentialId, Long userId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("UserCredentialMapping", "CREDENTIAL_ID"), credentialId, 0)
				.and(new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), userId, 0));
		DataObject dataObject = DataAccess.get("UserCredentialMapping", criteria);
		if (dataObject.isEmpty()) {
			Row row = new Row("UserCredentialMapping");
			row.set("CREDENTIAL_ID", credentialId);
			row.set("USER_ID", userId);
			dataObject.addRow(row);
			SyMUtil.getPersistence().add(dataObject);
		}
	}
}
