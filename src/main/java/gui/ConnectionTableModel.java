package gui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * The serial connection table: port, model and serial number of the unit in use. The port cell
 * offers the ports of the units found by the last scan.
 */
@SuppressWarnings("serial")
public class ConnectionTableModel extends AbstractTableModel {

	private static final String[] ROW_NAMES = { " Port", " Model", " Serial nr." };

	private final String[] values = new String[3];
	private final JComboBox<String> portsBox = new JComboBox<String>();
	private final DefaultCellEditor portsEditor = new DefaultCellEditor(portsBox);

	/**
	 * Starts from the connection AppManager holds, so a new window keeps it.
	 */
	public ConnectionTableModel() {
		fillPortsBox();
		values[0] = AppManager.getPortName();
		values[1] = AppManager.getModelName();
		values[2] = AppManager.getSernr();
	}

	private void fillPortsBox() {
		portsBox.removeAllItems();
		for (String[] unit : AppManager.portsWithEdu) {
			portsBox.addItem(unit[0]);
		}
	}

	/**
	 * Offers the ports of AppManager.portsWithEdu and shows the first of them.
	 */
	public void setPortList() {
		fillPortsBox();
		if (!AppManager.portsWithEdu.isEmpty())
			values[0] = AppManager.portsWithEdu.get(0)[0];
		fireTableCellUpdated(0, 1);
	}

	public void setModelText(String model) {
		values[1] = model;
		fireTableCellUpdated(1, 1);
	}

	public void setSerNoText(String serialNumber) {
		values[2] = serialNumber;
		fireTableCellUpdated(2, 1);
	}

	public String getPortName() {
		return values[0];
	}

	public TableCellEditor getPortsEditor() {
		return portsEditor;
	}

	@Override
	public int getRowCount() {
		return 3;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Connection" : "Value";
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return columnIndex == 0 ? ROW_NAMES[rowIndex] : values[rowIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return rowIndex == 0 && columnIndex == 1;
	}

	/**
	 * Picking a port makes that unit the one in use.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		for (String[] unit : AppManager.portsWithEdu) {
			if (unit[0].equals(value)) {
				System.arraycopy(unit, 0, values, 0, 3);
				AppManager.setPortName(unit[0]);
				AppManager.setModelName(unit[1]);
				AppManager.setSernr(unit[2]);
				fireTableDataChanged();
			}
		}
	}
}
