/*
 * Accepts a text field's text only if it parses as a double within bounds fixed at construction.
 */
package gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Accepts a decimal number from min to max.
 */
public class DoubleBoundsVerifyer extends InputVerifier {

	private final double min;
	private final double max;

	public DoubleBoundsVerifyer(double min, double max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean verify(JComponent input) {
		try {
			double value = Double.parseDouble(((JTextField) input).getText());
			// Both bounds are inclusive, and "NaN" parses but fails both comparisons, so it is
			// rejected.
			return value >= min && value <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
