package program;

import java.util.TreeMap;

/**
 * The stored parameter values of one program: 0 holds the general settings, 1 to 8 the program
 * columns. Entries are kept in ascending parameter ID order.
 */
public class Program {

	private final int number;
	private final TreeMap<Integer, Integer> entries = new TreeMap<Integer, Integer>();

	public Program(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Returns the stored value of the parameter, or null if the program does not hold it.
	 */
	public Integer getParameterValue(int parameterID) {
		return entries.get(parameterID);
	}

	/**
	 * Stores the value, replacing any value the parameter already had.
	 */
	public void setEntry(int parameterID, Integer value) {
		entries.put(parameterID, value);
	}

	public int size() {
		return entries.size();
	}

	TreeMap<Integer, Integer> getEntries() {
		return entries;
	}
}
