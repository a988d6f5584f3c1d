/*
 * A Swing window that finds devices on the network and runs a firmware update on the one the user
 * picks. Refresh starts a separate thread that calls app.discoverDevices and puts the result into
 * the device list. Clicking an entry fills the IP and MAC fields and can enable Update. Update
 * runs updateDevice in a SwingWorker, which builds an EthernetHandler and a ProtocolHandler over a
 * temporary update file, calls startUpdate and shows a dialog for its result code. As IReporter,
 * the frame takes progress and errors from other threads and posts every change to the progress
 * bar or to dialogs onto the event thread.
 */
package de.elvirix.vbus2lan.update.view;

import de.elvirix.device.DeviceInformation;
import de.elvirix.misc.TempFileHandler;
import de.elvirix.vbus2lan.DataHandler;
import de.elvirix.vbus2lan.EthernetHandler;
import de.elvirix.vbus2lan.IReporter;
import de.elvirix.vbus2lan.ProtocolHandler;
import de.elvirix.vbus2lan.UpdaterApp;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The main window of the update tool
 */
public class MainFrame extends javax.swing.JFrame implements IReporter {

    /** The main application */
    private UpdaterApp app;
    /** The runnable to discover devices */
    private Runnable discoverRunnable;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnRefresh;
    private javax.swing.JButton btnUpdate;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblDevice;
    private javax.swing.JLabel lblIPAdress;
    private javax.swing.JLabel lblMacAdress;
    /**
     * Holds DeviceInformation entries only; refreshDeviceListWL and discoverDevicesWL swap its
     * whole model rather than editing it.
     */
    private javax.swing.JList listDevices;
    /**
     * Shared by updateDevice, reportProgress and the worker's done(); all of them change it
     * through the event thread.
     */
    private javax.swing.JProgressBar pgrBar;
    private javax.swing.JTextField txtIP;
    private javax.swing.JTextField txtMAC;
    // End of variables declaration//GEN-END:variables

    public MainFrame(UpdaterApp app) {
        this.app = app;
        // initFrame sets the look and feel, so it must run before initComponents creates the
        // components, or they would keep the previous look.
        initFrame();
        initComponents();
        // Centred only now that pack in initComponents has given the frame its size.
        this.setLocationRelativeTo(null);
    }

