/*
 * Tests ProgramFileMgr: parsing of "program,parameter,value" lines into nine Program objects,
 * refusal of malformed text as null, and a save and load of the defaults on disk.
 */
package program;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramFileMgrTest {

	/**
	 * Builds one line for each program 0 to 8, such as "3,72,3\r\n", then appends extra.
	 */
	static String nineLines(String extra) {
		StringBuilder text = new StringBuilder();
		for (int p = 0; p < 9; p++)
			text.append(p).append(",72,").append(p).append("\r\n");
		return text + extra;
	}

	@Test
	void linesOfAllNinePrograms() {
		// A blank line and a line ending in \n alone are accepted, and a later "3,72,2" replaces
		// the earlier "3,72,3".
		Program[] programs = ProgramFileMgr.parsePrograms(nineLines("3,112,45\r\n\r\n3,72,2\n"));
		assertEquals(9, programs.length);
		assertEquals(3, programs[3].getNumber());
		assertEquals(45, programs[3].getParameterValue(112));
		assertEquals(2, programs[3].getParameterValue(72), "a line again replaces the value");
		ProgramPrinter printer = new ProgramPrinter(programs[3]);
		// The printer goes through parameter IDs in ascending order: the full line for 72, then
		// only the code 112, and then it is done.
		assertEquals("3,72,2\r\n", printer.next());
		assertEquals(112, printer.nextCodeOnly());
		assertFalse(printer.hasNext());
	}

	@Test
	void textThatIsNoSettingsIsRefused() {
		// Refused are: two fields only, program 9, a value past int range, program 8's line
		// missing, and empty text.
		assertNull(ProgramFileMgr.parsePrograms(nineLines("3,112\r\n")));
		assertNull(ProgramFileMgr.parsePrograms(nineLines("9,72,1\r\n")));
		assertNull(ProgramFileMgr.parsePrograms(nineLines("1,72,99999999999\r\n")));
		assertNull(ProgramFileMgr.parsePrograms(nineLines("").replace("8,72,8\r\n", "")));
		assertNull(ProgramFileMgr.parsePrograms(""));
	}

	@Test
	void savedDefaultsLoadBackUnchanged(@TempDir Path dir) throws Exception {
		ProgramFileMgr mgr = new ProgramFileMgr();
		String file = dir.resolve("SET01.kol").toString();
		mgr.toFileForUSB(ParametersLoader.loadDefaultProgramsForNATO(), file);
		Program[] loaded = mgr.programsFromFile(file);
		// Program 0 holds 24 parameters and programs 1 to 8 hold 38 each; a binary file then gives
		// null.
		assertEquals(24, loaded[0].size());
		for (int p = 1; p <= 8; p++) {
			assertEquals(38, loaded[p].size());
			assertEquals(61111, loaded[p].getParameterValue(156));
		}
		Files.write(dir.resolve("image.kol"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0 });
		assertNull(mgr.programsFromFile(dir.resolve("image.kol").toString()));
	}
}
