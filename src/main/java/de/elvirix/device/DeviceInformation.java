package de.elvirix.device;

import java.net.InetAddress;

/**
 * What discovery learnt about one device: its address, the device information that DeviceDiscover
 * reads over HTTP, and the MAC address read from the device's page.
 */
public class DeviceInformation {

	InetAddress	address;

	String		url;

	String		vendor;

	String		product;

	String		name;

	String		version;

	/**
	 * Stays empty until getMACFromVBus2LANDevice has read the device's page.
	 */
	String		macaddress = "";

	// -------------------------------------------------------------------------

	public InetAddress getInetAddress() {
		return address;
	}

	public String getInetAddressString() {
		return address.getHostAddress();
	}

	public String getUrl() {
		return url;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	public String getMacaddress() {
		return macaddress;
	}

	public String getMacAddressString() {
		return macaddress;
	}

	// -------------------------------------------------------------------------

	@Override
	public String toString() {
		return name + " (" + getInetAddressString() + ")";
	}

}
