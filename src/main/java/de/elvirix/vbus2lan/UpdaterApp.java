/*
 * Sets up the updater's application object, which owns the main window and, when built with a hex
 * filename, the data, Ethernet and protocol handlers for that file. It forwards error and progress
 * reports to the window and prints discovered devices and adapters to the console. It shows the
 * window on the Swing event thread and ends the process after deleting the temporary update file.
 */
package de.elvirix.vbus2lan;

import de.elvirix.device.DeviceDiscover;
import de.elvirix.device.DeviceInformation;
import de.elvirix.misc.TempFileHandler;
import de.elvirix.vbus2lan.update.view.MainFrame;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Both IReporter methods pass straight through to the MainFrame, so whatever reports here reaches
 * the window.
 */
public class UpdaterApp implements IReporter {

	File hexFile;
	ProtocolHandler prtclHandler;
	DataHandler dataHandler;
	EthernetHandler ethHandler;
	
	/**
	 * Device ID (IP) subject for update
	 */
	InetAddress arpIp = null;
	
	/**
	 * Main Application View object
	 */
	MainFrame upView;

	/**
	 * Only the view is created, so hexFile and the three handlers stay null with this constructor.
	 */
	public UpdaterApp() {
		upView = new MainFrame(this);
	}

	/**
	 * The handlers are built before the view because ProtocolHandler takes the Ethernet and data
	 * handlers in its constructor.
	 */
	public UpdaterApp(String hexFilename) {
		hexFile = new File(hexFilename);
		dataHandler = new DataHandler(hexFile);
		ethHandler = new EthernetHandler();
		prtclHandler = new ProtocolHandler(ethHandler, dataHandler);
		upView = new MainFrame(this);
	}
	
	@Override
	public void reportException(Throwable t) {
		upView.reportException(t);
	}

	@Override
	public void reportProgress(String message, int min, int max, int progress) {
		upView.reportProgress(message, min, max, progress);
	}

	/**
	 * Runs a blocking discovery and prints every network device found. It returns the list
	 * narrowed to VBus/LAN adapters, which can be empty, or null when the discoverer produced no
	 * list at all.
	 */
	public ArrayList<DeviceInformation> discoverDevices(){
		System.out.println("Discover devices....");
		ArrayList<DeviceInformation> devList =null;
        DeviceDiscover dd = new DeviceDiscover(this);
        try {
    		// A discovery exception is printed and reported to the window. The device list is still
    		// read afterwards and may be null.
    		dd.discoverDevices();
		} catch (Exception e) {
			e.printStackTrace();
			reportException(e);
		}
        devList = dd.getDeviceList();
        int i;
        if(devList != null){
            // Ausgabe der gefundenen Geräte
            System.out.println("**************");
            System.out.println("Found Devices");
            System.out.println("**************");
            DeviceInformation devinf;
            for(i = 0; i < devList.size(); i++){
            	devinf = devList.get(i);
            	System.out.println(devinf.toString() + "[" + devinf.getProduct() + "]");
            }

            // Ausgabe der gefundenen VBus/LAN-Geräte
            devList = dd.filterVBus2LANDevices(devList);
            // From here devList holds only the adapters, so the filtered list is what the caller
            // receives.
            if(devList.size() > 0){
                System.out.println("");
                System.out.println("Found VBus/LAN Adapter");
                for(i = 0; i < devList.size(); i++){
                	devinf = devList.get(i);
                	System.out.println(devinf.toString() + "[" + devinf.getProduct() + "]");
                	// The MAC is looked up through the discoverer for each adapter, not read from
                	// the DeviceInformation.
                	System.out.println("MAC: " + dd.getMACFromVBus2LANDevice(devinf));
                	System.out.println("Version: " + devinf.getVersion());
                }
            }else{
            	System.err.println("No VBus/LAN Adapters found.");
            }
        }else{
        	System.err.println("No Network devices found");
        }
        return devList;
	}

	public void startUpdate(){
		String message = "Fake Update fertig!";
		reportException(new Throwable(message));
	}
	
	/**
	 * invokeAndWait blocks the caller until the window has been made visible on the event thread.
	 * Any failure, including interruption, is reported and then the process exits.
	 */
	public void runUpdater(){
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					upView.setVisible(true);
				}
			});
		} catch (Throwable t) {
			reportException(t);
			exitApp();
		}

	}

	/**
	 * The temporary update file is deleted before System.exit, and the exit status is 0 on every
	 * path through here.
	 */
	public void exitApp(){
        TempFileHandler.deletTempUpdateFile();
		System.out.println();
		System.out.println("Exit.");
		System.exit(0);
	}
}
