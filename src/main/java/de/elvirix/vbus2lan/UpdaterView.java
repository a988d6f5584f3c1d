/*
 * Provides a window that hosts UpdaterViewContent and passes error and progress reports on to it.
 * Closing the window does not dispose it; instead the window listener queues app.exitApp on the
 * event thread. The system look and feel is applied before the content panel is built, and if that
 * fails the exception is printed and the default look stays.
 */
package de.elvirix.vbus2lan;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Applications main view
 */
public class UpdaterView extends JFrame implements IReporter {

	private static final long serialVersionUID = 6729681796649122986L;

	UpdaterViewContent pnlContent;
	UpdaterApp app;

	public UpdaterView(UpdaterApp app) {
		this.app = app;
		setTitle("RESOL VBus/LAN Firmware Update");
		setSize(320, 240);
		setLocationRelativeTo(null);
		// The close button does nothing by itself, so leaving always goes through exitApp and its
		// temp-file cleanup.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new MyWindowAdapter());
		// This is set before the panel is created so that the panel's components pick up this look
		// and feel.
		String cn = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(cn);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		
		setLayout(new BorderLayout(4, 4));
		
		// Constructing the panel starts a device discovery straight away.
		pnlContent = new UpdaterViewContent(app);
		add(pnlContent, BorderLayout.CENTER);

	}

	@Override
	public void reportException(Throwable t) {
		pnlContent.reportException(t);
	}

	@Override
	public void reportProgress(String message, int min, int max, int progress) {
		pnlContent.reportProgress(message, min, max, progress);
	}
	
    private class MyWindowAdapter extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					app.exitApp();
				}
			});
		}
	}

}
