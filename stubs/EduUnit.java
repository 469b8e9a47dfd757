// Stand-in for the EDU screwdriver control unit, a device these machines lack. Not the unit's
// firmware: it only answers the serial protocol the program uses (start, progr ... end, read)
// and passes lines typed on its standard input to the port as the unit's serial print.
// Usage: java stubs/EduUnit.java <device> [model line]   (started by stubs/edu-unit)

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class EduUnit {

	private final OutputStream port;
	private final String model;
	private final String serial;
	// Stored values by program, then parameter ID.
	private final TreeMap<Integer, TreeMap<Integer, String>> stored = new TreeMap<>();
	private boolean programming = false;

	EduUnit(OutputStream port, String model, String serial) {
		this.port = port;
		this.model = model;
		this.serial = serial;
	}

	synchronized void send(String text) throws IOException {
		port.write(text.getBytes(StandardCharsets.US_ASCII));
		port.flush();
	}

	void answer(String line) throws IOException {
		if (programming) {
			if (line.equals("end")) {
				programming = false;
				return;
			}
			send(line + "\r\n");
			String[] parts = line.split(",");
			if (line.matches("\\d+,\\d+,-?\\d+"))
				stored.computeIfAbsent(Integer.valueOf(parts[0]), p -> new TreeMap<>()).put(Integer.valueOf(parts[1]), parts[2]);
			return;
		}
		switch (line) {
		case "start":
			send(model + "\r\n" + serial + "\r\n");
			break;
		case "progr":
			programming = true;
			break;
		case "read":
			StringBuilder lines = new StringBuilder();
			for (Map.Entry<Integer, TreeMap<Integer, String>> program : stored.entrySet())
				for (Map.Entry<Integer, String> entry : program.getValue().entrySet())
					lines.append(program.getKey()).append(',').append(entry.getKey()).append(',').append(entry.getValue()).append("\r\n");
			send(lines + "end\r\n");
			break;
		default:
			break;
		}
	}

	public static void main(String[] args) throws IOException {
		String device = args[0];
		String model = args.length > 1 ? args[1] : "EDU 2AE/TOP/TA/NATO 2.05";
		// One serial number per device name, so two stand-ins tell apart.
		String serial = "SN" + (10000 + Math.floorMod(device.hashCode(), 90000));
		EduUnit unit = new EduUnit(new FileOutputStream(device), model, serial);

		Thread serialPrint = new Thread(() -> {
			try (BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII))) {
				String line;
				while ((line = typed.readLine()) != null)
					unit.send(line + "\r\n");
			} catch (IOException e) {
				System.err.println("serial print stopped: " + e.getMessage());
			}
		});
		serialPrint.setDaemon(true);
		serialPrint.start();

		System.out.println("EDU unit stand-in ready on " + device + ": " + model + ", " + serial);
		try (InputStream in = new FileInputStream(device)) {
			StringBuilder line = new StringBuilder();
			int b;
			while ((b = in.read()) != -1) {
				if (b == '\n') {
					unit.answer(line.toString().replace("\r", ""));
					line.setLength(0);
				} else {
					line.append((char) b);
				}
			}
		}
	}
}
