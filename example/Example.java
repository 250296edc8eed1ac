/*
 * Runs one of two demos against the library's public API, chosen by the argument count. Both open
 * a port with a 3000 ms timeout and release it in a finally block, so the port is closed even when
 * a write or query throws.
 */
package example;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Uses the library's public API. Without arguments: search the LAN, open the first printer
 * found, print a few lines, read its addresses and IP address, release it. With a port name and
 * port settings (the cash drawer): open it, read its status, run a checked block, read its DIP
 * switches, release it.
 */
public class Example {
	public static void main(String[] args) throws StarIOPortException {
		// Exactly two arguments, port name then port settings, select the drawer demo; any other
		// count runs the LAN search.
		if (args.length == 2) {
			drawer(args[0], args[1]);
			return;
		}
		List<PortInfo> found = StarIOPort.searchPrinter("TCP:");
		for (PortInfo info : found) {
			System.out.println("found " + info.getPortName() + " " + info.getMacAddress() + " " + info.getModelName());
		}
		// Takes the first port found; an empty search result makes get(0) throw
		// IndexOutOfBoundsException before any port is opened.
		StarIOPort port = StarIOPort.getPort(found.get(0).getPortName(), "", 3000);
		try {
			byte[] lines = "Receipt\nItem 1   1.00\nTotal    1.00\n".getBytes(StandardCharsets.US_ASCII);
			port.writePort(lines, 0, lines.length);
			System.out.println("addresses " + port.getAddresses());
			System.out.println("ip address " + port.getIpAddress());
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	private static void drawer(String portName, String portSettings) throws StarIOPortException {
		StarIOPort port = StarIOPort.getPort(portName, portSettings, 3000);
		try {
			StarPrinterStatus status = port.retreiveStatus();
			System.out.println("offline " + status.offline + ", drawer open " + status.compulsionSwitch);
			// The single byte is written between beginCheckedBlock and endCheckedBlock, so the
			// status printed next is the one endCheckedBlock returns.
			port.beginCheckedBlock();
			byte[] open = {0x07};
			port.writePort(open, 0, open.length);
			status = port.endCheckedBlock();
			System.out.println("after the checked block: drawer open " + status.compulsionSwitch);
			System.out.println("DIP switches " + port.getDipSwitchInformation());
		} finally {
			StarIOPort.releasePort(port);
		}
	}
}
