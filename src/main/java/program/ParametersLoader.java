package program;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the factory default programs from the class path resource NATODefaults.kol, a settings
 * file of the nine programs.
 */
public class ParametersLoader {

	private static final String NATO_DEFAULTS = "NATODefaults.kol";

	/**
	 * Returns a new copy of the default programs 0 to 8.
	 */
	public static Program[] loadDefaultProgramsForNATO() {
		try (InputStream in = ParametersLoader.class.getClassLoader().getResourceAsStream(NATO_DEFAULTS)) {
			return ProgramFileMgr.parsePrograms(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new IllegalStateException("Could not read " + NATO_DEFAULTS, e);
		}
	}
}
