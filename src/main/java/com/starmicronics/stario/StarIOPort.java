/*
 * Base of every port type. Static factory and search methods pick a concrete port from the name
 * prefix, subclasses supply raw byte I/O and closing, and the address and IP queries are built
 * once on top of writePort and readPort. Status, checked block, firmware and DIP switch methods
 * throw here and work only where a subclass overrides them. A port must be released with
 * releasePort, which calls the subclass's closePort.
 */
package com.starmicronics.stario;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * A printer port. getPort opens one by name: "TCP:host" (LAN), "BT:name or address"
 * (Bluetooth), "USB:", "USB:n" or "USB:SN:serial" (USB, which needs a Context); releasePort
 * closes it.
 */
public abstract class StarIOPort {
	/**
	 * Limit on the whole polling loop in query, counted from just after the query is written.
	 */
	private static final int QUERY_TIMEOUT_MILLIS = 10000;

	public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
		// Passes a null Context, so a USB port opened this way receives null for it.
		return getPort(portName, portSettings, timeoutMillis, null);
	}

	public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
		// The TCP test runs first; within it, settings that name the drawer model, in any case,
		// select StatusAwareTcpPort. Example: a name starting "BT:" falls through to
		// BluetoothPort, and an unknown prefix throws with error code 0.
		if (TCPPort.isTcpAddress(portName)) {
			if (portSettings.toUpperCase(Locale.US).contains(StatusAwareTcpPort.DRAWER_MODEL_NAME.toUpperCase(Locale.US))) {
				return new StatusAwareTcpPort(portName, portSettings, timeoutMillis);
			}
			return new TCPPort(portName, portSettings, timeoutMillis);
		}
		if (BluetoothPort.isBluetoothName(portName)) {
			return new BluetoothPort(portName, portSettings);
		}
		if (StarUsbPort.isUsbName(portName)) {
			return new StarUsbPort(portName, portSettings, timeoutMillis, context);
		}
		throw new StarIOPortException("Failed to open port");
	}

	public static void releasePort(StarIOPort port) throws StarIOPortException {
		// A null port is ignored, so a variable left null by a failed getPort can be passed here.
		if (port != null) {
			port.closePort();
		}
	}

	/**
	 * Lists the printers on "TCP:" (the LAN) or, with a Context, on "USB:".
	 */
	public static ArrayList<PortInfo> searchPrinter(String target) throws StarIOPortException {
		return searchPrinter(target, null);
	}

	public static ArrayList<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
		if (TCPPort.isTcpAddress(target)) {
			PortDiscovery discovery = new PortDiscovery();
			// Waits through waitForSearch before copying the found ports into a new list.
			discovery.startSearch(null);
			discovery.waitForSearch();
			return new ArrayList<PortInfo>(Arrays.asList(discovery.getPorts()));
		}
		if (target.toUpperCase(Locale.US).startsWith("USB:")) {
			return StarUsbPort.listPortInfo(context);
		}
		throw new StarIOPortException("Not supported search target");
	}

	/**
	 * The printer's Bluetooth address, MAC address and USB serial number, as far as it has them.
	 */
	public Map<InfoType, String> getAddresses() throws StarIOPortException {
		AddressResponseParser parser = new AddressResponseParser();
		query(parser);
		return parser.getAddresses();
	}

	/**
	 * The printer's IPv4 address, or null when it has none.
	 */
	public String getIpAddress() throws StarIOPortException {
		IpAddressParser parser = new IpAddressParser();
		query(parser);
		return parser.getIpAddress();
	}

	/**
	 * Writes the parser's query, then hands every byte read so far to it until it succeeds.
	 */
	void query(ResponseParser parser) throws StarIOPortException {
		byte[] query = parser.getQuery();
		writePort(query, 0, query.length);

		byte[] data = new byte[1024];
		int length = 0;
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start <= QUERY_TIMEOUT_MILLIS) {
			// Appends at length, so the parser always sees every byte since the query; once the
			// 1024-byte buffer is full, the read size is 0.
			length += readPort(data, length, data.length - length);
			ResponseParser.ParseStatus status = parser.parse(data, length);
			if (status == ResponseParser.ParseStatus.Success) {
				return;
			}
			// Any other status keeps polling every 100 ms until QUERY_TIMEOUT_MILLIS runs out; an
			// interrupt during the sleep is swallowed and the loop goes on.
			if (status == ResponseParser.ParseStatus.Failure) {
				throw new StarIOPortException("Failed to parse the response.");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		throw new StarIOPortException("There was no response of the device within the timeout period.");
	}

	public abstract String getPortName();

	public abstract String getPortSettings();

	public abstract void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException;

	public abstract int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException;

	protected abstract void closePort() throws StarIOPortException;

	/**
	 * Throws with error code 0 unless a subclass overrides it; the same holds for the checked
	 * block, firmware and DIP switch methods below.
	 */
	public StarPrinterStatus retreiveStatus() throws StarIOPortException {
		throw new StarIOPortException("This model is not supported this method.");
	}

	public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
		throw new StarIOPortException("This model is not supported this method.");
	}

	public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
		throw new StarIOPortException("This model is not supported this method.");
	}

	/**
	 * Both timeout setters do nothing here, so calling them on a port that does not override them
	 * has no effect.
	 */
	public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
	}

	public void setHoldPrintTimeoutMillis(int timeoutMillis) {
	}

	public Map<String, String> getFirmwareInformation() throws StarIOPortException {
		throw new StarIOPortException("This model is not supported this method.");
	}

	public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
		throw new StarIOPortException("This model is not supported this method.");
	}
}
