/*
 * Reads the unit's settings on a background thread: it opens the port, sends start and checks that
 * the reply begins with EDU, sends read, then collects text until it ends with the end marker or
 * the line goes quiet, and parses it into the nine programs. A failure sets a flag and cancels the
 * worker. done() turns the flags into named property events for the progress monitor registered in
 * the constructor. A parsed download replaces the window, titled with the reply's first line.
 */
package gui;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.ParametersLoader;
import program.Program;
import program.ProgramFileMgr;
import program.SerialConnectionMgr;

/**
 * Reads all settings from the unit in the background and, on success, shows them in a new
 * window. Fires the same events as ProgramUploader.
 */
public class ProgramDownloader extends SwingWorker<Exception, Void> {

	private static final Logger logger = LogManager.getLogger();

	private static final String START = "start\r\n";
	private static final String READ = "read\r\n";
	private static final String END = "end\r\n";

	private final String serialPortName;
	private final DownloaderProgress progressMonitor;
	private boolean noResponse = false;
	private boolean invalidAnswer = false;
	private Program[] programs;
	private String modelName;

	public ProgramDownloader(String serialPortName, DownloaderProgress progressMonitor) {
		this.serialPortName = serialPortName;
		this.progressMonitor = progressMonitor;
		addPropertyChangeListener(progressMonitor);
	}

	@Override
	protected Exception doInBackground() {
		try (SerialConnectionMgr connection = new SerialConnectionMgr(serialPortName)) {
			setProgress(0);
			setProgress(1);
			Thread.sleep(AppManager.msAfterOpenPort);
			connection.writeString(START);
			// Waits msAfterStart plus 300 ms, 800 ms with the defaults, before the one read of the
			// reply.
			Thread.sleep(AppManager.msAfterStart + 300);
			String alive = connection.readString();
			if (!alive.startsWith("EDU")) {
				logger.error("No valid response from EDU, cancelling download.");
				noResponse = true;
				// cancel(false) sends done() into its cancelled branch, where the noResponse flag
				// picks the message.
				cancel(false);
				return null;
			}
			modelName = alive.split("\r\n")[0];
			connection.writeString(READ);

			// The unit sends its lines, then "end". Progress counts them against the number of
			// lines of the default programs.
			int expectedLines = 0;
			for (Program p : ParametersLoader.loadDefaultProgramsForNATO())
				expectedLines += p.size();
			StringBuilder answer = new StringBuilder();
			long lines = 0;
			long lastReceived = System.currentTimeMillis();
			while (!answer.toString().endsWith(END)) {
				if (progressMonitor.isCanceled()) {
					logger.info("User cancelled download.");
					// The worker is not cancelled on this path, so done() also fires done; the
					// monitor shows only this first event, and programs stays null, so no window
					// is replaced.
					firePropertyChange("cancelled", false, true);
					return null;
				}
				Thread.sleep(AppManager.msBetweenWrites);
				String received = connection.readString();
				if (!received.isEmpty()) {
					answer.append(received);
					lastReceived = System.currentTimeMillis();
					lines += received.chars().filter(c -> c == '\n').count();
					// Example: 300 of 600 expected lines give 100*300/600+2 = 52; the cap of 99
					// keeps 100 for the parsed result.
					setProgress((int) Math.min(99, 100 * lines / expectedLines + 2));
				} else if (System.currentTimeMillis() - lastReceived > AppManager.msForScanPortReply) {
					break;
				}
			}
			connection.writeString(END);
			String text = answer.toString();
			// Only text ending in the marker is parsed, with the marker cut off; a line that does
			// not parse or a program with no line makes parsePrograms return null.
			programs = text.endsWith(END) ? ProgramFileMgr.parsePrograms(text.substring(0, text.length() - END.length())) : null;
			if (programs == null) {
				logger.error("Unit answered no complete settings: " + text);
				invalidAnswer = true;
				cancel(false);
				return null;
			}
			setProgress(100);
		} catch (Exception e) {
			logger.error("Exception in downloading programs. ", e);
			return e;
		}
		return null;
	}

	@Override
	protected void done() {
		if (isCancelled()) {
			if (noResponse) {
				firePropertyChange("no response", false, true);
			} else if (invalidAnswer) {
				firePropertyChange("other error", false, true);
			} else {
				firePropertyChange("cancelled", false, true);
			}
		} else {
			// Success and a caught exception both fire done; the monitor tells them apart by the
			// worker's result.
			firePropertyChange("done", false, true);
			if (programs != null)
				AppManager.refreshWithNewPrograms(programs, modelName);
		}
	}
}
