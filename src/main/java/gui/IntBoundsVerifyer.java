/*
 * Accepts a text field's text only if it parses as an int within inclusive bounds fixed at
 * construction.
 */
package gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Accepts a whole number from min to max.
 */
public class IntBoundsVerifyer extends InputVerifier {

	private final int min;
	private final int max;

	public IntBoundsVerifyer(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean verify(JComponent input) {
		try {
			int value = Integer.parseInt(((JTextField) input).getText());
			return value >= min && value <= max;
		} catch (NumberFormatException e) {
			// Empty text, a decimal such as "2.5" or a number beyond the int range fails to parse
			// and is rejected.
			return false;
		}
	}
}
