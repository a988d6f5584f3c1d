/*
 * Holds one flash sector's number, byte size and inclusive start and end addresses, together with
 * the hex records assigned to it. Setting the records recomputes the total data byte count from
 * their lengths. A byte buffer can be attached separately and does not affect that count.
 */
package de.elvirix.device.nxp;

import de.elvirix.iHEX.HexFileRecord;

import java.nio.ByteBuffer;
import java.util.Vector;

public class FlashSector {
	// -----------------------------------------------------------------------------------
	public int				SectorNumber;
	public int				SectorSize;				// in Bytes
	public int				SectorStartAddress;		// in Bytes
	public int				SectorEndAddress;		// in Bytes
	
	/**
	 * Null until setSectorData is called, so getSectorData returns null before then.
	 */
	private Vector<HexFileRecord>	SectorData = null;
	/**
	 * Stays 0 until records are set.
	 */
	private int						DataSize = 0;
	private ByteBuffer				dataBuffer;

	// -----------------------------------------------------------------------------------
	// CONSTRUCTOR
	// -----------------------------------------------------------------------------------
	public FlashSector(int SectorNumber, int SectorSize, int SectorStartAddress, int SectorEndAddress) {
		this.SectorNumber = SectorNumber;
		this.SectorSize = SectorSize;
		this.SectorStartAddress = SectorStartAddress;
		this.SectorEndAddress = SectorEndAddress;
	}
    // -----------------------------------------------------------------------------------
	public FlashSector() {
		this.SectorNumber = 0;
		this.SectorSize = 0;
		this.SectorStartAddress = 0;
		this.SectorEndAddress = 0;
	}

	// -----------------------------------------------------------------------------------
	// GETTER / SETTER
	// -----------------------------------------------------------------------------------
    public Vector<HexFileRecord> getSectorData() {
    	return this.SectorData;
    }
    public void setSectorData(Vector<HexFileRecord> SectorData) {
    	this.SectorData = SectorData;
    	// Recomputed on every set, so the size always matches the current records.
    	calcDataSize();
    }
    public ByteBuffer getDataBuffer() {
    	return this.dataBuffer;
    }
    public void setDataBuffer(ByteBuffer dataBuffer) {
    	this.dataBuffer = dataBuffer;
    }
    public int getDataSize() {
    	return this.DataSize;
    }
	// -----------------------------------------------------------------------------------
    private void calcDataSize() {
    	this.DataSize = 0;
		// Sums each record's data length; three 16-byte records give 48.
		for (int i=0; i<this.SectorData.size(); i++) {
			HexFileRecord rec = this.SectorData.get(i);
			this.DataSize += rec.getDataLength();
		}
    }
}
