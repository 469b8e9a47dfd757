/*
 * Checks the program's start through AppManager.main: which buttons the first window shows, the
 * debug start's prompt for the delay between writes, and the defaults that New program fills in.
 * Each test calls main again, and the AfterEach disposes every window, so mainFrame finds only the
 * window of the current start. Static AppManager fields outlive a test, so the debug test resets
 * isDebug itself.
 */
package gui;

import static gui.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The first run: these tests need a fresh program, so they share one and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	@AfterEach
	void close() {
		closeAll();
	}

	@Test
	@Order(1)
	void startShowsOnlyTheFirstRunButtons() {
		// The first window has no title suffix, and its settings table stays hidden until a
		// program exists.
		AppManager.main(new String[0]);
		JFrame frame = mainFrame();
		assertEquals("EDU EXPAND v1.0.5 NT", frame.getTitle());
		for (String shown : new String[] { "New program", "Load from file", "Load from unit", "Scan ports", "Help" })
			assertTrue(onEdt(() -> button(frame, shown).isShowing()), shown);
		for (String hidden : new String[] { "Upload to unit", "Save to file", "Open terminal" })
			assertFalse(onEdt(() -> button(frame, hidden).isShowing()), hidden);
		assertFalse(onEdt(() -> table(frame, ParameterTableModel.class).isShowing()));
	}

	@Test
	@Order(2)
	void debugStartAsksForTheDelayBetweenWrites() {
		AppManager.main(new String[] { "debug" });
		JOptionPane pane = dialog("Tempo di attesa");
		// The text and the OK press run in one event-thread task; the value typed becomes
		// msBetweenWrites.
		SwingUtilities.invokeLater(() -> {
			find(pane, JTextField.class, f -> true).setText("40");
			button(pane, "OK").doClick();
		});
		mainFrame();
		assertEquals(40, AppManager.msBetweenWrites);
		// isDebug is static and stays set for later starts in this JVM unless reset here.
		AppManager.isDebug = false;
	}

	@Test
	@Order(3)
	void newProgramShowsTheDefaults() {
		AppManager.main(new String[0]);
		JFrame first = mainFrame();
		click(button(first, "New program"));
		waitFor("the new program window", () -> !first.isDisplayable());
		JFrame frame = mainFrame();
		assertEquals("EDU EXPAND v1.0.5 NT - new program", frame.getTitle());

		JTable programs = table(frame, ParameterTableModel.class);
		// Column 0 plus one column for each of programs 1 to 8, which the loop below checks one by
		// one.
		assertEquals(9, programs.getColumnCount());
		for (int column = 1; column <= 8; column++) {
			assertEquals("NATO15", cell(programs, 72, column).toString());
			assertEquals("Off", cell(programs, 78, column));
			assertEquals(0.5, cell(programs, 80, column));
			assertEquals(1200, cell(programs, 82, column));
			assertEquals("MAX", cell(programs, 98, column));
			assertEquals("Right", cell(programs, 96, column));
			assertEquals("-----", cell(programs, 154, column));
		}
		JTable sequence = table(frame, SequenceTableModel.class);
		assertEquals("Off", cell(sequence, 6, 1));
		// Sequence parameter 20 is empty by default; FileJobsTest sets it to "3142".
		assertEquals("", cell(sequence, 20, 1));
		assertEquals("Off", cell(sequence, 40, 1));
		JTable options = table(frame, OptionsTableModel.class);
		assertEquals("English", cell(options, 2, 1));
		assertEquals("Ncm", cell(options, 18, 1));
		assertEquals("INT", cell(options, 36, 1));
		// After New program, Upload to unit and the table become visible.
		assertTrue(onEdt(() -> button(frame, "Upload to unit").isShowing() && programs.isShowing()));
	}
}
