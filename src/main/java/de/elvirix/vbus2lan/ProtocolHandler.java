package de.elvirix.vbus2lan;

import de.elvirix.device.nxp.FlashSector;

import java.util.Vector;

/**
 * Drives the flash update over the adapter's text protocol. Every command and data line ends in
 * CRLF, and replies are compared as exact strings including that CRLF.
 */
public class ProtocolHandler {

	private EthernetHandler ethHandler = null;
	private DataHandler dataHandler = null;
	private static final int bootloaderRamAddress = 0x40000200;
	
	/**
	 * Carriage Return Line Feed (CRLF)
	 */
	String strCrlf = "\r\n";
	/**
	 * Acknowledged (OK)
	 */
	String strOk = "OK" + strCrlf;
	/**
	 * "Start Sync" String (?)
	 */
	String strStartSync = "?" + strCrlf;
	/**
	 * "Synchronized" String (Synchronized)
	 */
	String strSynchronized = "Synchronized" + strCrlf;
	/**
	 * Unlock Code (0x5A5A)
	 */
	String strUnlockCode = "23130";
	/**
	 * Unlock String (U)
	 */
	String strCmdUnlock = "U";
	/**
	 * Prepare String (P)
	 */
	String strCmdPrepare = "P";
	/**
	 * Erase String (E)
	 */
	String strCmdErase = "E";
	/**
	 * Write to RAM String (W)
	 */
	String strCmdWriteToRam = "W";
	/**
	 * Copy RAM to Flash String (C)
	 */
	String strCmdCopyRamToFlash = "C";
	/**
	 * If a command was successful, a return code 0 (Cmd_Success) is sent back in case of all commands except the Read Part ID command.
	 */
	String strCmdResultSuccess = "0" + strCrlf;
	/**
	 * If a data block was transferred successfully, a return code OK is sent back.
	 */
	String strDataResultSuccess = "OK" + strCrlf;
	/**
	 * If a data block was transferred unsuccessfully, a return code RESEND is sent back.
	 */
	String strDataResultResend = "RESEND" + strCrlf;
	
	/**
	 * Records how far startUpdate got: sync, then unlock, then the gapless check.
	 */
	private UpdateState updState = new UpdateState();
	
	/**
	 * Internal update status
	 */
	private class UpdateState{
		/**
		 * Sync state flag
		 */
		public Boolean isSync = false;
		/**
		 * unlocked state flag
		 */
		public Boolean isUnlocked = false;
		/**
		 * sectors gapeless state flag
		 */
		public Boolean areSectorsGapeless = false;
	}

	public ProtocolHandler(EthernetHandler ethHandler, DataHandler dataHandler) {
		this.ethHandler = ethHandler;
		this.dataHandler = dataHandler;
	}
	
	@SuppressWarnings("unused")
	private void test(){
		String tx = strStartSync;
		String rx = ethHandler.transmitWithReply(tx);
		System.out.println("Received from adapter: " + rx);
	}
	
