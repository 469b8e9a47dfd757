package gui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/edu-unit on a link of its own for one test, or with a null model line a bare socat
 * pseudo-terminal pair that nothing answers on.
 */
class EduUnitStandIn implements AutoCloseable {

	final String link;
	private final Process process;
	private final Writer typed;

	EduUnitStandIn(String link, String model) throws Exception {
		this.link = link;
		ProcessBuilder builder = model == null
			? new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0")
			: new ProcessBuilder("bash", "stubs/edu-unit", link, model);
		process = builder.redirectErrorStream(true).start();
		typed = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.US_ASCII);
		CountDownLatch ready = new CountDownLatch(model == null ? 0 : 1);
		Thread output = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;)
					if (line.contains("stand-in ready"))
						ready.countDown();
			} catch (Exception e) {
				// the stand-in has stopped
			}
		});
		output.setDaemon(true);
		output.start();
		if (!ready.await(60, TimeUnit.SECONDS))
			throw new IllegalStateException("stand-in did not start on " + link);
		GuiDriver.waitFor("the link " + link, () -> Files.exists(Paths.get(link)));
	}

	/** Types a line on the stand-in's standard input: the unit prints it on the port. */
	void type(String line) throws Exception {
		typed.write(line + "\n");
		typed.flush();
	}

	@Override
	public void close() throws Exception {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor(20, TimeUnit.SECONDS);
		GuiDriver.waitFor("the link " + link + " to go", () -> !Files.exists(Paths.get(link), LinkOption.NOFOLLOW_LINKS));
	}
}
