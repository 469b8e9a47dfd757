/*
 * Drives a program window through its program, sequence and options tables, editing cells by
 * parameter ID and column and checking stored values, tooltips and rendered text. The tests pin
 * down the editing rules: range checks, values reset when they break an order, model and mode
 * changes, barcodes unique to one program, the sequence format and the torque unit display.
 */
package gui;

import static gui.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditingTest {

	JFrame frame;
	JTable programs;
	JTable sequence;
	JTable options;

	@BeforeEach
	void open() {
		// Each test starts from a new window, so the expected values are the defaults.
		frame = newProgramWindow();
		programs = table(frame, ParameterTableModel.class);
		sequence = table(frame, SequenceTableModel.class);
		options = table(frame, OptionsTableModel.class);
	}

	@AfterEach
	void close() {
		closeAll();
	}

	/**
	 * Builds a mouse move two pixels inside the cell and asks the table for the tooltip it would
	 * show there.
	 */
	String toolTip(JTable table, int parameterID, int column) {
		return onEdt(() -> {
			Rectangle cell = table.getCellRect(row(table, parameterID), column, true);
			return table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false));
		});
	}

	/**
	 * Returns the text the cell's renderer shows, such as the decimals DecimalFormatRenderer
	 * picks.
	 */
	String shown(JTable table, int parameterID, int column) {
		return onEdt(() -> {
			int r = row(table, parameterID);
			return ((JLabel) table.prepareRenderer(table.getCellRenderer(r, column), r, column)).getText();
		});
	}

	@Test
	void programTableCellsTakeOnlyValuesInRange() {
		// The rejected edit leaves the default 50 in place.
		assertFalse(edit(programs, 74, 1, "150"));
		assertEquals(50, cell(programs, 74, 1));
		assertTrue(edit(programs, 74, 1, "70"));
		assertEquals(70, cell(programs, 74, 1));
		assertEquals("range: 0(MIN) to 100(MAX)", toolTip(programs, 74, 1));

		// A model change sets the speeds to the new model's maximum and its bounds.
		assertTrue(edit(programs, 72, 2, "NATO50"));
		assertEquals(800, cell(programs, 82, 2));
		assertEquals(800, cell(programs, 90, 2));
		assertEquals("range: 100 to 800", toolTip(programs, 82, 2));
		assertFalse(edit(programs, 82, 2, "900"));
		assertTrue(edit(programs, 82, 2, "500"));
		assertEquals(500, cell(programs, 82, 2));
		// Column 1 keeps 1200, so the model change touches only its own column.
		assertEquals(1200, cell(programs, 82, 1));

		assertTrue(edit(programs, 96, 3, "Left"));
		assertEquals("Left", cell(programs, 96, 3));
		assertTrue(edit(programs, 128, 3, "2 lines"));
		assertEquals("2 lines", cell(programs, 128, 3));
		assertFalse(edit(programs, 80, 3, "abc"));
		assertEquals("range: 0 to 10", toolTip(programs, 80, 3));
	}

	@Test
	void timesTorquesAndAnglesStayOrdered() {
		assertTrue(edit(programs, 88, 1, "2.0"));
		assertTrue(edit(programs, 86, 1, "3.0"));
		// 86 above 88's 2.0 is stored as 0.0; 88 below 86's 1.5 keeps its 2.0, and its range then
		// starts at 1.5.
		assertEquals(0.0, cell(programs, 86, 1));
		assertTrue(edit(programs, 86, 1, "1.5"));
		assertTrue(edit(programs, 88, 1, "1.0"));
		assertEquals(2.0, cell(programs, 88, 1));
		assertEquals("range: 1.5 to 99.9", toolTip(programs, 88, 1));
		assertTrue(edit(programs, 88, 1, "0"));
		// Zero on this parameter shows as Off rather than a number.
		assertEquals("Off", cell(programs, 88, 1));

		assertTrue(edit(programs, 112, 1, "12"));
		// 112 above 114's 10.0 is stored as 0.0; 114 below 112's 4.5 keeps 10.0.
		assertEquals(0.0, cell(programs, 112, 1));
		assertTrue(edit(programs, 112, 1, "4.5"));
		assertTrue(edit(programs, 114, 1, "4"));
		assertEquals(10.0, cell(programs, 114, 1));
		assertEquals("range: 0 to 10.0 Ncm", toolTip(programs, 112, 1));
		assertFalse(edit(programs, 114, 1, "600"));

		assertTrue(edit(programs, 150, 1, "Torque"));
		assertTrue(edit(programs, 156, 1, "500"));
		assertTrue(edit(programs, 154, 1, "600"));
		// The same order holds for 154 and 156 once the T&A mode is on: a too-high 154 becomes 0,
		// and a too-low 156 keeps 500.
		assertEquals(0, cell(programs, 154, 1));
		assertTrue(edit(programs, 154, 1, "100"));
		assertTrue(edit(programs, 156, 1, "50"));
		assertEquals(500, cell(programs, 156, 1));
		assertEquals("range: 0 to 500 \u00b0", toolTip(programs, 154, 1));
	}

	@Test
	void fastSpeedNeedsAFastSpeedTimeOfAtLeastPointThree() {
		// 76 can't be edited while 78 is Off; 0.25 is accepted by the editor but stored as Off.
		assertFalse(onEdt(() -> programs.editCellAt(row(programs, 76), 1)));
		assertTrue(edit(programs, 78, 1, "0.25"));
		assertEquals("Off", cell(programs, 78, 1));
		assertTrue(edit(programs, 82, 1, "600"));
		assertTrue(edit(programs, 78, 1, "0.3"));
		assertEquals(0.3, cell(programs, 78, 1));
		assertTrue(edit(programs, 76, 1, "500"));
		// 500 is accepted by the editor but leaves 1200, while 900 is stored.
		assertEquals(1200, cell(programs, 76, 1));
		assertTrue(edit(programs, 76, 1, "900"));
		assertEquals(900, cell(programs, 76, 1));
	}

	@Test
	void taModeChangeResetsItsAngles() {
		// In column 4 the mode is Off: 156 shows -----, 152 can't be edited, and each mode change
		// sets 154 and 156 anew.
		assertEquals("-----", cell(programs, 156, 4));
		assertFalse(onEdt(() -> programs.editCellAt(row(programs, 152), 4)));
		assertTrue(edit(programs, 150, 4, "Angle"));
		assertEquals("-----", cell(programs, 154, 4));
		assertEquals(180, cell(programs, 156, 4));
		assertEquals("not applicable to this T&A mode", toolTip(programs, 154, 4));
		assertTrue(edit(programs, 150, 4, "Torque"));
		assertEquals(0, cell(programs, 154, 4));
		assertEquals(9720, cell(programs, 156, 4));
		assertTrue(edit(programs, 150, 4, "Off"));
		assertEquals("-----", cell(programs, 156, 4));
	}

	@Test
	void aBarcodeOfAnotherProgramIsRefused() {
		assertTrue(edit(programs, 140, 1, "0012345"));
		assertEquals("0012345", cell(programs, 140, 1));
		// Seventeen digits exceed BarcodeVerifyer's limit of 16; program 1's barcode in column 2
		// is accepted by the editor but stored as empty.
		assertFalse(edit(programs, 140, 2, "12345678901234567"));
		assertTrue(edit(programs, 140, 2, "0012345"));
		assertEquals("", cell(programs, 140, 2));
		assertTrue(edit(programs, 140, 2, "99"));
		assertEquals("99", cell(programs, 140, 2));
	}

	@Test
	void sequenceTableRules() {
		assertTrue(edit(sequence, 20, 1, "18270"));
		// Trailing zeros are dropped; nine digits, a leading zero, program 9 and empty text are
		// refused.
		assertEquals("1827", cell(sequence, 20, 1));
		for (String refused : new String[] { "123456789", "0123", "19", "" })
			assertFalse(edit(sequence, 20, 1, refused), refused);

		// 38 can be edited only while 6 is On, and turning 6 Off sets 38 back to Off.
		assertFalse(onEdt(() -> sequence.editCellAt(row(sequence, 38), 1)));
		assertTrue(edit(sequence, 6, 1, "On"));
		assertTrue(edit(sequence, 38, 1, "On"));
		assertEquals("On", cell(sequence, 38, 1));
		assertTrue(edit(sequence, 6, 1, "Off"));
		assertEquals("Off", cell(sequence, 38, 1));

		assertTrue(edit(sequence, 40, 1, "On sequence"));
		assertTrue(edit(sequence, 40, 1, "On program"));
		// On program is stored as Off until a program column holds a barcode; once 46 holds 555,
		// On sequence is kept.
		assertEquals("Off", cell(sequence, 40, 1));
		assertTrue(edit(sequence, 46, 1, "555"));
		assertTrue(edit(sequence, 40, 1, "On sequence"));
		assertEquals("On sequence", cell(sequence, 40, 1));
		assertTrue(edit(programs, 140, 5, "77"));
		assertTrue(edit(sequence, 40, 1, "On program"));
		assertEquals("On program", cell(sequence, 40, 1));
	}

	@Test
	void optionsTableAndTorqueUnits() {
		// The password takes at most four digits.
		assertFalse(edit(options, 12, 1, "12345"));
		assertTrue(edit(options, 12, 1, "4321"));
		assertEquals(4321, cell(options, 12, 1));
		assertTrue(edit(options, 2, 1, "Deutsch"));
		assertEquals("Deutsch", cell(options, 2, 1));

		// The same cell renders 10.0 in Ncm and 1.00 in lbf.in, and 25.0 in ozf.in after 2.5 was
		// entered in lbf.in; only lbf.in and Kgf.cm show two decimals.
		assertEquals("10.0", shown(programs, 114, 1));
		assertTrue(edit(options, 18, 1, "lbf.in"));
		assertEquals("lbf.in", cell(options, 18, 1));
		assertEquals("1.00", shown(programs, 114, 1));
		assertTrue(edit(programs, 114, 1, "2.5"));
		assertEquals("2.50", shown(programs, 114, 1));
		assertTrue(edit(programs, 112, 1, "0.57"));
		assertEquals("0.57", shown(programs, 112, 1));
		// 60 is refused while the unit is lbf.in.
		assertFalse(edit(programs, 114, 1, "60"));
		assertTrue(edit(options, 18, 1, "ozf.in"));
		assertEquals("25.0", shown(programs, 114, 1));
	}
}
