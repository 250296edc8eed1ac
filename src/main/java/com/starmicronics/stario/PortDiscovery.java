package com.starmicronics.stario;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds network printers by UDP broadcast. Results are kept in ports, one entry per MAC address,
 * and all shared state is read and written under this object's lock.
 */
class PortDiscovery {

	private static final byte probePacket[] = { 0x53, 0x54, 0x52, 0x5f, 0x42, 0x43, 0x41, 0x53,
												0x54, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
												0x52, 0x51, 0x31, 0x2e, 0x30, 0x2e, 0x30, 0x00,
												0x00, 0x1c, 0x64, 0x31 };
	/**
	 * The model name is read from reply byte 204 onward, at most 64 bytes, stopping at the first
	 * zero byte.
	 */
	private static final int nameOffset = 204;
	private static final int maxNameLength = 64;
	private static final int discoveryPort = 22222;
	/** A Java system property naming the address that the search sends to, broadcast by default. */
	static final String searchAddressProperty = "printer.search.address";
	private Thread searchThread;
	private boolean searching;
	private List<PortInfo> ports = new ArrayList<PortInfo>();

	/** Add port info item.
	 *
	 * @param[in] portInfo port info item to add.
	 */
	private synchronized void addPort(PortInfo portInfo) {
		ports.add(portInfo);
	}

	/** Clear all port info items. */
	private synchronized void clearPorts() {
		ports.clear();
	}

	/** Getter for searchThread.
	 *
	 * @return searchThread
	 */
	private synchronized Thread getSearchThread() {
		return searchThread;
	}

	/** Setter for searchThread.
	 *
	 * @param[in] thread thread to set.
	 */
	private synchronized void setSearchThread(Thread thread) {
		searchThread = thread;
	}

	/** Check if searching.
	 *
	 * @return true if searching
	 */
	private synchronized boolean isSearching() {
		return searching;
	}

	/** Setter for searching.
	 *
	 * @param[in] b 'true' if searching, 'false' if not.
	 */
	private synchronized void setSearching(boolean b) {
		searching = b;
	}

	/** Probe for supported printers on all available interfaces.
	 *
	 * @param[in,out] handler port info callback.
	 */
	private void probeInterfaces(final PortInfoHandler handler) {
		// Starts one probing thread per local address so every interface is broadcast on at once.
		// Returns only after all of them have finished.
		final List<Thread> threadList = new ArrayList<Thread>();

		for (final InetAddress address : NetworkInterfaces.getInetAddresses()) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();

					probeAddress(address, handler);
				}
			};
			thread.start();
			threadList.add(thread);
		}
		for (Thread thread : threadList) {
			try {
				thread.join();
			}
			catch (InterruptedException ex) {}
		}
	}

	/** Probe for supported printers on specified interface address.
	 *
	 * @param[in] address the interface address.
	 * @param[in,out] handler port info callback.
	 */
	private void probeAddress(InetAddress address, PortInfoHandler handler) {
		DatagramSocket socket = null;

		try {
			// Binding to the interface address sends the broadcast out through that interface.
			// Port 0 lets the system pick a free local port.
			socket = new DatagramSocket(0, address);
			socket.send(new DatagramPacket(probePacket, probePacket.length,
				InetAddress.getByName(System.getProperty(searchAddressProperty, "255.255.255.255")), discoveryPort));
			// Collects replies until a receive waits 1000 ms with nothing arriving, which throws
			// and ends the loop, or until stopSearch clears the searching flag.
			do {
				byte buffer[] = new byte[1024];

				socket.setSoTimeout(1000);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String ipAddress =
					Integer.toString(buffer[88] & 0xff) + "." +
					Integer.toString(buffer[89] & 0xff) + "." +
					Integer.toString(buffer[90] & 0xff) + "." +
					Integer.toString(buffer[91] & 0xff);
				String portName = "TCP:" + ipAddress;
				if (ipAddress.equals("0.0.0.0")) {
					continue;
				}
				String macAddress =
					String.format("%1$02x", buffer[78] & 0xff) + ":" + 
					String.format("%1$02x", buffer[79] & 0xff) + ":" +
					String.format("%1$02x", buffer[80] & 0xff) + ":" +
					String.format("%1$02x", buffer[81] & 0xff) + ":" +
					String.format("%1$02x", buffer[82] & 0xff) + ":" +
					String.format("%1$02x", buffer[83] & 0xff);
				int nameLength;
				// If no zero byte appears in the first 64 bytes, the name is exactly 64 bytes
				// long.
				for (nameLength = 0; nameLength < maxNameLength; nameLength++) {
					if (buffer[nameOffset + nameLength] == 0x00) {
						break;
					}
				}
				String modelName = new String(buffer, nameOffset, nameLength);
				synchronized (this) {
					boolean duplicate = false;
					// A printer answering on several interfaces is reported only once, keyed by its
					// MAC address.
					for (PortInfo portInfo : getPorts()) {
						if (portInfo.getMacAddress().equals(macAddress)) {
							duplicate = true;
							break;
						}
					}
					if (!duplicate) {
						PortInfo portInfo = new PortInfo(portName, macAddress, modelName, "");
						// The handler sees each new port before it is added to the list.
						if (handler != null) {
							handler.handlePortInfo(portInfo);
						}
						addPort(portInfo);
					}
				}
			} while (isSearching());
		}
		catch (IOException ex) {}
		if (socket != null) {
			socket.close();
		}
	}

	/** Getter for ports.
	 *
	 * @return ports
	 */
	PortInfo[] getPorts() {
		synchronized (this) {
			return ports.toArray(new PortInfo[0]);
		}
	}

	/** Start ethernet printer search.
	 *
	 * @param[in,out] handler port info callback.
	 */
	synchronized void startSearch(final PortInfoHandler handler) {
		// A start made while a search is running returns here without probing or clearing
		// results, and waitForSearch keeps waiting for the running search.
		if (isSearching()) {
			return;
		}
		setSearching(true);
		setSearchThread(new Thread() {
			@Override
			public void run() {
				super.run();

				clearPorts();
				probeInterfaces(handler);
				setSearching(false);
			}
		});
		getSearchThread().start();
	}

	/** Stop ethernet printer search. */
	void stopSearch() {
		setSearching(false);
	}

	/** Blocking wait for ethernet printer search. */
	void waitForSearch() {

		if (getSearchThread() == null) {
			return;
		}
		try {
			getSearchThread().join();
		}
		catch (InterruptedException ex) {}
	}
}

/* PortDiscovery.java */
