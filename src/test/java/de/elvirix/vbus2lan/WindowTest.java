/*
 * Drives the updater window as UpdaterApp.runUpdater opens it, finding components by type and by
 * their bundle texts. Clicks go through SwingUtilities.invokeAndWait, so checks run after the
 * event thread has handled each action. Tests poll for the end of background work, such as Refresh
 * being enabled again or a dialog showing. Each test gets a fresh UpdaterApp, and closeWindow
 * disposes its window. The closing test runs main in a child JVM, so whatever the window does on
 * close stays in that process.
 */
package de.elvirix.vbus2lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.elvirix.misc.TempFileHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import standin.AdapterStandIn;

/** The update window as UpdaterMain opens it; needs a display (xvfb-run here). */
public class WindowTest {

	/* MouseEvent's class set-up takes the toolkit lock, which the X event thread holds while it waits for that set-up on a window's first mouse event: done before any window, the two cannot deadlock. */
	static {
		MouseEvent.getMouseModifiersText(0);
	}

	/**
	 * JUnit 4 builds one test instance per test method, so every test starts with its own
	 * UpdaterApp.
	 */
	UpdaterApp app = new UpdaterApp();

	@After
	public void closeWindow() {
		app.upView.dispose();
		// Removes the handler the refresh test installs, so exceptions from one test are not
		// collected in the next.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Depth-first through nested containers. A matching container is listed before the matches
	 * inside it.
	 */
	static <T extends Component> List<T> find(Container parent, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				result.add(type.cast(c));
			}
			if (c instanceof Container) {
				result.addAll(find((Container) c, type));
			}
		}
		return result;
	}

	static AbstractButton button(Container parent, String key) {
		// Takes the text from the language bundle for the default locale and returns the first
		// button showing it, or null if none does.
		String text = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/language").getString(key);
		for (AbstractButton button : find(parent, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	static List<String> texts(Container parent) {
		List<String> texts = new ArrayList<String>();
		// The field texts in component order. The refresh test expects exactly two fields: the IP
		// and the MAC.
		for (JTextField field : find(parent, JTextField.class)) {
			texts.add(field.getText());
		}
		return texts;
	}

	/** Clicks into the list and waits for the handler's later task on the event thread. */
	static void click(JList list) throws Exception {
		SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		// This empty task queues behind any task the click handler posted with invokeLater, so the
		// call returns after that task has run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Waits up to 10 s for a dialog, such as an error that the window shows. */
	static Window shownDialog() throws Exception {
		// 100 checks 100 ms apart make the 10 s limit. Null means no dialog showed in time.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					return window;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void windowShowsVersionAndBundleTexts() throws Exception {
		app.runUpdater();
		assertTrue(app.upView.isShowing());
		String version = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/version").getString("version");
		// The title ends with a dash and the version from the version bundle.
		assertTrue(app.upView.getTitle().endsWith(" - " + version));
		ResourceBundle bundle = ResourceBundle.getBundle("de/elvirix/vbus2lan/update/properties/lang/language");
		List<String> labels = new ArrayList<String>();
		for (JLabel label : find(app.upView.getContentPane(), JLabel.class)) {
			labels.add(label.getText());
		}
		for (String key : new String[] { "label.devices", "label.ipadress", "label.macadress" }) {
			assertTrue(key, labels.contains(bundle.getString(key)));
		}
		assertTrue(button(app.upView.getContentPane(), "button.refresh") != null);
		assertTrue(button(app.upView.getContentPane(), "button.update") != null);
	}

	@Test
	public void refreshListsTheAdapterAndSelectingItFillsIpAndMac() throws Exception {
		List<Throwable> errors = new ArrayList<Throwable>();
		// Collects exceptions thrown on any thread, the event thread included, so the test can
		// check that none occurred.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		app.runUpdater();
		Container pane = app.upView.getContentPane();
		JList list = find(pane, JList.class).get(0);
		AbstractButton refresh = button(pane, "button.refresh");
		AbstractButton update = button(pane, "button.update");

		// A click before any search must throw nothing, leave IP and MAC empty and keep Update
		// disabled.
		click(list);
		assertTrue(errors.isEmpty());
		assertEquals(List.of("", ""), texts(pane));
		assertFalse(update.isEnabled());

		AdapterStandIn standIn = new AdapterStandIn().start();
		try {
			SwingUtilities.invokeAndWait(refresh::doClick);
			// Refresh is disabled while the search runs. Polling up to 10 s until it is enabled
			// waits for discovery to end before AdapterStandIn is stopped.
			for (int i = 0; i < 100 && !refresh.isEnabled(); i++) {
				Thread.sleep(100);
			}
		} finally {
			standIn.stop();
		}
		assertEquals(1, list.getModel().getSize());
		// A listed device alone leaves Update disabled.
		assertFalse(update.isEnabled());

		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		// The selection is set first; the click then makes the window fill IP and MAC and enable
		// Update.
		click(list);
		assertTrue(texts(pane).containsAll(List.of("127.0.0.1", "02:00:00:00:00:01")));
		assertTrue(update.isEnabled());

		/* A ctrl-click takes the selection away and leaves Update enabled: that update fails, its error is shown and the controls come back. */
		SwingUtilities.invokeAndWait(() -> {
			list.clearSelection();
			update.doClick();
		});
		Window dialog = shownDialog();
		assertTrue(dialog != null && refresh.isEnabled());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	public void aFailedSearchShowsItsErrorAndRefreshComesBack() throws Exception {
		app.runUpdater();
		AbstractButton refresh = button(app.upView.getContentPane(), "button.refresh");
		/* "[" is no address: discovery throws before it sends anything. */
		System.setProperty("vbus2lan.broadcast", "[");
		try {
			SwingUtilities.invokeAndWait(refresh::doClick);
			Window dialog = shownDialog();
			// The dialog's first label carries the error text, which begins with the bad address.
			assertTrue(dialog != null && find(dialog, JLabel.class).get(0).getText().startsWith("["));
			for (int i = 0; i < 100 && !refresh.isEnabled(); i++) {
				Thread.sleep(100);
			}
			assertTrue(refresh.isEnabled());
			SwingUtilities.invokeAndWait(dialog::dispose);
		} finally {
			// Restores the loopback address the build sets, which the other tests rely on.
			System.setProperty("vbus2lan.broadcast", "127.0.0.1");
		}
	}

	/** Child JVM: opens the window with an extracted firmware file, then closes the window. */
	public static void main(String[] args) throws Exception {
		UpdaterApp app = new UpdaterApp();
		app.runUpdater();
		// The firmware file is extracted after the window opens, so the close must find and delete
		// it.
		TempFileHandler.createTempUpdateFile();
		// Closing is sent as a WINDOW_CLOSING event on the event thread, as the window's close
		// button would send it.
		SwingUtilities.invokeLater(() -> app.upView.dispatchEvent(new WindowEvent(app.upView, WindowEvent.WINDOW_CLOSING)));
		// Keeps main alive while the close is handled on the event thread.
		Thread.sleep(10000);
	}

	@Test
	public void closingTheWindowDeletesTheFirmwareFileAndExits() throws Exception {
		Path tmp = Files.createTempDirectory("close");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// java.io.tmpdir points the child at a fresh directory, so the check below sees only the
		// file that child created.
		Process child = new ProcessBuilder(java, "-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), WindowTest.class.getName())
				.redirectErrorStream(true).start();
		String output = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor());
		// The child's output must show both the file creation and the exit message.
		assertTrue(output, output.contains("File is created") && output.contains("Exit."));
		assertFalse(Files.exists(tmp.resolve("VBus2LANUpdateFile.hex")));
	}
}
