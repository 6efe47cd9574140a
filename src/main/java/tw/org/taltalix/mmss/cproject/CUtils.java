package tw.org.taltalix.mmss.cproject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class CUtils {

	/**
	 * @return the first non-loopback address of this device's network interfaces, IPv4 or IPv6
	 *         as asked, or "" when there is none
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						String text = addr.getHostAddress();
						// An IPv6 address may carry its zone after '%'.
						int zone = text.indexOf('%');
						return zone < 0 ? text : text.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			CLog.w("Can't list network interfaces", e);
		}
		return "";
	}
}
