package gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows torque values with two decimals in lbf.in and Kgf.cm, which are stored x100, and one
 * decimal in the other units. Text such as "-----" is shown as it is.
 */
@SuppressWarnings("serial")
public class DecimalFormatRenderer extends DefaultTableCellRenderer {

	@Override
	protected void setValue(Object value) {
		if (value instanceof Number) {
			int units = AppManager.getTorqueUnits();
			String pattern = (units == 1 || units == 2) ? "0.00" : "0.0";
			value = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
		}
		super.setValue(value);
	}
}
