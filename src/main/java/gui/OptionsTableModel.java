package gui;

import java.util.ArrayList;
import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;

/**
 * The options table: the general settings of program 0 that are not part of the sequence.
 */
public class OptionsTableModel extends ParameterTableModel {

	private static Logger logger = LogManager.getLogger();

	private static final int[] OPTIONS_TABLE_PARAMETERS = { 2, 12, 14, 18, 36 };

	public OptionsTableModel(Program[] programs) {
		super();
		program = programs;
		parameterIDs = new ArrayList<Integer>(OPTIONS_TABLE_PARAMETERS.length);
		for (int id : OPTIONS_TABLE_PARAMETERS) {
			parameterIDs.add(id);
		}
	}

	public int[] getOptionsTableParameters() {
		return OPTIONS_TABLE_PARAMETERS;
	}

	/**
	 * Returns the torque unit, the index of its text in ComboBoxLists.torqueUnits.
	 */
	public int getTorqueUnits() {
		return program[0].getParameterValue(18);
	}

	@Override
	protected int getProgramsIndex(int colIndex) {
		return 0;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnIndex == 0 ? "Options" : null;
	}

	@Override
	protected Object getValueAtParameters(int rowIndex, int columnIndex) {
		int parameterID = getParameterIDAtRow(rowIndex);
		Integer value = program[0].getParameterValue(parameterID);
		switch (parameterID) {
		case 2:
			return ComboBoxLists.language[value];
		case 14:
			return ComboBoxLists.onOff[value];
		case 18:
			return ComboBoxLists.torqueUnits[value];
		case 36:
			return ComboBoxLists.okEscLine[value];
		default:
			return value;
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		int parameterID = getParameterIDAtRow(row);
		String textValue = value.toString();
		try {
			// The password is stored as typed; the other options are combo texts.
			Integer parsed = Integer.parseInt(parameterID == 12 ? textValue : parTextToNr.getString(textValue));
			logger.info("Setting option parID,value: " + parameterID + "," + parsed);
			program[0].setEntry(parameterID, parsed);
		} catch (MissingResourceException | NumberFormatException e) {
			logger.error("Couldn't set option parID " + parameterID + " to text " + textValue, e);
		}
		fireTableCellUpdated(row, col);
		// The program table shows its torque values in this unit.
		if (parameterID == 18)
			AppManager.fireParameterTableDataChanged();
	}

	@Override
	public String getToolTipText(int rowIndex, int colIndex) {
		return getParameterIDAtRow(rowIndex) == 12 ? "1 to 4 digits" : null;
	}
}
