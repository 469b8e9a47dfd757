package gui;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import program.ParametersLoader;
import program.Program;

/**
 * Starts the program and keeps what outlives a window: the current window, the first-run state,
 * the serial connection and the serial timings.
 */
public class AppManager {

	/** Set by the start argument "debug". */
	public static boolean isDebug = false;

	// Serial timings in milliseconds. A port scan reads the reply msForScanPortReply after
	// opening the port, so msBeforeStart + msAfterStart stays below it.
	public static int msBetweenWrites = 25;
	public static int msAfterOpenPort = 500;
	public static int msBeforeStart = 200;
	public static int msAfterStart = 500;
	public static int msAfterProgr = 200;
	public static int msForScanPortReply = 1000;

	/** Each entry is {port, model line, serial line} of a unit found by the last scan. */
	public static ArrayList<String[]> portsWithEdu = new ArrayList<String[]>();

	private static interfaccia window;
	private static boolean firstRun = true;
	private static String portName;
	private static String modelName;
	private static String sernr;

	public static void main(String[] args) {
		isDebug = Arrays.asList(args).contains("debug");
		SwingUtilities.invokeLater(() -> window = new interfaccia(ParametersLoader.loadDefaultProgramsForNATO()));
	}

	/**
	 * Ends the first run and replaces the current window with one showing the programs, with the
	 * name in its title.
	 */
	public static void refreshWithNewPrograms(Program[] programs, String name) {
		firstRun = false;
		if (window != null)
			window.kill();
		window = new interfaccia(programs);
		window.setTitleWithProgramName(name);
	}

	public static boolean isFirstRun() {
		return firstRun;
	}

	public static int getTorqueUnits() {
		return window == null ? 0 : window.getTorqueUnits();
	}

	public static boolean isAllTAModesOFF() {
		return window.isAllTAModesOFF();
	}

	public static boolean isAtLeastOneProgramBarcodeEntered() {
		return window.isAtLeastOneProgramBarcodeEntered();
	}

	public static void fireParameterTableDataChanged() {
		if (window != null)
			window.fireParameterTableDataChanged();
	}

	public static String getPortName() {
		return portName;
	}

	public static void setPortName(String portName) {
		AppManager.portName = portName;
	}

	public static String getModelName() {
		return modelName;
	}

	public static void setModelName(String modelName) {
		AppManager.modelName = modelName;
	}

	public static String getSernr() {
		return sernr;
	}

	public static void setSernr(String sernr) {
		AppManager.sernr = sernr;
	}

	public static void setPortsWithEdu(ArrayList<String[]> portsWithEdu) {
		AppManager.portsWithEdu = portsWithEdu;
	}
}
