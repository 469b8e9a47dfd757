/*
 * Tests the serial jobs (port scan, choice of port, upload, download, their failures, and the
 * terminal) against EduUnitStandIn processes answering on pseudo-terminal links. Each unit lives
 * in a try-with-resources, so its link is gone before the next unit starts. That lets a test reuse
 * one link name for several units, or end with no unit on it. AppManager's static fields,
 * portsWithEdu, the port name and msBetweenWrites, are read directly and carry the scan's result
 * into later uploads and downloads within a test.
 */
package gui;

import static gui.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import program.ParametersLoader;
import program.Program;

class SerialJobsTest {

	/**
	 * A model line that scans as fully compatible; it is used wherever a test needs a working
	 * unit.
	 */
	static final String TA_MODEL = "EDU 2AE/TOP/TA/NATO 2.05";

	@AfterEach
	void close() {
		closeAll();
	}

	/** Presses Scan ports and answers the message that contains the text. */
	static void scan(JFrame frame, String message) {
		// Scan reports its result in a message dialog whose text must contain the given message.
		click(button(frame, "Scan ports"));
		answer(message, "OK");
	}

	static Object connection(JFrame frame, int row) {
		// Column 1 of the connection table holds the port in row 0, the model in row 1 and the
		// serial in row 2, as scanPortsFindsTheUnit asserts.
		return onEdt(() -> table(frame, ConnectionTableModel.class).getValueAt(row, 1));
	}

	/** Everything the three settings tables show. */
	static List<Object> tables(JFrame frame) {
		// Collects columns 1 onward of every row of the three tables as strings, so comparing two
		// snapshots checks every setting at once.
		return onEdt(() -> {
			List<Object> cells = new ArrayList<>();
			for (Class<? extends ParameterTableModel> type : List.of(ParameterTableModel.class, SequenceTableModel.class, OptionsTableModel.class)) {
				JTable table = table(frame, type);
				for (int r = 0; r < table.getRowCount(); r++)
					for (int c = 1; c < table.getColumnCount(); c++)
						cells.add(table.getValueAt(r, c).toString());
			}
			return cells;
		});
	}

	static void upload(JFrame frame, String outcome) {
		click(button(frame, "Upload to unit"));
		// A warning containing "Do not disconnect" comes before any outcome, so it is answered
		// first.
		answer("Do not disconnect", "OK");
		answer(outcome, "OK");
	}

	static JFrame loadFromUnit(JFrame frame, String outcome) {
		// Returns whichever main window shows afterwards: the same frame when the download fails,
		// a new one when it succeeds.
		click(button(frame, "Load from unit"));
		answer("Unsaved changes", "Yes");
		answer(outcome, "OK");
		return mainFrame();
	}

	@Test
	void scanPortsFindsTheUnit() throws Exception {
		try (EduUnitStandIn unit = new EduUnitStandIn("/dev/ttyEDU.scan", TA_MODEL)) {
			JFrame frame = newProgramWindow();
			scan(frame, "Detected " + TA_MODEL + "\non port /dev/ttyEDU.scan");
			assertEquals("/dev/ttyEDU.scan", connection(frame, 0));
			assertEquals(TA_MODEL, connection(frame, 1));
			// The serial starts with "SN", the form the unit sends after its model line.
			assertTrue(connection(frame, 2).toString().startsWith("SN"));
			// Open terminal is hidden at first start, as StartTest checks, and appears once a unit
			// is detected.
			assertTrue(onEdt(() -> button(frame, "Open terminal").isShowing()));
		}
	}

	@Test
	void scanPortsWarnsOfMissingAndUnfitUnits() throws Exception {
		JFrame frame = newProgramWindow();
		// A bare pseudo-terminal pair gives a port where nothing answers.
		try (EduUnitStandIn silent = new EduUnitStandIn("/dev/ttyEDUsilent", null)) {
			scan(frame, "Failed to detect EDU unit");
		}
		// This model line lacks the "/NATO" part and is reported as incompatible.
		try (EduUnitStandIn other = new EduUnitStandIn("/dev/ttyEDUother", "EDU 2AE/TOP/TA 2.05")) {
			scan(frame, "Incompatible control unit: EDU 2AE/TOP/TA 2.05");
		}
		JTable programs = table(frame, ParameterTableModel.class);
		// The edit comes before the listener, so only changes made by the scan are recorded.
		// Scanning a unit without "TA" then rewrites that cell to "Off" and shows "-----" at 156.
		assertTrue(edit(programs, 150, 2, "Angle"));
		List<TableModelEvent> events = new ArrayList<>();
		onEdt(() -> {
			programs.getModel().addTableModelListener(events::add);
			return null;
		});
		try (EduUnitStandIn noTa = new EduUnitStandIn("/dev/ttyEDUnota", "EDU 2AE/TOP/NATO 2.05")) {
			scan(frame, "Detected EDU 2AE/TOP/NATO 2.05");
			assertFalse(onEdt(events::isEmpty));
			assertEquals("Off", cell(programs, 150, 2));
			assertEquals("-----", cell(programs, 156, 2));
		}
	}

