package de.elvirix.vbus2lan;

import de.elvirix.device.nxp.FlashSector;
import de.elvirix.iHEX.HexFileInfo;
import de.elvirix.iHEX.HexFileRecord;
import de.elvirix.iHEX.myHexFileParser;
import de.elvirix.misc.ByteBufferTools;
import de.elvirix.misc.UUEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Loads a hex file, exposes its used flash sectors, and serves a sector's data as packets read out
 * in UU-encoded lines.
 */
public class DataHandler {
	private HexFileInfo hexFileInfo=null;
	private File hexFile=null;
	private myHexFileParser hexParser = null;
	private Vector<HexFileRecord> hexRecords=null;
	private int currentSectorIndex = -1;
	private Boolean AddrLinearity = false;
	private UUEncoder uuenc;

	
	public DataHandler(File hexFile){
		this.hexFile = hexFile;
		uuenc = new UUEncoder();
		prepare();
	}
	
	private void prepare(){
		resetSectorReadIndex();
		
		try {
			hexParser = new myHexFileParser(hexFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			hexFileInfo = hexParser.getFileInfo();
			
			if(hexFileInfo != null){
				System.out.println();
				System.out.println("***** Hex File Info **************");
				System.out.print("Used Sectors: ");
				for(int i=0;i<hexFileInfo.SectorsUsed.size();i++){
					System.out.print(", " + String.valueOf( hexFileInfo.SectorsUsed.get(i).SectorNumber ));
				}
				System.out.println();
				System.out.println("Data Records: " + hexFileInfo.DataRecordCount);
				System.out.println("Address Records: " + hexFileInfo.AddressRecordCount);
				System.out.println("**********************************");
			}
			hexRecords = hexParser.getBinFileInfo(hexFileInfo);
			
			if(hexRecords != null){
				System.out.println("### Vector Size: " + hexRecords.size() + " ####");
				AddrLinearity = hexParser.checkAddressLinearity(hexRecords);
				
				System.out.println("Addresses are linear: " + AddrLinearity);
				System.out.println();
				System.out.println("Check Sector usage...");
				hexParser.printSectorDuties(hexFileInfo, hexRecords);
				hexParser.assignRecordsToSectors(hexFileInfo, hexRecords);
				hexParser.assignRecordsToSectors2(hexFileInfo, hexRecords);
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	void analyzeData(){
		
	}
	public int getSectorsCount(){
		return hexFileInfo.SectorsUsed.size();
	}
	/**
	 * Advances before reading, so the first call after a reset returns sector 0. Returns null once
	 * every sector has been served.
	 */
	public FlashSector getNextSector(){
		currentSectorIndex++;
		if(currentSectorIndex >= hexFileInfo.SectorsUsed.size())
			return null;
		
		return hexFileInfo.SectorsUsed.get(currentSectorIndex);
	}
	public void resetSectorReadIndex(){
		currentSectorIndex = -1;
	}
	
	/**
	 * Throws when the file uses no sector.
	 */
	public FlashSector getFirstSector(){
		return hexFileInfo.SectorsUsed.get(0);
	}
	
	public FlashSector getLastSector(){
		
		return hexFileInfo.SectorsUsed.get(hexFileInfo.SectorsUsed.size()-1);
	}
	
	public Boolean areSectorsUsedGapeless(){
		return AddrLinearity;
	}
	
	
	// For reading uu data..
	private FlashSector currSect = null;
	private int currPacketIndex = -1;
	private int currBlockIndex = 0;
	private int blockCount = 0;
	private int packetCount = 0;  
	private ByteBuffer currBuffer;
	private ByteBuffer currPacketBuffer;
	private int blockLines;
	private int blockBytePerLine;
	private int packetSize;
	
	/**
	 * Result of one line read: bytes copied, their unsigned sum, and the line buffer, which keeps
	 * its full requested length.
	 */
	private class ReadInfo{
		int crc=0;
		int bytesRead = 0;
		byte[] data;
	}
	
	public int getPacketCount(){
		return packetCount;
	}
	/***
	 * Prepares Reading of hex data.
	 * Data is buffered in packets of packetSize bytes, which are UU encoded in several blocks
	 *  
	 * @param sector sector to read
	 * @param packetSize size of one packet in bytes
	 * @param bytesPerLine bytes per encoded line
	 * @param maxLines lines per block
	 */
	public void prepareData(FlashSector sector, int packetSize, int bytesPerLine, int maxLines ){
		this.currSect = sector;
		currBlockIndex=0;
		currPacketIndex=-1;
		
		currLineIndex=0;
		this.packetSize = packetSize;
		this.blockLines = maxLines;
		this.blockBytePerLine = bytesPerLine;
		
		// Calculate the packet Count for this sector
		packetCount  = (int) Math.ceil(sector.SectorSize / (double) packetSize ); 
		blockCount = (int) Math.ceil(packetSize / (double) (bytesPerLine * maxLines) );
		
		// now prepare buffer...
		currBuffer = currSect.getDataBuffer().duplicate();
		currBuffer.rewind();
		
	}
	
	public int remainingUUBlocksInPacket(){
		return blockCount - currBlockIndex;
	}
	
	/**
	 * Must be called before the first line of each packet is read. It copies the next packetSize
	 * bytes of the sector.
	 */
	public void nextPacket(){
		// get next packet data
		getPacketBuffer(packetSize);
		currPacketIndex++;
		currBlockIndex = 0;
	}
	
	/**
	 * Builds a whole block: up to blockLines encoded lines, each ended with CRLF, then the decimal
	 * byte sum and CRLF. A short line ends the block early.
	 */
	private String getNextUUBlock(){
		String result = "";
		int crc = 0;
		if(currBlockIndex < blockCount ){
			for(int i=0;i< blockLines;i++){
				// Read maxLines with bytesPerLine each.
				ReadInfo read = readDatatWithCrc(blockBytePerLine);
				crc += read.crc;
				// dynamically create array with exaclty the size we need.
				byte[] encbuffer = new byte[read.bytesRead * 4 /3  +5]; // minimum is bytes * 4/3 + 5 for termination +size
				//encode:
				uuenc.uuencode(read.data, encbuffer,read.bytesRead);
				// now get as string and add \r\n
				encbuffer = ByteBufferTools.trimBuffer(encbuffer);
				result = result + new String (encbuffer); 
				if(read.bytesRead < blockBytePerLine){
					// EOF reached..
					result = result + "\r\n";
					break;
				}
				else{
					result = result + "\r\n";
				}
				
			}
			// write crc
			result = result + crc;
			result = result + "\r\n";
			currBlockIndex++;
			return result;
		}
		return result;
	}
	
	private int currBlockCrc=0;
	private int currLineIndex=0;
	/**
	 * Starts the next block while any remain, resetting the block sum and line counter. The first
	 * call moves the index from 0 to 1, and the call returns false once blockCount blocks have
	 * been started.
	 */
	public Boolean gotNextUUBlock(){
		Boolean result = false;
		
		System.out.println("Block " + currBlockIndex + "/" +blockCount );
		
		if(currBlockIndex+1 <= blockCount){
			result = true;
			currBlockIndex++;
			currBlockCrc=0;
			currLineIndex=0;
		}
		return result;
	}
	
	/**
	 * Returns "" after the block has ended until gotNextUUBlock starts another. A block ends after
	 * a short line or after its 20th line.
	 */
	public String getNextUULine(){
		String result = "";
		
		if(currLineIndex != -1){
			// Read one line with bytesPerLine bytes.
			ReadInfo read = readDatatWithCrc(blockBytePerLine);
			currBlockCrc += read.crc;
			// dynamically create array with exaclty the size we need.
			byte[] encbuffer = new byte[read.bytesRead * 4 /3  +5]; // minimum is bytes * 4/3 + 5 for termination +size
			//encode:
			uuenc.uuencode(read.data, encbuffer,read.bytesRead);
			encbuffer = ByteBufferTools.trimBuffer(encbuffer);
			result = result + new String (encbuffer); 
			currLineIndex++;
			if((read.bytesRead < blockBytePerLine) || (currLineIndex > 19)){
				// end of data or end of block reached..
				currLineIndex=-1;
				return result;
			}	
		}
		return result;
	}
		
	/**
	 * Decimal sum of the unsigned bytes of all lines read since the last gotNextUUBlock.
	 */
	public String getBlockCrc(){
		return String.valueOf(currBlockCrc);
	}
	
	
	/**
	 * Reads up to count bytes and stops at the packet's limit. bytesRead tells how many were read,
	 * and each byte adds 0..255 to crc.
	 */
	private ReadInfo readDatatWithCrc(int count){
		ReadInfo result = new ReadInfo();
		result.data = new byte[count];
		
		int i=0;
		// Save data to byte array
		try{
			for(i=0; i< count; i++ ){
				byte tmp = currPacketBuffer.get();
				result.data[i]=tmp;
				result.crc += 0xff & tmp;
			}
		}
		catch(BufferUnderflowException bufex){
			// end of packet reached, i holds the number of bytes read
		}
		result.bytesRead=i;
		return result;
	}
	
	
	/**
	 * A fresh zeroed buffer is rewound, not flipped, so its limit stays at packetSize. A short
	 * last packet is therefore read out with zero padding. Returns the number of bytes actually
	 * copied.
	 */
	private int getPacketBuffer(int count){
		int i=0;
		currPacketBuffer = ByteBuffer.allocate(packetSize);
		
		try{
			for(i=0; i< count; i++ ){
				currPacketBuffer.put(currBuffer.get());
			}
		}
		catch(BufferUnderflowException bufex){
			System.out.println("Buffer underflow (i= " + i + ")");
		}
		
		
		
		currPacketBuffer.rewind();
		return i;
	}
}
