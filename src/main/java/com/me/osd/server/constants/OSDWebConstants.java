package com.me.osd.server.constants;

public class OSDWebConstants {

	/* Share names that Windows reserves for itself and a share repository may not take */
	public static final String[] DISALLOWED_SHARE_NAMES = { "ADMIN$", "IPC$", "PRINT$", "FAX$", "C$", "D$", "E$", "NETLOGON", "SYSVOL" }; // No I18N

	/* Driver classes of network and hard disk drivers, the ones a WinPE media needs */
	public static final String[] NETWORK_HARDDISK_DRIVER_CLASS_ARRAY = { "Net", "SCSIAdapter", "HDC" }; // No I18N
}
