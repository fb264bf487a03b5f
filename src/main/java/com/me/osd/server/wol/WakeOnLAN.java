/*
 * Sends Wake-on-LAN magic packets and computes subnet ranges for Wake-on-LAN settings. The details
 * constructor drives the sending path. initiateWakeOnLAN turns each target IP and its mask into
 * subnet Properties and adds the server's own interface subnets under the local host address.
 * initiateBroadcast then wakes same-subnet MACs by UDP broadcast and passes the other-subnet
 * targets to getWakeOnLANAPI().triggerWOLFromDCAgent. The public JSON methods reuse the same
 * mask-to-prefix and subnet helpers for settings screens. socketCloseTime is the only per-instance
 * state; sendMagicPacket reads it.
 */
package com.me.osd.server.wol;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WakeOnLAN extends ApiFactoryProvider {

	/**
	 * Lazily created shared instance. It is built by the no-argument constructor, so its
	 * socketCloseTime stays 0.
	 */
	private static WakeOnLAN wakeOnLAN = null;
	private Logger osdWolLogger = Logger.getLogger("OSDWolLogger");
	/**
	 * Milliseconds each send socket is held open before closing. Only the details constructor sets
	 * it, and sendMagicPacket waits this long twice per MAC.
	 */
	long socketCloseTime;
	private static final String IP_ADDRESS = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
	private static final String SLASH_FORMAT = IP_ADDRESS+"/(\\d{1,3})";
	private static final Pattern CIDR_PATTERN = Pattern.compile(SLASH_FORMAT);

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized WakeOnLAN getInstance() {
		if(wakeOnLAN == null)
		{
			wakeOnLAN = new WakeOnLAN();
		}
		return wakeOnLAN;
	}
	public WakeOnLAN() {
	}

	/**
	 * The whole wake sequence runs inside construction. Failures are logged, not rethrown. The
	 * tracking listener gets the MAC count only when initiateWakeOnLAN returns normally.
	 */
	public WakeOnLAN(WakeOnLANDetails wakeOnLANDetails) {
		try {
			 Hashtable<String,String> ipSubnetHash = wakeOnLANDetails.ipSubnetHash;
			HashMap<String,String> macIPHash = wakeOnLANDetails.macIPHash;
			int targetCount = macIPHash.size();
			 socketCloseTime = wakeOnLANDetails.socketCloseTimeInMilliSecs;
			initiateWakeOnLAN(ipSubnetHash,macIPHash);
			OSDMETrackUtil.getInstance().invokeWOLEnabledTargetMETrackListener(targetCount);
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in Wake On LAN : ", e);
		}

	}

	/**
	 * Mutates ipSubnetHash: an IP whose mask cannot be converted is removed.
	 * getLocalAndDifferentSubnetMacAddresses later skips every MAC mapped to that IP.
	 */
	private void initiateWakeOnLAN(Hashtable<String,String> ipSubnetHash, HashMap<String,String> macIPHash)
			throws Exception {
		try {
			osdWolLogger.log(Level.INFO, "initiateWakeOnLAN - ipSubnetHash : {0} and macIPHash : {1}", new Object[]{ipSubnetHash, macIPHash});
			HashMap<String,ArrayList<Properties>> networkDetailsHash = new HashMap<String,ArrayList<Properties>>();
			// Iterates a copy of the keys so that removing failed IPs from ipSubnetHash inside the
			// loop does not break the iteration.
			HashSet<String> ipList = new HashSet<>(ipSubnetHash.keySet());
			// "" and "--" are placeholder IPs with no usable subnet, so they get no network entry.
			ipList.remove("");
			ipList.remove("--");
			for(String ipAddress : ipList){
				String subnetMasks= ipSubnetHash.get(ipAddress);
				// An IP with an empty mask gets no network entry. Its MACs are later classed as
				// local without looking one up.
				if (subnetMasks.isEmpty()) {
					continue;
				}
				try{
					ArrayList<Properties> networkDetails=new ArrayList<Properties>();
					// A bad mask throws and is handled below. A malformed IP does not throw:
					// getNetworkDetails returns null and that null is stored in the list.
					networkDetails.add(getNetworkMachineSubnetDetails(ipAddress, subnetMasks));
					networkDetailsHash.put(ipAddress,networkDetails);
				}catch(Exception e){
					ipSubnetHash.remove(ipAddress);
					osdWolLogger.log(Level.WARNING, "Exception occurred in initiateWakeOnLAN : ", e);
				}
			}
			// The server's entry is added last, keyed by its own address, so it replaces any
			// target entry with the same IP.
			getLocalMachineSubnetDetails(networkDetailsHash);
			initiateBroadcast(networkDetailsHash, macIPHash,ipSubnetHash);
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in initiateWakeOnLAN : ", e);
			throw e;
		}

	}
	private Properties getNetworkMachineSubnetDetails(String networkMachineIP,
			String subnetMaskIP) throws Exception {

		try {
			osdWolLogger.log(Level.INFO, "getNetworkMachineSubnetDetails - networkMachineIP : {0} and subnetMaskIP : {1}", new Object[]{networkMachineIP, subnetMaskIP});
			InetAddress subnetMaskAddress = Inet4Address.getByName(subnetMaskIP);

			int nwPrefixLength = convertNetMaskToCIDR(subnetMaskAddress);

			String cidrAddress = networkMachineIP + "/" + nwPrefixLength;

			return getNetworkDetails(cidrAddress);

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Reads only the interface that owns the local host address. Each dotted-quad address on it
	 * adds one Properties entry. The list is stored even when empty, and any failure is logged and
	 * rethrown.
	 */
	private void getLocalMachineSubnetDetails(HashMap<String,ArrayList<Properties>> networkDetailsHash) throws Exception{
		try{
			osdWolLogger.log(Level.INFO, "getLocalMachineSubnetDetails - networkDetailsHash : {0} ", new Object[]{networkDetailsHash});
			ArrayList<Properties> localMachineNetworkProperties = new ArrayList<Properties>();
			InetAddress localHost = Inet4Address.getLocalHost();
			NetworkInterface networkInterface = NetworkInterface
					.getByInetAddress(localHost);
			for (InterfaceAddress address : networkInterface
					.getInterfaceAddresses()) {
				String cidrAddress = getCIDRAddress(address);

				Matcher matcher = CIDR_PATTERN.matcher(cidrAddress);
				if (cidrAddress != null && matcher.matches()) {
					Properties networkProperties = getNetworkDetails(cidrAddress);
					localMachineNetworkProperties.add(networkProperties);
				}
			}
			networkDetailsHash.put(localHost.getHostAddress(),localMachineNetworkProperties);			
		}catch(Exception  e){
			osdWolLogger.log(Level.WARNING, "Exception occurred while fetching Network Details for localhost : ", e);
			throw e;

		}
	}

	private String getCIDRAddress(InterfaceAddress address) throws Exception {
		try {
			String ipAddress = address.getAddress().toString().replace("/", "");
			int nwPrefixLength = address.getNetworkPrefixLength();
			return ipAddress + "/" + nwPrefixLength;
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in getCIDRAddress : ", e);
			throw e;
		}
	}

	private int convertNetMaskToCIDR(InetAddress netMaskAddress) throws Exception{
		try {
			byte[] netMaskBytes = netMaskAddress.getAddress();
			int cidr = 0;
			boolean zero = false;
			for (byte b : netMaskBytes) {
				// Tests bits from 0x80 down to 0x01. Sign extension of a negative byte sets only
				// bits above the eighth, so the 8-bit mask is unaffected.
				int mask = 0x80;
				for (int i = 0; i < 8; i++) {
					int result = b & mask;
					if (result == 0) {
						zero = true;
					} else if (zero) {
						throw new IllegalArgumentException(
						"Invalid Subnet Mask provided...");
					} else {
						cidr++;
					}
					mask >>>= 1;

				}
			}
			return cidr;
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in convertNetMaskToCIDR for subnet mask {0} : {1}", new Object[]{netMaskAddress.getHostAddress(), e});
			throw e;
		}

	}

	/**
	 * Returns null instead of throwing when the CIDR string cannot be parsed, so callers have to
	 * check for null. findUnidentifiedIPsInTarget does.
	 */
	private Properties getNetworkDetails(String cidrAddress){

		Properties networkProperties = new Properties();
		try {
			WOLSubnetUtils subnetUtils = new WOLSubnetUtils(cidrAddress);
			networkProperties.put("NET_MASK", subnetUtils.getInfo()
					.getNetmask());
			networkProperties.put("ADDRESS", subnetUtils.getInfo()
					.getAddress());
			networkProperties.put("BROADCAST_ADDRESS", subnetUtils.getInfo()
					.getBroadcastAddress());
			networkProperties.put("NETWORK_ADDRESS", subnetUtils.getInfo()
					.getNetworkAddress());
			networkProperties.put("LOW_ADDRESS", subnetUtils.getInfo()
					.getLowAddress());
			networkProperties.put("HIGH_ADDRESS", subnetUtils.getInfo()
					.getHighAddress());
			return networkProperties;
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in getNetworkDetails for subnet mask {0} : {1}", new Object[]{cidrAddress, e});
			return null;
		}


	}

	/**
	 * Gathers distinct non-empty values of one key across every Properties of every entry;
	 * duplicates from several interfaces collapse. A missing key or null Properties throws at
	 * toString, which is logged and rethrown. HashSet order is unspecified, and that order shows
	 * up when callers join the set.
	 */
	private HashSet<String> getSubnetDetails(
			HashMap<String,ArrayList<Properties>> networkDetailsHash,
			String subnetDetailKey) throws Exception{
		try {
			HashSet<String> subnetDetailsList = new HashSet<String>();
			ArrayList<ArrayList<Properties>> allSubnetDetails =new ArrayList<ArrayList<Properties>>(networkDetailsHash.values());
			for(int a = 0 ; a < allSubnetDetails.size() ; a++){
				ArrayList<Properties> subnetDetails =allSubnetDetails.get(a);
				for (Properties subnetProperties : subnetDetails) {
					String subnetDetail = subnetProperties.get(subnetDetailKey)
					.toString();
					if (subnetDetail != null && !subnetDetail.isEmpty()) {
						subnetDetailsList.add(subnetDetail);
					}
				}
			}
			return subnetDetailsList;
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in getSubnetDetails for {0} : {1}", new Object[]{subnetDetailKey, e});
			throw e;

		}
	}

	/**
	 * Without CustomerInfoUtil.isDC(), every MAC is broadcast on the local broadcast address and
	 * nothing is split. Otherwise same-subnet MACs are broadcast locally, other-subnet targets go
	 * to the agents, and with the BROADCAST_ACROSS_ALL_SUBNET parameter set the local MACs are
	 * also sent through the agents. Errors are logged and rethrown.
	 */
	private void initiateBroadcast(HashMap<String,ArrayList<Properties>> networkDetailsHash, HashMap<String,String> macIPHash,Hashtable<String, String> ipSubnetHash) throws Exception{
		try {
			osdWolLogger.log(Level.INFO, "Initiating Broadcast for mac address : {0} and networkDetailsHash : {1}", new Object[]{macIPHash, networkDetailsHash});
			HashSet<String> macList = new HashSet<>(macIPHash.keySet());
			InetAddress localbroadcastId = getBroadcastIdFromLocalMachine();
				if(!CustomerInfoUtil.isDC()) {
					ArrayList<String> localMac = new ArrayList<String>();
					for (String macKey : macIPHash.keySet()) {
						localMac.add(macKey);
					}
					generateMagicPacketAndBroadcast(localbroadcastId,localMac);
					return;
				}
				// toString gives the "/x.x.x.x" form. The callee strips the slash before
				// comparing.
				HashMap<String,HashMap> macAddressesList = getLocalAndDifferentSubnetMacAddresses(networkDetailsHash , macIPHash , localbroadcastId.toString(),ipSubnetHash);
				ArrayList<String> localMacAddresses = new ArrayList<String>(macAddressesList.get("LOCAL_MAC_ADDRESS_LIST").keySet());
				HashMap<String, ArrayList<Properties>> diffSubnetIpList = macAddressesList.get("DIFFERENT_SUBNET_IP_LIST");
				boolean broadcastAcrossAllSubnet = broadcastAcrossAllMacAddress();
				generateMagicPacketAndBroadcast(localbroadcastId, localMacAddresses);
				// Agents are called only when at least one target was classed as being on a
				// different subnet.
				if(CustomerInfoUtil.isDC() && diffSubnetIpList.size()>0){
					HashMap<String,String> dcAgentResponse = ApiFactoryProvider.getWakeOnLANAPI().triggerWOLFromDCAgent(diffSubnetIpList);
					osdWolLogger.log(Level.INFO, "Response from DC agents for different subnetDetails "+dcAgentResponse.toString());
				}
				if(broadcastAcrossAllSubnet){					
					HashSet<String> onlyMacAddresses = new HashSet<>(localMacAddresses);
					HashMap<String,String> dcAgentResponse = ApiFactoryProvider.getWakeOnLANAPI().triggerWOLFromDCAgent(onlyMacAddresses);
					osdWolLogger.log(Level.INFO, "Response from DC agents for Only MAC Address provided targets "+dcAgentResponse.toString());
				}
		} catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in initiateBroadcast : ", e);
			throw e;
		}
	}

	/**
	 * A MAC whose IP is not a key of ipSubnetHash lands in neither list. A MAC is local when its
	 * IP is a placeholder, its mask is empty, or its BROADCAST_ADDRESS string equals the server's.
	 * Otherwise it is mapped to its network details list.
	 */
	private HashMap<String,HashMap> getLocalAndDifferentSubnetMacAddresses(HashMap<String,ArrayList<Properties>> networkDetailsHash , HashMap<String,String> macIPHash, String serverBroadcastAddress,Hashtable<String, String> ipSubnetHash) {
		HashMap<String, String> localMacAddressList = new HashMap<String, String>();
		HashMap<String, ArrayList<Properties> > diffSubnetIpList = new HashMap<String, ArrayList<Properties>>();
		HashMap<String,HashMap> macAddress = new HashMap<String,HashMap>();
		HashSet<String> macList = new HashSet<>(macIPHash.keySet());
		serverBroadcastAddress = serverBroadcastAddress.replace("/", "");
		for (String macAdd : macList) {
		if(!ipSubnetHash.containsKey(macIPHash.get(macAdd))) {
			continue;
		}
		String macIp=macIPHash.get(macAdd);
		String subnet = ipSubnetHash.get(macIp);
		// Order matters: the placeholder and empty-mask tests short-circuit before
		// networkDetailsHash is looked up, because those IPs have no entry there.
		if(macIp.equals("--") || macIp.equals("") || subnet.isEmpty() || serverBroadcastAddress.equals(networkDetailsHash.get(macIp).get(0).getProperty("BROADCAST_ADDRESS")))
		{
			localMacAddressList.put(macAdd, macIp);
		}
		else
		{
			diffSubnetIpList.put(macAdd,networkDetailsHash.get(macIp));

		}
	}
		macAddress.put("LOCAL_MAC_ADDRESS_LIST", localMacAddressList);
		macAddress.put("DIFFERENT_SUBNET_IP_LIST", diffSubnetIpList);
		return macAddress;
	}

	/**
	 * Returns the first non-null broadcast on the local host's interface. IPv6 addresses report no
	 * broadcast and are passed over. Returns null when none is found or on error.
	 */
	private InetAddress getBroadcastIdFromLocalMachine(){
		try{
			InetAddress localHost = Inet4Address.getLocalHost();
			NetworkInterface networkInterface = NetworkInterface
					.getByInetAddress(localHost);
			for (InterfaceAddress address : networkInterface
					.getInterfaceAddresses()) {
				InetAddress broadcast = address.getBroadcast();
				if(broadcast != null){
					return broadcast;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds one packet per MAC: six 0xFF bytes, then the MAC 16 times, for 6+16*6 = 102 bytes. An
	 * exception ends the loop, so later MACs are not sent.
	 */
	private void generateMagicPacketAndBroadcast(InetAddress broadcastId,
			List<String> macAdds) throws Exception {

		for (Object macAdd : macAdds) {
			osdWolLogger.log(Level.INFO, "Generating Magic packets for mac address : {0} ", new Object[]{macAdd});
			byte[] macBytes = getBytesForMAC((String)macAdd); 
			byte[] bytes = new byte[6 + 16 * macBytes.length];
			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) 0xff;

			}
			// Copies start at offsets 6, 12, … 96; the last copy fills bytes 96 to 101.
			for (int i = 6; i < bytes.length; i += macBytes.length) {
				System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
			}
			sendMagicPacket(bytes, broadcastId);
		}
	}

	/**
	 * Sends the same packet twice to port 9 of the broadcast address, each time through a new
	 * socket. Each socket waits socketCloseTime before closing, so each MAC takes about twice that
	 * delay.
	 */
	private void sendMagicPacket(byte[] magicBytes, InetAddress broadcastId)
			throws Exception {

		DatagramPacket packet = new DatagramPacket(magicBytes,
				magicBytes.length, broadcastId, 9);
		for (int i = 0; i < 2; i++) {
			DatagramSocket socket = new DatagramSocket();
			socket.send(packet);
			Thread.sleep(socketCloseTime);
			socket.close();
		}

	}

	/**
	 * Accepts colon or hyphen separators, even mixed, and needs exactly six groups.
	 * "00:1A:2B:3C:4D:5E" gives six bytes, with "1A" parsed as 26. Non-hex groups become
	 * IllegalArgumentException.
	 */
	private byte[] getBytesForMAC(String macAddress) throws Exception{
		byte[] bytes = new byte[6];
		String[] hex = macAddress.split("(\\:|\\-)");
		if (hex.length != 6) {
			throw new IllegalArgumentException("Invalid MAC address.");
		}
		try {
			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			return bytes;
		} catch (NumberFormatException e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in generating MAC Bytes for MAC {0} : {1}", new Object[]{macAddress, e});
			throw new IllegalArgumentException("Invalid hex digit in MAC address.");
		}
	}

	private boolean validateIP(String ipAddress){
		 Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
             "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
             "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
             "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"); 
		 Matcher matcher = pattern.matcher(ipAddress);
         return matcher.matches();
		}
	
	
	/**
	 * In local mode it reads the server's masks, filters unidentifiedIPs against the local address
	 * under each mask, and returns local IP, masks and remaining IPs. Otherwise null or empty
	 * input returns null, and the given IP and mask are used for filtering. Any exception returns
	 * null.
	 */
	public JSONObject getDetailsForWoLSettings(Long deploymentTaskID, String unidentifiedIPs, String givenIP, String givenSubnetMask, boolean getLocalDetails) {
		try {
			if (getLocalDetails) {
				HashMap<String, ArrayList<Properties>> networkDetailsHash = new HashMap<String, ArrayList<Properties>>();
				getLocalMachineSubnetDetails(networkDetailsHash);	
				String localAddress = Inet4Address.getLocalHost().getHostAddress();				
				HashSet<String> subnetMask = getSubnetDetails(networkDetailsHash, "NET_MASK");
				for(String mask : subnetMask) {
					// Each pass filters the previous pass's output. A null input, or a null left
					// by a failed pass, makes the next pass reload the task's auto-fill IPs.
					unidentifiedIPs = findUnidentifiedIPsInTarget(deploymentTaskID, unidentifiedIPs, localAddress, mask);
				}
				JSONObject ipJSON = new JSONObject();
				ipJSON.put("LOCAL_IP_ADDRESS", localAddress); 
				// Turns the set's "[a, b]" form into "a, b".
				ipJSON.put("NET_MASK",subnetMask.toString().replaceAll("\\[", "").replaceAll("]", "").trim());			
				ipJSON.put("IP_ADDRESS", unidentifiedIPs);
				return ipJSON;
			}else {
				if (unidentifiedIPs == null || unidentifiedIPs.isEmpty()) {
					return null;
				}else {
					unidentifiedIPs = findUnidentifiedIPsInTarget(deploymentTaskID, unidentifiedIPs, givenIP, givenSubnetMask);
					JSONObject ipJSON = new JSONObject();
					ipJSON.put("IP_ADDRESS", unidentifiedIPs);
					return ipJSON;
				}
			}

		}catch(Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception occurred in getDetailsForWoLSettings : {0}", new Object[] {e});
			return null;
		}		
	}

	private String findUnidentifiedIPsInTarget(Long deploymentTaskID, String unidentifiedIPs, String givenIP, String givenSubnetMask) {
		try {			
			// Null input loads the task's IPs. Otherwise the comma list is split here and each
			// item is trimmed below, so the "a, b" output can be fed back in.
			ArrayList<String> unidentifiedIPList = unidentifiedIPs == null ? OSDDeploymentUtil.getInstance().getIPAddressesForAutoFilling(deploymentTaskID) : new ArrayList<String>(Arrays.asList(unidentifiedIPs.split(",")));								
			Properties subnetProperties = getNetworkMachineSubnetDetails(givenIP, givenSubnetMask);			
			ArrayList<String> coveredAddresses =  new ArrayList<String>();
			int nwPrefixLength = convertNetMaskToCIDR(Inet4Address.getByName(givenSubnetMask));
			for (String ip : unidentifiedIPList) {
				Properties ipProperties = getNetworkDetails(ip.trim() + "/" + nwPrefixLength);
				if (ipProperties != null && subnetProperties.get("NETWORK_ADDRESS").equals(ipProperties.get("NETWORK_ADDRESS"))) {
					coveredAddresses.add(ip);
				}
			}
			unidentifiedIPList.removeAll(coveredAddresses);
			return unidentifiedIPList.toString().replaceAll("\\[", "").replaceAll("]", "").trim();
		}catch (Exception e) {
			osdWolLogger.log(Level.WARNING, "Exception while fetching IP Addresses for auto filling in WoL subnet details : ", e);
			return null;
		}
	}

	/**
	 * Builds one JSON entry per stored setting, keyed by network address, so two settings in the
	 * same network leave only the later one. An error stops the loop, and entries built so far are
	 * still returned.
	 */
	public JSONObject getLatestWOLSettings (Long osdTaskId) {
		JSONObject wolSettingsObj = new JSONObject();
		try {
			ArrayList<Hashtable<String, String>> wolSettingsHash = OSDDeploymentActionTasks.getInstance()
					.getTaskWOLTargetSettings(osdTaskId);
			for (Hashtable<String, String> wolValue : wolSettingsHash) {
				String ipAddress = wolValue.get("IP_ADDRESS");
				String subnetMask = wolValue.get("SUBNET_MASK");
				JSONObject eachEntry = new JSONObject();
				InetAddress subnetMaskAddress = Inet4Address.getByName(subnetMask);
				int nwPrefixLength = getInstance().convertNetMaskToCIDR(subnetMaskAddress);
				String cidrAddress = ipAddress + "/" + nwPrefixLength;
				Properties networkProperties = getNetworkDetails(cidrAddress);
				eachEntry.put("LOW_ADDRESS",networkProperties.get("LOW_ADDRESS"));
				eachEntry.put("HIGH_ADDRESS",networkProperties.get("HIGH_ADDRESS"));
				eachEntry.put("NET_MASK",networkProperties.get("NET_MASK"));
				wolSettingsObj.put(networkProperties.get("NETWORK_ADDRESS").toString(), eachEntry);
			}
		}
		catch(Exception e) {
			osdWolLogger.log(Level.SEVERE, "Exception in getting subnetMask and ip address for WOL:",e);
		}
		return wolSettingsObj;
	}
	/**
	 * Always reports status true; exceptions from dcAgentDetails propagate.
	 */
	public JSONObject getDCAgentDetails() throws Exception{
		JSONObject jsonResp = new JSONObject();
		jsonResp.put("status", true);
		HashMap<String,ArrayList<HashMap<String,String>>> subnetDetails = dcAgentDetails();
		jsonResp.put("subnetDetails", subnetDetails);
		return jsonResp;
	}
	/**
	 * When several OSDParams rows match, the last one read wins. Any value other than a
	 * case-insensitive "true", or any failure, gives false.
	 */
	public boolean broadcastAcrossAllMacAddress(){
	boolean isMultiBroadcast = false;
	try {
		Criteria paramCrit = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"), "BROADCAST_ACROSS_ALL_SUBNET", QueryConstants.EQUAL);
		DataObject dataObject = OSDUtil.getInstance().getPersistence().get("OSDParams", paramCrit);
		if (!dataObject.isEmpty()) {
			Iterator<Row> iterator = dataObject.getRows("OSDParams"); 
				while (iterator.hasNext()) {
					Row row = iterator.next();
					isMultiBroadcast = Boolean.parseBoolean(row.get("PARAM_VALUE").toString());
				}
			}
		}
		catch (Exception e) {
			osdWolLogger.log(Level.SEVERE, "Exception in fetching broadcast details:", e);
		}
	return isMultiBroadcast;
	}
/**
 * Collects IP-to-mask pairs from the agents only under CustomerInfoUtil.isDC(), then adds the
 * server with its masks joined. The low/high ranges are grouped by mask string. A failure on any
 * entry ends the loop and keeps what was built, and HashMap order decides which entries those are.
 */
public HashMap<String,ArrayList<HashMap<String,String>>> dcAgentDetails() throws Exception{
		HashMap<String,String> ipSubnetHash = new HashMap<String,String> ();
		if(CustomerInfoUtil.isDC()) { ipSubnetHash = ApiFactoryProvider.getWakeOnLANAPI().getDCAgentDetails(); }
		String localhost = InetAddress.getLocalHost().getHostAddress();
		HashMap<String,ArrayList<Properties>> localNetworkDetailsHash = new HashMap<String,ArrayList<Properties>>();
		getLocalMachineSubnetDetails(localNetworkDetailsHash);
		String localSubnetMask=getSubnetDetails(localNetworkDetailsHash, "NET_MASK").toString().replaceAll("\\[", "").replaceAll("]", "").trim();
		ipSubnetHash.put(localhost,localSubnetMask);	
		HashMap<String,ArrayList<HashMap<String,String>>> subnetDetails = new HashMap<String,ArrayList<HashMap<String,String>>>();
		try {
			for(Map.Entry<String, String> entry : ipSubnetHash.entrySet()) {
				String subnetMask = entry.getValue();
				String ip = entry.getKey();
				Properties networkDetails = getNetworkMachineSubnetDetails(ip,subnetMask);
				HashMap<String,String> agentDetails = new HashMap<String,String>();
				agentDetails.put("LOW_ADDRESS",networkDetails.getProperty("LOW_ADDRESS"));
				agentDetails.put("HIGH_ADDRESS",networkDetails.getProperty("HIGH_ADDRESS"));
				agentDetails.put("NET_MASK", subnetMask);
				ArrayList<HashMap<String,String>> dcAgentValues = new ArrayList<HashMap<String,String>>();

				// The first entry for a mask starts a new list. Later entries append to the stored
				// list, and putting that same list back changes nothing.
				if(!subnetDetails.containsKey(subnetMask)) {
					dcAgentValues.add(agentDetails);
				}
				else {
						dcAgentValues = subnetDetails.get(subnetMask);
						dcAgentValues.add(agentDetails);
					}
				subnetDetails.put(subnetMask, dcAgentValues);
			}
		}catch(Exception e) {
			osdWolLogger.log(Level.INFO, "Exception in adding network details for live resource ",e);
		}
		return subnetDetails;
	}
}
