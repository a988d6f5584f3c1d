/*
 * Writes small Intel HEX files to temp files, feeds them to myHexFileParser and checks checksum
 * validation and insertion, record and sector counting, segment addressing, address linearity and
 * binary output.
 */
package de.elvirix.iHEX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class myHexFileParserTest {

	@Test
	public void wrongChecksumNamesItsRecord() throws Exception {
		File hex = File.createTempFile("bad", ".hex");
		hex.deleteOnExit();
		// The second record's bytes sum to 0x22, so its checksum would be 0xDE. D0 makes
		// getFileInfo throw, and the message counts records from 1.
		Files.writeString(hex.toPath(), ":0400000001020304F2\n:0400040005060708D0\n:00000001FF\n");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new myHexFileParser(hex).getFileInfo());
		assertEquals("invalid checksum in record 2", e.getMessage());
	}

	@Test
	public void lineChecksumIsAppendedOnlyBehindAColon() {
		// The bytes 04 00 00 00 01 02 03 04 sum to 0x0E, whose two's complement F2 is appended,
		// with 0 returned. Without a leading colon, -1 comes back and the builder is left as it
		// was.
		StringBuilder line = new StringBuilder(":0400000001020304");
		assertEquals(0, myHexFileParser.calcAndInsLineChecksum(line));
		assertEquals(":0400000001020304F2", line.toString());

		StringBuilder noColon = new StringBuilder("0400000001020304");
		assertEquals(-1, myHexFileParser.calcAndInsLineChecksum(noColon));
		assertEquals("0400000001020304", noColon.toString());
	}

	@Test
	public void oneRecordIsLinear() throws Exception {
		File hex = File.createTempFile("one", ".hex");
		hex.deleteOnExit();
		Files.writeString(hex.toPath(), ":0400000001020304F2\n:00000001FF\n");
		myHexFileParser parser = new myHexFileParser(hex);
		assertTrue(parser.checkAddressLinearity(parser.getBinFileInfo(parser.getFileInfo())));
	}

	@Test
	public void segmentRecordMovesDataAndGapsBreakLinearity() throws Exception {
		File hex = File.createTempFile("segment", ".hex");
		File bin = File.createTempFile("segment", ".bin");
		hex.deleteOnExit();
		bin.deleteOnExit();
		// The type 02 record sets segment 0x1000, which adds 0x10000 to later addresses. The data
		// at 0x0000 and 0x0010 land at 0x10000 and 0x10010, which the parser puts in sector 9. The
		// gap after 0x10004 breaks linearity.
		Files.writeString(hex.toPath(), ":020000021000EC\n:0400000001020304F2\n:0400100005060708D2\n:00000001FF\n");
		myHexFileParser parser = new myHexFileParser(hex);
		HexFileInfo info = parser.getFileInfo();
		assertEquals(1, info.SectorsUsed.size());
		assertEquals(9, info.SectorsUsed.get(0).SectorNumber);
		assertEquals(1, info.AddressRecordCount);
		assertEquals(2, info.DataRecordCount);

		Vector<HexFileRecord> records = parser.getBinFileInfo(info);
		assertEquals(0x10010, records.get(1).getAddress());
		assertFalse(parser.checkAddressLinearity(records));

		parser.covertToBin(bin);
		// The binary holds the eight data bytes back to back, with nothing filling the gap.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, Files.readAllBytes(bin.toPath()));
	}
}
