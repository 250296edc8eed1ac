package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a LAN cash drawer, not a real device; stubs/drawer-netns.sh runs it in its own
 * network namespace, as java stubs/CashDrawerStub.java ADDRESS OFFLINE_FILE. UDP 9100: every
 * request gets a 23-byte reply, the header 00 00 31 00 23 8C 00, the sender's IPv4 at bytes 8-11
 * and the 9-byte status at 14 (0x08 offline, 0x04 drawer open, in byte 2). TCP 9100: BEL opens
 * the drawer, ESC # , n LF NUL reads DIP switch block n (the reply in two parts), ESC GS ETX
 * 2 / 1 / 0 0 0 clear, count up and read the print end counter. It is offline while
 * OFFLINE_FILE exists.
 */
public class CashDrawerStub {
	private static final byte[] DIP_SWITCHES = {0, '3', '0'};

	private final File offlineFile;
	private boolean drawerOpen;
	private int printEndCounter;

	CashDrawerStub(File offlineFile) {
		this.offlineFile = offlineFile;
	}

	public static void main(String[] args) throws IOException {
		InetAddress address = InetAddress.getByName(args[0]);
		CashDrawerStub drawer = new CashDrawerStub(new File(args[1]));
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, 9100));
		ServerSocket server = new ServerSocket(9100, 5, address);
		Thread udpThread = new Thread(() -> drawer.answerStatus(udp));
		udpThread.setDaemon(true);
		udpThread.start();
		System.out.println("stand-in drawer ready at " + address.getHostAddress());
		while (true) {
			Socket socket = server.accept();
			Thread thread = new Thread(() -> drawer.serve(socket));
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void answerStatus(DatagramSocket socket) {
		byte[] buffer = new byte[512];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] reply = {0, 0, 49, 0, 35, -116, 0, 0, 0, 0, 0, 0, 0, 0,
						0x23, 0, 0, 0, 0, 0, 0, 0, 0};
				System.arraycopy(packet.getAddress().getAddress(), 0, reply, 8, 4);
				synchronized (this) {
					reply[16] = (byte) ((offlineFile.exists() ? 0x08 : 0) | (drawerOpen ? 0x04 : 0));
				}
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		byte[] data = new byte[4096];
		try (Socket client = socket; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
			int length;
			while ((length = in.read(data)) >= 0) {
				for (int i = 0; i < length; i++) {
					byte[] reply = command(data, i, length);
					// a DIP switch reply, the only 7-byte one, comes in two parts, as a device may send it
					int split = reply.length == 7 ? 3 : 0;
					if (split > 0) {
						out.write(reply, 0, split);
						out.flush();
						Thread.sleep(100);
					}
					out.write(reply, split, reply.length - split);
				}
			}
		} catch (IOException | InterruptedException e) {
			// connection closed
		}
	}

	/** Acts on the command at offset i, if one starts there, and returns its reply. */
	private synchronized byte[] command(byte[] data, int i, int length) {
		if (data[i] == 0x07) {
			drawerOpen = true;
		} else if (LanPrinterStub.startsWith(data, i, length, new byte[] {0x1b, 0x23, 0x2c}) && i + 5 < length
				&& data[i + 3] >= '1' && data[i + 3] <= '2' && data[i + 4] == 0x0a && data[i + 5] == 0) {
			return new byte[] {0x1b, 0x23, 0x2c, data[i + 3], DIP_SWITCHES[data[i + 3] - '0'], 0x0a, 0};
		} else if (LanPrinterStub.startsWith(data, i, length, new byte[] {0x1b, 0x1d, 0x03}) && i + 3 < length) {
			if (data[i + 3] == 2) {
				printEndCounter = 0;
			} else if (data[i + 3] == 1) {
				printEndCounter++;
			} else if (data[i + 3] == 0) {
				return new byte[] {0x1b, 0x1d, 0x03, 0, 0, 0, (byte) printEndCounter, 0};
			}
		}
		return new byte[0];
	}
}
