/*
 * Maps byte addresses to a fixed table of 28 flash sectors, 8 of 4096 bytes, 14 of 32768 and 6 of
 * 4096, covering addresses 0 to 516095 without gaps.
 */
package de.elvirix.device.nxp;

import java.io.IOException;

public class LPC2367 {
	// -----------------------------------------------------------------------------------
	private static FlashSector[]	FlashSectors = {
		new FlashSector(0, 4096, 0, 4095),
		new FlashSector(1, 4096, 4096, 8191),
		new FlashSector(2, 4096, 8192, 12287),
		new FlashSector(3, 4096, 12288, 16383),
		new FlashSector(4, 4096, 16384, 20479),
		new FlashSector(5, 4096, 20480, 24575),
		new FlashSector(6, 4096, 24576, 28671),
		new FlashSector(7, 4096, 28672, 32767),
		new FlashSector(8, 32768, 32768, 65535),
		new FlashSector(9, 32768, 65536, 98303),
		new FlashSector(10, 32768, 98304, 131071),
		new FlashSector(11, 32768, 131072, 163839),
		new FlashSector(12, 32768, 163840, 196607),
		new FlashSector(13, 32768, 196608, 229375),
		new FlashSector(14, 32768, 229376, 262143),
		new FlashSector(15, 32768, 262144, 294911),
		new FlashSector(16, 32768, 294912, 327679),
		new FlashSector(17, 32768, 327680, 360447),
		new FlashSector(18, 32768, 360448, 393215),
		new FlashSector(19, 32768, 393216, 425983),
		new FlashSector(20, 32768, 425984, 458751),
		new FlashSector(21, 32768, 458752, 491519),
		new FlashSector(22, 4096, 491520, 495615),
		new FlashSector(23, 4096, 495616, 499711),
		new FlashSector(24, 4096, 499712, 503807),
		new FlashSector(25, 4096, 503808, 507903),
		new FlashSector(26, 4096, 507904, 511999),
		new FlashSector(27, 4096, 512000, 516095)
	};
	// -----------------------------------------------------------------------------------
	// returnt anhand einer 32 Bit Adresse den Flash Sector
	public static FlashSector getFlashSector(long Address) throws IOException {
		// Stays null, and is returned as null, for an address outside every sector, such as 516096
		// or a negative one.
		FlashSector sector = null;
		for (int i=0; i<FlashSectors.length; i++) {
			// Bounds are inclusive. A linear scan for address 40000 stops at sector 8, whose range
			// is 32768 to 65535.
			if (Address >= FlashSectors[i].SectorStartAddress && Address <= FlashSectors[i].SectorEndAddress ) {
				sector = FlashSectors[i];
				break;
			}
		}
		return sector;
	}
}
