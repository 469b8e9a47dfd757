package gui;

import java.nio.charset.StandardCharsets;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;
import program.SerialConnectionMgr;

/**
 * Uploads the given programs onto the EDU using the given serial connection in the background.
 */
public class ProgramUploader extends SwingWorker<Exception, Void> {

  private static final Logger logger = LogManager.getLogger();

  private Program[] programs;
  private int waitTimeIntervalMs;
  private int totalLength;
  private SerialConnectionMgr connection;
  private final boolean verifyTransmission;
  private final UploaderProgress progressMonitor;
  /**
   * These flags record why cancel was requested. done() checks them in this order and reports the
   * first one that is set.
   */
  private boolean noResponse = false;
  private boolean failed50times = false;
  private boolean illegalTAupload = false;
  private boolean illegalVersionUpload = false;
  /**
   * Protocol commands, each terminated with CR LF.
   */
  private static final String START = "start\r\n";
  private static final String PROGR = "progr\r\n";
  private static final String END = "end\r\n";
  private Exception failedToOpen = null;

  /**
   * Creates a new worker and adds the progress monitor as property change listener so it can
   * communicate the upload progress and finish state.
   *
   * @param serialPortName Name of the serial port to open
   * @param programs Programs to write
   * @param waitTimeIntervalMs Time to wait for a response
   * @param verifyTransmission If set to true, each string is written again until the echo
   *        matches it.
   * @param progressMonitor Progress monitor which should get updated/can be cancelled
   */
  public ProgramUploader(String serialPortName, Program[] programs, int waitTimeIntervalMs,
          boolean verifyTransmission, UploaderProgress progressMonitor) {
    // A port open failure is kept rather than thrown, so the worker can still be built and
    // doInBackground reports it as no response.
    this.programs = programs;
    try {
      connection = new SerialConnectionMgr(serialPortName);
    } catch (Exception e) {
      failedToOpen = e;
    }
    this.waitTimeIntervalMs = waitTimeIntervalMs;
    this.verifyTransmission = verifyTransmission;
    this.progressMonitor = progressMonitor;
    // The number of lines to upload, over all programs.
    for (Program p : programs) {
      totalLength += p.size();
    }
    addPropertyChangeListener(progressMonitor);
  }


  @Override
  protected Exception doInBackground() throws Exception {
    try {
      // Progress starts at 0 and only changes fire events, so setting 1 gives the monitor its
      // first update.
      setProgress(0);
      setProgress(1);
      // Cancel upload if no response from start/end.

      // Start communication and make sure something responded
      Thread.sleep(AppManager.msAfterOpenPort);
      if (failedToOpen != null) {
        logger.error("Could not open port.");
        noResponse = true;
        // There is no port to write to, so the upload ends here. The flag set here picks the
        // event fired in done().
        cancel(true);
        return null;
      }
      connection.writeString(START);
      Thread.sleep(AppManager.msAfterStart + 300);

      String alive = new String(connection.readAllBytes(), StandardCharsets.US_ASCII);
      if (alive == null || !alive.startsWith("EDU")) {
        logger.error("No valid response from EDU, cancelling upload.");
        noResponse = true;
        cancel(true);
      }
      if (!AppManager.isAllTAModesOFF() && !alive.contains("TOP/TA")) {
        logger.error("Trying to upload TA modes to non TA model");
        illegalTAupload = true;
        cancel(true);
      }
      // The version is the last word of the model line, the greeting's first line. Keeps only
      // its digits, dots and question marks, so "EDU v2.10" parses to 2.1.
      String modelLine = alive.split("\r\n")[0];
      double version = Double.parseDouble(modelLine.substring(modelLine.lastIndexOf(' ') + 1).replaceAll("[^.?0-9]+", ""));
      if (version < 2) {
        illegalVersionUpload = true;
        logger.info("Trying to upload to <2.00 version. Model found: " + alive);
        cancel(true);
      }
      logger.info("Uploading to " + alive);
      // Start upload:
      connection.writeString(PROGR);
      Thread.sleep(AppManager.msAfterProgr);

      String toWrite, response;
      int progress = 0;
      ProgramPrinter printer;
      for (Program p : programs) {
        printer = new ProgramPrinter(p);
        while (printer.hasNext()) {
          toWrite = printer.next();
          // Verification:
          boolean badTransmission = true;
          int nrTries = 0;
          do {
            nrTries++;

            // Draining stale bytes first ensures the echo compared below belongs only to this
            // string.
            connection.readString();// Empty the read buffer before each upload.
            connection.writeString(toWrite);
            Thread.sleep(waitTimeIntervalMs);
            response = connection.readString();
            if (toWrite.equals(response)) {

              progress++;
              // First 2% are reserved for the start call, capped at 100%.
              int progressPercentage = Math.min(100, 100 * progress / totalLength + 2);
              setProgress(progressPercentage);
              badTransmission = false;
              logger.info("Successfully uploaded string,response,number of tries,progress%: "
                      + toWrite + "," + response + "," + nrTries + "," + progressPercentage);
            } else {
              logger.info("Failed to upload string,response,current try: " + toWrite + ","
                      + response + "," + nrTries + ", trying again.");
              // The limit is checked after the attempt, so 51 attempts are made before cancelling.
              if (nrTries > 50) {
                logger.error("Failed 50 times, cancelling upload.");
                failed50times = true;
                cancel(true);
              }
            }
            // Checked after every attempt, so a user cancel or a cancel from the retry limit stops
            // the upload within one string.
            if (isCancelled()
                    || Thread.interrupted()
                    || progressMonitor.isCanceled()) {
              logger.info("User cancelled upload (or thread was interrupted).");
              firePropertyChange("cancelled", false, true);
              return null;
            }
          } while (verifyTransmission && badTransmission);// Verification only if verification is on
        }
      }
      setProgress(100);
    } catch (Exception e) {
      logger.error("Exception in uploading programs. ", e);
      return e;
    } finally {
      // Closes the upload session on every exit path, including the early return on cancel and
      // the exception return.
      // Clears the interrupt that cancel(true) leaves, so the sleep does not skip the close. A
      // port that failed to open has nothing to end or close.
      if (connection != null) {
        connection.writeString(END);
        Thread.interrupted();
        Thread.sleep(100);
        connection.close();
      }
    }

    return null;
  }


  @Override
  protected void done() {

    // Event names tell the progress monitor which outcome to show; any cancel without a flag is
    // reported as a user cancel.
    if (isCancelled()) {
      if (noResponse) {
        firePropertyChange("no response", false, true);
      } else if (illegalTAupload) {
        firePropertyChange("illegal TA upload", false, true);
      } else if (illegalVersionUpload) {
        firePropertyChange("illegal version upload", false, true);
      } else if (failed50times) {
        firePropertyChange("other error", false, true);
      } else {
        firePropertyChange("cancelled", false, true);
      }
    } else {
      firePropertyChange("done", false, true);
    }
  }

}