	/**
	 * Sends a command up to 5 times, pausing 500 ms after each reply other than "0\r\n". Returns
	 * false once all 5 attempts are used up.
	 */
	private Boolean transmitCommand(String cmd){
		int retry = 5;

		Boolean result = false;
		while(retry-- > 0){
			String rx = ethHandler.transmitWithReply(cmd);
			System.out.println("Received from adapter: " + rx);
			if(rx.compareTo(strCmdResultSuccess) == 0){
				result = true;
				break;
			}
			else{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Same retry rule as transmitCommand, but success here is the data reply "OK\r\n".
	 */
	private Boolean transmitData(String data){
		int retry = 5;

		Boolean result = false;
		while(retry-- > 0){
			String rx = ethHandler.transmitWithReply(data);
			System.out.println("Received from adapter: " + rx);
			if(rx.compareTo(strDataResultSuccess) == 0){
				result = true;
				break;
			}
			else{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * One line transmission without return value
	 * @param data data line to transmit
	 */
	private void transmitDataLine(String data){
		ethHandler.transmit(data);
	}

	/**
	 * Final One line transmission with return value
	 * @param data data line to transmit
	 * @return true if the adapter replied OK, false otherwise
	 */
	private Boolean transmitDataWithReply(String data){
		Boolean result = false;
		String rx = ethHandler.transmitWithReply(data);
		System.out.println("Received from adapter: " + rx);
		if(rx.compareTo(strDataResultSuccess) == 0){
			result = true;
		}

		return result;
	}

	/**
	 * Synchronize adapter bootloader.
	 * 
	 * @return result true if everything was fine, false otherwise
	 */
	private Boolean synchronize(){
		String tx = strStartSync;
		int retry = 5;

		Boolean result = false;
		while(retry-- > 0){
			String rx = ethHandler.transmitWithReply(tx);
			System.out.println("Received from adapter: " + rx);
			if(rx.compareTo(strSynchronized) == 0){
				rx = ethHandler.transmitWithReply(strSynchronized);
				System.out.println("Received from adapter: " + rx);
				if(rx.compareTo(strOk) == 0){
					result = true;
					break;
				}
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	private Boolean unlock(){
		String tx = strCmdUnlock + " " + strUnlockCode + strCrlf;
		return transmitCommand(tx);
	}
	
	private Boolean prepareSectors(int startSector, int endSector){
		String tx = strCmdPrepare + " " + startSector + " " + endSector + strCrlf;
		return transmitCommand(tx);
	}
	
	private Boolean eraseSectors(int startSector, int endSector){
		String tx = strCmdErase + " " + startSector + " " + endSector + strCrlf;
		return transmitCommand(tx);
	}
	
	private Boolean writeDataToRam(int ramAddr, int size){
		// Numbers go out as decimal text. For example, bootloaderRamAddress is sent as 1073742336.
		String tx = strCmdWriteToRam + " " + ramAddr + " " + size + strCrlf;
		return transmitCommand(tx);
	}
	
	private Boolean copyRamToFlash(int flashAddr, int ramAddr, int size){
		String tx = strCmdCopyRamToFlash + " " + flashAddr + " " + ramAddr + " " + size + strCrlf;
		return transmitCommand(tx);
	}
	
	/**
	 * Process a flash sector.
	 * 
	 * This includes RAM initialization, data transmission, rom preparation and copy action.
	 *  
	 * @param sector to process
	 * @return true if everything was fine, false otherwise
	 */
	public Boolean processSector(FlashSector sector){
		int romAddress = sector.SectorStartAddress;
		int sectornr = sector.SectorNumber;
		System.out.println("Process sector " + sector.SectorNumber);
		// 4096 is the packet size. It must match the size in the write and copy commands below and
		// the romAddress step.
		dataHandler.prepareData(sector, 4096, 45, 20);
		for(int i = 0; i < dataHandler.getPacketCount(); i++){
			System.out.println("Packet " + (i+1) + "/" + dataHandler.getPacketCount());
			dataHandler.nextPacket();
			// The write command must succeed before any UU lines for this packet are sent.
			if(!writeDataToRam(bootloaderRamAddress, 4096)){
				System.err.println("Failed to transmit write cmd!");
				return false;
			}

			while(dataHandler.gotNextUUBlock()){
				Vector<String> retryBuffer  = new Vector<String>(21);
				int retry = 5;
				// Collects UU lines until an empty line ends the block. Each line gets CRLF
				// appended.
				while(true){
					String strblock = dataHandler.getNextUULine();
					if(strblock.isEmpty()){
						// The block CRC is the last line. Only this line waits for the adapter's
						// reply.
						strblock = dataHandler.getBlockCrc() + strCrlf;
						retryBuffer.add(strblock);
						// The pre-decrement allows at most 4 rounds. Each round resends the whole
						// block, because a RESEND reply refers to the block as a whole.
						while(--retry > 0){
							for(int j = 0; j < retryBuffer.size()-1; j++){
								strblock = retryBuffer.get(j);
								System.out.print(strblock);
								transmitDataLine(strblock);
							}
							strblock = retryBuffer.get(retryBuffer.size()-1);
							System.out.print(strblock);
							if(transmitDataWithReply(strblock)){
								break;
							}
						}
						if(retry <= 0){
							System.err.println("Failed to transmit data!");
							return false;
						}
						break;
					}
					retryBuffer.add(strblock + strCrlf);
				}
			}

			// Prepare is sent right before every copy, as it is before the erase in startUpdate.
			if(!prepareSectors(sectornr, sectornr)){
				System.err.println("Failed to transmit prepare cmd!");
				return false;
			}

			if(!copyRamToFlash(romAddress, bootloaderRamAddress, 4096)){
				System.err.println("Failed to transmit copy cmd!");
				return false;
			}

			// Each packet fills the next 4096 bytes of flash. A sector starting at 32768 gets
			// packets at 32768, 36864 and so on.
			romAddress += 4096;
		}
		return true;
	}
	
	/**
	 * Start update process
	 */
	public int startUpdate(){
		// add static arp entry (mac address of ARM Processor)
		ethHandler.addArpEntry();
		
		// synchronization
		updState.isSync = synchronize();
		if(!updState.isSync){
			System.err.println("Sync failed!");
			// dataHandler is dropped on every failure, so this handler cannot run another update.
			dataHandler = null;
			return -1;
		}

		// unlock process
		updState.isUnlocked = unlock();
		if(!updState.isUnlocked){
			System.err.println("Unlock failed!");
			dataHandler = null;
			return -2;
		}

		updState.areSectorsGapeless = dataHandler.areSectorsUsedGapeless();
		// Only a gapless range is prepared and erased as a whole, before any sector is written.
		if(updState.areSectorsGapeless){
			// Gapeless sectors, clear the whole rom at first
			if(!prepareSectors(dataHandler.getFirstSector().SectorNumber, dataHandler.getLastSector().SectorNumber)
					|| !eraseSectors(dataHandler.getFirstSector().SectorNumber, dataHandler.getLastSector().SectorNumber)){
				System.err.println("Erase failed!");
				dataHandler = null;
				return -4;
			}
		}
		
		FlashSector currSector;
		while((currSector = dataHandler.getNextSector()) != null){
			// Otherwise each sector is prepared and erased on its own, right before it is written.
			if(!updState.areSectorsGapeless && (!prepareSectors(currSector.SectorNumber, currSector.SectorNumber)
					|| !eraseSectors(currSector.SectorNumber, currSector.SectorNumber))){
				System.err.println("Erase failed @Sector " + currSector.SectorNumber);
				dataHandler = null;
				return -4;
			}
			if(!processSector(currSector)){
				System.err.println("Update failed @Sector " + currSector.SectorNumber);
				dataHandler = null;
				return -4;
			}
		}
		
		// update successful
		return 0;
	}

}
