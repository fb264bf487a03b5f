/*
 * Wakes the target machines of one deployment task. The task ID is read from the task properties.
 * Two maps are built from the target machine tables: IP address to subnet mask, and MAC address to
 * IP address. The socket close time is read from OSDParams. All three go into a WakeOnLANDetails,
 * which is passed to a new WakeOnLAN. Each lookup logs its own exceptions and returns an empty or
 * partly filled map, or the 100 ms default, so WakeOnLAN is still constructed after a database
 * failure.
 */
package com.me.osd.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskExecutionException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.wol.WakeOnLAN;
import com.me.osd.server.wol.WakeOnLANDetails;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOLTask extends ApiFactoryProvider implements SchedulerExecutionInterface {

    /**
     * This is an instance logger under its own name, so WOL output goes to a different logger than
     * the other OSD tasks.
     */
    private Logger osdLogger = Logger.getLogger("OSDWolLogger");

    @Override
    public void executeTask(Properties taskProps) {
        this.osdLogger.log(Level.INFO, "Executing WOLTask...");
        // The "osdTaskID" property must be present and numeric. A missing key throws
        // NullPointerException and a non-numeric value throws NumberFormatException. Neither is
        // caught here.
        Long osdTaskID = Long.parseLong(taskProps.get("osdTaskID").toString());

        this.triggerWakeOnLAN(osdTaskID);
        this.osdLogger.log(Level.INFO, "WOLTask Executed...");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        this.osdLogger.log(Level.WARNING, "Stopping WOLTask...");
    }

    private void triggerWakeOnLAN(Long osdTaskID) {
        Hashtable<String, String> ipSubnetHash = this.getIPSubnetHash(osdTaskID);
        HashMap<String, String> macIPHash = this.getMACIPHashMap(osdTaskID);
        WakeOnLANDetails wolDetails = new WakeOnLANDetails();
        wolDetails.ipSubnetHash = ipSubnetHash;
        wolDetails.macIPHash = macIPHash;
        wolDetails.socketCloseTimeInMilliSecs = this.getWolScoketCloseTime();
        // Constructing WakeOnLAN is the whole trigger; the instance is not kept.
        new WakeOnLAN(wolDetails);
    }

    /**
     * Falls back to 100 ms when no OSDParams row has this name, or when reading or parsing fails.
     * Only the first matching row is read. Its value is parsed as an int and widened, so "250"
     * yields 250L.
     */
    private long getWolScoketCloseTime() {
        long socketCloseTime = 100L;
        try {
            final Criteria paramCrit = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"),
                    "WOL_SOCKET_CLOSE_TIME_IN_MILLI_SECOND", QueryConstants.EQUAL);
            final DataObject dataObject = OSDUtil.getInstance().getPersistence().get("OSDParams", paramCrit);
            if (!dataObject.isEmpty()) {
                final Iterator<Row> iterator = dataObject.getRows("OSDParams");
                final Row row = iterator.next();
                socketCloseTime = Integer.parseInt(row.get("PARAM_VALUE").toString());
            }
        } catch (final Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in fetching WOL socket close time: ", e);
        }
        return socketCloseTime;
    }

    /**
     * Left-joins the task's target machines to their MAC-to-IP rows and collects IP_ADDRESS to
     * SUBNET_MASK pairs from the joined table's rows. If two rows share an IP, the later row's
     * subnet overwrites the earlier one. If any row throws, the catch returns the pairs gathered
     * so far, and the blank and "--" keys are not removed.
     */
    public Hashtable<String, String> getIPSubnetHash(Long osdTaskID) {
        Hashtable<String, String> ipSubnetHash = new Hashtable<String, String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
            selectQuery.addJoin(new Join("OSDTaskTargetMachines", "MACAddressToIPAddress",
                    new String[] { "MAC_ADDRESS_ID" }, new String[] { "MAC_ADDRESS_ID" }, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("MACAddressToIPAddress", "IP_ADDRESS"));
            selectQuery.addSelectColumn(new Column("MACAddressToIPAddress", "SUBNET_MASK"));
            selectQuery.addSelectColumn(new Column("MACAddressToIPAddress", "IP_ADDRESS_ID"));

            Criteria taskIdCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            selectQuery.setCriteria(taskIdCriteria);

            DataObject ipSubnet = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (!ipSubnet.isEmpty()) {
                // Rows are read from MACAddressToIPAddress rather than the base table, because IP
                // and subnet come from the joined side.
                Iterator<Row> rowIterator = ipSubnet.getRows("MACAddressToIPAddress");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    ipSubnetHash.put(row.get("IP_ADDRESS").toString(), row.get("SUBNET_MASK").toString());
                }
                // drop entries without a usable IP address
                ipSubnetHash.remove("");
                ipSubnetHash.remove("--");
            }

        } catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in fetching ipSubnetHash:", e);
        }
        return ipSubnetHash;
    }

    /**
     * For each target row of the task, this looks up the MAC text by its ID, then the first IP
     * recorded for that ID, which costs two lookups per machine. A missing IP and the "--"
     * placeholder both map to "". For example, a machine whose IP is "--" gets an empty value. If
     * two rows share a MAC, the later row overwrites the earlier one. An exception stops the loop
     * and returns the entries gathered so far.
     */
    public HashMap<String, String> getMACIPHashMap(Long osdTaskID) {
        HashMap<String, String> macIPHash = new HashMap();
        try {
            final Criteria taskCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"),
                    osdTaskID, QueryConstants.EQUAL);
            final DataObject tmpTargetDO = OSDTaskConfigUtil.getInstance().getTaskTargetDetails(taskCrit);
            if (!tmpTargetDO.isEmpty()) {
                final Iterator<Row> taskItr = tmpTargetDO.getRows("OSDTaskTargetMachines");
                while (taskItr.hasNext()) {
                    final Row row = taskItr.next();
                    final Long macAddressId = Long.parseLong(row.get("MAC_ADDRESS_ID").toString());
                    final String macAddress = OSDUtil.getInstance().getMACAddressFromId(macAddressId);
                    final Criteria macIpCrit = new Criteria(Column.getColumn("MACAddressToIPAddress", "MAC_ADDRESS_ID"),
                            macAddressId, QueryConstants.EQUAL);
                    final Object ipValue = OSDUtil.getInstance().getMACAddrToIPAddr(macIpCrit)
                            .getFirstValue("MACAddressToIPAddress", "IP_ADDRESS");
                    // getFirstValue can give null when no IP row exists, so null is turned into ""
                    // before the placeholder check.
                    final String ipAddress = ipValue == null ? "" : ipValue.toString();
                    macIPHash.put(macAddress, "--".equals(ipAddress)?"":ipAddress);
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in fetching ipSubnetHash:", e);
        }
        return macIPHash;
    }
}
