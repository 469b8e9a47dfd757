package program;

import java.util.Iterator;
import java.util.Map;

/**
 * Walks the entries of a program in ascending parameter ID order, either as the lines
 * "P,ID,VALUE\r\n" sent to the unit and written to files, or as the IDs alone.
 */
public class ProgramPrinter {

	private final int programNumber;
	private final Iterator<Map.Entry<Integer, Integer>> entries;

	public ProgramPrinter(Program program) {
		programNumber = program.getNumber();
		entries = program.getEntries().entrySet().iterator();
	}

	public boolean hasNext() {
		return entries.hasNext();
	}

	/**
	 * Returns the next entry as a parameter line.
	 */
	public String next() {
		Map.Entry<Integer, Integer> entry = entries.next();
		return programNumber + "," + entry.getKey() + "," + entry.getValue() + "\r\n";
	}

	/**
	 * Returns the parameter ID of the next entry.
	 */
	public int nextCodeOnly() {
		return entries.next().getKey();
	}
}
