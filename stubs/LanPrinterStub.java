package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a LAN receipt printer, not a real device. It lives on one loopback address: UDP
 * 22222 answers the search probe (board name at byte 36, MAC at 78-83, IPv4 at 88-91, model name
 * at 204), also when it comes as a broadcast to 127.255.255.255; TCP 9100 keeps what it receives
 * and answers the address query with its MAC address and USB serial number and the IP address
 * query with its address. It answers senders on loopback only.
 */
public class LanPrinterStub implements Closeable {
	static final byte[] ADDRESS_QUERY = {0x1b, 0x1d, 0x29, 0x49, 0x01, 0x00, 0x31};
	static final byte[] IP_ADDRESS_QUERY = {0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x41, 0x01};

	private final InetAddress address;
	private final String macAddress;
	private final String modelName;
	private final String usbSerialNumber;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final DatagramSocket probeSocket;
	private final DatagramSocket broadcastSocket;
	private final ServerSocket server;

	/** A printer at address (127.x.x.x) with a 12-digit hex MAC address. */
	public LanPrinterStub(String address, String macAddress, String modelName, String usbSerialNumber) throws IOException {
		this.address = InetAddress.getByName(address);
		this.macAddress = macAddress;
		this.modelName = modelName;
		this.usbSerialNumber = usbSerialNumber;
		probeSocket = udpSocket(this.address);
		broadcastSocket = udpSocket(InetAddress.getByName("127.255.255.255"));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(this.address, 9100));
		start(() -> answerProbes(probeSocket));
		start(() -> answerProbes(broadcastSocket));
		start(this::acceptConnections);
	}

	private static DatagramSocket udpSocket(InetAddress address) throws IOException {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(address, 22222));
		return socket;
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/** Everything received on TCP 9100 so far. */
	public synchronized byte[] received() {
		return received.toByteArray();
	}

	private void answerProbes(DatagramSocket socket) {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (!packet.getAddress().isLoopbackAddress()) {
					continue;
				}
				byte[] reply = new byte[300];
				put(reply, 36, "LAN-STUB".getBytes(StandardCharsets.US_ASCII));
				for (int i = 0; i < 6; i++) {
					reply[78 + i] = (byte) Integer.parseInt(macAddress.substring(i * 2, i * 2 + 2), 16);
				}
				put(reply, 88, address.getAddress());
				put(reply, 204, modelName.getBytes(StandardCharsets.US_ASCII));
				probeSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void put(byte[] target, int offset, byte[] value) {
		System.arraycopy(value, 0, target, offset, value.length);
	}

	private void acceptConnections() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				start(() -> serve(socket));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		byte[] buffer = new byte[4096];
		try (Socket client = socket; InputStream in = client.getInputStream()) {
			int length;
			while ((length = in.read(buffer)) >= 0) {
				synchronized (this) {
					received.write(buffer, 0, length);
				}
				for (int i = 0; i < length; i++) {
					if (startsWith(buffer, i, length, ADDRESS_QUERY)) {
						String text = "LaNmA=" + macAddress + ",UsSrN=" + usbSerialNumber;
						client.getOutputStream().write(reply(ADDRESS_QUERY, text.getBytes(StandardCharsets.US_ASCII)));
					} else if (startsWith(buffer, i, length, IP_ADDRESS_QUERY)) {
						client.getOutputStream().write(reply(IP_ADDRESS_QUERY, address.getAddress()));
					}
				}
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	/** The query echoed as header, then the value, then LF NUL. */
	static byte[] reply(byte[] header, byte[] value) {
		byte[] reply = Arrays.copyOf(header, header.length + value.length + 2);
		put(reply, header.length, value);
		reply[reply.length - 2] = 0x0a;
		return reply;
	}

	static boolean startsWith(byte[] data, int offset, int length, byte[] part) {
		if (offset + part.length > length) {
			return false;
		}
		for (int i = 0; i < part.length; i++) {
			if (data[offset + i] != part[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		probeSocket.close();
		broadcastSocket.close();
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Runs printers at the given addresses (default 127.0.0.2), copying the input to the output
	 * until it closes, then prints what each printer received.
	 */
	public static void main(String[] args) throws Exception {
		String[] addresses = args.length > 0 ? args : new String[] {"127.0.0.2"};
		LanPrinterStub[] printers = new LanPrinterStub[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			printers[i] = new LanPrinterStub(addresses[i], String.format("00115E0000%02X", i + 1), "STUB-PRINTER", "SN" + (i + 1));
		}
		System.out.println("stand-in printers ready");
		System.in.transferTo(System.out);
		for (LanPrinterStub printer : printers) {
			printer.close();
			System.out.println("stand-in " + printer.address.getHostAddress() + " received: "
					+ new String(printer.received(), StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e\\n]", "."));
		}
	}
}
