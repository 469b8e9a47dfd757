/*
 * Builds the main window of a desktop editor for the settings of a serially connected control
 * unit, and wires its buttons to scanning, uploading, downloading, file load and save, and a live
 * serial terminal. The incoming Program array is split across three table models: entry 0 goes to
 * both the options and the sequence tables, and entries 1 to 8 to the parameter table. getPrograms
 * merges them back into one nine-entry array for upload and save. A port scan fills the connection
 * table and the static AppManager state, which upload, download and the terminal then read back.
 * On a first run every editing table and most actions stay hidden until programs are loaded or
 * created.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.ParametersLoader;
import program.Program;
import program.ProgramFileMgr;
import program.SerialConnectionMgr;

import sun.swing.table.DefaultTableCellHeaderRenderer;

/**
 * Owns one JFrame and its four tables. Building happens once, in the constructor, and kill() tears
 * it down; after kill() the methods that check for a null frame or model return quietly.
 */
public class interfaccia {

	private static Logger logger = LogManager.getLogger();

	private JFrame frame;
	private JTable programTable;
	private JTable sequenceTable;
	private JTable connectionTable;
	private JTable optionsTable;

	/**
	 * The three editable models. Each wraps its own array of Program references, built in
	 * initializeTableModels and read back in getPrograms.
	 */
	private OptionsTableModel optionsTableModel;
	private ParameterTableModel parTableModel;
	private SequenceTableModel sequenceTableModel;

	private JButton btnRefreshPortList;
	private JButton btnUploadToUnit;
	private JButton btnSaveToFile;
	private JButton btnOpenTerminal;
	private JScrollPane pTableScrollPane;
	private JScrollPane sTableScrollPane;
	private JScrollPane oTableScrollPane;
	private JScrollPane cTableScrollPane;

	/**
	 * Tooltip for the save button, shown as HTML so the text wraps over several lines.
	 */
	private String usbBtnTT = "<html>save all settings to a file that can be read<br>from a USB thumb drive connected to the unit.<br>File name must be ProXX where XX<br>is within the range 00 to 99.</html>";

	private String dwnldBtnTT = "download all settings from the unit";

	/**
	 * Drops references to the widgets and models and disposes the frame. After this,
	 * setTitleWithProgramName, getTorqueUnits and fireParameterTableDataChanged become no-ops
	 * because of their null checks.
	 */
	protected void kill() {
		btnUploadToUnit = null;
		btnRefreshPortList = null;
		parTableModel = null;
		optionsTableModel = null;
		programTable = null;
		sequenceTable = null;
		connectionTable = null;
		pTableScrollPane = null;
		sTableScrollPane = null;
		oTableScrollPane = null;
		frame.dispose();
		frame = null;
	}

