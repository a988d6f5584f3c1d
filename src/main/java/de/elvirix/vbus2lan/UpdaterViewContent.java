/*
 * Builds a panel with a list of discovered devices, IP and MAC fields, Update and Refresh buttons
 * and a progress bar. To refresh, refreshDevices stores a Runnable, and refreshDeviceListWL
 * disables the controls, clears the list and runs that Runnable on a new thread. The thread asks
 * the app for devices and posts the new model back to the event thread, where the controls are
 * enabled again. Double-clicking opens the selected device in the browser on Windows. Helpers
 * fetch device properties over HTTP and parse a value that may contain quotes, escapes and
 * comments.
 */
package de.elvirix.vbus2lan;

import de.elvirix.device.DeviceInformation;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class UpdaterViewContent extends JPanel {

	private static final long serialVersionUID = -4091342914777959476L;

	/**
	 * Platform codes; any OS other than Windows or Mac OS X is UNSUPPORTED, and the Update button
	 * stays disabled after discovery.
	 */
	private static final int UNSUPPORTED = 0;
	private static final int WINDOWS = 1;
	private static final int MACOSX = 2;

	private int platform = UNSUPPORTED;

	private JList lstList; // List of the discovered devices
	private JButton btnStartUpdate; // Start Update
	private JButton btnRefresh; // Refresh devices
	private JProgressBar prgProgress; // Progress

	/**
	 * Shared between refreshDevices, which sets it, and the thread that refreshDeviceListWL
	 * starts; it must be set before that thread runs.
	 */
	private Runnable discoverRunnable;
	
	private JLabel lblIPAddress;
	private JFormattedTextField txtIPAddress;
	
	private JLabel lblMacAddress;
	private JFormattedTextField txtMacAddress;
	
	private UpdaterApp app;
	
	/**
	 * Update Button Action Listener
	 */
	private class UpdateButtonAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			app.startUpdate();
		}
	}

	/**
	 * Refresh Button Action Listener
	 */
	private class refreshButtonAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			refreshDevices();
		}
	}

	/**
	 * Opens the selected device on double click
	 */
	private class listMouseAdapter extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a double click opens the device; a single click just selects it.
			if (e.getClickCount() == 2) {
				openSelectedDevice();
			}
		}
	}

	public UpdaterViewContent(UpdaterApp app) {
		this.app = app;
		
		// Überprüfung des OS
		String os = System.getProperty("os.name");
		// The OS name is matched by prefix, so any name starting with "Windows" counts as WINDOWS
		// and a Linux name falls to UNSUPPORTED.
		if (os.startsWith("Windows")) {
			platform = WINDOWS;
		} else if (os.startsWith("Mac OS X")) {
			platform = MACOSX;
		} else {
			platform = UNSUPPORTED;
		}

		setSize(320, 640);

		JLabel lblList = new JLabel("Devices");
		
		lstList = new JList();
		lstList.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		
		lblIPAddress = new JLabel("IP-Adresse:");
		txtIPAddress = new JFormattedTextField();
		txtIPAddress.setColumns(15);
		
		lblMacAddress = new JLabel("MAC-Adresse:");
		txtMacAddress = new JFormattedTextField();
		txtMacAddress.setColumns(15);
		
		JPanel pnlSouth = new JPanel();
		JPanel pnlSouthNord = new JPanel();
		JPanel pnlSouthSouth = new JPanel();

		btnStartUpdate = new JButton("Update");
		
		JPanel empty = new JPanel();

		btnRefresh = new JButton("Refresh");

		prgProgress = new JProgressBar();

		pnlSouthSouth.setLayout(new BorderLayout());
		pnlSouthSouth.add(btnStartUpdate, BorderLayout.EAST);
		pnlSouthSouth.add(btnRefresh, BorderLayout.WEST);
		pnlSouthSouth.add(prgProgress, BorderLayout.SOUTH);

		JPanel pnlIp = new JPanel();
		pnlIp.setLayout(new FlowLayout(FlowLayout.LEFT));
		pnlIp.add(lblIPAddress);
		pnlIp.add(txtIPAddress);

		JPanel pnlMac = new JPanel();
		pnlMac.setLayout(new FlowLayout(FlowLayout.LEFT));
		pnlMac.add(lblMacAddress);
		pnlMac.add(txtMacAddress);

		pnlSouthNord.setLayout(new BorderLayout());
		pnlSouthNord.add(pnlIp, BorderLayout.NORTH);
		pnlSouthNord.add(pnlMac, BorderLayout.SOUTH);
		
		pnlSouth.setLayout(new BorderLayout());
		pnlSouth.add(pnlSouthNord, BorderLayout.NORTH);
		pnlSouth.add(pnlSouthSouth, BorderLayout.SOUTH);

		setLayout(new BorderLayout(4, 4));
		add(lblList, BorderLayout.NORTH);
		add(lstList, BorderLayout.CENTER);
		add(pnlSouth, BorderLayout.SOUTH);

		// ActionListener hinzufügen
		btnStartUpdate.addActionListener(new UpdateButtonAction());

		// ActionListener hinzufügen
		btnRefresh.addActionListener(new refreshButtonAction());

		// MouseListener hinzufügen
		lstList.addMouseListener(new listMouseAdapter());

		// Discovery starts during construction, so all controls are disabled until the first
		// search ends.
		refreshDevices();
}

	public void reportProgress(final String message, final int min, final int max, final int progress) {
		// The arguments are final so the queued Runnable can use them. The bar is only
		// touched on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A null message turns the bar text off; the ("Fertig!", 0, 0, 0) call shows the
				// text over an empty bar.
				prgProgress.setStringPainted(message != null);
				prgProgress.setString(message);
				prgProgress.setMinimum(min);
				prgProgress.setMaximum(max);
				prgProgress.setValue(progress);
			}
		});

	}

	/**
	 * A new Runnable is created on each refresh. Any discovery error is shown as a dialog, and the
	 * list and both buttons are enabled again.
	 */
	void refreshDevices() {
		// Throwable is caught so that a failed discovery still re-enables the list and buttons;
		// otherwise they would stay disabled.
		discoverRunnable = new Runnable() {
			public void run() {
				try {
					discoverDevicesWL();
				} catch (Throwable t) {
					reportException(t);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							lstList.setEnabled(true);
							btnStartUpdate.setEnabled(platform != UNSUPPORTED);
							btnRefresh.setEnabled(true);
						}
					});
				}
			}
		};
		refreshDeviceListWL();
	}

	/*
	 * Suche nach VBUS/LAN-Geräten. Diese Methode muss in einem eigenen Thread
	 * gestartet werden.
	 * 
	 * HINWEIS: Die Swing-Komponenten werden danach im Swing-Eventloop-Thread
	 * geändert.
	 */
	void discoverDevicesWL() {
		// This runs on the worker thread. The model is filled here and only assigned on the event
		// thread, and a null list gives an empty model.
		ArrayList<DeviceInformation> tempList = app.discoverDevices();
		final DefaultListModel model = new DefaultListModel();
		if (tempList != null) {
			for (int i = 0; i < tempList.size(); i++) {
				model.addElement(tempList.get(i));
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lstList.setModel(model);
				lstList.setEnabled(true);

				btnStartUpdate.setEnabled(platform != UNSUPPORTED);
				btnRefresh.setEnabled(true);

				// reportProgress posts its own invokeLater, so the bar changes after this Runnable
				// has finished.
				reportProgress("Fertig!", 0, 0, 0);
				btnRefresh.setEnabled(true);
			}
		});
	}

	/**
	 * Geräteliste neu aufbauen. HINWEIS: Diese Methode muss im
	 * Swing-Eventloop-Thread aufgerufen werden!
	 */
	void refreshDeviceListWL() {
		// The controls are disabled and the list is cleared before the thread starts, so the user
		// cannot start a second refresh or an update while discovery runs.
		lstList.setEnabled(false);
		btnStartUpdate.setEnabled(false);
		btnRefresh.setEnabled(false);

		lstList.setModel(new DefaultListModel());

		// A new thread is started on every call, using the Runnable that refreshDevices stored
		// last.
		new Thread(discoverRunnable).start();
	}

	/*
	 * Geräteliste neu aufbauen. Spawnt seperaten Thread
	 */
	void refreshDeviceList() {
		// Does the same as refreshDeviceListWL and relies on discoverRunnable having been set by
		// refreshDevices.
		lstList.setEnabled(false);
		btnStartUpdate.setEnabled(false);
		btnRefresh.setEnabled(false);

		lstList.setModel(new DefaultListModel());

		new Thread(discoverRunnable).start();
	}

	/**
	 * Appends a fixed CGI path to the base URL and connects with a 500 ms connect timeout and a 3
	 * s read timeout. A 200 response is parsed as Java Properties, and "url" is set to the base
	 * URL if the body lacks it. Any other response code or any exception is printed and gives
	 * null.
	 */
	Properties loadProperties(String urlString) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString + "/cgi-bin/get_resol_device_information");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(500);
			conn.setReadTimeout(3000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				Properties p = new Properties();
				p.load(is);
				is.close();
				if (p.getProperty("url", null) == null)
					p.setProperty("url", urlString);
				return p;
			}
			System.out.println("  Response-Code: " + conn.getResponseCode());
		} catch (Exception ex) {
			System.out.println("  Exception: " + ex.toString());
		} finally {
			// The connection is disconnected on the success, error and exception paths alike.
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	/**
	 * Returns defValue when the key is missing. Otherwise it skips leading spaces and then scans:
	 * bit 1 of state means inside quotes, and bit 2 means the previous character was a backslash.
	 * Example: the raw value '  "a b" x # c' loses the leading spaces and the quotes, keeps the
	 * quoted space, stops at the '#', and drops the trailing space, giving "a b x".
	 */
	String getProperty(Properties props, String key, String defValue) {
		String value = props.getProperty(key, null);
		if (value == null)
			return defValue;
		int index = 0;
		int length = value.length();
		while (index < length) {
			char c = value.charAt(index);
			if (!Character.isSpaceChar(c))
				break;
			index++;
		}
		String result = "";
		int valueLength = 0;
		int state = 0;
		while (index < length) {
			char c = value.charAt(index);
			if ((state & 2) != 0) {
				state &= ~2;
				// An escaped character is kept literally and always counts toward the length, even
				// if it is a space.
				result += c;
				index++;
				valueLength = result.length();
			} else if (c == '#' && (state & 1) == 0) {
				break;
			} else if (c == '\\') {
				state |= 2;
				index++;
			} else if (c == '"') {
				if ((state & 1) != 0) {
					state &= ~1;
				} else {
					state |= 1;
				}
				index++;
			} else {
				result += c;
				index++;
				if ((state & 1) != 0 || !Character.isSpaceChar(c))
					valueLength = result.length();
			}
		}
		// valueLength stops only at quoted, escaped or non-space characters, so this cuts off
		// trailing unquoted whitespace.
		result = result.substring(0, valueLength);
		return result;
	}

	/**
	 * Equivalent zu einem Doppelklick durch den Benutzer in der Liste. Das
	 * Geraet wird im Browser geoeffnet
	 * 
	 * HINWEIS: Diese Methode muss im Swing-Eventloop-Thread aufgerufen werden!
	 */
	void openSelectedDevice() {
		// With nothing selected, di is null and di.getUrl throws; the catch shows that as an error
		// dialog.
		try {
			DeviceInformation di = (DeviceInformation) lstList
					.getSelectedValue();

			// On an UNSUPPORTED platform a double click does nothing.
			if (platform == WINDOWS) {
				openDeviceOnWindows(di.getUrl());
			} else if (platform == MACOSX) {
				openDeviceOnMacOSX(di.getUrl());
			}
		} catch (Throwable t) {
			reportException(t);
		}
	}

	/**
	 * Oeffnet das ausgewaehlte Geraet im Browser auf Windows
	 * 
	 * @param url
	 *            Webserver-URL des Geraetes
	 * @throws Exception
	 */
	void openDeviceOnWindows(String url) throws Exception {
		// Only an absolute http or https URI with a host is accepted. A malformed string throws
		// URISyntaxException here, and any other URI gets IllegalArgumentException; both reach the
		// caller's error dialog.
		URI uri = new URI(url);
		String scheme = uri.getScheme();
		if (scheme == null
				|| !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				|| uri.getHost() == null) {
			throw new IllegalArgumentException("Ungueltige Geraete-URL: " + url);
		}
		// The array form of exec passes the URI as a single argument without a shell, and
		// toASCIIString percent-escapes non-ASCII characters.
		String[] command = { "rundll32", "url.dll,FileProtocolHandler",
				uri.toASCIIString() };
		Runtime.getRuntime().exec(command);
	}

	/**
	 * Auf MacOSX nicht umgesetzt, tut nichts.
	 * 
	 * @param url
	 *            Webserver-URL des Geraetes
	 * @throws Exception
	 */
	void openDeviceOnMacOSX(String url)
		throws Exception {
	}


	/**
	 * The dialog is shown on the event thread with no parent, and its text is the throwable's
	 * localized message.
	 */
	public void reportException(final Throwable t) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(null, t.getLocalizedMessage(),
						"FEHLER", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

}