	@Test
	void choosePortPicksTheUnitInUse() throws Exception {
		// The two units get different serials because each serial is derived from its device name.
		try (EduUnitStandIn a = new EduUnitStandIn("/dev/ttyEDUa", TA_MODEL);
			EduUnitStandIn b = new EduUnitStandIn("/dev/ttyEDUb", "EDU 2AE/TOP/TA/NATO 2.00")) {
			JFrame frame = newProgramWindow();
			scan(frame, "More than one unit is connected");
			assertEquals(2, AppManager.portsWithEdu.size());
			String firstSerial = connection(frame, 2).toString();
			// Which port the scan shows first is not fixed, so the test picks whichever one is not
			// shown.
			String other = connection(frame, 0).equals("/dev/ttyEDUa") ? "/dev/ttyEDUb" : "/dev/ttyEDUa";
			JTable connections = table(frame, ConnectionTableModel.class);
			JComboBox<?> ports = onEdt(() -> {
				connections.editCellAt(0, 1);
				return (JComboBox<?>) connections.getEditorComponent();
			});
			// Both ports are offered; their order is not checked.
			assertEquals(Set.of("/dev/ttyEDUa", "/dev/ttyEDUb"), onEdt(() -> Set.of(ports.getItemAt(0), ports.getItemAt(1))));
			onEdt(() -> {
				// Selecting the other port in the editor switches the model, serial and
				// AppManager's port, and the upload then goes to that port.
				ports.setSelectedItem(other);
				return null;
			});
			assertEquals(other.endsWith("b") ? "EDU 2AE/TOP/TA/NATO 2.00" : TA_MODEL, connection(frame, 1));
			assertNotEquals(firstSerial, connection(frame, 2));
			assertEquals(other, AppManager.getPortName());
			upload(frame, "Upload to port " + other + " completed.");
		}
	}

	@Test
	void uploadThenLoadFromUnitBringsTheSettingsBack() throws Exception {
		try (EduUnitStandIn unit = new EduUnitStandIn("/dev/ttyEDUload", TA_MODEL)) {
			JFrame frame = newProgramWindow();
			scan(frame, "Detected");
			// The unit has stored nothing yet, so it answers read with only "end"; the download
			// fails and the frame stays.
			JFrame empty = loadFromUnit(frame, "Download from port /dev/ttyEDUload failed");
			assertSame(frame, empty);
			// Uploads program 3 of the defaults straight through ProgramUploader, so the unit
			// holds something before the button upload. The progress window is built on the event
			// thread.
			UploaderProgress progress = onEdt(() -> new UploaderProgress(frame, "Uploading...", "", 0, 100, "/dev/ttyEDUload"));
			Program[] one = { ParametersLoader.loadDefaultProgramsForNATO()[3] };
			new ProgramUploader("/dev/ttyEDUload", one, AppManager.msBetweenWrites, true, progress).execute();
			answer("Upload to port /dev/ttyEDUload completed.", "OK");

			JTable programs = table(frame, ParameterTableModel.class);
			assertTrue(edit(programs, 74, 2, "77"));
			assertTrue(edit(programs, 72, 3, "NATO50"));
			assertTrue(edit(programs, 150, 8, "Torque/lever"));
			assertTrue(edit(table(frame, SequenceTableModel.class), 20, 1, "2468"));
			assertTrue(edit(table(frame, OptionsTableModel.class), 36, 1, "EXT"));
			// Snapshot taken before the upload, to compare with what comes back from the unit.
			List<Object> uploaded = tables(frame);
			upload(frame, "Upload to port /dev/ttyEDUload completed.");

			click(button(frame, "New program"));
			answer("Unsaved changes", "Yes");
			waitFor("the new program window", () -> !frame.isDisplayable());
			JFrame fresh = mainFrame();
			// The new window must differ from the snapshot, so the later equality can only come
			// from the download.
			assertNotEquals(uploaded, tables(fresh));
			JFrame loaded = loadFromUnit(fresh, "Download from port /dev/ttyEDUload completed.");
			waitFor("the loaded window", () -> !fresh.isDisplayable());
			assertEquals(uploaded, tables(mainFrame()));
			// After a download the title ends with the unit's model line instead of a file name.
			assertEquals("EDU EXPAND v1.0.5 NT - " + TA_MODEL, mainFrame().getTitle());
			assertNotSame(fresh, loaded);
		}
	}

