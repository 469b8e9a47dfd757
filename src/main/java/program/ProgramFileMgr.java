package program;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes settings files. A settings file holds one line "P,ID,VALUE" per parameter of
 * the nine programs 0 to 8, the same lines that are sent to and read from the unit.
 */
public class ProgramFileMgr {

	private static final int PROGRAM_COUNT = 9;

	private static final Pattern LINE = Pattern.compile("(\\d+),(\\d+),(-?\\d+)");

	/**
	 * Writes the text to the file, replacing what it held.
	 */
	public void writeFile(String text, String filePath) throws IOException {
		Files.write(Paths.get(filePath), text.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Writes the programs as parameter lines, program 0 first.
	 */
	public void toFileForUSB(Program[] programs, String filePath) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Program program : programs) {
			ProgramPrinter printer = new ProgramPrinter(program);
			while (printer.hasNext()) {
				text.append(printer.next());
			}
		}
		writeFile(text.toString(), filePath);
	}

	/**
	 * Returns the nine programs of a settings file, or null if it is not one.
	 */
	public Program[] programsFromFile(String filePath) throws IOException {
		return parsePrograms(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.US_ASCII));
	}

	/**
	 * Turns parameter lines into the programs 0 to 8. Blank lines are skipped. Returns null if a
	 * line does not parse or a program has no line.
	 */
	public static Program[] parsePrograms(String text) {
		Program[] programs = new Program[PROGRAM_COUNT];
		for (String line : text.split("\r?\n")) {
			line = line.strip();
			if (line.isEmpty())
				continue;
			Matcher matcher = LINE.matcher(line);
			if (!matcher.matches())
				return null;
			try {
				int number = Integer.parseInt(matcher.group(1));
				if (number >= PROGRAM_COUNT)
					return null;
				if (programs[number] == null)
					programs[number] = new Program(number);
				programs[number].setEntry(Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		for (Program program : programs) {
			if (program == null)
				return null;
		}
		return programs;
	}
}
