/*
 * Operations an agent installer offers for a target machine: validating, copying files,
 * installing, uninstalling and checking versions or install codes. Each operation reports through
 * a key/value table.
 */
package com.me.osd.server.agent;

import java.util.Hashtable;

public interface AgentInstaller {
	public Hashtable<String, Object> validateAgent(int testAgentType);
	public Hashtable<String, Object> copyAgentFiles();
	public Hashtable<String, Object> installOrUninstallAgent(int methodType, boolean oldAgentFlag);
	
	public Hashtable<String, Object> installAgent();
	public Hashtable unInstallAgent();
	
	public String getServerAgentVersion();
	public String checkAgentInstallCode(int methodType);
}