	/**
	 * Initializes the break-time list first and then builds and shows the window. The tooltip
	 * delays set here go to the shared ToolTipManager, so they apply to every tooltip in the
	 * application.
	 */
	public interfaccia(Program[] programs) {
		BreakTime.initializeBreakTimeList();
		initialize(programs);
		frame.setVisible(true);
		ToolTipManager.sharedInstance().setInitialDelay(300);
		ToolTipManager.sharedInstance().setDismissDelay(10000);
		ToolTipManager.sharedInstance().setReshowDelay(500);

		// Closing is intercepted so that the user can be asked to confirm. JFrame applies its
		// default close operation after notifying listeners, so switching it to EXIT_ON_CLOSE
		// inside the handler makes this same close exit. Answering no, or dismissing the dialog,
		// leaves DO_NOTHING_ON_CLOSE in place and the window stays open.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				JFrame frame = (JFrame) e.getSource();

				int result = JOptionPane.showConfirmDialog(frame, "Exit?", "Exit Application", JOptionPane.YES_NO_OPTION);

				if (result == JOptionPane.YES_OPTION) {
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				}
			}
		});
	}

	/**
	 * Does nothing once kill() has cleared the frame. A null or empty name restores the bare
	 * title, and anything else is appended after a dash.
	 */
	public void setTitleWithProgramName(String programName) {
		if (frame == null)
			return;
		if (programName == null || programName.length() == 0)
			frame.setTitle("EDU EXPAND v1.0.5 NT");
		else
			frame.setTitle("EDU EXPAND v1.0.5 NT - " + programName);
	}

	/**
	 * Builds every widget and the whole layout in one pass. The table models must exist before the
	 * tables, and the tables before the scroll panes that wrap them.
	 */
	private void initialize(Program[] programs) {

		frame = new JFrame();
		frame.setBounds(100, 100, 1000, 800);
		frame.setMinimumSize(new Dimension(1024, 800));
		frame.setTitle("EDU EXPAND v1.0.5 NT");
		// Collects the main icon plus four sized variants, so the platform can pick the closest
		// size for title bars and task switchers.
		List<BufferedImage> icons = new ArrayList<BufferedImage>(5);
		// A single try covers all five reads, so the first missing resource stops loading the
		// rest. Whatever was read before it is still installed below.
		try {
			InputStream in = getClass().getClassLoader().getResourceAsStream("icon.png");
			icons.add(ImageIO.read(in));
			in.close();

			int[] iconSizes = { 16, 32, 64, 128 };
			for (int size : iconSizes) {
				logger.info("loading icon icon" + size + ".png");
				in = getClass().getClassLoader().getResourceAsStream("icon" + size + ".png");
				icons.add(ImageIO.read(in));
				in.close();
			}
		} catch (Exception ex) {
			logger.error("Could not load icon image", ex);
		}
		frame.setIconImages(icons);

		// Order matters here: initializeTables builds JTables over the models that this call
		// creates.
		initializeTableModels(programs);
		initializeTables(programs);

		btnRefreshPortList = new JButton("Scan ports");
		btnRefreshPortList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The port list is taken before the wait cursor appears. When it is null or empty,
				// detection finds nothing and the "no serial ports" message is shown.
				String[] portList = SerialConnectionMgr.getPortList();

				try {
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					// Blocks this handler until every port has been probed. See detectEduOnPorts
					// for the timing of each probe.
					String[] result = detectEduOnPorts(portList);
					logger.info("Received model,port " + Arrays.deepToString(result));

					// Without a unit, the terminal button is hidden again, so it is only offered
					// after a successful scan.
					if (result == null) {
						frame.setCursor(Cursor.getDefaultCursor());
						if (portList == null || portList.length == 0) {
							logger.info("No serial ports found");
							JOptionPane.showMessageDialog(frame, "No serial ports detected.", "Error", JOptionPane.ERROR_MESSAGE);
						} else {
							logger.info("Serial ports found, no EDU connected");
							JOptionPane.showMessageDialog(frame, "Failed to detect EDU unit serial ports:\n" + Arrays.deepToString(portList) + "\n"
								+ "Make sure EDU control unit is connected, switched on and displaying 'ready' on the main menu.", "Warning",
								JOptionPane.WARNING_MESSAGE);

						}
						btnOpenTerminal.setVisible(false);
						return;
					} else {
						frame.setCursor(Cursor.getDefaultCursor());
						// A unit whose model line lacks the required tag is rejected before any
						// state is stored, so the connection table and AppManager keep their
						// previous values.
						if (!result[1].contains("NATO")) {
							logger.debug("Detected non-NATO control unit, not connecting");
							JOptionPane.showMessageDialog(frame, "Incompatible control unit: " + result[1] + "\n" + "on port " + result[0] + "\n"
								+ "Please only use NATO control units v2.00 and above with EDU EXPAND NATO.", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
							logger.debug("Detected NATO model, proceeding");
						}

						// The version is the last word of the model line, read after every
						// character other than digits, '.' and '?' is stripped out.
						// Double.parseDouble throws NumberFormatException unless what remains is
						// one number.
						double version = Double.parseDouble(result[1].substring(result[1].lastIndexOf(' ') + 1).replaceAll("[^.?0-9]+", ""));

						// Example: a model line ending in "v2.05" keeps "2.05" after filtering and
						// parses to 2.05, which passes. A line ending in "1.90" parses to 1.9 and
						// is rejected here.
						if (version < 2.0) {
							logger.info("Trying to upload to <2.00 version. Model found: " + result[1]);
							JOptionPane.showMessageDialog(frame, "Incompatible control unit: " + result[1] + "\n" + "on port " + result[0] + "\n"
								+ "Please only use NATO control units v2.00 and above with EDU EXPAND NATO.", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}

						// The connection table shows the detected model and serial number.
						// setPortList refreshes its port choices.
						ConnectionTableModel ctb = (ConnectionTableModel) connectionTable.getModel();
						ctb.setModelText(result[1]);
						ctb.setSerNoText(result[2]);
						ctb.setPortList();
						// Only units whose model line names the TA variant keep their TA modes.
						// For all others, every TA mode in the parameter table is switched off.
						if (result[1].contains("TOP/TA"))
							logger.debug("Detected TA model");
						else {
							logger.debug("Detected non-TA model, setting TA menu OFF");
							parTableModel.setTAmodesOFF();
						}
					}

					// Stored in AppManager so that a rebuilt window (see initializeTables) and the
					// other actions can reuse the connection.
					AppManager.setPortName(result[0]);
					AppManager.setModelName(result[1]);
					AppManager.setSernr(result[2]);

					// portsWithEdu was filled by detectEduOnPorts. When more than one unit
					// answers, the first one found is used.
					if (AppManager.portsWithEdu.size() > 1)
						JOptionPane.showMessageDialog(frame, "More than one unit is connected.\nSelected " + result[1] + "\n" + "on port " + result[0]);
					else
						JOptionPane.showMessageDialog(frame, "Detected " + result[1] + "\n" + "on port " + result[0]);
					btnOpenTerminal.setVisible(true);
				} finally {
					// Runs on every path, including the early returns, so the wait cursor is
					// always cleared.
					frame.setCursor(Cursor.getDefaultCursor());
				}
			}
		});

		btnUploadToUnit = new JButton("Upload to unit");
		btnUploadToUnit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The port name comes from the connection table, so the user may have changed it
				// after the scan. An empty name means no scan has succeeded yet.
				ConnectionTableModel connTbModel = (ConnectionTableModel) connectionTable.getModel();
				String serialPortName = connTbModel.getPortName();

				if (serialPortName == null || serialPortName.equals("")) {
					JOptionPane.showMessageDialog(frame, "Connect the EDU control unit and click 'scan ports'.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// This modal notice appears before the upload starts, so nothing is written until
				// the user dismisses it.
				JOptionPane.showMessageDialog(frame, "Do not disconnect EDU until upload finishes.");

				try {
					// The progress dialog and the ProgramUploader worker share the port name.
					// execute() returns at once, so this try only catches errors raised while
					// setting up, not failures during the transfer itself.
					UploaderProgress progress = new UploaderProgress(frame, "Uploading...", "", 0, 100, serialPortName);
					progress.setMillisToDecideToPopup(10);
					progress.setMillisToPopup(2000);
					// getPrograms is called here, at click time, so the upload carries the current
					// table contents, options merged in. msBetweenWrites sets the pause between
					// writes.
					ProgramUploader uploader = new ProgramUploader(serialPortName, getPrograms(), AppManager.msBetweenWrites, true, progress);
					uploader.execute();
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(
						frame,
						"Could not write to port " + serialPortName + " " + "\ndue to error:\n" + e1.getMessage()
							+ "\nTry 'scan ports'.\nMake sure EDU control unit is connected, switched on and displaying 'ready' on the main menu.",
						"Error", JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// The logo is read from the class path and shown as a fixed-size label in the header area.
		BufferedImage logo = null;
		InputStream logoStream = null;
		try {
			logoStream = getClass().getClassLoader().getResourceAsStream("logo3.png");
			logo = ImageIO.read(logoStream);
			logoStream.close();

		} catch (IOException ex) {
			logger.error("Could not load logo image, path: " + logoStream, ex);
		}
		JLabel lblLogo = new JLabel(new ImageIcon(logo));

		// Static help text only. It is shown in a modal dialog over the frame.
		JButton btnHowToUse = new JButton("Help");
		btnHowToUse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JOptionPane
					.showMessageDialog(
						frame,
						"Quick guide:\n\n"
							+ "- To modify parameter values, double click a cell, select a number within the proper range, then press 'enter'.\n"
							+ " If the value is not within its valid range, pressing 'enter' will not confirm the change.\n\n"
							+ "- \"Load From File\": loads all program, sequence, and option settings from a previously saved file on your computer.\n\n"
							+ "- \"Upload to Unit\":  Uploads all the settings to the EDU control unit. Connect EDU to the computer using a serial (or serial to USB) cable.\n"
							+ " Switch the EDU unit on. Click \"Scan ports\" to locate the EDU control unit. Then click \"Upload to unit\". The text \"Programming...\"\n"
							+ " will appear on the EDU display. When the text \"Programming...\" disappears on the control unit, you may disconnect the cable.\n"
							+ " If I can't locate the control unit, make sure the unit is connected properly and switched on.\n"
							+ " Uploading can only be initiated if the EDU control unit shows \"ready\" on the main screen.\n\n"
							+ "- \"Load from unit\": downloads all program, sequence, and options settings from the unit.\n"
							+ " The unit must first be connected using \"Scan ports\". Calibration/compensation settings are also copied.\n\n"
							+ "- \"Save to file\": saves all programs to a file. This file can be read directly from a USB thumb drive connected to the unit.\n"
							+ " In this case, the file name must be SETXX where XX is in the range 00 to 99.\n\n" + "- \"Open terminal\": opens a terminal to read the unit's serial print outputs. "
							+ "Use 'save' to save this log to a text file.");
			}
		});

		// Downloads all settings from the unit on the port now shown in the connection table.
		JButton btnLoadFromUnit = new JButton("Load from unit");
		btnLoadFromUnit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				ConnectionTableModel connTbModel = (ConnectionTableModel) connectionTable.getModel();
				String serialPortName = connTbModel.getPortName();
				if (serialPortName == null || serialPortName.equals("")) {
					JOptionPane.showMessageDialog(frame, "Connect the unit and click 'scan ports'.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// On a first run there are no edits to lose, so the overwrite confirmation is
				// skipped.
				if (!AppManager.isFirstRun()) {
					int result = JOptionPane.showConfirmDialog(frame, "Unsaved changes to current program will be lost. Proceed?", "Confirm",
						JOptionPane.YES_NO_OPTION);
					switch (result) {
					case JOptionPane.YES_OPTION:
						break;
					case JOptionPane.NO_OPTION:
					case JOptionPane.CLOSED_OPTION:
						return;
					}
				}

				// ProgramDownloader runs as a background worker. The near-zero popup delays show
				// its progress dialog right away.
				try {
					DownloaderProgress progress = new DownloaderProgress(frame, "Downloading...", "", 0, 100, serialPortName);
					progress.setMillisToDecideToPopup(1);
					progress.setMillisToPopup(1);
					ProgramDownloader downloader = new ProgramDownloader(serialPortName, progress);
					downloader.execute();
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(frame, "Could not read from port " + serialPortName + "\ndue to error:\n" + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Opens the file chooser loop in askToLoadPrograms.
		JButton btnLoadFromFile = new JButton("Load from file");
		btnLoadFromFile.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				askToLoadPrograms();
			}
		});

		// Each table sits in its own scroll pane with a titled blue border. These panes, not the
		// tables, are what the layout and hideAll work with.
		pTableScrollPane = new JScrollPane();
		pTableScrollPane.setViewportView(programTable);
		TitledBorder pBorder = new TitledBorder(BorderFactory.createLineBorder(Color.BLUE, 1), "Program Parameters");
		pBorder.setTitleColor(Color.BLUE.darker().darker());
		pTableScrollPane.setBorder(pBorder);
		pTableScrollPane.setOpaque(false);

		sTableScrollPane = new JScrollPane();
		sTableScrollPane.setViewportView(sequenceTable);
		TitledBorder sBorder = new TitledBorder(BorderFactory.createLineBorder(Color.BLUE, 1), "Sequence Parameters");
		sBorder.setTitleColor(Color.BLUE.darker().darker());
		sTableScrollPane.setBorder(sBorder);
		sTableScrollPane.setOpaque(false);

		oTableScrollPane = new JScrollPane(optionsTable);
		oTableScrollPane.setViewportView(optionsTable);
		TitledBorder oBorder = new TitledBorder(BorderFactory.createLineBorder(Color.BLUE, 1), "Options");
		oBorder.setTitleColor(Color.BLUE.darker().darker());
		oTableScrollPane.setBorder(oBorder);
		oTableScrollPane.setOpaque(false);

		cTableScrollPane = new JScrollPane(connectionTable);
		cTableScrollPane.setViewportView(connectionTable);
		TitledBorder cBorder = new TitledBorder(BorderFactory.createLineBorder(Color.BLUE, 1), "Serial Connection");
		cBorder.setTitleColor(Color.BLUE.darker().darker());
		cTableScrollPane.setBorder(cBorder);
		cTableScrollPane.setOpaque(false);

		// Default programs are loaded before the user is asked, so they are built even when the
		// user then cancels.
		JButton btnNewProgram = new JButton("New program");
		btnNewProgram.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Program[] programs = ParametersLoader.loadDefaultProgramsForNATO();
				// On a first run the defaults replace the empty state without a prompt. Otherwise
				// only an explicit yes replaces the current programs.
				if (AppManager.isFirstRun()) {
					AppManager.refreshWithNewPrograms(programs, "new program");
					return;
				}

				int result = JOptionPane.showConfirmDialog(frame, "Unsaved changes to current program will be lost. Proceed?", "Confirm",
					JOptionPane.YES_NO_OPTION);
				switch (result) {
				case JOptionPane.YES_OPTION:
					AppManager.refreshWithNewPrograms(programs, "new program");
					break;
				case JOptionPane.NO_OPTION:
				case JOptionPane.CLOSED_OPTION:
					return;
				}
			}

		});

		// Saves through saveToUSBDialog.
		btnSaveToFile = new JButton("Save to file");
		btnSaveToFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				saveToUSBDialog();
			}
		});

		// Opens a non-modal terminal dialog that streams text read from the current port.
		btnOpenTerminal = new JButton("Open terminal");
		btnOpenTerminal.addMouseListener(new MouseAdapter() {
			@SuppressWarnings("serial")
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// The dialog is built in a later pass of the event thread, after this click has
				// been handled.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						JPanel mainPane = new JPanel(new GridBagLayout());
						JPanel buttonsPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
						JTextArea console = new JTextArea(0, 0);
						console.setEditable(false);
						JScrollPane mScrollMessage = new JScrollPane(console);
						mScrollMessage.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
						mScrollMessage.setPreferredSize(new Dimension(700, 400));
						JButton saveConsole = new JButton("Save");
						saveConsole.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseClicked(MouseEvent e) {
								try {
									// The chooser checks for overwrites before accepting a
									// selection. It checks both the typed name and the name with
									// ".txt" added, because the extension is added after approval.
									// Example: typing "notes" checks "notes" and "notes.txt", and
									// the log goes to "notes.txt".
									JFileChooser chooser = new JFileChooser() {
										@Override
										public void approveSelection() {
											File f = getSelectedFile();
											File otherF = new File(f.getAbsolutePath() + ".txt");
											if ((f.exists() || otherF.exists()) && getDialogType() == SAVE_DIALOG) {
												int result = JOptionPane.showConfirmDialog(this, "File already exists, overwrite?", "Existing file", JOptionPane.YES_NO_OPTION);
												switch (result) {
												case JOptionPane.YES_OPTION:
													super.approveSelection();

													return;
												case JOptionPane.NO_OPTION:
													return;
												case JOptionPane.CLOSED_OPTION:
													return;
												}
											}
											super.approveSelection();

										}
									};
									// The suggested file name starts with today's date in
									// day-month-year order, followed by " log".
									String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
									chooser.setSelectedFile(new File(date + " log"));
									int option = chooser.showSaveDialog(frame);
									if (option == JFileChooser.APPROVE_OPTION) {
										ProgramFileMgr mgr = new ProgramFileMgr();
										String filePath = chooser.getSelectedFile().getPath();
										// The extension is added only when missing, so "x.txt" is
										// not turned into "x.txt.txt".
										if (!filePath.endsWith(".txt"))
											filePath += ".txt";
										mgr.writeFile(console.getText(), filePath);
									}
								} catch (Exception exc) {
									logger.error(exc);
									JOptionPane.showMessageDialog(frame, "Could not save the log:\n" + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						saveConsole.setPreferredSize(new Dimension(60, 20));
						buttonsPane.add(saveConsole);

						// The console row takes all extra space in both directions. The button row
						// below keeps its natural size, aligned to the line start.
						GridBagConstraints consoleConstr = new GridBagConstraints();
						consoleConstr.fill = GridBagConstraints.BOTH;
						consoleConstr.weightx = 1.0D;
						consoleConstr.weighty = 1.0D;
						consoleConstr.gridy = 0;
						consoleConstr.insets = new Insets(6, 6, 0, 6);
						mainPane.add(mScrollMessage, consoleConstr);

						GridBagConstraints btnConstr = new GridBagConstraints();
						btnConstr.fill = GridBagConstraints.WEST;
						btnConstr.gridy = 1;
						btnConstr.anchor = GridBagConstraints.LINE_START;
						mainPane.add(buttonsPane, btnConstr);

						// The dialog belongs to the main frame but is not modal, so the tables
						// stay usable while the terminal is open.
						JDialog terminal = new JDialog(frame, "EDU EXPAND Terminal");
						terminal.add(mainPane);
						terminal.pack();
						terminal.setVisible(true);

						// Reads in the background and hands text to the event thread through
						// publish and process, so the text area is only touched on the event
						// thread.
						SwingWorker<Void, String> reader = new SwingWorker<Void, String>() {

							@Override
							protected Void doInBackground() {
								SerialConnectionMgr mgr = null;
								try {
									ConnectionTableModel ctb = (ConnectionTableModel) connectionTable.getModel();
									String serialPortName = ctb.getPortName();
									mgr = new SerialConnectionMgr(serialPortName);
									// Pauses briefly after opening the port before the first read.
									Thread.sleep(50);
									// Polls every 500 ms. cancel(false) does not interrupt the
									// thread, so after the window closes the loop can still finish
									// one sleep and one read before it ends.
									while (!isCancelled() && !isDone()) {
										Thread.sleep(500);
										publish(mgr.readString());
									}
									// The port is closed here and again in finally. The finally
									// also covers the error path.
									mgr.close();
									logger.info("closed port");
								} catch (Exception e) {
									// Any failure, including a missing port name, ends reading.
									// The terminal then shows this message instead.
									publish("Error connecting to " + AppManager.getModelName() + "\nPlease close terminal, scan ports, then try again.");
									logger.error(e.getMessage());
								} finally {
									if (mgr != null)
										mgr.close();
								}

								return null;
							}

							// Runs on the event thread with the chunks batched since the last
							// call. They are appended in order.
							@Override
							protected void process(List<String> chunks) {
								for (String s : chunks) {
									console.append(s);
								}
							}

						};

						// Both closing and closed cancel the reader, so whether the dialog is
						// disposed or only hidden, polling stops.
						terminal.addWindowListener(new WindowAdapter() {

							@Override
							public void windowClosed(WindowEvent e) {
								reader.cancel(false);
							}

							@Override
							public void windowClosing(WindowEvent e) {
								reader.cancel(false);
							}
						});

						reader.execute();
					}
				});
			}
		});

		// Two-column GroupLayout. The left column holds the action buttons in a 133-pixel grid
		// above the connection table. The right column holds the logo and Help, then the sequence
		// and options tables side by side. The parameter table spans the full width at the bottom
		// and takes all extra height.
		GroupLayout groupLayout = new GroupLayout(frame.getContentPane());
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
			groupLayout.createSequentialGroup().addContainerGap()
				.addGroup(
					groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addComponent(pTableScrollPane, GroupLayout.DEFAULT_SIZE, 986, Short.MAX_VALUE)
						.addGroup(
							groupLayout.createSequentialGroup()
								.addGroup(
									groupLayout
										.createParallelGroup(Alignment.LEADING)
										.addGroup(
											groupLayout.createSequentialGroup()
												.addGroup(
													groupLayout.createParallelGroup(Alignment.LEADING)
														.addComponent(btnRefreshPortList, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
														.addComponent(btnLoadFromFile, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
														.addComponent(btnLoadFromUnit, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(
													groupLayout.createParallelGroup(Alignment.LEADING, false)
														.addComponent(btnUploadToUnit, GroupLayout.PREFERRED_SIZE, 133, Short.MAX_VALUE)
														.addComponent(btnSaveToFile, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
														.addComponent(btnOpenTerminal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
										.addComponent(btnNewProgram, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
										.addComponent(cTableScrollPane, GroupLayout.PREFERRED_SIZE, 284, GroupLayout.PREFERRED_SIZE)).addGap(18)
								.addGroup(
									groupLayout
										.createParallelGroup(Alignment.LEADING)
										.addGroup(
											groupLayout.createSequentialGroup().addComponent(lblLogo, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE).addGap(209)
												.addComponent(btnHowToUse))
										.addGroup(
											groupLayout.createSequentialGroup().addComponent(sTableScrollPane, GroupLayout.PREFERRED_SIZE, 331, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(oTableScrollPane, GroupLayout.PREFERRED_SIZE, 331, GroupLayout.PREFERRED_SIZE)))))
				.addGap(8)));
		// The vertical group puts the three button rows beside the 100-pixel logo. The connection,
		// sequence and options tables come next, then the parameter table, which stretches from
		// 491 pixels up.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
			groupLayout
				.createSequentialGroup()
				.addContainerGap()
				.addGroup(
					groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
							groupLayout
								.createSequentialGroup()
								.addComponent(btnNewProgram, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
									groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(btnLoadFromFile, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
										.addComponent(btnSaveToFile, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
									groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(btnLoadFromUnit, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
										.addComponent(btnUploadToUnit, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
						.addComponent(lblLogo, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnHowToUse))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(
					groupLayout
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(
							groupLayout.createSequentialGroup()
								.addGroup(
									groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnRefreshPortList, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
										.addComponent(btnOpenTerminal, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)).addGap(27)
								.addComponent(cTableScrollPane, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE))
						.addGroup(
							groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(sTableScrollPane, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
								.addComponent(oTableScrollPane, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE))).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(pTableScrollPane, GroupLayout.DEFAULT_SIZE, 491, Short.MAX_VALUE).addContainerGap()));
		// Automatic gaps are off, so only the explicit gaps and preferred gaps declared above
		// separate components.
		groupLayout.setAutoCreateGaps(false);
		btnSaveToFile.setToolTipText(usbBtnTT);
		btnLoadFromUnit.setToolTipText(dwnldBtnTT);
		frame.getContentPane().setLayout(groupLayout);

		// On a first run only the connection controls, file loading, new program and help stay
		// visible.
		if (AppManager.isFirstRun()) {
			hideAll();

		}
		// The terminal needs a detected unit, except in debug mode.
		if (AppManager.getModelName() == null && !AppManager.isDebug) {
			btnOpenTerminal.setVisible(false);
		}

		// Debug-only prompt for the pause between parameter writes, prefilled with 25. An empty or
		// cancelled answer keeps the current value, while text that is not a number makes parseInt
		// throw.
		if (AppManager.isDebug && AppManager.isFirstRun()) {
			String s = (String) JOptionPane.showInputDialog(frame, "Tempo di attesa tra un parametro e il prossimo:", "Ciao", JOptionPane.PLAIN_MESSAGE, null,
				null, "25");
			if (s != null && s.length() > 0) {
				AppManager.msBetweenWrites = Integer.parseInt(s);
			}
		}

	}

	/**
	 * Writes all nine programs to one file and then shows the chosen name in the title.
	 */
	private void saveToUSBDialog() {
		try {
			// Same overwrite check as the terminal log chooser, but for the ".kol" extension that
			// is added after approval.
			JFileChooser chooser = new JFileChooser() {
				@Override
				public void approveSelection() {
					File f = getSelectedFile();
					File otherF = new File(f.getAbsolutePath() + ".kol");
					if ((f.exists() || otherF.exists()) && getDialogType() == SAVE_DIALOG) {
						int result = JOptionPane.showConfirmDialog(this, "File already exists, overwrite?", "Existing file", JOptionPane.YES_NO_OPTION);
						switch (result) {
						case JOptionPane.YES_OPTION:
							super.approveSelection();

							return;
						case JOptionPane.NO_OPTION:

							return;

						case JOptionPane.CLOSED_OPTION:

							return;

						}
					}
					super.approveSelection();

				}
			};

			// Suggests "SET01", matching the SETXX naming described in the help text.
			chooser.setSelectedFile(new File("SET01"));
			int option = chooser.showSaveDialog(frame);
			if (option == JFileChooser.APPROVE_OPTION) {
				ProgramFileMgr mgr = new ProgramFileMgr();
				String filePath = chooser.getSelectedFile().getPath();
				// Example: "SET07" becomes "SET07.kol", while "SET07.kol" is kept as typed.
				if (!filePath.endsWith(".kol"))
					filePath += ".kol";
				mgr.toFileForUSB(getPrograms(), filePath);
				// The title uses the selected name as typed, so it shows "SET07" even though the
				// file on disk is "SET07.kol".
				setTitleWithProgramName(chooser.getSelectedFile().getName());
			}
		} catch (Exception e) {
			logger.error(e);
			JOptionPane.showMessageDialog(frame, "Could not save the file:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Hides the actions and tables that need loaded programs or a connection. The connection
	 * table, scan, load, new and help stay visible.
	 */
	private void hideAll() {
		btnUploadToUnit.setVisible(false);
		btnSaveToFile.setVisible(false);
		pTableScrollPane.setVisible(false);
		sTableScrollPane.setVisible(false);
		oTableScrollPane.setVisible(false);
		btnOpenTerminal.setVisible(false);
	}

	/**
	 * Probes each port in its own SwingWorker. The calling thread waits msForScanPortReply after
	 * starting each one. Any port that replies is recorded with its port, model line and serial
	 * line. Returns the first such record, or null when none replied in time.
	 */
	private String[] detectEduOnPorts(String[] portList) {

		// Worker threads add to this list. Results are only read after the last wait, so a probe
		// that finishes after that point is not counted.
		final ArrayList<String[]> portsWithEdu = new ArrayList<String[]>();

		for (final String port : portList) {

			SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

				public Boolean doInBackground() {

					// try-with-resources closes the port after each probe, even when the probe
					// fails.
					try (SerialConnectionMgr mgr = new SerialConnectionMgr(port)) {
						String[] portInfo = new String[3];

						logger.info("Trying port " + port);
						// Waits before and after sending the start command, so the unit has time
						// to answer. Then everything buffered is read at once.
						Thread.sleep(AppManager.msBeforeStart);
						mgr.writeString("start\r\n");
						Thread.sleep(AppManager.msAfterStart);
						byte[] response = mgr.readAllBytes();

						String reply = new String(response, StandardCharsets.US_ASCII);

						// Only replies that begin with "EDU" count as a unit. Any other answer, or
						// silence, is skipped without an error.
						if (reply != null && reply.length() > 0 && reply.startsWith("EDU")) {

							logger.info(reply);
							// This is a coarse check for "2.0" anywhere in the reply. The caller
							// then parses the exact version from the model line.
							if (!reply.contains("2.0")) {
								logger.info("Detected EDU but incompatible version (must be version EDU 2AE/TOP/TA/NATO 2.00 or 2.05 ): port,version = " + port, reply);
								return false;
							}
							portInfo[0] = port;
							// The reply is split on CRLF: the first line is the model and the
							// second is the serial number. Example: "EDU X 2.05\r\n1234\r\n" gives
							// model "EDU X 2.05" and serial "1234". A reply with only one line
							// makes index 1 throw, and that probe is logged and dropped.
							String[] modelSernr = reply.split("\r\n");
							portInfo[1] = modelSernr[0];
							portInfo[2] = modelSernr[1];

							portsWithEdu.add(portInfo);
						}
						return true;

					} catch (Exception e) {
						logger.info("Exception with port " + port, e);
						return false;
					}

				}
			};

			try {

				worker.execute();
				// A fixed wait per port, so a scan of n ports takes at least n times
				// msForScanPortReply.
				Thread.sleep(AppManager.msForScanPortReply);

			} catch (Exception e) {
				logger.info("Exception during port scan: " + port, e);

			}

		}

		// AppManager's list is left unchanged when nothing was found.
		if (portsWithEdu.size() == 0)
			return null;

		// The full list is stored so the caller can warn when several units answered.
		AppManager.setPortsWithEdu(portsWithEdu);

		return portsWithEdu.get(0);
	}

	/**
	 * Keeps reopening the chooser until a file loads or the user cancels. Files are filtered to
	 * the ".kol" extension.
	 */
	private void askToLoadPrograms() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Load saved program?");
		chooser.setApproveButtonText("Load");
		chooser.setFileFilter(new FileNameExtensionFilter("EDU EXPAND File", "kol"));

		while (true) {
			int option = chooser.showOpenDialog(frame);

			if (option == JFileChooser.APPROVE_OPTION) {
				try {
					ProgramFileMgr mgr = new ProgramFileMgr();

					Program[] loaded = mgr.programsFromFile(chooser.getSelectedFile().getPath());
					// A null result means the file could not be read as programs. The user is told
					// and sent back to the chooser.
					if (loaded == null) {
						JOptionPane.showMessageDialog(frame, "Invalid file.", "Error", JOptionPane.ERROR_MESSAGE);
						continue;
					}
					logger.info("User loaded valid programs from " + chooser.getSelectedFile().getPath());
					// Replaces the programs app-wide and uses the file name as the label.
					AppManager.refreshWithNewPrograms(loaded, chooser.getSelectedFile().getName());
					return;
				} catch (Exception e) {
					logger.error("Could not load " + chooser.getSelectedFile().getPath(), e);
					JOptionPane.showMessageDialog(frame, "Could not load the file:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					// On a read error the loop continues, so the user can pick another file.
					continue;
				}
			} else {
				return;
			}

		}

	}

	/**
	 * Builds the nine-entry array used for upload and save. Entry 0 is the sequence program with
	 * the option values merged in, and entries 1 to 8 are the parameter programs in table order.
	 */
	private Program[] getPrograms() {
		// Only the first sequence program is kept. The merge below writes into that same Program
		// object.
		Program[] sequenceProgram = Arrays.copyOf(sequenceTableModel.getProgram(), 1);
		mergeOptionsIntoSequence(sequenceProgram);
		// Pads with nulls if the parameter model holds fewer than eight programs.
		Program[] parametersProgram = Arrays.copyOf(parTableModel.getProgram(), 8);

		Program[] rtn = new Program[9];
		rtn[0] = sequenceProgram[0];
		for (int i = 0; i < 8; i++) {
			rtn[i + 1] = parametersProgram[i];
		}
		return rtn;
	}

	/**
	 * Copies each option parameter from the options model into sequence program 0. This way one
	 * program carries both sequence and option values, even though they are edited in separate
	 * tables.
	 */
	private void mergeOptionsIntoSequence(Program[] sequenceProgram) {
		for (int id : optionsTableModel.getOptionsTableParameters()) {
			sequenceProgram[0].setEntry(id, optionsTableModel.getProgram()[0].getParameterValue(id));
		}
	}

	/**
	 * Splits the incoming array. Example: with nine programs, options and sequence each get an
	 * array holding programs[0], and parameters get programs[1] to programs[8]. A shorter array
	 * still works for the range copy, which pads with nulls, provided it holds at least one entry.
	 */
	private void initializeTableModels(Program[] programs) {
		Program[] optionsProgram = Arrays.copyOf(programs, 1);
		Program[] sequenceProgram = Arrays.copyOf(programs, 1);
		Program[] parametersProgram = Arrays.copyOfRange(programs, 1, 9);

		optionsTableModel = new OptionsTableModel(optionsProgram);
		// Each model prepares its cell editors before its JTable is created.
		optionsTableModel.createCellEditorMgr();

		sequenceTableModel = new SequenceTableModel(sequenceProgram);
		sequenceTableModel.createCellEditorMgr();

		parTableModel = new ParameterTableModel(parametersProgram);
		parTableModel.createCellEditorMgr();
	}

	@SuppressWarnings("serial")
	private void initializeTables(Program[] programs) {

		// The parameter table asks its model for editors, renderers and tooltips. Its header
		// highlights the selected columns.
		programTable = new JTable(parTableModel) {

			@Override
			public TableCellEditor getCellEditor(int row, int col) {

				ParameterTableModel tableModel = (ParameterTableModel) getModel();

				// Program columns use the model's editor for the cell's parameter. Other columns
				// fall back to the JTable default.
				if (tableModel.isProgramColumn(col)) {
					return tableModel.getParameterCellEditor(row, col);
				} else {
					logger.info("Using default cell editor for row " + row + " , col " + col);
					return super.getCellEditor(row, col);
				}
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// Column 0 holds the row labels and never gets the decimal renderer. A new
				// renderer is built for each call on these rows.
				if (column > 0) {
					int parID = parTableModel.getParameterIDAtRow(row);
					// these parameters are shown with decimals
					if (parID == 124 || parID == 112 || parID == 114) {
						return new DecimalFormatRenderer();
					}
				}
				return super.getCellRenderer(row, column);
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);

				return ((ParameterTableModel) getModel()).getToolTipText(rowIndex, colIndex);
			}

			@SuppressWarnings("restriction")
			@Override
			public boolean isCellSelected(int row, int column) {

				// Marks the label cell of the selected row as selected too, so the row name stays
				// highlighted while column selection is on.
				if (column == 0 && getSelectedRow() == row)
					return true;

				return super.isCellSelected(row, column);
			}

			@SuppressWarnings("restriction")
			@Override
			protected JTableHeader createDefaultTableHeader() {
				// Repaints the header whenever the column selection changes, so the header
				// highlight follows the selection.
				return new JTableHeader(getColumnModel()) {
					@Override
					public void columnSelectionChanged(ListSelectionEvent e) {
						repaint();
					}

					@Override
					public void setDefaultRenderer(TableCellRenderer defaultRenderer) {
						// Any renderer passed in is replaced by one that draws bold header text
						// and colors the headers of selected program columns with the table's
						// selection background.
						super.setDefaultRenderer(new DefaultTableCellHeaderRenderer() {

							@Override
							public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {

								Component superRenderer = super.getTableCellRendererComponent(table, value, selected, focused, row, column);

								if (column != 0 && table.isColumnSelected(column))
									superRenderer.setBackground(table.getSelectionBackground());

								superRenderer.setFont(superRenderer.getFont().deriveFont(Font.BOLD));

								return superRenderer;
							}

						});
					}
				};
			}
		};

		// Row labels in column 0 are drawn in bold. The same renderer pattern is used for the
		// other three tables below.
		programTable.getColumn(parTableModel.getColumnName(0)).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				Component superRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				superRenderer.setFont(superRenderer.getFont().deriveFont(Font.BOLD));
				return superRenderer;
			}
		});

		// Allowing both row and column selection lets a single cell be selected. The header and
		// the label column then show its row and column.
		programTable.setRowSelectionAllowed(true);
		programTable.setColumnSelectionAllowed(true);
		programTable.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		programTable.setGridColor(Color.GRAY);
		programTable.setRowHeight(24);
		// Leaving the table clears its selection, so no stale highlight remains.
		programTable.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {

				programTable.clearSelection();
			}
		});
		programTable.getTableHeader().setReorderingAllowed(false);
		programTable.getColumnModel().getColumn(0).setPreferredWidth(115);
		// Editing stops when focus leaves the table. Without this, a value still being edited
		// could be missed when an action reads the model.
		programTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Same model-driven editors and tooltips as the parameter table, but without decimal
		// renderers or header highlighting.
		sequenceTable = new JTable(sequenceTableModel) {
			@Override
			public TableCellEditor getCellEditor(int row, int col) {

				SequenceTableModel tableModel = (SequenceTableModel) getModel();

				if (tableModel.isProgramColumn(col)) {
					return tableModel.getParameterCellEditor(row, col);
				} else {
					logger.info("Using default cell editor for row " + row + " , col " + col);
					return super.getCellEditor(row, col);
				}
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();

				int rowIndex = rowAtPoint(p);

				int colIndex = columnAtPoint(p);

				return ((SequenceTableModel) getModel()).getToolTipText(rowIndex, colIndex);

			}
		};

		sequenceTable.getColumn(sequenceTableModel.getColumnName(0)).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				Component superRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				superRenderer.setFont(superRenderer.getFont().deriveFont(Font.BOLD));
				return superRenderer;
			}
		});
		// No selection, no focus and no header: cells are only reached by clicking into them to
		// edit.
		sequenceTable.setRowSelectionAllowed(false);
		sequenceTable.setFocusable(false);
		sequenceTable.setShowVerticalLines(true);
		sequenceTable.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		sequenceTable.setGridColor(Color.GRAY);
		sequenceTable.setRowHeight(24);
		sequenceTable.setTableHeader(null);
		sequenceTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Options table, set up the same way as the sequence table.
		optionsTable = new JTable(optionsTableModel) {
			@Override
			public TableCellEditor getCellEditor(int row, int col) {

				OptionsTableModel tableModel = (OptionsTableModel) getModel();

				if (tableModel.isProgramColumn(col)) {
					return tableModel.getParameterCellEditor(row, col);
				} else {
					logger.info("Using default cell editor for row " + row + " , col " + col);
					return super.getCellEditor(row, col);
				}
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();

				int rowIndex = rowAtPoint(p);

				int colIndex = columnAtPoint(p);

				return ((OptionsTableModel) getModel()).getToolTipText(rowIndex, colIndex);

			}
		};

		optionsTable.getColumn(optionsTableModel.getColumnName(0)).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				Component superRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				superRenderer.setFont(superRenderer.getFont().deriveFont(Font.BOLD));
				return superRenderer;
			}
		});
		optionsTable.setRowSelectionAllowed(false);
		optionsTable.setFocusable(false);
		optionsTable.setShowVerticalLines(true);
		optionsTable.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		optionsTable.setGridColor(Color.GRAY);
		optionsTable.setRowHeight(24);
		optionsTable.setTableHeader(null);
		optionsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// The cell in row 0, column 1 uses the model's port editor. Every other cell uses the
		// JTable default.
		connectionTable = new JTable(new ConnectionTableModel()) {

			@Override
			public TableCellEditor getCellEditor(int row, int col) {
				if (row == 0 && col == 1)
					return ((ConnectionTableModel) getModel()).getPortsEditor();
				else
					return super.getCellEditor(row, col);
			}
		};
		connectionTable.getColumn(connectionTable.getColumnName(0)).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component superRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				superRenderer.setFont(superRenderer.getFont().deriveFont(Font.BOLD));
				return superRenderer;
			}
		});
		connectionTable.setRowSelectionAllowed(false);
		connectionTable.setFocusable(false);
		connectionTable.setShowVerticalLines(true);
		connectionTable.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		connectionTable.setGridColor(Color.GRAY);
		connectionTable.setRowHeight(24);
		// The label column is fixed at 90 pixels. The value column gets the rest of the 284-pixel
		// pane.
		connectionTable.getColumnModel().getColumn(0).setPreferredWidth(90);
		connectionTable.getColumnModel().getColumn(0).setMaxWidth(90);

		ConnectionTableModel ctb = (ConnectionTableModel) connectionTable.getModel();
		String portName = AppManager.getPortName();
		String modelName = AppManager.getModelName();
		String serNr = AppManager.getSernr();

		// When a previous scan stored a full connection in AppManager, a rebuilt window shows it
		// again without a new scan.
		if (portName != null && modelName != null && serNr != null) {

			ctb.setModelText(modelName);
			ctb.setSerNoText(serNr);

		}
		// The connection table has no header. The bold column 0 acts as its labels.
		connectionTable.setTableHeader(null);

	}

	/**
	 * Reads from the parameter model, so it may only be called before kill() clears that model.
	 */
	public boolean isAllTAModesOFF() {
		return parTableModel.isAllTAModesOFF();
	}

	/**
	 * Returns 0 once the window has been torn down.
	 */
	public int getTorqueUnits() {
		if (optionsTableModel == null)
			return 0;
		return optionsTableModel.getTorqueUnits();
	}

	/**
	 * Makes the parameter table reread every cell. It does nothing after kill().
	 */
	public void fireParameterTableDataChanged() {
		if (parTableModel == null)
			return;
		parTableModel.fireTableDataChanged();

	}

	/**
	 * Reads from the parameter model, so it may only be called before kill() clears that model.
	 */
	public boolean isAtLeastOneProgramBarcodeEntered() {
		return parTableModel.isAtLeastOneProgramBarcodeEntered();
	}

}
