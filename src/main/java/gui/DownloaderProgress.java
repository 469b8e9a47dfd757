package gui;

import java.awt.Component;

/**
 * Shows the progress and the outcome of a ProgramDownloader, as UploaderProgress does for
 * uploads.
 */
public class DownloaderProgress extends UploaderProgress {

	public DownloaderProgress(Component parent, Object message, String note, int min, int max, String portName) {
		super(parent, message, note, min, max, portName, "Download from");
	}
}