    private void initFrame() {
        this.setTitle("RESOL VBus/LAN Firmware Update - " + ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/version").getString("version"));
        // Closing the window then does nothing by itself; MyWindowAdapter turns the close into
        // app.exitApp.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new MyWindowAdapter());

        this.setSystemLookAndFell();

    }

    /**
     * Any failure is only printed, and the look and feel already in effect stays.
     */
    private void setSystemLookAndFell() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        listDevices = new javax.swing.JList();
        btnRefresh = new javax.swing.JButton();
        btnUpdate = new javax.swing.JButton();
        lblDevice = new javax.swing.JLabel();
        lblIPAdress = new javax.swing.JLabel();
        lblMacAdress = new javax.swing.JLabel();
        txtIP = new javax.swing.JTextField();
        txtMAC = new javax.swing.JTextField();
        pgrBar = new javax.swing.JProgressBar();

        // Sets the same close operation as initFrame again, so the adapter stays the only close
        // path.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        listDevices.setBackground(new java.awt.Color(255, 255, 204));
        // Single selection keeps getSelectedValue, which updateDevice and the click handler use,
        // to one device.
        listDevices.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        listDevices.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                listDevicesMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(listDevices);

        ResourceBundle bundle = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/language");

        lblDevice.setText(bundle.getString("label.devices"));

        lblIPAdress.setText(bundle.getString("label.ipadress"));

        lblMacAdress.setText(bundle.getString("label.macadress"));

        txtIP.setBackground(new java.awt.Color(255, 255, 204));

        txtMAC.setBackground(new java.awt.Color(255, 255, 204));

        btnRefresh.setText(bundle.getString("button.refresh"));
        btnRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshActionPerformed(evt);
            }
        });

        btnUpdate.setText(bundle.getString("button.update"));
        // Starts disabled; only a list click that yields a non-empty IP and a non-empty MAC
        // enables it.
        btnUpdate.setEnabled(false);
        btnUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpdateActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // lblMacAdress sits in its own group and is placed only by gaps (346 horizontally, 207
        // above and 86 below), so it lines up beside txtMAC rather than flowing with the other
        // rows.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(lblMacAdress, -2, 95, -2).addContainerGap(346, Short.MAX_VALUE)).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(pgrBar, GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE).addComponent(lblDevice).addGroup(jPanel1Layout.createSequentialGroup().addComponent(lblIPAdress, -2, 89, -2).addGap(16, 16, 16).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(txtMAC, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE).addComponent(txtIP))).addGroup(jPanel1Layout.createSequentialGroup().addComponent(btnRefresh).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 276, Short.MAX_VALUE).addComponent(btnUpdate).addGap(13, 13, 13))).addContainerGap())));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addContainerGap(207, Short.MAX_VALUE).addComponent(lblMacAdress, -2, 21, -2).addGap(86, 86, 86)).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(lblDevice).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1, -2, 139, -2).addGap(12, 12, 12).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblIPAdress, -2, 20, -2).addGroup(jPanel1Layout.createSequentialGroup().addComponent(txtIP, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(txtMAC, -2, -1, -2))).addGap(18, 18, 18).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnRefresh).addComponent(btnUpdate)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(pgrBar, -2, -1, -2).addContainerGap(23, Short.MAX_VALUE))));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        // pack sizes the frame from these preferred sizes; as setResizable(false) is called, that
        // size stays.
        pack();
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Refresh List
	 * @param evt
	 */
    private void btnRefreshActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnRefreshActionPerformed
    {//GEN-HEADEREND:event_btnRefreshActionPerformed
        // Clicking Refresh runs discovery on a new thread each time; the button stays disabled
        // until that thread ends.
        refreshDevices();

    }//GEN-LAST:event_btnRefreshActionPerformed

    private void btnUpdateActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnUpdateActionPerformed
    {//GEN-HEADEREND:event_btnUpdateActionPerformed

        // Controls are locked for the whole update so that a second update or a rescan
        // cannot start meanwhile. They are locked here and unlocked in done(), both on the event
        // thread. updateDevice catches only IOException and its subclasses; done() shows any
        // other exception that ended the update.
        btnRefresh.setEnabled(false);
        btnUpdate.setEnabled(false);
        txtIP.setEditable(false);
        txtMAC.setEditable(false);
        listDevices.setEnabled(false);
        // The update runs off the event thread, so the window keeps painting and can show the
        // progress that reportProgress posts.
        SwingWorker worker = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
                updateDevice();
                // The return value is not read; get() in done() is called only to rethrow what
                // ended the update.
                return true;
            }

            @Override
            protected void done() {
                btnRefresh.setEnabled(true);
                // Update is enabled again without checking the fields, because the selection and
                // the fields were locked and could not change.
                btnUpdate.setEnabled(true);
                txtIP.setEditable(true);
                txtMAC.setEditable(true);
                listDevices.setEnabled(true);
                rootPane.validate();
                // get() wraps an exception thrown by doInBackground in an ExecutionException,
                // whose cause is shown below.
                try {
                    get();
                } catch (ExecutionException ex) {
                    // The bar stops running, as the update has ended.
                    pgrBar.setIndeterminate(false);
                    pgrBar.setString("");
                    reportException(ex.getCause());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        };
        worker.execute();
        // Prints the result of the IP check to the console. It runs right after execute, while the
        // update may still be running, and it does not decide whether the update runs.
        System.out.println("VALUE: " + validateIPAdress(txtIP.getText()));
    }//GEN-LAST:event_btnUpdateActionPerformed

	/**
	 * Handles the whole update from a device.
	 */
    private void updateDevice() {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/language");

            //create objects for communikation
            DeviceInformation temp = (DeviceInformation) listDevices.getSelectedValue();
            // The device comes from the list's selection at the time the worker runs. The list was
            // disabled before the worker was started.
            EthernetHandler ethHandler = new EthernetHandler(temp);
            // The FileNotFoundException and IOException caught at the end can come from this setup
            // or from the update itself; any other exception leaves the method and is shown by
            // done().
            ProtocolHandler handler = new ProtocolHandler(ethHandler, new DataHandler(TempFileHandler.createTempUpdateFile()));

            // While startUpdate runs, the bar shows the program text and runs without a value,
            // unless reportProgress sets other values meanwhile.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    pgrBar.setString(bundle.getString("txt.info.program"));
                    pgrBar.setIndeterminate(true);
                }
            });

            //start update
            int result = handler.startUpdate();
            // Resets the bar before the result dialog, whatever the outcome was.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    pgrBar.setIndeterminate(false);
                    pgrBar.setString("");
                }
            });

            //cleen up
            handler = null;
            ethHandler = null;
            System.gc();
            // The temporary update file is deleted only after startUpdate has returned and the
            // handler references are dropped.
            TempFileHandler.deletTempUpdateFile();

            //handle messages
            if (result == -1) {
                // The result of startUpdate picks the dialog: -1 sync error, -2 unlock error, -4
                // update error, 0 success. Any other value is only printed to the console.
                showMessage(bundle.getString("txt.error.sync"), bundle.getString("txt.error"), JOptionPane.ERROR_MESSAGE);
            } else if (result == -2) {
                showMessage(bundle.getString("txt.error.unlock"), bundle.getString("txt.error"), JOptionPane.ERROR_MESSAGE);
            } else if (result == -4) {
                showMessage(bundle.getString("txt.error.update"), bundle.getString("txt.error"), JOptionPane.ERROR_MESSAGE);
            } else if (result == 0) {
                showMessage(bundle.getString("txt.info.update"), bundle.getString("prgProgress.finished.Text"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                System.out.println("kein bekannter zustand");
            }


        } catch (FileNotFoundException ex) {
            // FileNotFoundException is an IOException, so it must be caught first to get its own
            // message.
            showMessage("Update File not available", "FEHLER", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            showMessage("Read/Write Error for Update File ", "FEHLER", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows a dialog over this frame. updateDevice runs on the worker thread, so the dialog is
     * posted to the event thread.
     */
    private void showMessage(final String message, final String title, final int messageType) {
        // rootPane as the parent centres the dialog over this frame. Messages posted this way
        // appear in the order they were posted.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(rootPane, message, title, messageType);
            }
        });
    }

    private void listDevicesMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_listDevicesMouseClicked
    {//GEN-HEADEREND:event_listDevicesMouseClicked
        // The handler is posted to run after the current event, and it reads the selection then. A
        // click into an empty list gives null and changes nothing.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                DeviceInformation temp = (DeviceInformation) listDevices.getSelectedValue();
                // nothing selected, e.g. click into an empty list
                if (temp == null) {
                    return;
                }
                txtIP.setText(temp.getInetAddressString());
                txtMAC.setText(temp.getMacAddressString());
                // Update becomes active only when both strings from the device are non-empty. The
                // fields keep their text if a later click gives null.
                btnUpdate.setEnabled(!txtIP.getText().isEmpty() && !txtMAC.getText().isEmpty());
            }
        });
    }//GEN-LAST:event_listDevicesMouseClicked

    private boolean validateIPAdress(String value) {
        boolean result = false;

        if (!value.startsWith("0") && value.matches("^((0|1[0-9]{0,2}|2[0-9]{0,1}|2[0-4][0-9]|25[0-5]|[3-9][0-9]{0,1})\\.){3}(0|1[0-9]{0,2}|2[0-9]{0,1}|2[0-4][0-9]|25[0-5]|[3-9][0-9]{0,1})$")) {
            result = true;
        }

        return result;
    }

    /**
     * Creates and starts a thread that scans the net work for devices
     */
    private void refreshDevices() {
        // The field must be assigned before refreshDeviceListWL runs, because that method starts a
        // thread on discoverRunnable. If discovery throws, the error is reported, and Refresh and
        // the list are enabled again so that the user can search once more.
        discoverRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Runs on the thread started in refreshDeviceListWL. A normal end re-enables
                    // the controls inside discoverDevicesWL itself.
                    discoverDevicesWL();
                } catch (Throwable t) {
                    t.printStackTrace();
                    // reportException posts its dialog itself, so it can be called from this
                    // thread.
                    reportException(t);
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            btnRefresh.setEnabled(true);
                            listDevices.setEnabled(true);
                        }
                    });
                }
            }
        };
        refreshDeviceListWL();
    }

    /**
     * Discovers all available devices
     */
    private void discoverDevicesWL() {
        // This runs on the discovery thread, not the event thread, so the new model is set on the
        // event thread. It replaces the old list contents in one step, and an empty result, or
        // none when discovery failed (UpdaterApp has reported why), leaves an empty list. The
        // Update button is not re-enabled here; only a later list click can enable it.
        btnRefresh.setEnabled(false);
        // A null result is treated like an empty one below.
        ArrayList<DeviceInformation> tempList = app.discoverDevices();
        // The model is filled off the event thread before any list shows it, so no list sees it
        // half filled.
        final DefaultListModel model = new DefaultListModel();
        if (tempList != null) {
            for (int i = 0; i < tempList.size(); i++) {
                model.addElement(tempList.get(i));
            }
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Replacing the model drops any selection, which is why Update is left disabled.
                listDevices.setModel(model);
                btnRefresh.setEnabled(true);
                listDevices.setEnabled(true);
            }
        });
    }

    private void refreshDeviceListWL() {
        // Update is disabled too, because the list entries and selection it relies on are about to
        // be cleared.
        listDevices.setEnabled(false);
        btnUpdate.setEnabled(false);
        btnRefresh.setEnabled(false);
        // An empty model clears the old entries while the search runs.
        listDevices.setModel(new DefaultListModel());
        // A new thread is started on each call; disabling Refresh first keeps the user from
        // starting a second search while one runs.
        new Thread(discoverRunnable).start();
    }

    @Override
    public void reportException(final Throwable t) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // With a null parent, the dialog is centred on the screen rather than over the
                // frame; the text is the throwable's localized message.
                JOptionPane.showMessageDialog(null, t.getLocalizedMessage(), "FEHLER", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    public void reportProgress(final String message, final int min, final int max, final int progress) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // A null message turns the text off, so the bar then shows only its fill.
                pgrBar.setStringPainted(message != null);
                pgrBar.setString(message);
                // Minimum is set before maximum and value, so the value is judged against the new
                // range. For example, min 0, max 100 and progress 40 fill 40 percent of the bar.
                pgrBar.setMinimum(min);
                pgrBar.setMaximum(max);
                pgrBar.setValue(progress);

            }
        });
    }

    /**
     * The frame's close operation does nothing, so this is the only reaction to the close button;
     * it hands shutdown to the app and does not dispose the frame itself.
     */
    private class MyWindowAdapter extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent we) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    app.exitApp();
                }
            });
        }
    }
}
