// Stand-in for the framework's managed-domain utility: domains are rows of ManagedDomain (key RESOURCE_ID, a Resource
// row), their settings ManagedDomainConfig and their credentials ManagedDomainCredentialRel -> Credential. A domain's AD
// details come from the host's directory description (ADAccessProvider).
package com.me.devicemanagement.framework.server.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;

public class SoMADUtil {

	private static final SoMADUtil UTIL = new SoMADUtil();
	private Properties currentDomainDetails;

	public static SoMADUtil getInstance() {
		return UTIL;
	}

	public DataObject getManagedDomainsDO(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
		query.addJoin(new Join("ManagedDomain", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ManagedDomain", "ManagedDomainConfig", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel", new String[] { "RESOURCE_ID" }, new String[] { "DOMAINRESOURCE_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.LEFT_JOIN));
		query.addSelectColumn(new Column(null, "*"));
		query.setCriteria(criteria);
		return SyMUtil.getPersistence().get(query);
	}

	private Properties domainInfo(Criteria criteria) {
		try {
			DataObject dataObject = getManagedDomainsDO(criteria);
			if (dataObject.isEmpty()) {
				return null;
			}
			Properties properties = new Properties();
			for (String table : new String[] { "ManagedDomainConfig", "ManagedDomain" }) {
				Row row = dataObject.getFirstRow(table);
				if (row != null) {
					for (Object column : row.getColumns()) {
						if (row.get(column) != null) {
							properties.put(column, row.get(column));
						}
					}
				}
			}
			DataObject root = getDomainRootCredentialDO((Long) properties.get("RESOURCE_ID"));
			if (!root.isEmpty()) {
				properties.put("USER_NAME", root.getFirstValue("Credential", "CRD_USERNAME"));
				properties.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().decrypt((String) root.getFirstValue("Credential", "CRD_PASSWORD"),
						((Number) root.getFirstValue("Credential", "CRD_ENC_TYPE")).intValue()));
			}
			return properties;
		} catch (Exception e) {
			return null;
		}
	}

	public Properties getManagedDomainInfo(String domainName) {
		return domainInfo(new Criteria(Column.getColumn("ManagedDomain", "NAME"), domainName, 0, false));
	}

	public Properties getManagedDomainInfo(Long resourceId) {
		return domainInfo(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceId, 0));
	}

	public Long getResourceIDForDomain(String domainName, Long customerId) {
		Properties properties = getManagedDomainInfo(domainName);
		return properties == null ? null : (Long) properties.get("RESOURCE_ID");
	}

	/** The domain's root credential: the one marked so, else the first credential given for the domain. */
	public DataObject getDomainRootCredentialDO(Long domainId) throws Exception {
		Criteria domain = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainId, 0);
		DataObject root = getManagedDomainsDO(domain.and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), 1, 0)));
		if (root.isEmpty()) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
			query.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel", new String[] { "RESOURCE_ID" }, new String[] { "DOMAINRESOURCE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(domain.and(new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, 0)));
			query.addSortColumn(new SortColumn(Column.getColumn("Credential", "CREDENTIAL_ID"), true));
			root = SyMUtil.getPersistence().get(query);
		}
		return root;
	}

	public Criteria getCriteriaForDomainWithoutCredential() {
		return new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), null, 0);
	}

	public List getManagedDomainNames(Object customerId) throws Exception {
		List names = new ArrayList();
		for (Iterator rows = getManagedDomainsDO(null).getRows("ManagedDomain"); rows.hasNext();) {
			names.add(((Row) rows.next()).get("NAME"));
		}
		return names;
	}

	public Object getAllManagedDomains(Object customerId) throws Exception {
		return getManagedDomainNames(customerId);
	}

	public void setCurrentDomainDetails(Properties domainDetails) {
		this.currentDomainDetails = domainDetails;
	}

	/** Adds a managed domain by its NetBIOS name, or updates the one of that name. */
	public DataObject addOrUpdateManagedDomain(Properties domainProps) throws Exception {
		String name = domainProps.getProperty("DOMAIN_NETBIOS_NAME", domainProps.getProperty("NAME"));
		DataObject dataObject = SyMUtil.getPersistence().get("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "NAME"), name, 0, false));
		Row domain = dataObject.getFirstRow("ManagedDomain");
		if (domain == null) {
			Row resource = new Row("Resource");
			resource.set("NAME", name);
			resource.set("DOMAIN_NETBIOS_NAME", name);
			resource.set("CUSTOMER_ID", domainProps.get("CUSTOMER_ID"));
			dataObject.addRow(resource);
			domain = new Row("ManagedDomain");
			domain.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
			dataObject.addRow(domain);
		}
		// what the framework would find on the network: the directory description's AD name and domain controller
		Properties described = ADAccessProvider.describedDomain(name);
		if (described != null && described.getProperty("adDomainName") != null) {
			domain.set("AD_DOMAIN_NAME", described.getProperty("adDomainName"));
			domain.set("DC_NAME", described.getProperty("dcName"));
			domain.set("IS_AD_DOMAIN", Boolean.TRUE);
		}
		domain.set("NAME", name);
		domain.set("AD_DOMAIN_NAME", domainProps.getProperty("AD_DOMAIN_NAME", (String) domain.get("AD_DOMAIN_NAME")));
		domain.set("DC_NAME", domainProps.getProperty("DC_NAME", (String) domain.get("DC_NAME")));
		domain.set("IS_AD_DOMAIN", domainProps.get("IS_AD_DOMAIN") != null ? domainProps.get("IS_AD_DOMAIN") : Boolean.TRUE.equals(domain.get("IS_AD_DOMAIN")));
		if (domainProps.get("COMPUTER_RESOLVED_BY") != null) {
			domain.set("COMPUTER_RESOLVED_BY", domainProps.get("COMPUTER_RESOLVED_BY"));
		}
		dataObject.updateRow(domain);
		SyMUtil.getPersistence().update(dataObject);
		return dataObject;
	}
}