	@Test
	void uploadAndLoadFailuresAreReported() throws Exception {
		JFrame frame = newProgramWindow();
		try (EduUnitStandIn noTa = new EduUnitStandIn("/dev/ttyEDUfail", "EDU 2AE/TOP/NATO 2.05")) {
			scan(frame, "Detected");
			// A "Torque" mode sent to a unit without "TA" is refused; the next edit sets it back
			// to "Off" so the following upload gets to its progress window.
			assertTrue(edit(table(frame, ParameterTableModel.class), 150, 1, "Torque"));
			upload(frame, "the unit takes no T&A modes");
			assertTrue(edit(table(frame, ParameterTableModel.class), 150, 1, "Off"));

			click(button(frame, "Upload to unit"));
			answer("Do not disconnect", "OK");
			AtomicReference<JDialog> progress = new AtomicReference<>();
			// The progress window is told apart as a showing dialog with a Cancel button; button
			// runs in place, because the condition is already on the event thread.
			waitFor("the progress monitor", () -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && button((JDialog) w, "Cancel") != null)
						progress.set((JDialog) w);
				return progress.get() != null;
			});
			SwingUtilities.invokeLater(button(progress.get(), "Cancel")::doClick);
			answer("Upload to port /dev/ttyEDUfail cancelled.", "OK");
		}
		// Same link, older version: the upload is refused as incompatible.
		try (EduUnitStandIn old = new EduUnitStandIn("/dev/ttyEDUfail", "EDU 2AE/TOP/TA/NATO 1.05")) {
			upload(frame, "incompatible control unit");
		}
		// Taken before the failing loads, to show that they leave the tables as they were.
		List<Object> before = tables(frame);
		try (EduUnitStandIn silent = new EduUnitStandIn("/dev/ttyEDUfail", null)) {
			upload(frame, "No response from the EDU control unit on port /dev/ttyEDUfail");
			loadFromUnit(frame, "No response from the EDU control unit on port /dev/ttyEDUfail");
		}
		// With no unit left on the link, the load reports "failed" instead of "No response".
		loadFromUnit(frame, "Download from port /dev/ttyEDUfail failed");
		UploaderProgress progress = onEdt(() -> new UploaderProgress(frame, "Uploading...", "", 0, 100, "/dev/ttyEDUfail"));
		// Run on the test thread with no programs; it returns null and still shows the no-response
		// message.
		assertNull(new ProgramUploader("/dev/ttyEDUfail", new Program[0], AppManager.msBetweenWrites, true, progress).doInBackground());
		answer("No response from the EDU control unit on port /dev/ttyEDUfail", "OK");
		assertEquals(before, tables(frame));
		assertEquals("EDU EXPAND v1.0.5 NT - new program", frame.getTitle());
	}

	@Test
	void terminalShowsAndSavesTheSerialPrint(@TempDir Path dir) throws Exception {
		try (EduUnitStandIn unit = new EduUnitStandIn("/dev/ttyEDUterm", TA_MODEL)) {
			JFrame frame = newProgramWindow();
			scan(frame, "Detected");
			click(button(frame, "Open terminal"));
			AtomicReference<JDialog> terminal = new AtomicReference<>();
			waitFor("the terminal", () -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && "EDU EXPAND Terminal".equals(((JDialog) w).getTitle()))
						terminal.set((JDialog) w);
				return terminal.get() != null;
			});
			JTextArea console = onEdt(() -> find(terminal.get(), JTextArea.class, t -> true));
			GuiDriver.sleep(1000);
			// The unit sends each typed line to the port ending in \r\n, which is the text the
			// console must show.
			unit.type("P1 OK 12.5 Ncm");
			unit.type("P2 NOK 3.1 Ncm");
			waitFor("the serial print", () -> console.getText().contains("P1 OK 12.5 Ncm\r\nP2 NOK 3.1 Ncm\r\n"));

			click(button(terminal.get(), "Save"));
			// The log is saved as log.txt from the name "log", so ".txt" is added.
			FileJobsTest.choose(dir.resolve("log").toFile());
			Path log = dir.resolve("log.txt");
			waitFor("the saved log", () -> Files.exists(log));
			assertEquals("P1 OK 12.5 Ncm\r\nP2 NOK 3.1 Ncm\r\n", Files.readString(log));

			// After the terminal closes, an upload on the same port must still complete.
			SwingUtilities.invokeLater(() -> terminal.get().dispatchEvent(new WindowEvent(terminal.get(), WindowEvent.WINDOW_CLOSING)));
			GuiDriver.sleep(1000);
			upload(frame, "Upload to port /dev/ttyEDUterm completed.");
		}
	}
}
