package gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Accepts no text, which clears the barcode, or up to 16 digits.
 */
public class BarcodeVerifyer extends InputVerifier {

	@Override
	public boolean verify(JComponent input) {
		return ((JTextField) input).getText().matches("[0-9]{0,16}");
	}
}
