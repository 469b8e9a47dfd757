package gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.InputVerifier;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * A text field editor that confirms only text its verifier accepts: on rejected text the editor
 * stays open with a red border.
 */
@SuppressWarnings("serial")
public class ParameterCellEditor extends DefaultCellEditor {

	private final InputVerifier verifier;

	public ParameterCellEditor(InputVerifier verifier) {
		super(new JTextField());
		this.verifier = verifier;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		getComponent().setBorder(new LineBorder(Color.BLACK));
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public boolean stopCellEditing() {
		if (!verifier.verify(getComponent())) {
			getComponent().setBorder(new LineBorder(Color.RED));
			return false;
		}
		return super.stopCellEditing();
	}

	@Override
	public JTextField getComponent() {
		return (JTextField) super.getComponent();
	}
}
