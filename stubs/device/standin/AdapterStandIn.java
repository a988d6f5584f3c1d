/*
 * Stand-in for the network adapter, a device that is not rebuilt here. It lets the updater's own
 * code run on this machine and answers, on 127.0.0.1 only, what DeviceDiscover, EthernetHandler
 * and ProtocolHandler send: the discovery query and the bootloader's text protocol on UDP 7053,
 * the device information and the page with the MAC address over HTTP on port 80.
 * Start: java stubs/device/standin/AdapterStandIn.java
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AdapterStandIn {

	static final String NAME = "Adapter stand-in";
	static final String PRODUCT = "VBus/LAN";
	static final String VERSION = "1.0-standin";
	static final String MAC = "02:00:00:00:00:01";

	/** Flash image of the LPC2367's 516096 bytes, erased to 0xFF. */
	public final byte[] flash = new byte[516096];

	/** A command word (such as "E") that this stand-in refuses with error code 1, as a failing adapter would. */
	public String refused;

	private final DatagramSocket udp;
	private final HttpServer http;
	private final Thread thread = new Thread(this::serveUdp, "standin-udp");

	private int ramAddress;
	private ByteArrayOutputStream ram = new ByteArrayOutputStream();
	private int writeSize;
	private ByteArrayOutputStream block = new ByteArrayOutputStream();
	private int blockLines;

	public static void main(String[] args) throws IOException {
		new AdapterStandIn().start();
		System.out.println(NAME + " answers on 127.0.0.1 (UDP 7053, HTTP 80)");
	}

	public AdapterStandIn() throws IOException {
		Arrays.fill(flash, (byte) 0xFF);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		udp = new DatagramSocket(new InetSocketAddress(loopback, 7053));
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/cgi-bin/get_resol_device_information", exchange -> answer(exchange,
				"vendor = \"Stand-in\"\nproduct = \"" + PRODUCT + "\"\nname = \"" + NAME + "\"\nversion = \"" + VERSION + "\"\n"));
		http.createContext("/", exchange -> answer(exchange, "<html><body><table><tr><td>MAC</td>"
				+ "<td id=\"#macaddr\">" + MAC + "</td></tr></table></body></html>\n"));
	}

	public AdapterStandIn start() {
		http.start();
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Returns once both ports are free again: the socket is only let go when the blocked receive ends. */
	public void stop() throws InterruptedException {
		http.stop(0);
		udp.close();
		thread.join();
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void serveUdp() {
		byte[] buffer = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String reply = handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1));
				if (reply != null) {
					send(reply, packet.getSocketAddress());
				}
			} catch (IOException e) {
				if (!udp.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void send(String reply, SocketAddress to) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
		udp.send(new DatagramPacket(bytes, bytes.length, to));
	}

	/** Answers one datagram, or gives null where the protocol sends no reply. */
	String handle(String message) {
		if (message.equals("---RESOL-BROADCAST-QUERY---")) {
			return "---RESOL-BROADCAST-REPLY---";
		}
		if (message.equals("?\r\n")) {
			return "Synchronized\r\n";
		}
		if (message.equals("Synchronized\r\n")) {
			return "OK\r\n";
		}
		String line = message.trim();
		if (writeSize > ram.size()) {
			if (blockLines == 20 || ram.size() + block.size() >= writeSize) {
				return endBlock(line);
			}
			byte[] decoded = uudecode(line);
			block.write(decoded, 0, decoded.length);
			blockLines++;
			return null;
		}
		String[] words = line.split(" ");
		if (words[0].equals(refused)) {
			return "1\r\n";
		}
		switch (words[0]) {
		case "W":
			ramAddress = Integer.parseInt(words[1]);
			writeSize = Integer.parseInt(words[2]);
			ram.reset();
			block.reset();
			blockLines = 0;
			return "0\r\n";
		case "C":
			copy(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
			return "0\r\n";
		case "E":
			Arrays.fill(flash, sectorStart(Integer.parseInt(words[1])), sectorStart(Integer.parseInt(words[2]) + 1), (byte) 0xFF);
			return "0\r\n";
		case "U":
		case "P":
			return "0\r\n";
		default:
			return null;
		}
	}

	/** The sum line that ends a block: the block is kept when it matches the decoded bytes. */
	private String endBlock(String sumLine) {
		int sum = 0;
		for (byte b : block.toByteArray()) {
			sum += b & 0xFF;
		}
		boolean ok = sumLine.equals(String.valueOf(sum));
		if (ok) {
			ram.write(block.toByteArray(), 0, block.size());
		}
		block.reset();
		blockLines = 0;
		return ok ? "OK\r\n" : "RESEND\r\n";
	}

	private void copy(int flashAddress, int fromRam, int size) {
		byte[] data = ram.toByteArray();
		int sum = 0;
		for (int i = 0; i < size; i++) {
			byte b = data[fromRam - ramAddress + i];
			flash[flashAddress + i] &= b; // programming only clears bits; an erase sets them again
			sum += b & 0xFF;
		}
		System.out.println("flashed " + size + " bytes at " + flashAddress + ", sum " + sum);
	}

	/** Start of a sector of the LPC2367: eight of 4 KB, fourteen of 32 KB, then 4 KB ones again. */
	static int sectorStart(int sector) {
		return sector < 8 ? sector * 4096 : sector < 22 ? (sector - 7) * 32768 : 491520 + (sector - 22) * 4096;
	}

	/** Decodes one UU line: a length character, then four characters for every three bytes. */
	public static byte[] uudecode(String line) {
		int length = (line.charAt(0) - 0x20) & 0x3F;
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			int group = 1 + (i / 3) * 4;
			int c0 = (line.charAt(group) - 0x20) & 0x3F;
			int c1 = (line.charAt(group + 1) - 0x20) & 0x3F;
			int c2 = (line.charAt(group + 2) - 0x20) & 0x3F;
			int c3 = (line.charAt(group + 3) - 0x20) & 0x3F;
			int[] bytes = { c0 << 2 | c1 >> 4, (c1 & 0x0F) << 4 | c2 >> 2, (c2 & 0x03) << 6 | c3 };
			result[i] = (byte) bytes[i % 3];
		}
		return result;
	}
}
