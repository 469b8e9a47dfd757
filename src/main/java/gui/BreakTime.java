package gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The brake times that parameter 78 accepts: Off, then 0.3 to 10.0 seconds in steps of 0.1.
 */
public class BreakTime {

	public static final List<String> breakTimeList = new ArrayList<String>();

	/**
	 * Fills the list once; later calls leave it as it is.
	 */
	public static void initializeBreakTimeList() {
		if (!breakTimeList.isEmpty())
			return;
		breakTimeList.add("Off");
		for (int tenths = 3; tenths <= 100; tenths++) {
			breakTimeList.add(tenths / 10 + "." + tenths % 10);
		}
	}
}
