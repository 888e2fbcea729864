package com.dralatro.encrypt;

import com.dralatro.tutor.phone.App;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Device check: only a device on the maker's list of registered devices may run the app. The
 * project holds no such list, so every device is refused.
 */
public class Encrypt {
	/** MAC addresses of the registered devices; the maker's list is not part of the project. */
	private static final List<String> REGISTERED_MACS = Collections.emptyList();

	/**
	 * Reads this device's MAC address; a device that is not registered has every activity App
	 * tracks finished.
	 */
	public static void macCheck() {
		if (!REGISTERED_MACS.contains(getMacAddress())) {
			App.getInstance().removeAll();
		}
	}

	private static String getMacAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				byte[] mac = interfaces.nextElement().getHardwareAddress();
				if (mac != null && mac.length == 6) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						if (sb.length() > 0) {
							sb.append(':');
						}
						sb.append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
}
