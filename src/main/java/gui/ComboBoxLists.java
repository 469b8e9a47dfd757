package gui;

/**
 * Texts of the combo box parameters, in the order of their stored values: a stored value is the
 * index of its text. ParameterCellEditorMgr builds its combo box editors from them.
 */
public class ComboBoxLists {

	public static final String[] onOff = { "Off", "On" };
	public static final String[] barcodeMode = { "Off", "On program", "On sequence", "On serial number" };
	public static final String[] sensoRotazione = { "Left", "Right" };
	public static final String[] tipoReset = { "Program", "Screw" };
	public static final String[] serialPrint = { "Off", "1 line", "2 lines", "3 lines", "4 lines", "5 lines" };
	public static final String[] taMode = { "Off", "Torque", "Torque/input", "Torque/lever", "Angle", "Angle/input", "Angle/lever" };

	// Options table
	public static final String[] language = { "English", "Francais", "Deutsch", "Italiano", "Portugues", "Espanol" };
	public static final String[] torqueUnits = { "Ncm", "lbf.in", "Kgf.cm", "ozf.in" };
	public static final String[] okEscLine = { "INT", "EXT", "INT-EXT" };
}
