/*
 * Follows a download or upload worker: progress events move the bar, and the first outcome event
 * closes the dialog and shows one message box. The finished flag drops every later event, so a
 * worker that fires cancelled and then done shows only the first. The action text, Upload to or
 * Download from, starts each message.
 */
package gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * Shows the progress of a ProgramUploader and, once it ends, closes and tells the outcome. Only
 * the first outcome is shown.
 */
public class UploaderProgress extends ProgressMonitor implements PropertyChangeListener {

	private final Component parent;
	private final String portName;
	private final String action;
	private boolean finished = false;

	public UploaderProgress(Component parent, Object message, String note, int min, int max, String portName) {
		this(parent, message, note, min, max, portName, "Upload to");
	}

	protected UploaderProgress(Component parent, Object message, String note, int min, int max, String portName, String action) {
		super(parent, message, note, min, max);
		this.parent = parent;
		this.portName = portName;
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (finished)
			return;
		String failed = action + " port " + portName + " failed";
		switch (evt.getPropertyName()) {
		case "progress":
			setProgress((Integer) evt.getNewValue());
			break;
		case "done":
			Exception error;
			try {
				// The result is null on success or the exception doInBackground caught; get()
				// itself throwing is reported as a failure too.
				error = (Exception) ((SwingWorker<?, ?>) evt.getSource()).get();
			} catch (InterruptedException | ExecutionException e) {
				error = e;
			}
			if (error == null)
				finish(action + " port " + portName + " completed.", JOptionPane.INFORMATION_MESSAGE);
			else
				finish(failed + ":\n" + error.getMessage(), JOptionPane.ERROR_MESSAGE);
			break;
		case "no response":
			finish("No response from the EDU control unit on port " + portName
				+ ".\nMake sure EDU control unit is connected, switched on and displaying 'ready' on the main menu.", JOptionPane.ERROR_MESSAGE);
			break;
		case "illegal TA upload":
			finish(failed + ": the unit takes no T&A modes.\nSet every T&A mode Off, then upload again.", JOptionPane.ERROR_MESSAGE);
			break;
		case "illegal version upload":
			finish(failed + ": incompatible control unit.\nPlease only use NATO control units v2.00 and above.", JOptionPane.ERROR_MESSAGE);
			break;
		case "other error":
			finish(failed + ": the unit did not answer as expected.", JOptionPane.ERROR_MESSAGE);
			break;
		case "cancelled":
			finish(action + " port " + portName + " cancelled.", JOptionPane.WARNING_MESSAGE);
			break;
		default:
			break;
		}
	}

	private void finish(String message, int messageType) {
		// Set before the modal dialog opens, so events that arrive while it is open are dropped.
		finished = true;
		close();
		// The title follows the message type: Error or Warning, otherwise Message for the
		// information case.
		String title = switch (messageType) {
		case JOptionPane.ERROR_MESSAGE -> "Error";
		case JOptionPane.WARNING_MESSAGE -> "Warning";
		default -> "Message";
		};
		JOptionPane.showMessageDialog(parent, message, title, messageType);
	}
}
