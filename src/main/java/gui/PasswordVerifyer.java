/*
 * Accepts 1 to 4 decimal digits only, so empty text and "12345" are refused.
 */
package gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Accepts a password of 1 to 4 digits.
 */
public class PasswordVerifyer extends InputVerifier {

	@Override
	public boolean verify(JComponent input) {
		return ((JTextField) input).getText().matches("[0-9]{1,4}");
	}
}
