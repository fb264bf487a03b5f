/*
 * Carries one wake run's inputs: target IP-to-mask map, MAC-to-IP map and per-send sleep in
 * milliseconds.
 */
package com.me.osd.server.wol;

import java.util.HashMap;
import java.util.Hashtable;

public class WakeOnLANDetails {

		public Hashtable<String,String> ipSubnetHash = new Hashtable<String,String>();

		public HashMap<String,String> macIPHash = new HashMap<String,String>();

		public long socketCloseTimeInMilliSecs = 10;
}
