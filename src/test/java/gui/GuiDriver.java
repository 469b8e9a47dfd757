/*
 * Lets GUI tests drive Swing from the test thread. onEdt runs a read or edit on the event dispatch
 * thread and hands back its result. waitFor polls a condition through onEdt until TIMEOUT_MS. If
 * it times out, the failure lists the text of every showing option pane, so a test stuck behind an
 * unexpected dialog says what that dialog says. Steps that may open a modal dialog, click and
 * answer, are posted with invokeLater, which leaves the test thread free to poll for that dialog.
 * Lookups walk the component tree depth-first and return the first match. Table cells are
 * addressed by parameter ID through ParameterTableModel rows.
 */
package gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import program.ParametersLoader;

/**
 * Drives the program's windows the way a user does: clicks, answers dialogs and reads tables,
 * always on the event thread, and never waits on a modal dialog without a time limit.
 */
class GuiDriver {

	/**
	 * Limit for one waitFor call, in milliseconds.
	 */
	static final long TIMEOUT_MS = 30000;

	/**
	 * Runs the task in place when already on the event thread, because invokeAndWait from that
	 * thread throws. A checked exception from the task is wrapped on the event thread and wrapped
	 * again here, from invokeAndWait's InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> task) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			if (SwingUtilities.isEventDispatchThread())
				return task.call();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(task.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	/**
	 * The deadline is checked only after a false result, so a condition that turns true at the
	 * last poll still passes; fail ends the loop by throwing.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what + "; shown: " + onEdt(GuiDriver::shownMessages));
			sleep(50);
		}
	}

	/**
	 * Brackets each showing pane's message, so two dialogs give "[first][second]"; it returns an
	 * empty string when none is showing.
	 */
	static String shownMessages() {
		StringBuilder shown = new StringBuilder();
		for (Window w : Window.getWindows()) {
			JOptionPane pane = w.isShowing() && w instanceof JDialog ? find((JDialog) w, JOptionPane.class, p -> true) : null;
			if (pane != null)
				shown.append('[').append(pane.getMessage()).append(']');
		}
		return shown.toString();
	}

	/**
	 * Turns an interrupt into an unchecked exception, so the helpers that wait need no throws
	 * clause.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens a window with the default programs, as New program does. */
	static JFrame newProgramWindow() {
		onEdt(() -> {
			// Called on the event thread with the title suffix "new program"; mainFrame then waits
			// for the window to show.
			AppManager.refreshWithNewPrograms(ParametersLoader.loadDefaultProgramsForNATO(), "new program");
			return null;
		});
		return mainFrame();
	}

	/**
	 * When several showing frames match, the last one in getFrames order wins. That is why callers
	 * that replace a window wait first for the old one to become undisplayable.
	 */
	static JFrame mainFrame() {
		AtomicReference<JFrame> found = new AtomicReference<>();
		waitFor("the main window", () -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().startsWith("EDU EXPAND"))
					found.set((JFrame) f);
			return found.get() != null;
		});
		return found.get();
	}

	/**
	 * Checks each child before descending into it and returns null when nothing matches. It reads
	 * Swing state, so callers run it on the event thread, as button, table and waitFor conditions
	 * do.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T inner = find((Container) c, type, test);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		// Matches the exact text and returns null when there is no such button.
		return onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
	}

	static JTable table(JFrame frame, Class<? extends TableModel> modelClass) {
		// Compares the exact model class, so asking for ParameterTableModel does not return the
		// sequence or options table, whose models extend it.
		return onEdt(() -> find(frame, JTable.class, t -> t.getModel().getClass() == modelClass));
	}

	/** Presses and releases the mouse on the button, later on the event thread. */
	static void click(Component button) {
		// Press, release and click go straight to the component at (5,5) with button 1. They are
		// posted, so a modal dialog opened by the button blocks the event thread rather than the
		// test.
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false,
					MouseEvent.BUTTON1));
		});
	}

	/** Waits for a shown dialog holding a JOptionPane whose message contains the text. */
	static JOptionPane dialog(String text) {
		AtomicReference<JOptionPane> found = new AtomicReference<>();
		waitFor("a dialog saying '" + text + "'", () -> {
			for (Window w : Window.getWindows()) {
				// String.valueOf is used because a pane's message may be any object; when several
				// panes match, the last one found is kept.
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)) : null;
				if (pane != null)
					found.set(pane);
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Waits for the dialog and presses one of its buttons. */
	static void answer(String text, String buttonText) {
		JOptionPane pane = dialog(text);
		AbstractButton button = button(pane, buttonText);
		// Posted because the click closes a modal dialog whose caller then resumes on the event
		// thread; the wait confirms the dialog is gone.
		SwingUtilities.invokeLater(button::doClick);
		waitFor("the dialog to close", () -> !pane.isShowing());
	}

	/** Closes every window, so that no dialog outlives its test. */
	static void closeAll() {
		onEdt(() -> {
			// Disposes hidden windows as well as showing ones.
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	static Object cell(JTable table, int parameterID, int column) {
		return onEdt(() -> table.getValueAt(row(table, parameterID), column));
	}

	static int row(JTable table, int parameterID) {
		// The cast needs a ParameterTableModel or a subclass; a linear scan finds the row, and a
		// missing ID fails the test.
		ParameterTableModel model = (ParameterTableModel) table.getModel();
		for (int r = 0; r < model.getRowCount(); r++)
			if (model.getParameterIDAtRow(r) == parameterID)
				return r;
		throw new AssertionError("no row for parameter " + parameterID);
	}

	/**
	 * Edits the cell with the editor the table picks and presses Enter: returns whether the
	 * editor took the text.
	 */
	static boolean edit(JTable table, int parameterID, int column, String text) {
		return onEdt(() -> {
			int r = row(table, parameterID);
			// editCellAt returns false for a cell that cannot be edited.
			if (!table.editCellAt(r, column))
				return false;
			Component editor = table.getEditorComponent();
			if (editor instanceof JComboBox) {
				JComboBox<?> box = (JComboBox<?>) editor;
				// When no item's text matches, the selection stays as it was, and the old value is
				// committed.
				for (int i = 0; i < box.getItemCount(); i++)
					if (box.getItemAt(i).toString().equals(text))
						box.setSelectedIndex(i);
			} else
				((JTextField) editor).setText(text);
			// An editor that already ended editing, as after a combo box selection, counts as
			// success; a refused value is cancelled so the table is not left in edit mode.
			boolean stopped = !table.isEditing() || table.getCellEditor().stopCellEditing();
			if (!stopped)
				table.getCellEditor().cancelCellEditing();
			return stopped;
		});
	}
}
