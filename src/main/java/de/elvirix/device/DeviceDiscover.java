/*
 * Finds devices on the local network and describes each one. discoverDevices sends a fixed UDP
 * query to port 7053 on every IPv4 broadcast address, and also to a link-local or configured
 * address, in five rounds. It collects the distinct senders whose reply matches the expected text.
 * It then fetches a properties-format information page from each sender over HTTP, on port 80 and
 * then on port 3000, and builds DeviceInformation records from it. The resulting list is stored
 * for getDeviceList and reported as finished through the IReporter, while filterVBus2LANDevices
 * and getMACFromVBus2LANDevice work on those records afterwards.
 */
package de.elvirix.device;

import de.elvirix.vbus2lan.IReporter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class DeviceDiscover {

	/**
	 * Receives the localized progress messages during and at the end of discovery.
	 */
	IReporter		reporter;

	/**
	 * Null until the first discoverDevices call completes; each run replaces it with a new list.
	 */
	ArrayList<DeviceInformation>	devices;

	// -------------------------------------------------------------------------

	public DeviceDiscover(IReporter reporter) {
		this.reporter = reporter;
	}

	// -------------------------------------------------------------------------

	Properties loadProperties(String urlString) {
		// Returns null on a non-200 response or any exception, so callers can fall back to another
		// port; connecting may take 500 ms and reading 3 s.
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString + "/cgi-bin/get_resol_device_information");
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(500);
			conn.setReadTimeout(3000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				Properties props = new Properties();
				props.load(is);
				is.close();
				if (props.getProperty("url", null) == null) {
					props.setProperty("url", urlString);
				}
				return props;
			}
			else {
				System.out.println("  Response-Code: " + conn.getResponseCode());
			}
		}
		catch (Exception ex) {
			System.out.println("  Exception: " + ex.toString());
		}
		finally {
			// Runs on every path, including early return and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------

	String getProperty(Properties props, String key, String def_value) {
		// Parses a raw value: skips leading spaces, stops at an unquoted '#', lets a backslash
		// take the next character literally, drops double quotes while toggling quoting, and cuts
		// trailing unquoted spaces. Example: `  "a b" x # c` gives "a b x ".substring(0, 5), i.e.
		// "a b x".
		String value;
		value = props.getProperty(key, null);
		if (value == null) {
			return def_value;
		}
		int index = 0;
		int length = value.length();
		while (index < length) {
			char c = value.charAt(index);
			if (!Character.isSpaceChar(c)) break;
			++index;
		}
		int value_index = 0;
		int value_length = 0;
		// Bit 1 means inside double quotes, bit 2 means the previous character was a backslash.
		int state = 0;
		String result = "";
		while (index < length) {
			char c = value.charAt(index);
			// The escaped character is appended even if it is '#', '"' or a backslash, and it
			// moves the kept end, so an escaped trailing space survives.
			if ((state & 2) != 0) {
				state &= ~2;
				result += c;
				++index;
				value_length = result.length();
				continue;
			}
			// A '#' inside quotes is kept as text.
			if ((c == '#') && ((state & 1) == 0)) break;
			if (c == '\\') {
				state |= 2;
				++index;
				continue;
			}
			if (c == '"') {
				if ((state & 1) != 0) {
					state &= ~1;
				}
				else {
					state |= 1;
				}
				++index;
				continue;
			}
			result += c;
			++index;
			// Only escaped, quoted or non-space characters move the kept end, so the substring
			// below removes trailing unquoted spaces but keeps quoted ones.
			if (((state & 1) != 0) || !Character.isSpaceChar(c)) {
				value_length = result.length();
			}
		}
		result = result.substring(0, value_length);
		return result;
	}

	// -------------------------------------------------------------------------

	InetAddress[] getAddressesJVM6() throws Exception {
		// Collects the IPv4 broadcast addresses of all network interfaces.
		ArrayList<InetAddress> addressList = new ArrayList<InetAddress>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface iface = interfaces.nextElement();
			List<InterfaceAddress> ifaceAddresses = iface.getInterfaceAddresses();
			for (int i = 0; i < ifaceAddresses.size(); ++i) {
				InterfaceAddress ifaceAddress = ifaceAddresses.get(i);
				InetAddress bcastAddress = ifaceAddress.getBroadcast();
				// getBroadcast yields null for addresses without broadcast, such as IPv6 ones, and
				// null fails instanceof, so those are skipped.
				if (bcastAddress instanceof Inet4Address) {
					addressList.add(bcastAddress);
				}
			}
		}
		// Empty when no interface has an IPv4 broadcast address.
		InetAddress[] addresses = new InetAddress[addressList.size()];
		return addressList.toArray(addresses);
	}

	// -------------------------------------------------------------------------

	InetAddress[] getAddresses() throws Exception {
		InetAddress[] addresses;
		try {
			addresses = getAddressesJVM6();
			System.out.println("Found " + addresses.length + " addresses using JVM6 interface.");
		} catch (Throwable t) {
			System.out.println("Fallback to pre-JVM6 interface discovery.");
			addresses = new InetAddress[1];
			addresses[0] = InetAddress.getByName("255.255.255.255");
		}
		return addresses;
	}

	// -------------------------------------------------------------------------

	public void discoverDevices() throws Exception {
		String query = "---RESOL-BROADCAST-QUERY---";
		byte[] txBuffer = query.getBytes();
		// The system property vbus2lan.broadcast, when set, is the only target: it replaces the
		// interfaces' broadcast addresses and the link-local slot.
		InetAddress[] addresses = (System.getProperty("vbus2lan.broadcast") == null) ? getAddresses() : new InetAddress[0];
		DatagramPacket[] txPackets = new DatagramPacket[addresses.length + 1];
		for (int i = 0; i < addresses.length; ++i) {
			txPackets[i] = new DatagramPacket(txBuffer, txBuffer.length, addresses[i], 7053);
		}
		txPackets[addresses.length] = new DatagramPacket(txBuffer, txBuffer.length, InetAddress.getByName(System.getProperty("vbus2lan.broadcast", "169.254.255.255")), 7053);
		String reply = "---RESOL-BROADCAST-REPLY---";
		// The buffer is the length of the expected reply, and the bytes received are compared
		// against it.
		byte[] rxBuffer = reply.getBytes();
		// A longer datagram is cut to the buffer length, so it counts as a match if it starts with
		// the reply text.
		DatagramPacket rxPacket = new DatagramPacket(rxBuffer, rxBuffer.length);
		DatagramSocket socket = new DatagramSocket();
		socket.setBroadcast(true);
		// Each round listens until no packet arrives for 500 ms.
		socket.setSoTimeout(500);
		// Five rounds; each sends every packet once and then drains replies until a timeout.
		int j, n = 5;
		// A set, so a device answering several rounds or via several interfaces is queried only
		// once.
		HashSet<InetAddress> addressesList = new HashSet<InetAddress>();
		String message = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/language").getString("prgProgress.searching.Text");
		for (int i = 0; i < n; ++i) {
			reporter.reportProgress(message, 0, n, i);
			for (j = 0; j < txPackets.length; ++j) {
				try {
					DatagramPacket txPacket = txPackets[j];
					System.out.println("Sending " + txPacket.getAddress() + " broadcast packet #" + i + "...");
					socket.send(txPacket);
				} catch (Throwable t) {
					// A failed send is logged and the remaining targets are still tried.
					t.printStackTrace();
				}
			}
			while (true) {
				try {
					socket.receive(rxPacket);
					String rxString = new String(rxBuffer, 0, rxPacket.getLength());
					// Only an exact match records the sender; other packets are only logged.
					if (reply.equals(rxString)) {
						addressesList.add(rxPacket.getAddress());
					}
					System.out.println("Received packet from " + rxPacket.getAddress() + " (" + rxString + ")");
				} catch (SocketTimeoutException ex) {
					System.out.println("Timeout while waiting for reply #" + i + "...");
					break;
				}
			}
		}
		socket.close();
		// n is reused as the responder count for the query progress.
		n = addressesList.size();
		InetAddress[] addressesArray = new InetAddress[n];
		addressesList.toArray(addressesArray);
		ArrayList<DeviceInformation> devices = new ArrayList<DeviceInformation>();
		message = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/language").getString("prgProgress.querying.Text");
		for (int k = 0; k < n; ++k) {
			reporter.reportProgress(message, 0, n, k);
			InetAddress address = addressesArray[k];
			System.out.println("Querying " + address + ":80...");
			Properties props = loadProperties("http://" + address.getHostAddress());
			if (props == null) {
				System.out.println("Failed, querying " + address + ":3000...");
				props = loadProperties("http://" + address.getHostAddress() + ":3000");
			}
			if (props != null) {
				System.out.println("Success!");
				DeviceInformation di = new DeviceInformation();
				di.address = address;
				// loadProperties always fills url, so this default is not reached; the stored
				// value is still parsed.
				di.url = getProperty(props, "url", "http://" + address.getHostAddress());
				di.vendor = getProperty(props, "vendor", "RESOL");
				di.product = getProperty(props, "product", "???");
				// The default name uses the vendor and product already resolved above, so these
				// lines must stay in this order.
				di.name = getProperty(props, "name", di.vendor + ' ' + di.product);
				di.version = getProperty(props, "version", "???");
				devices.add(di);
			}
			else {
				System.out.println("Failed, giving up!");
			}
		}
		// Publishes the list even when it is empty.
		updateDeviceList(devices);
	}

	// -------------------------------------------------------------------------

	private void updateDeviceList(ArrayList<DeviceInformation> devices) {
		this.devices = devices;

		String message = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/language").getString("prgProgress.finished.Text");
		// A zero range reports completion.
		reporter.reportProgress(message, 0, 0, 0);
	}

	// -------------------------------------------------------------------------

	public ArrayList<DeviceInformation> getDeviceList() {
		// Null before any discovery has finished.
		return devices;
	}
	
	// -------------------------------------------------------------------------

	public ArrayList<DeviceInformation> filterVBus2LANDevices(ArrayList<DeviceInformation> deviceList) {
		// Builds a new list of records whose product starts with the fixed prefix; the input list
		// is left unchanged.
		ArrayList<DeviceInformation> filteredlist = new ArrayList<DeviceInformation>();
		for (int i = 0; i < deviceList.size(); i++) {
			DeviceInformation v2lDevice = deviceList.get(i);
			if (v2lDevice.getProduct().startsWith("VBus/LAN")) {
				filteredlist.add(v2lDevice);
			}
		}
		return filteredlist;
	}
	
	// -------------------------------------------------------------------------

	public String getMACFromVBus2LANDevice(DeviceInformation deviceinfo) {
		// Reads the device's root page and takes the text between the first '>' and the first '<'
		// within 50 characters after "#macaddr". For example, `#macaddr">0a:1b:2c:3d:4e:5f<` gives
		// "0A:1B:2C:3D:4E:5F", which is also stored on the record. Returns "" on a non-200
		// response or an exception.
		HttpURLConnection conn = null;
		String result = "";
		try {
			URL url = new URL("http://" + deviceinfo.getInetAddressString());
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(500);
			conn.setReadTimeout(500);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				InputStreamReader rdr = new InputStreamReader(conn.getInputStream());
				StringBuilder sb = new StringBuilder();
				int buffsize;
				CharBuffer chrbuff;
				String strLine;
				do {
					chrbuff = CharBuffer.allocate(1024);
					buffsize = rdr.read(chrbuff);
					if (buffsize > 0) {
						// Rewind keeps the limit at 1024, so the string also holds the unfilled
						// NUL characters; trim drops them, and it also drops any whitespace at
						// chunk edges.
						chrbuff.rewind();
						strLine = chrbuff.toString();
						strLine = strLine.trim();
						sb.append(strLine);
					} 
				} while (buffsize != -1);
				rdr.close();
				is.close();
				String strInfoLine = sb.toString();
				int index1 = strInfoLine.indexOf("#macaddr");
				strInfoLine = strInfoLine.substring(index1, index1+50);
				index1 = strInfoLine.indexOf('>');
				int index2 = strInfoLine.indexOf('<');
				strInfoLine = strInfoLine.substring(index1+1, index2);
				strInfoLine = strInfoLine.toUpperCase();
				result = strInfoLine;
				deviceinfo.macaddress =result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		conn.disconnect();
		return result;
	}

	// -------------------------------------------------------------------------

}
