/*
 * Sends strings as UDP datagrams to the device address on port 7053, optionally waiting for a
 * reply. It also adds and removes static ARP entries by running the external arp command. The
 * device must be set before any send or ARP call. Added addresses are recorded in arpEntries so
 * that removeArpEntries can undo all of them later.
 */
package de.elvirix.vbus2lan;

import de.elvirix.device.DeviceInformation;
import de.elvirix.misc.ByteBufferTools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

public class EthernetHandler {
	private DeviceInformation device = null;
	/**
	 * Created by connect on first use and then reused. The 500 ms timeout keeps receive from
	 * blocking forever.
	 */
	private DatagramSocket socket=null;
	
	/**
	 * Host-address strings of the entries added through addArpEntry.
	 */
	private Vector<String> arpEntries;
	
    static String ARPcmd = "arp";
    static String ARPArgAdd = "-s";
    static String ArpArgRemove = "-d";

	public EthernetHandler(){
		EthernetHandlerConstructor();
	}
	
	public EthernetHandler(DeviceInformation device){
		EthernetHandlerConstructor();
		this.device = device;
	}
	
	/**
	 * Both constructors call this. The device constructor then overwrites the null device.
	 */
	private void EthernetHandlerConstructor(){
		device = null;
		arpEntries = new Vector<String>();
	}
	
	public void setDeviceInfo(DeviceInformation device){
		this.device = device;
	}
	
	public void connect(){
		try {
			// On a SocketException the socket stays null, so a later send throws
			// NullPointerException. transmitWithReply catches that exception.
			if(socket == null){
				socket = new DatagramSocket();
				socket.setSoTimeout(500);
			}
			
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	public String transmitWithReply(String data){
		String result = "";
		
		byte[] rxBuffer = new byte[512];
		DatagramPacket rxPacket = new DatagramPacket(rxBuffer,rxBuffer.length);
		byte[] txBuffer = data.getBytes();
		// Each reply is read into a fresh 512-byte buffer; a longer datagram is cut to that size.
		DatagramPacket txPacket = new DatagramPacket(txBuffer,txBuffer.length,device.getInetAddress(),7053);
		
			try {
				connect();
				socket.send(txPacket);
				
			} catch (IOException e) {
				e.printStackTrace();
			}catch(NullPointerException ex){
				ex.printStackTrace();
			}
			
			try {
				// Only payloads of up to 60 characters are logged in full.
				if(data.length() > 60){
					System.out.println("eth: transceive: ...Data...");
				}
				else
					System.out.print("eth: transceive: " + data);
					
				socket.receive(rxPacket);
				// The buffer starts zeroed, so trimming at the first zero drops the unused tail. A
				// zero byte inside the reply also ends the string there.
				byte[] rxBufferClean = ByteBufferTools.trimBuffer(rxBuffer);
				String rxString = new String(rxBufferClean);
				System.out.print("eth: Received packet from " + rxPacket.getAddress() + " (" + rxString +")");
				// The result stays an empty string on a timeout or any I/O error.
				result = rxString;
			} catch (SocketTimeoutException ex){
				System.out.println("eth: Timeout while waiting for reply...");
			}catch (IOException e) {
				e.printStackTrace();
			}
		
		return result;
	}

	/**
	 * Unlike transmitWithReply, this does not call connect, so connect must have created the
	 * socket before.
	 */
	public void transmit(String data){
		byte[] txBuffer = data.getBytes();
		DatagramPacket txPacket = new DatagramPacket(txBuffer,txBuffer.length,device.getInetAddress(),7053);
		
		try {
			socket.send(txPacket);
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
	}
	
	public void addArpEntry(){
		addArpEntry( device.getInetAddress(), device.getMacaddress() );
	}
	
	public void removeArpEntry(){
		removeArpEntry( device.getInetAddress() );
	}
	
	
	

	/**
	 * Adds a static (arp -s) entry to the arp table.
	 *  
	 * TODO: Implement ARP function without using external tools...
	 * @param ipAdresse Address to add to the ARP table
	 * @param EthAddr MAC address for the entry
	 */
	public void addArpEntry(InetAddress ipAdresse, String EthAddr) {
		
		// The array form of exec hands each argument to arp directly, without a shell parsing the
		// line.
		String[] cmd = new String[] { ARPcmd, ARPArgAdd, ipAdresse.getHostAddress(), EthAddr };
		
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			// The address is recorded before arp finishes and whatever its exit code is.
			arpEntries.add(ipAdresse.getHostAddress());
			p.waitFor();
			System.out.println("Arp add exit result: " + p.exitValue());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes an ARP entry.
	 * 
	 * @param ipAdresse Address to remove from ARP table
	 */
	public void removeArpEntry(InetAddress ipAdresse) {
		String[] cmd = new String[] { ARPcmd, ArpArgRemove, ipAdresse.getHostAddress() };

		try {
			Process p = Runtime.getRuntime().exec(cmd);
			removeArpEntryFromList(ipAdresse.getHostAddress());
			p.waitFor();
			System.out.println("Arp remove exit result: " + p.exitValue());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	private void removeArpEntryFromList(String ip) {
		for (int i=0;i< arpEntries.size(); i++) {
			String tmp = arpEntries.get(i);
			// Only the first matching entry is removed.
			if (tmp.compareTo(ip)==0) {			
				arpEntries.remove(i);	
				break;
			}
		}
	}
	
	public void removeArpEntries() {
		int size = arpEntries.size();
		String[] tmp = new String[size];
		// The entries are copied first because each removeArpEntry call shrinks arpEntries during
		// the loop.
		arpEntries.copyInto(tmp);

		for (int i=0;i< size; i++) {
			try {
				removeArpEntry(InetAddress.getByName(tmp[i]));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
	}


}
