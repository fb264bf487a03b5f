/*
 * Extends the framework credential manager so that saving a credential also records the managed
 * domain it belongs to and the user who owns it, and adds read paths that group active credentials
 * by domain. addOrUpdateCredential writes ManagedDomainCredentialRel and the user mapping after
 * the base class stores the credential. getDomainUserCredentialDOProps,
 * getDomainUserCredentialDOJSON and getCredentialDOProps load Credential rows and pass them to two
 * parallel builders that key each entry by domain name or a localized Others label.
 * updateADDomainCredentialsStatus re-validates AD credentials and stores the outcome in
 * VALIDATION_STATUS, which getPasswordChangedDomain later reads back, while the remaining methods
 * list managed domains and distinct OSD computer domain names.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDCredentialManager extends CredentialManager {

    public static final int OTHER_CRED = 303;
    private static Logger logger = Logger.getLogger("OSDLogger");

    @Override
    public Long addOrUpdateCredential(Properties credProps) {
        // The base class stores the credential first; a null ID means nothing was saved, so no
        // domain or user mapping is written and null is returned.
        Long credentialID = super.addOrUpdateCredential(credProps);
        if (credentialID != null) {
            try {
                // Every step below runs inside this try. Any failure, including a missing user ID
                // or a CredentialType that is absent or not numeric (parseInt throws), is only
                // logged. The credential ID is still returned, so callers cannot tell that the
                // mappings were skipped.
                final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                if (userID == null) {
                    throw new Exception("User ID is null, while adding User Credential Mapping");
                }
                int credType = Integer.parseInt(credProps.getProperty("CredentialType"));
                // Only types 301 and 302 are tied to a domain; every other type goes straight to
                // the user mapping.
                if (credType == 301 || credType == 302) {
                    String domainName = credProps.getProperty("DomainName");
                    Long domainId = null;
                    if (domainName != null) {
                        // Reuses the resource ID of an already managed domain. Otherwise the
                        // NetBIOS name is registered as a new managed domain under the current
                        // customer, and the RESOURCE_ID is taken from the first ManagedDomain row
                        // of the returned data object.
                        Properties domainProps = SoMADUtil.getInstance().getManagedDomainInfo(domainName);//check if the domain is already managed
                        if (domainProps == null) {
                            domainProps = new Properties();
                            domainProps.setProperty("DOMAIN_NETBIOS_NAME", domainName);
                            domainProps.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
                            DataObject managedDO = DomainHandler.getInstance().addOrUpdateManagedDomain(domainProps);
                            domainId = (Long) managedDO.getFirstValue("ManagedDomain", "RESOURCE_ID");
                        } else {
                            domainId = (Long) domainProps.get("RESOURCE_ID");
                        }
                    } else {
                        out.log(Level.SEVERE, "No domain obtained, hence manageddomaincredentialrel table not populated");
                    }
                    // With no DomainName, domainId stays null and the relation table is left
                    // untouched.
                    if (domainId != null) {
                        // remove mappings of this credential to any other domain
                        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), new Long[]{domainId}, QueryConstants.NOT_IN)));
                        // The row built from both IDs acts as the lookup key, so the get below
                        // finds a mapping for this exact pair only. Example: credential 12 moved
                        // from domain 4 to domain 9; the delete drops (12,4), the get finds
                        // nothing for (12,9), and a new row is added.
                        Row domainCredRow = new Row("ManagedDomainCredentialRel");
                        domainCredRow.set("CREDENTIAL_ID", credentialID);
                        domainCredRow.set("DOMAINRESOURCE_ID", domainId);
                        DataObject domainCredDO = SyMUtil.getPersistence().get("ManagedDomainCredentialRel", domainCredRow);
                        // In both branches VALIDATION_STATUS is reset to true, so a freshly saved
                        // credential is not picked up by getPasswordChangedDomain until a later
                        // validation run marks it false.
                        if (domainCredDO.isEmpty()) {
                            domainCredRow.set("VALIDATION_STATUS", true);
                            domainCredDO.addRow(domainCredRow);
                            SyMUtil.getPersistence().add(domainCredDO);
                        } else {
                            domainCredRow = domainCredDO.getRow("ManagedDomainCredentialRel");
                            domainCredRow.set("VALIDATION_STATUS", true);
                            domainCredDO.updateRow(domainCredRow);
                            SyMUtil.getPersistence().update(domainCredDO);
                        }

                    }

                }
                // The user mapping is written for every credential type, after the domain step; an
                // exception in the domain step skips it.
                addOrUpdateUserCredentialRel(credentialID, userID);
                logger.log(Level.SEVERE, "Credential {0} has been added/modified by user name {1}", new Object[]{credProps.get("CredentialName"), OSDUtil.getInstance().getUserNameforUserID(userID)});
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Exception in add / updating user credentials mapping table..", ex);
            }
        }
        return credentialID;
    }

    /**
     * The result is a TreeMap, so keys come out in string order, with the Others label sorted
     * among the domain names. The builder fills the same map object in place, so after a failure
     * it holds whatever entries were added before it, possibly none.
     */
    public Map<String, List<Properties>> getDomainUserCredentialDOProps(Long loginID) {
        TreeMap<String, List<Properties>> credentialPropsMap = new TreeMap<>();
        try {
            DataObject credDO = getDomainUserCredentialDO(loginID);
            credentialPropsMap = getCredentialPropsFromDO(credentialPropsMap, credDO);
        } catch (final Exception ex) {
            out.log(Level.SEVERE, "DataAccessException in get getCredentialDOProps for credentialName throws exception", ex);
        }
        return credentialPropsMap;
    }

    /**
     * Uses the same selection as getDomainUserCredentialDOProps but builds a JSONObject whose
     * values are JSON arrays, with backslashes doubled in keys, names and user names. After a
     * failure it holds whatever was added before it.
     */
    public JSONObject getDomainUserCredentialDOJSON(Long loginID) {
        JSONObject credentialPropsMap = new JSONObject();
        try {
            DataObject credDO = getDomainUserCredentialDO(loginID);
            credentialPropsMap = getCredentialJSONFromDO(credentialPropsMap, credDO);
        } catch (final Exception ex) {
            out.log(Level.SEVERE, "DataAccessException in get getDomainUserCredentialDOJSON for credentialName throws exception", ex);
        }
        return credentialPropsMap;
    }

    /**
     * Keeps only credentials with CRD_STATUS equal to 1 that the login may see. The inner join
     * keeps only credentials that have a ManagedDomainCredentialRel row, so unmapped credentials
     * never appear here.
     */
    public DataObject getDomainUserCredentialDO(Long loginID) throws Exception {
        SelectQuery query = getUserCredentialQuery(loginID, new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL));
        query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * The user mapping is left-joined so admins see every credential, including unmapped ones. For
     * any other login the USER_ID filter drops credentials that have no mapping row or belong to
     * another user, and any extra criteria is ANDed with that filter.
     */
    private SelectQuery getUserCredentialQuery(Long loginID, Criteria crit) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
        query.addSelectColumn(new Column(null, "*"));
        query.addJoin(new Join("Credential", "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        if (!DMUserHandler.isUserInAdminRole(loginID)) {
            Criteria userIDCri = new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), DMUserHandler.getUserIdForLoginId(loginID), QueryConstants.EQUAL);
            if (crit != null) {
                query.setCriteria(crit.and(userIDCri));
            } else {
                query.setCriteria(userIDCri);
            }
        } else {
            if (crit != null) {
                query.setCriteria(crit);
            }
        }
        return query;
    }

    /**
     * Domain names are resolved with one query: the DOMAINRESOURCE_ID values of all relation rows
     * are deduplicated through a HashSet and fetched with an IN criteria. If that lookup fails,
     * domainDO stays empty, and every credential falls back to the Others key instead of the
     * method failing.
     */
    private TreeMap<String, List<Properties>> getCredentialPropsFromDO(TreeMap<String, List<Properties>> credentialPropsMap, DataObject credDO) throws Exception {
        Iterator credItr = credDO.getRows("Credential");
        Iterator domainCredItr = credDO.getRows("ManagedDomainCredentialRel");
        DataObject domainDO = SyMUtil.getPersistence().constructDataObject();
        if (domainCredItr != null) {
            List<Long> domainList = null;
            try {
                domainList = DBUtil.getColumnValuesAsList(domainCredItr, "DOMAINRESOURCE_ID");
                if (domainList.size() > 0) {
                    Set<Long> domainIds = new HashSet<Long>(domainList);
                    Criteria domainCri = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainIds.toArray(new Long[domainIds.size()]), QueryConstants.IN);
                    domainDO = SoMADUtil.getInstance().getManagedDomainsDO(domainCri);
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Exception in getting the domain for credential DO " + credDO, ex);
            }
        }
        while (credItr.hasNext()) {
            Row credentialRow = (Row) credItr.next();
            // The default key is the localized Others label. Only type 301 or 302 credentials with
            // a relation row whose domain was found get that domain's Resource NAME instead.
            // Example: a type 302 credential mapped to a domain named CORP is listed under CORP,
            // while a type 303 credential goes under Others.
            String credentialPropKey = I18N.getMsg("osd.common.OTHERS");
            int credentialType = (int) credentialRow.get("CREDENTIAL_TYPE");
            switch (credentialType) {
                case 301:
                case 302:
                    Row domainCredRow = credDO.getRow("ManagedDomainCredentialRel", credentialRow);
                    if (domainCredRow != null) {
                        Row managedDomainRow = domainDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainCredRow.get("DOMAINRESOURCE_ID"), QueryConstants.EQUAL));
                        credentialPropKey = (managedDomainRow != null) ? (String) managedDomainRow.get("NAME") : credentialPropKey;
                    }
                    break;
            }
            // Entries with the same key accumulate in one list in iteration order; the put repeats
            // on every pass but always stores that same list.
            List<Properties> credPropList = credentialPropsMap.get(credentialPropKey);
            if (credPropList == null) {
                credPropList = new ArrayList<Properties>();
            }
            Properties credProp = new Properties();
            String credName = (String) credentialRow.get("CREDENTIAL_NAME");
            String userName = (String) credentialRow.get("CRD_USERNAME");
            credProp.setProperty("CredName", credName);
            credProp.setProperty("CredID", String.valueOf(credentialRow.get("CREDENTIAL_ID")));
            credProp.setProperty("CredType", String.valueOf(credentialRow.get("CREDENTIAL_TYPE")));
            credProp.setProperty("UserName", userName);
            // Example: name Build and user svc give the label Build / svc.
            credProp.setProperty("CredLabel", credName + " / " + userName);
            credPropList.add(credProp);
            credentialPropsMap.put(credentialPropKey, credPropList);
        }
        return credentialPropsMap;
    }

    /**
     * Mirrors getCredentialPropsFromDO step by step; only the output type and the backslash
     * escaping differ.
     */
    private JSONObject getCredentialJSONFromDO(JSONObject credentialPropsMap, DataObject credDO) throws Exception {
        Iterator credItr = credDO.getRows("Credential");
        Iterator domainCredItr = credDO.getRows("ManagedDomainCredentialRel");
        DataObject domainDO = SyMUtil.getPersistence().constructDataObject();
        if (domainCredItr != null) {
            List<Long> domainList = null;
            try {
                domainList = DBUtil.getColumnValuesAsList(domainCredItr, "DOMAINRESOURCE_ID");
                if (domainList.size() > 0) {
                    Set<Long> domainIds = new HashSet<Long>(domainList);
                    Criteria domainCri = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainIds.toArray(new Long[domainIds.size()]), QueryConstants.IN);
                    domainDO = SoMADUtil.getInstance().getManagedDomainsDO(domainCri);
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Exception in getting the domain for credential DO " + credDO, ex);
            }
        }
        while (credItr.hasNext()) {
            Row credentialRow = (Row) credItr.next();
            String credentialPropKey = I18N.getMsg("osd.common.OTHERS");
            int credentialType = (int) credentialRow.get("CREDENTIAL_TYPE");
            switch (credentialType) {
                case 301:
                case 302:
                    Row domainCredRow = credDO.getRow("ManagedDomainCredentialRel", credentialRow);
                    if (domainCredRow != null) {
                        Row managedDomainRow = domainDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainCredRow.get("DOMAINRESOURCE_ID"), QueryConstants.EQUAL));
                        credentialPropKey = (managedDomainRow != null) ? (String) managedDomainRow.get("NAME") : credentialPropKey;
                        // replaceAll reads the first argument as a regex matching one backslash
                        // and the replacement as two literal backslashes, so a name written A\B
                        // becomes A\\B. This happens only when a relation row exists, so the
                        // Others label itself is not escaped.
                        credentialPropKey = credentialPropKey.replaceAll("\\\\", "\\\\\\\\");
                    }
                    break;
            }
            // For a new key, an empty array is stored as a placeholder and a separate array is
            // filled; the put at the end replaces the placeholder. For an existing key,
            // getJSONArray returns the stored array itself, so appending to it and putting it back
            // leaves one growing array.
            JSONArray credPropList = null;
            if (credentialPropsMap.has(credentialPropKey)) {
                credPropList = credentialPropsMap.getJSONArray(credentialPropKey);
            } else {
                credentialPropsMap.put(credentialPropKey, new JSONArray());
                credPropList = new JSONArray();
            }
            JSONObject credProp = new JSONObject();
            // Name and user are escaped before the label is built, so CredLabel carries the
            // doubled backslashes too. A null name or user makes replaceAll throw, which ends the
            // loop and leaves the caller with the entries added so far.
            String credName = ((String) credentialRow.get("CREDENTIAL_NAME")).replaceAll("\\\\", "\\\\\\\\");
            String userName = ((String) credentialRow.get("CRD_USERNAME")).replaceAll("\\\\", "\\\\\\\\");
            credProp.put("CredName", credName);
            credProp.put("CredID", String.valueOf(credentialRow.get("CREDENTIAL_ID")));
            credProp.put("CredType", String.valueOf(credentialRow.get("CREDENTIAL_TYPE")));
            credProp.put("UserName", userName);
            credProp.put("CredLabel", credName + " / " + userName);
            credPropList.put(credProp);
            credentialPropsMap.put(credentialPropKey, credPropList);
        }
        return credentialPropsMap;
    }

    /**
     * Filters only on CRD_STATUS equal to 1, with no per-login restriction.
     */
    public Map<String, List<Properties>> getCredentialDOProps() throws Exception {
        TreeMap<String, List<Properties>> credentialPropsMap = new TreeMap<String, List<Properties>>();
        try {
            DataObject credDO = getCredentialDO(new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL));
            credentialPropsMap = getCredentialPropsFromDO(credentialPropsMap, credDO);
        } catch (final Exception ex) {
            out.log(Level.SEVERE, "DataAccessException in get getCredentialDOProps for credentialName throws exception", ex);
        }
        return credentialPropsMap;
    }

    /**
     * Loads AD domains (IS_AD_DOMAIN true) with their active credentials. The inner joins drop
     * credentials that lack a user mapping or a domain relation, and the left join keeps domains
     * that have no ManagedDomainConfig row. Each credential is validated against its domain and
     * the result is stored on its relation row. Returns true if at least one validation succeeded;
     * any failure outside a single validation is logged and rethrown.
     */
    public boolean updateADDomainCredentialsStatus() throws Exception {
        boolean isADCredentialsChanged = false; // true once any AD credential validates successfully
        try {
            SelectQuery domainCredentialQuery = new SelectQueryImpl(Table.getTable("Credential"));
            domainCredentialQuery.addSelectColumn(new Column(null, "*"));
            domainCredentialQuery.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            domainCredentialQuery.addJoin(new Join("Credential", "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            domainCredentialQuery.addJoin(new Join("ManagedDomainCredentialRel", "ManagedDomain", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            domainCredentialQuery.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            domainCredentialQuery.addJoin(new Join("ManagedDomain", "ManagedDomainConfig", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            Criteria isADCriteria = new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), true, QueryConstants.EQUAL);
            isADCriteria = isADCriteria.and(new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL));

            domainCredentialQuery.setCriteria(isADCriteria);
            DataObject domainCredentialsDO = OSDUtil.getInstance().getPersistence().get(domainCredentialQuery);
            if (!domainCredentialsDO.isEmpty()) {
                // Walks the Resource rows and reaches each domain's config and relation rows
                // through the joins, so a domain with several credentials has each one validated.
                Iterator resourceRows = domainCredentialsDO.getRows("Resource");
                while (resourceRows.hasNext()) {
                    Row resourceRow = (Row) resourceRows.next();
                    final Row managedDomainRow = domainCredentialsDO.getRow("ManagedDomain", resourceRow);
                    final Row managedDomainConfigRow = domainCredentialsDO.getRow("ManagedDomainConfig", resourceRow);
                    final Iterator domainCredentialRows = domainCredentialsDO.getRows("ManagedDomainCredentialRel", managedDomainRow);
                    while (domainCredentialRows.hasNext()) {
                        boolean verifyRes = false;
                        final Row domainCredentialRow = (Row) domainCredentialRows.next();
                        final Row credRow = (domainCredentialRow != null) ? domainCredentialsDO.getRow("Credential", domainCredentialRow) : null;
                        final String domainName = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
                        final String adDomainName = (String) managedDomainRow.get("AD_DOMAIN_NAME");
                        final String dcName = (String) managedDomainRow.get("DC_NAME");
                        // The defaults are no SSL and port 0. PORT_NO is read whenever the config
                        // row has a non-null USE_SSL, even when that value is false.
                        Boolean isSSL = false;
                        int portNo = 0;
                        if (credRow != null) {
                            final String userName = (String) credRow.get("CRD_USERNAME");
                            String password = (String) credRow.get("CRD_PASSWORD");
                            if (managedDomainConfigRow != null) {
                                isSSL = (Boolean) managedDomainConfigRow.get("USE_SSL");
                                if (isSSL == null) {
                                    isSSL = false;
                                } else {
                                    portNo = (int) managedDomainConfigRow.get("PORT_NO");
                                }
                            }
                            // The stored password is decrypted with the encryption type recorded
                            // on the same row before it is passed to the AD check.
                            password = ApiFactoryProvider.getCryptoAPI().decrypt(password, (int) credRow.get("CRD_ENC_TYPE"));
                            try {
                                verifyRes = ADAccessProvider.getInstance().validatePassword(domainName, adDomainName, dcName, userName, password, isSSL, portNo);
                                // Once true, the flag stays true; later failed validations cannot
                                // reset it.
                                if (!isADCredentialsChanged) {
                                    isADCredentialsChanged = verifyRes;
                                }
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Caught exception while validating AD Domain :" + domainName, ex);
                            }
                            // verifyRes is still false when validatePassword threw, so a domain
                            // that could not be reached is recorded the same way as a rejected
                            // password.
                            domainCredentialRow.set("VALIDATION_STATUS", verifyRes);
                            domainCredentialsDO.updateRow(domainCredentialRow);
                        }
                    }
                }
                // One update call writes the VALIDATION_STATUS values of every relation row
                // changed above; nothing is written when the query returned no rows.
                OSDUtil.getInstance().getPersistence().update(domainCredentialsDO);
            }
            return isADCredentialsChanged;
        } catch (final Exception ex) {
            out.log(Level.SEVERE, "Exception updateCredentialsStatus : ", ex);
            throw ex;
        }
    }

    /**
     * Returns one Properties per matching domain Resource row (ID, NetBIOS name, customer), not
     * bare names. Lookup exceptions are logged and rethrown, while errors during row reading are
     * absorbed in getManagedDomains.
     */
    public List getManagedDomainNamesWithoutCredential() throws Exception {
        try {
            Criteria domainWithoutCredentialCriteria = SoMADUtil.getInstance().getCriteriaForDomainWithoutCredential();
            DataObject resourceDO = SoMADUtil.getInstance().getManagedDomainsDO(domainWithoutCredentialCriteria);
            return getManagedDomains(resourceDO);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception getManagedDomainNamesWithoutCredential() :  ", ex);
            throw ex;
        }

    }

    /**
     * Picks domains that have a relation row with VALIDATION_STATUS false.
     * updateADDomainCredentialsStatus writes false when a validation fails or throws, and
     * addOrUpdateCredential sets it back to true on save.
     */
    public List getPasswordChangedDomain() throws Exception {
        try {
            Criteria passwordChangedDomainCriteria = getCriteriaForPasswordChangedDomain();
            DataObject managedDomainsDo = SoMADUtil.getInstance().getManagedDomainsDO(passwordChangedDomainCriteria);
            return getManagedDomains(managedDomainsDo);
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception getPasswordChangedDomain(): ", ex);
            throw ex;
        }
    }

    private Criteria getCriteriaForPasswordChangedDomain() {
        Criteria passwordChangedDomainCriteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "VALIDATION_STATUS"), false, QueryConstants.EQUAL);
        return passwordChangedDomainCriteria;
    }

    /**
     * Properties is a Hashtable, so a null column value makes put throw; the catch then returns
     * the domains collected before that row. An empty data object gives an empty list.
     */
    private List getManagedDomains(DataObject managedDomainDO) throws Exception {
        List domainList = new ArrayList();
        try {
            if (!managedDomainDO.isEmpty()) {
                Iterator resourceRows = managedDomainDO.getRows("Resource");
                while (resourceRows.hasNext()) {
                    Row resourceRow = (Row) resourceRows.next();
                    Properties props = new Properties();
                    props.put("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
                    props.put("DOMAIN_NETBIOS_NAME", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                    props.put("CUSTOMER_ID", resourceRow.get("CUSTOMER_ID"));
                    domainList.add(props);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception getManagedDomains(): ", ex);
        }
        return domainList;
    }

    private String[] getAddToSoMDomains() { // netbios names of all domain resources known to SoM
        try {
            // Resource rows with RESOURCE_TYPE 5 form the domain list. The method returns null,
            // not an empty array, both when none exist and on any error.
            Criteria somDomainCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(5), QueryConstants.EQUAL);
            DataObject resourceDO = ResourceDataProvider.getResourceDO(somDomainCriteria);
            if (!resourceDO.isEmpty()) {
                int index = 0;
                // The array is sized from the Resource row count, so each row fills one slot in
                // iteration order.
                String[] domains = new String[resourceDO.size("Resource")];
                Iterator rows = resourceDO.getRows("Resource");
                while (rows.hasNext()) {
                    Row resourceRow = (Row) rows.next();
                    domains[index++] = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
                }
                return domains;
            } else {
                logger.log(Level.INFO, "No domain(s) found in SOM");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception  getAddToSoMDomains() : ", ex);
        }
        return null;
    }

    /**
     * Grouping OSDResource by COMPUTER_DOMAIN_NAME makes each domain name appear once. When
     * getAddToSoMDomains returns null the IN filter is skipped and every computer domain name is
     * returned; otherwise only names listed as domain resources are kept. Errors are logged at
     * INFO, and the list collected so far is returned.
     */
    public ArrayList getOSDManagedDomains(Long customerID) {
        ArrayList osdManagedDomains = new ArrayList();
        try {
            String[] addToSoMDomains = getAddToSoMDomains();
            SelectQuery osdResoureSelecQuery = new SelectQueryImpl(Table.getTable("OSDResource"));
            osdResoureSelecQuery.addSelectColumn(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"));
            List groupByColumn = new ArrayList();
            groupByColumn.add(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"));
            GroupByClause groupByDomain = new GroupByClause(groupByColumn);
            osdResoureSelecQuery.setGroupByClause(groupByDomain);
            if (addToSoMDomains != null) {
                osdResoureSelecQuery.setCriteria(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), addToSoMDomains, QueryConstants.IN));
            }
            DataObject osdResourceDO = OSDUtil.getInstance().getPersistence().get(osdResoureSelecQuery);
            if (!osdResourceDO.isEmpty()) {
                Iterator<Row> osdResources = osdResourceDO.getRows("OSDResource");
                while (osdResources.hasNext()) {
                    Row osdResoureRow = osdResources.next();
                    osdManagedDomains.add(osdResoureRow.get("COMPUTER_DOMAIN_NAME"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception getOSDManagedDomains() : ", ex);
        }
        return osdManagedDomains;
    }
}
