/*
 * Drives the main window's file jobs through GuiDriver: saving the settings to a file and loading
 * them back, refusing a file that holds no settings, the Help dialog, and the prompt before
 * closing. Each test opens its own window with newProgramWindow, and the AfterEach disposes every
 * window so a dialog left open by a failing test cannot catch the next test's clicks. The choose
 * helper finds the file chooser inside any showing JDialog and approves or cancels it.
 * SerialJobsTest reuses choose for the terminal log.
 */
package gui;

import static gui.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileJobsTest {

	/**
	 * JUnit gives each test a fresh directory, so files saved by one test are not there for
	 * another.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void close() {
		closeAll();
	}

	/** Waits for the open file chooser and picks the file, or cancels it when file is null. */
	static void choose(File file) {
		AtomicReference<JFileChooser> found = new AtomicReference<>();
		// The chooser opens only after the posted click runs on the event thread, so this polls
		// for it; the condition runs on the event thread through waitFor.
		waitFor("a file chooser", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					found.set(find((JDialog) w, JFileChooser.class, c -> true));
			return found.get() != null;
		});
		// Posted rather than awaited, so the test thread goes straight on to poll for the chooser
		// closing; a null file cancels instead of approving.
		SwingUtilities.invokeLater(() -> {
			if (file == null) {
				found.get().cancelSelection();
			} else {
				found.get().setSelectedFile(file);
				found.get().approveSelection();
			}
		});
		// Waiting for the chooser to close keeps a later choose from finding this same chooser
		// again.
		waitFor("the file chooser to close", () -> !found.get().isShowing());
	}

	@Test
	void saveAndLoadASettingsFile() throws Exception {
		JFrame frame = newProgramWindow();
		// The edit helper returns false when the editor refuses the text, so these asserts catch
		// an edit that did not happen.
		assertTrue(edit(table(frame, ParameterTableModel.class), 74, 3, "65"));
		assertTrue(edit(table(frame, SequenceTableModel.class), 20, 1, "3142"));
		assertTrue(edit(table(frame, OptionsTableModel.class), 18, 1, "Kgf.cm"));

		click(button(frame, "Save to file"));
		// The name is given without an extension; the file expected next is SET07.kol, so the
		// program adds ".kol".
		choose(dir.resolve("SET07").toFile());
		Path saved = dir.resolve("SET07.kol");
		waitFor("the saved file", () -> Files.exists(saved) && frame.getTitle().endsWith(" - SET07"));
		List<String> lines = Files.readAllLines(saved);
		// Lines read program,parameter,value: "3,74,65" is the edit to column 3, and "0,18,2"
		// shows the options stored under program 0 as a number where the table shows Kgf.cm.
		assertEquals(328, lines.size());
		assertTrue(lines.contains("3,74,65"));
		assertTrue(lines.contains("0,18,2"));

		click(button(frame, "New program"));
		// Because of the edits, New program asks first; answering Yes replaces the window, and the
		// parameter is back at its default of 50.
		answer("Unsaved changes", "Yes");
		JFrame fresh = mainFrame();
		waitFor("the new window", () -> !frame.isDisplayable());
		assertEquals(50, cell(table(fresh, ParameterTableModel.class), 74, 3));

		click(button(fresh, "Load from file"));
		choose(saved.toFile());
		waitFor("the loaded window", () -> !fresh.isDisplayable());
		JFrame loaded = mainFrame();
		// After loading, the title carries the file name with its extension, unlike the " - SET07"
		// shown after saving.
		assertEquals("EDU EXPAND v1.0.5 NT - SET07.kol", loaded.getTitle());
		assertEquals(65, cell(table(loaded, ParameterTableModel.class), 74, 3));
		assertEquals("3142", cell(table(loaded, SequenceTableModel.class), 20, 1));
		assertEquals("Kgf.cm", cell(table(loaded, OptionsTableModel.class), 18, 1));
	}

	@Test
	void aFileThatIsNoSettingsFileIsRefused() throws Exception {
		JFrame frame = newProgramWindow();
		// The first line looks like a settings line and the second does not; the program reports
		// "Invalid file." and opens the chooser again, which choose(null) cancels.
		Path notes = Files.writeString(dir.resolve("notes.kol"), "0,2,0\r\nhello\r\n");
		click(button(frame, "Load from file"));
		choose(notes.toFile());
		answer("Invalid file.", "OK");
		choose(null);
		assertTrue(onEdt(frame::isDisplayable));
		assertEquals("EDU EXPAND v1.0.5 NT - new program", frame.getTitle());
	}

	@Test
	void helpShowsTheGuideAndClosingAsksFirst() {
		JFrame frame = newProgramWindow();
		click(button(frame, "Help"));
		answer("Quick guide", "OK");

		// The WINDOW_CLOSING event is posted as a window manager would send it; answering No must
		// leave the frame showing.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		answer("Exit?", "No");
		assertTrue(onEdt(frame::isShowing));
	}
}
