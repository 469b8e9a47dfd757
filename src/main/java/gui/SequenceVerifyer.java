package gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Accepts a sequence of at most 8 digits that SequenceTableModel.parseSequence reads: programs 1
 * to 8, then only zeros.
 */
public class SequenceVerifyer extends InputVerifier {

	@Override
	public boolean verify(JComponent input) {
		String text = ((JTextField) input).getText();
		return text.length() <= 8 && SequenceTableModel.parseSequence(text)[8] > 0;
	}
}
