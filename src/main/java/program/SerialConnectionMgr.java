package program;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;

/**
 * One open serial connection to the unit: 9600 baud, 8 data bits, no parity, one stop bit,
 * reads that return at once with what has arrived. Writing to or closing a closed connection
 * does nothing.
 */
public class SerialConnectionMgr implements AutoCloseable {

	private final SerialPort port;

	/**
	 * Opens the named port, for example "/dev/ttyUSB0" or "COM3". What arrived while the port was
	 * closed is dropped, so the first read holds only what arrives after opening.
	 *
	 * @throws IOException if the port cannot be opened
	 */
	public SerialConnectionMgr(String portName) throws IOException {
		port = SerialPort.getCommPort(portName);
		port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
		if (!port.openPort()) {
			throw new IOException("Could not open port " + portName);
		}
		port.flushIOBuffers();
	}

	/**
	 * Returns the system paths of the serial ports on this computer.
	 */
	public static String[] getPortList() {
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			names[i] = ports[i].getSystemPortPath();
		}
		return names;
	}

	public void writeString(String text) {
		if (!port.isOpen())
			return;
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		port.writeBytes(bytes, bytes.length);
	}

	/**
	 * Returns the bytes received and not read yet, possibly none.
	 */
	public byte[] readAllBytes() {
		int available = port.isOpen() ? port.bytesAvailable() : 0;
		if (available <= 0)
			return new byte[0];
		byte[] buffer = new byte[available];
		int read = port.readBytes(buffer, available);
		return read == available ? buffer : Arrays.copyOf(buffer, Math.max(read, 0));
	}

	public String readString() {
		return new String(readAllBytes(), StandardCharsets.US_ASCII);
	}

	@Override
	public void close() {
		if (port.isOpen())
			port.closePort();
	}
}
