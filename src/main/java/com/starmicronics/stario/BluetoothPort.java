/*
 * Connects to an already bonded Bluetooth device as soon as it is constructed, then moves bytes
 * over that socket's streams. The port name after the three-character prefix picks the device.
 * Writes are flushed at once, reads never block, and closePort shuts the socket.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * A "BT:" port: the bonded device of that name or address, over RFCOMM with the serial port
 * profile.
 */
class BluetoothPort extends StarIOPort {
	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final String portName;
	private final String portSettings;
	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Case-insensitive under Locale.US, so "bt:Printer" also counts.
	 */
	static boolean isBluetoothName(String name) {
		return name.toUpperCase(Locale.US).startsWith("BT:");
	}

	BluetoothPort(String portName, String portSettings) throws StarIOPortException {
		this.portName = portName;
		this.portSettings = portSettings;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new StarIOPortException("Bluetooth is not available");
		}
		// Drops the three-character prefix: "BT:Desktop01" gives "Desktop01". A name must match
		// exactly, an address ignores case, and the first bonded device that matches wins.
		String target = portName.substring(3);
		BluetoothDevice device = null;
		for (BluetoothDevice bonded : adapter.getBondedDevices()) {
			if (target.equals(bonded.getName()) || target.equalsIgnoreCase(bonded.getAddress())) {
				device = bonded;
				break;
			}
		}
		// Only bonded devices are searched, so an unpaired printer ends here even when it is in
		// range.
		if (device == null) {
			throw new StarIOPortException("Cannot find bluetooth printer");
		}
		try {
			// connect() returns only once the link is up or has failed; a failure in any of these
			// four steps is reported with the same message.
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			throw new StarIOPortException("Cannot connect to printer");
		}
	}

	@Override
	public String getPortName() {
		return portName;
	}

	@Override
	public String getPortSettings() {
		return portSettings;
	}

	@Override
	public void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {
		try {
			outputStream.write(writeBuffer, offset, size);
			outputStream.flush();
		} catch (IOException e) {
			throw new StarIOPortException("Failed to write");
		}
	}

	/** Reads what has arrived, up to size bytes at offset; 0 when nothing has. */
	@Override
	public int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException {
		try {
			// Asks only for what available() reports, capped at size, so the read never waits;
			// callers such as StarIOPort.query poll it.
			int available = Math.min(inputStream.available(), size);
			return available > 0 ? inputStream.read(readBuffer, offset, available) : 0;
		} catch (IOException e) {
			throw new StarIOPortException("Failed to read");
		}
	}

	@Override
	protected void closePort() throws StarIOPortException {
		try {
			socket.close();
		} catch (IOException e) {
			throw new StarIOPortException("Failed to close");
		}
	}
}
