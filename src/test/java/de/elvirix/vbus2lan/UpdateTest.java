/*
 * Runs discovery and firmware updates against AdapterStandIn on the loopback address, and checks
 * the DataHandler pipeline the update relies on. Discovery runs once before all tests and keeps
 * the adapter and its MAC in static fields that every test reads. AdapterStandIn binds fixed
 * ports, so each test stops its own instance in finally before another can start.
 */
package de.elvirix.vbus2lan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.elvirix.device.DeviceDiscover;
import de.elvirix.device.DeviceInformation;
import de.elvirix.device.nxp.FlashSector;
import de.elvirix.misc.TempFileHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.AdapterStandIn;

/**
 * Discovery and update against the adapter stand-in on 127.0.0.1 (the build sets
 * vbus2lan.broadcast), and the firmware pipeline that the update rests on.
 */
public class UpdateTest {

	/**
	 * Filled once by discover. Tests read element 0, so discovery must find at least one adapter.
	 */
	static ArrayList<DeviceInformation> found;
	static String mac;

	@BeforeClass
	public static void discover() throws Exception {
		AdapterStandIn standIn = new AdapterStandIn().start();
		try {
			DeviceDiscover dd = new DeviceDiscover(new IReporter() {
				public void reportException(Throwable ex) {
				}

				public void reportProgress(String task, int progress, int startRange, int endRange) {
				}
			});
			dd.discoverDevices();
			found = dd.filterVBus2LANDevices(dd.getDeviceList());
			// The MAC must be read over HTTP before the adapter is stopped.
			mac = dd.getMACFromVBus2LANDevice(found.get(0));
		} finally {
			// Frees UDP 7053 and HTTP 80 so later tests can start their own AdapterStandIn.
			standIn.stop();
		}
	}

	/** The data bytes of the bundled image's data records, in file order. */
	static byte[] imageBytes(File hex) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : Files.readAllLines(hex.toPath())) {
			// An Intel HEX record is a colon, two length digits, four address digits, two type
			// digits, the data, then two checksum digits. Index 7 to 9 is the type, 00 marks data,
			// and the data digits run from index 9 to two before the end.
			if (line.startsWith(":") && line.substring(7, 9).equals("00")) {
				out.write(HexFormat.of().parseHex(line, 9, line.length() - 2));
			}
		}
		return out.toByteArray();
	}

	@Test
	public void discoveryFindsTheAdapterWithItsMacAndVersion() {
		assertEquals(1, found.size());
		assertEquals("127.0.0.1", found.get(0).getInetAddressString());
		assertEquals("02:00:00:00:00:01", mac);
		// getMACFromVBus2LANDevice also stored the MAC in the DeviceInformation it was given.
		assertEquals(mac, found.get(0).getMacAddressString());
		assertEquals("1.0-standin", found.get(0).getVersion());
	}

	@Test
	public void firmwareIsServedAsUuBlocksWithTheirSum() throws Exception {
		File hex = TempFileHandler.createTempUpdateFile();
		byte[] image = imageBytes(hex);
		DataHandler data = new DataHandler(hex);
		assertEquals(1, data.getSectorsCount());
		assertTrue(data.areSectorsUsedGapeless());
		FlashSector sector = data.getNextSector();
		assertEquals(8, sector.SectorNumber);

		// With 4096-byte packets, the 32768-byte sector 8 gives 8 packets. 20 lines of 45 bytes
		// make a 900-byte UU block, so the first block is the image's first 900 bytes, zero-padded
		// by Arrays.copyOf if the image is shorter.
		data.prepareData(sector, 4096, 45, 20);
		assertEquals(8, data.getPacketCount());
		data.nextPacket();
		assertTrue(data.gotNextUUBlock());
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		int lines = 0;
		// An empty line marks the end of the block.
		for (String line = data.getNextUULine(); !line.isEmpty(); line = data.getNextUULine()) {
			decoded.write(AdapterStandIn.uudecode(line));
			lines++;
		}
		assertEquals(20, lines);
		byte[] block = decoded.toByteArray();
		byte[] expected = Arrays.copyOf(image, 900);
		assertArrayEquals(expected, block);
		int sum = 0;
		for (byte b : image) {
			sum += b & 0xFF;
		}
		// The block checksum is the decimal sum of the bytes taken unsigned, the rule
		// AdapterStandIn.endBlock checks.
		assertEquals(String.valueOf(sum), data.getBlockCrc());
		TempFileHandler.deletTempUpdateFile();
	}

	@Test
	public void updateFlashesTheImage() throws Exception {
		AdapterStandIn standIn = new AdapterStandIn().start();
		try {
			File hex = TempFileHandler.createTempUpdateFile();
			byte[] image = imageBytes(hex);
			ProtocolHandler handler = new ProtocolHandler(new EthernetHandler(found.get(0)), new DataHandler(hex));
			assertEquals(0, handler.startUpdate());
			// The image lands at 0x8000, the start of sector 8. The byte behind it reads 0 rather
			// than the erased 0xFF, so the written data runs past the image's end.
			assertArrayEquals(image, Arrays.copyOfRange(standIn.flash, 0x8000, 0x8000 + image.length));
			assertEquals(0, standIn.flash[0x8000 + image.length]);
		} finally {
			standIn.stop();
			TempFileHandler.deletTempUpdateFile();
		}
	}

	/** An adapter with older firmware: sectors 7 and 8, with a gap between them, and an erase that fails. */
	@Test
	public void updateErasesEachSectorBeforeWritingAndFailsWhenEraseFails() throws Exception {
		AdapterStandIn standIn = new AdapterStandIn().start();
		try {
			// Zeroing the flash ties the data check to the erase. Copying only clears bits, so 1
			// to 8 can appear only if sectors 7 and 8 were set back to 0xFF first.
			Arrays.fill(standIn.flash, (byte) 0);
			File hex = File.createTempFile("gap", ".hex");
			hex.deleteOnExit();
			Files.writeString(hex.toPath(), ":047000000102030482\n:048000000506070862\n:00000001FF\n");
			assertEquals(0, new ProtocolHandler(new EthernetHandler(found.get(0)), new DataHandler(hex)).startUpdate());
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOfRange(standIn.flash, 0x7000, 0x7004));
			assertArrayEquals(new byte[] { 5, 6, 7, 8 }, Arrays.copyOfRange(standIn.flash, 0x8000, 0x8004));

			// From here every E command is answered with error code 1, and startUpdate gives -4.
			standIn.refused = "E";
			assertEquals(-4, new ProtocolHandler(new EthernetHandler(found.get(0)), new DataHandler(TempFileHandler.createTempUpdateFile())).startUpdate());
		} finally {
			standIn.stop();
			TempFileHandler.deletTempUpdateFile();
		}
	}

	@Test
	public void updateWithoutAnAdapterFailsSync() throws Exception {
		// No AdapterStandIn runs here, so the sync query gets no answer and startUpdate gives -1.
		ProtocolHandler handler = new ProtocolHandler(new EthernetHandler(found.get(0)), new DataHandler(TempFileHandler.createTempUpdateFile()));
		assertEquals(-1, handler.startUpdate());
		TempFileHandler.deletTempUpdateFile();
	}
}
