/*
 * Reads and changes the Bluetooth settings of a printer reached through a "BT:" port, using
 * escape-sequence queries and writes over a StarIOPort. A caller opens the port, then either calls
 * loadSetting to read the current values and capabilities from the printer, or sets values through
 * the setters and calls apply. apply queries capabilities on first use, writes the settings the
 * printer reports as supported and finishes with a commit command. Each query reply echoes its
 * 5-byte command and ends with a 0x00 terminator, read by readUntilTerminator; each write is
 * answered by a status header, read by readResponse. The fields hold both the pending values and
 * the capability flags, which the query, write and accessor methods share.
 */
package com.starmicronics.stario;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

class BluetoothPrinterSettings implements PortSettings {
	private String portName = null;
	private String portSettings = null;
	/**
	 * Null until open succeeds and again after close; the queries and writes that talk to the
	 * printer use it, so they need an open port.
	 */
	private StarIOPort port = null;
	/**
	 * Timeout used for opening the port and for each response read; the constructor replaces this
	 * default.
	 */
	private int timeoutMillis = 10000;
	private String bluetoothDeviceName = null;
	private String iOSPortName = null;
	private String secondaryDeviceName = null;
	private String pinCode = null;
	private boolean opened = false;
	private boolean autoConnect = false;
	private boolean pairingPermission = true;// Always enable for the Android
	private boolean discoveryPermission = true;
	private boolean bluetoothDiagnosticMode = true;
	private StarBluetoothManager.StarBluetoothSecurity securityType = StarBluetoothManager.StarBluetoothSecurity.DISABLE;
	private StarBluetoothManager.StarDeviceType deviceType = StarBluetoothManager.StarDeviceType.StarDeviceTypeDesktopPrinter;

	/**
	 * Set by refreshSettings; while it is false, apply first queries the printer so the capability
	 * flags below are known before anything is written.
	 */
	private boolean settingsLoaded = false;

	/**
	 * Capability flags stay NOSUPPORT until a query reply sets them; apply writes a setting only
	 * when its flag is SUPPORT.
	 */
	private StarBluetoothManager.StarBluetoothSettingCapability pinCodeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability bluetoothDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability iOSPortNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability secondaryDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability securityTypeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability autoConnectCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability pairingPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability discoveryPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability diagnosticModeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;

	/**
	 * Accepts only port names that start with the exact, case-sensitive prefix "BT:"; any other
	 * name throws before a field is set. The port itself is not opened here.
	 */
	BluetoothPrinterSettings(String portName, String portSettings, int timeoutMillis, StarBluetoothManager.StarDeviceType deviceType) throws StarIOPortException {
		if (portName.startsWith("BT:")) {
			this.portName = portName;
			this.portSettings = portSettings;
			this.timeoutMillis = timeoutMillis;
			this.deviceType = deviceType;
		} else {
			throw new StarIOPortException("This fuction is available form the bluetooth interface.");
		}
	}

	/**
	 * Queries every setting in a fixed order, each a separate round trip to the printer. With
	 * force true the returned values are discarded, so only the capability flags change and values
	 * the caller already set survive for apply. With force false the printer's values replace the
	 * fields. Either way settingsLoaded becomes true.
	 */
	private void refreshSettings(boolean force) throws StarIOPortException {
		if (false == isOpened()) {
			throw new StarIOPortException("Do not open a port.");
		}

		if(true == force) {

			queryPinCodeCapability();
			queryBluetoothDeviceName();
			queryiOSPortName();
			querySecondaryDeviceName();
			queryAutoConnect();
			querySecurityType();
			queryPairingPermission();
			queryDiscoveryPermission();
			queryDiagnosticMode();

		} else {

			queryPinCodeCapability();
			bluetoothDeviceName = queryBluetoothDeviceName();
			iOSPortName        = queryiOSPortName();
			secondaryDeviceName = querySecondaryDeviceName();
			autoConnect            = queryAutoConnect();
			securityType           = querySecurityType();
			pairingPermission      = queryPairingPermission();
			discoveryPermission    = queryDiscoveryPermission();
			bluetoothDiagnosticMode = queryDiagnosticMode();

		}

		settingsLoaded = true;
	}

	private void openPort(String portName, String portSettings) throws StarIOPortException {
		port = StarIOPort.getPort(portName, portSettings, timeoutMillis);
	}

	/**
	 * Inspects the first byte after the 5-byte echo. A reply of only the echo plus the 0x00
	 * terminator puts 0x00 there, meaning not supported; any other byte marks support. The code
	 * itself is never read back.
	 */
	private void queryPinCodeCapability() throws StarIOPortException {
		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x31};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);
		if (readd[5] == 0x00) {
			pinCodeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			pinCodeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
		}
	}

	/**
	 * The reply is the 5-byte echo, the name bytes, then the 0x00 terminator. For echo + "ABC" +
	 * 0x00 the reply is 9 bytes and the name spans offset 5 for 9 - 5 - 1 = 3 bytes. Returns null
	 * when not supported.
	 */
	private String queryBluetoothDeviceName() throws StarIOPortException {
		String value = null;

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x32};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);
		if (readd[5] == 0x00) {
			bluetoothDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			bluetoothDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			// Decoded with the platform default charset; the trailing terminator is left out.
			value = new String(readd, 5, readd.length - 5 - 1);
		}

		return value;
	}

	/**
	 * Same reply layout and null-when-unsupported rule as queryBluetoothDeviceName, with selector
	 * 0x34.
	 */
	private String queryiOSPortName() throws StarIOPortException {
		String value = null;

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x34};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);

		if (readd[5] == 0x00) {
			iOSPortNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			iOSPortNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			value = new String(readd, 5, readd.length - 5 - 1);
		}

		return value;
	}

	/**
	 * Same reply layout as queryBluetoothDeviceName, with selector 0x36.
	 */
	private String querySecondaryDeviceName() throws StarIOPortException {
		String value = null;

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x36};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);
		if (readd[5] == 0x00) {
			secondaryDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			secondaryDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			value = new String(readd, 5, readd.length - 5 - 1);
		}

		return value;
	}

	/**
	 * The first data byte doubles as the value: 0x00 means unsupported, 0x30 means on and any
	 * other byte means off. Returns false when unsupported.
	 */
	private boolean queryAutoConnect() throws StarIOPortException {
		boolean value = false;

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x35};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);
		if (readd[5] == 0x00) {
			autoConnectCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			autoConnectCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if (readd[5] == 0x30) {
				value = true;
			}
		}

		return value;
	}

	/**
	 * Maps the first data byte: 0x00 means unsupported, 0x33 gives PINCODE and any other byte
	 * gives DISABLE. An unsupported reply also returns DISABLE.
	 */
	private StarBluetoothManager.StarBluetoothSecurity querySecurityType() throws StarIOPortException {
		StarBluetoothManager.StarBluetoothSecurity value = StarBluetoothManager.StarBluetoothSecurity.DISABLE;

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x33};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);
		if (readd[5] == 0x00) {
			securityTypeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			securityTypeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if (readd[5] == 0x33) {
				value = StarBluetoothManager.StarBluetoothSecurity.PINCODE;
			} else {
				value = StarBluetoothManager.StarBluetoothSecurity.DISABLE;
			}
		}

		return value;
	}

	/**
	 * Same byte rules as queryAutoConnect, with selector 0x39.
	 */
	private boolean queryDiscoveryPermission() throws StarIOPortException {
		boolean value = false;

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x39};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);
		if (readd[5] == 0x00) {
			discoveryPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			discoveryPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if (readd[5] == 0x30) {
				value = true;
			}
		}

		return value;
	}

	/**
	 * Same byte rules as queryAutoConnect, with selector 0x3a.
	 */
	private boolean queryDiagnosticMode() throws StarIOPortException {
		boolean value = false;

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x52, 0x3a};
		port.writePort(cmd, 0, cmd.length);

		byte[] readd = readUntilTerminator(cmd, (byte) 0x00, timeoutMillis);
		if (readd[5] == 0x00) {
			diagnosticModeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			diagnosticModeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if (readd[5] == 0x30) {
				value = true;
			}
		}

		return value;
	}

	/**
	 * Sends nothing to the printer: the capability is always NOSUPPORT and the value always true,
	 * so apply never writes this setting.
	 */
	private boolean queryPairingPermission() throws StarIOPortException {
		boolean value = false;

		pairingPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		value                       = true;

		return value;
	}

	/**
	 * Builds the 5 command bytes, a two-byte little-endian length and the name bytes. For "Star"
	 * the length bytes are 0x04 0x00 and the buffer is 11 bytes. The length counts chars, which
	 * equals the byte count for the ASCII names setBluetoothDeviceName allows.
	 */
	private void writeBluetoothDeviceName(String deviceName) throws StarIOPortException {
		List<byte[]> buffers = new ArrayList<byte[]>();

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x32,                             // set command code
				(byte) (deviceName.length() % 256), (byte) (deviceName.length() / 256)};  // length
		buffers.add(cmd);
		buffers.add(deviceName.getBytes());
		byte[] buffer = concatenate(buffers);

		port.writePort(buffer, 0, buffer.length);

		// The last reply byte carries the status: 0x32 and 0x31 throw, and any other value counts
		// as success.
		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Same framing and status handling as writeBluetoothDeviceName, with selector 0x34.
	 */
	private void writeiOSPortName(String name) throws StarIOPortException {
		List<byte[]> buffers = new ArrayList<byte[]>();

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x34,                             // set command code
				(byte) (name.length() % 256), (byte) (name.length() / 256)};  // length
		buffers.add(cmd);
		buffers.add(name.getBytes());
		byte[] buffer = concatenate(buffers);

		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Same framing as writeBluetoothDeviceName, with selector 0x36; setBluetoothDeviceName fills
	 * this value as well.
	 */
	private void writeSecondaryDeviceName(String deviceName) throws StarIOPortException {
		List<byte[]> buffers = new ArrayList<byte[]>();

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x36,                             // set command code
				(byte) (deviceName.length() % 256), (byte) (deviceName.length() / 256)};  // length
		buffers.add(cmd);
		buffers.add(deviceName.getBytes());
		byte[] buffer = concatenate(buffers);

		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Fixed 8-byte frame with length 0x01 0x00 and one data byte that starts at 0x31. Only a true
	 * value changes it, to 0x30, matching how queryAutoConnect reads 0x30 as on.
	 */
	private void writeAutoConnect(boolean value) throws StarIOPortException {
		byte[] buffer = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x35,       // set command code
				0x01, 0x00, 0x31};                                                   // data
		if (value) {
			buffer[7] = (byte) ((value ? 0x30 : 0x31) & 0xFF);
		}

		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * The data byte is 0x33 for PINCODE and stays 0x31 for any other value, including null.
	 */
	private void writeSecurityType(StarBluetoothManager.StarBluetoothSecurity value) throws StarIOPortException {
		byte[] buffer = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x33,       // set command code
				0x01, 0x00, 0x31};                                                   // data
		if (value == StarBluetoothManager.StarBluetoothSecurity.PINCODE) {
			buffer[7] = 0x33;
		}

		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Same framing as writeBluetoothDeviceName, with selector 0x31; setPinCode limits the code to
	 * 4 to 16 ASCII letters or digits, so its char length matches its byte count.
	 */
	private void writePinCode(String code) throws StarIOPortException {
		List<byte[]> buffers = new ArrayList<byte[]>();

		byte[] cmd = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x31,                             // set command code
				(byte) (code.length() % 256), (byte) (code.length() / 256)};  // length
		buffers.add(cmd);
		buffers.add(code.getBytes());
		byte[] buffer = concatenate(buffers);

		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}

	}

	/**
	 * Same frame as writeAutoConnect, with selector 0x39: true sends 0x30, false sends 0x31.
	 */
	private void writeDiscoveryPermission(boolean value) throws StarIOPortException {
		byte[] buffer = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x39,       // set command code
				0x01, 0x00, 0x31};                                                   // data
		if (value) {
			buffer[7] = (byte) ((value ? 0x30 : 0x31) & 0xFF);
		}

		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Same frame as writeAutoConnect, with selector 0x3a: true sends 0x30, false sends 0x31.
	 */
	private void writeDiagnosticMode(boolean value) throws StarIOPortException {
		byte[] buffer = new byte[]{0x1b, 0x1c, 0x26, 0x53, 0x3a,       // set command code
				0x01, 0x00, 0x31};                                                   // data
		if (value) {
			buffer[7] = (byte) ((value ? 0x30 : 0x31) & 0xFF);
		}

		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	private void noOp() throws StarIOPortException {
	}

	/**
	 * Sent by apply after all writes; its reply status is checked the same way as each write's.
	 */
	private void commitSettings() throws StarIOPortException {
		byte[] buffer = new byte[]{0x1b, 0x1c, 0x26, 0x57};
		port.writePort(buffer, 0, buffer.length);

		byte[] readd = readResponse(timeoutMillis);
		if (readd[readd.length - 1] == 0x32) {
			throw new StarIOPortException("Returned write non-supported response from printer.");
		}else if (readd[readd.length - 1] == 0x31) {
			throw new StarIOPortException("Returned write error response from printer.");
		}
	}

	/**
	 * Reads into a 128-byte buffer until at least 4 bytes arrive or the timeout passes, sleeping
	 * 100 ms after each read that leaves fewer than 4 bytes. Once the header matches it returns
	 * everything received so far, so callers read the status from the last byte; with exactly 4
	 * bytes that is the status byte of the header.
	 */
	private byte[] readResponse(int timeoutMillis) throws StarIOPortException {
		byte[] result = null;

		int maxRead   = 128;
		byte[] buffer = new byte[maxRead];
		int index = 0;

		long time = System.currentTimeMillis();
		int tmpRead;

		while ((System.currentTimeMillis() - time) <= timeoutMillis) {
			// A negative count from readPort is treated as a failed read.
			tmpRead = port.readPort(buffer, index, maxRead - index);
			if (tmpRead < 0) {
				throw new StarIOPortException("Could not read the response data.");
			}
			index += tmpRead;
			// A matching header is 1B 1C 26 followed by status 30, 31 or 32. Only then are the
			// received bytes copied into the result; any other header throws.
			if (index >= 4) {
				if ((buffer[0] == 0x1b) &&
						(buffer[1] == 0x1c) &&
						(buffer[2] == 0x26) &&
						((buffer[3] == 0x30) || (buffer[3] == 0x31) || (buffer[3] == 0x32))) {
					result = new byte[index];
					System.arraycopy(buffer, 0, result, 0, index);
				} else {
					throw new StarIOPortException("Read unexpected response data.");
				}
				break;
			}
			// 100msec sleep.
			SystemClock.sleep(100);
		}

		// Reached with fewer than 4 bytes only when the loop ended by timeout; a full header
		// leaves the loop through the break or a throw.
		if (index < 4) {
			throw new StarIOPortException("Occured the timeout during reading the response data.");
		}

		return result;
	}

	/**
	 * Accumulates up to 256 bytes, sleeping 100 ms before every read. Once the echo matches
	 * initialBytes and a terminator follows it, returns a copy of all bytes received. Throws on a
	 * negative read, on a mismatched echo, or when the timeout passes first.
	 */
	private byte[] readUntilTerminator(byte[] initialBytes, byte terminator, int timeoutMillis) throws StarIOPortException {
		byte[] buffer = new byte[256];
		int index     = 0;

		long startTimeMillis = System.currentTimeMillis();
		byte[] bytesAdvanced;

		while ((System.currentTimeMillis() - startTimeMillis) <= timeoutMillis) {
			SystemClock.sleep(100);

			int receivedBytes = port.readPort(buffer, index, buffer.length - index);
			if (receivedBytes < 0) {
				throw new StarIOPortException("Could not read the response data.");
			}

			index += receivedBytes;

			bytesAdvanced = new byte[index];
			System.arraycopy(buffer, 0, bytesAdvanced, 0, index);

			// The reply must hold at least the echoed command and the terminator before it is
			// checked. For a 5-byte command that is 6 bytes, the reply for a setting the printer
			// does not support. An echo that differs from the command fails at once rather than
			// waiting for the timeout.
			if (index >= initialBytes.length + 1) {
				for (int i = 0; i < initialBytes.length; i++) {
					if (initialBytes[i] != bytesAdvanced[i])
						throw new StarIOPortException("Read unexpected response data.");
				}

				// Scans backward from the newest byte toward the end of the echo. It returns on
				// the first terminator it meets and stops at a 0xFF byte, so a terminator lying
				// before a 0xFF is not accepted on this pass and the loop reads again.
				for (int i = index - 1; i >= initialBytes.length; i--) {
					if (bytesAdvanced[i] == terminator) {
						return bytesAdvanced;
					} else if (bytesAdvanced[i] == (byte) 0xFF) {
						break;
					}
				}
			}
		}

		throw new StarIOPortException("Occured the timeout during reading the response data.");
	}

	/**
	 * Sums the lengths first so the result is allocated once, then copies each array in list
	 * order; an empty list gives an empty array.
	 */
	private static byte[] concatenate(List<byte[]> listOfBytes) {
		int lenMessage = 0;
		for (int i = 0; i < listOfBytes.size(); i++)
			lenMessage += listOfBytes.get(i).length;
		byte[] data = new byte[lenMessage];
		int pos = 0;

		for (int i = 0; i < listOfBytes.size(); i++) {
			System.arraycopy(listOfBytes.get(i), 0, data, pos, listOfBytes.get(i).length);
			pos += listOfBytes.get(i).length;
		}
		return data;
	}

	@Override
	public void open() throws StarIOPortException {
		// Calling open on an instance that is already open does nothing and keeps the current
		// port.
		if (isOpened()) {
			return;
		}

		try {
			openPort(portName, portSettings);
			opened = true;
		} catch (StarIOPortException e) {
			StarIOPort.releasePort(port);
			port   = null;
			opened = false;
			throw e;
		}
	}

	/**
	 * Releases and clears the port whether or not it was open; the setting fields and
	 * settingsLoaded are kept.
	 */
	@Override
	public void close() throws StarIOPortException {
		StarIOPort.releasePort(port);
		port   = null;
		opened = false;
	}

	@Override
	public void apply() throws StarIOPortException {
		if (isOpened()) {
			// While no settings have been loaded, queries the printer with force true, which
			// learns the capabilities without overwriting values set through the setters.
			if(false == settingsLoaded) {
				refreshSettings(true);
			}

			// String settings are written only when supported and non-null; the boolean and
			// security settings are written whenever supported.
			if( (bluetoothDeviceNameCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT      ) && (null != bluetoothDeviceName))writeBluetoothDeviceName(bluetoothDeviceName);
			if( (iOSPortNameCapability         == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT      ) && (null != iOSPortName       ))writeiOSPortName(iOSPortName);
			if( (secondaryDeviceNameCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT      ) && (null != secondaryDeviceName))writeSecondaryDeviceName(secondaryDeviceName);
					if( autoConnectCapability  == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT                                          )writeAutoConnect(autoConnect);
					if( securityTypeCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT                                          )writeSecurityType(securityType);
			if( (pinCodeCapability             == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT      ) && (null != pinCode           ))writePinCode(pinCode);
			if( discoveryPermissionCapability  == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT                                          ) writeDiscoveryPermission(discoveryPermission);
			if(diagnosticModeCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) writeDiagnosticMode(bluetoothDiagnosticMode);

					// Reached only after every write above succeeded.
					commitSettings();
		} else {
			throw new StarIOPortException("Do not open a port.");
		}
	}

	@Override
	public void loadSetting() throws StarIOPortException {
		refreshSettings(false);
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDeviceNameCapability() {
		return bluetoothDeviceNameCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getiOSPortNameCapability() {
		return iOSPortNameCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getPinCodeCapability() {
		return pinCodeCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getAutoConnectCapability() {
		return autoConnectCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getPairingPermissionCapability() {
		return pairingPermissionCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getDiscoveryPermissionCapability() {
		return discoveryPermissionCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability() {
		return diagnosticModeCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getSecurityTypeCapability() {
		return securityTypeCapability;
	}

	@Override
	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}

	@Override
	public void setBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException {
		if (bluetoothDeviceName == null) {
			this.bluetoothDeviceName = null;
			this.secondaryDeviceName = null;
			return;
		}

		String nameRegex = "^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$";//0x22 0x27 0x60 (Half width apostrophe is not support.)
		// The name must be 1 to 16 characters long and use only the characters in nameRegex. Length
		// is checked before the characters.
		if (!(bluetoothDeviceName.length() >= 1 && bluetoothDeviceName.length() <= 16)) {
			throw new StarIOPortException("Invalid bluetooth device name length. length = " + bluetoothDeviceName.length());
		} else {
			boolean matches = bluetoothDeviceName.matches(nameRegex);
			if (!matches) {
				throw new StarIOPortException("Invalid bluetooth device name characters.");
			} else {
				this.bluetoothDeviceName = bluetoothDeviceName;
				this.secondaryDeviceName = bluetoothDeviceName;
			}
		}
	}

	@Override
	public String getiOSPortName() {
		return iOSPortName;
	}

	@Override
	public void setiOSPortName(String iOSPortName) throws StarIOPortException {
		if (iOSPortName == null) {
			this.iOSPortName = null;
			return;
		}

		String nameRegex = "^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$";//0x22 0x27 0x60 (Half width apostrophe is not support.)
		if (!(iOSPortName.length() >= 1 && iOSPortName.length() <= 16)) {
			throw new StarIOPortException("Invalid iOS port name length. length = " + iOSPortName.length());
		} else {
			boolean matches = iOSPortName.matches(nameRegex);
			if (!matches) {
				throw new StarIOPortException("Invalid iOS port name characters.");
			} else {
				this.iOSPortName = iOSPortName;
			}
		}
	}

	@Override
	public String getPinCode() {
		return pinCode;
	}

	@Override
	public void setPinCode(String pinCode) throws StarIOPortException {
		if (pinCode == null) {
			this.pinCode = null;
			return;
		}

		String regex = "^[\\p{Alnum}]+$";
		if (!(pinCode.length() >= 4 && pinCode.length() <= 16)) {
			throw new StarIOPortException("Invalid pincode characters length. length = " + pinCode.length());
		} else {
			boolean matches = pinCode.matches(regex);
			if (!matches) {
				throw new StarIOPortException("Invalid pincode characters.");
			} else {
				this.pinCode = pinCode;
			}
		}
	}

	@Override
	public boolean getAutoConnect() {
		return autoConnect;
	}

	@Override
	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSecurity getSecurityType() {
		return securityType;
	}

	@Override
	public void setSecurityType(StarBluetoothManager.StarBluetoothSecurity securityType) {
		this.securityType = securityType;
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
	public int getTimeoutMillis() {
		return timeoutMillis;
	}

	@Override
	public StarBluetoothManager.StarDeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public void setPairingPermission(boolean value) {
	}

	@Override
	public boolean getPairingPermission() {
		return true;
	}

	@Override
	public boolean getDiscoveryPermission() {
		return discoveryPermission;
	}

	@Override
	public void setDiscoveryPermission(boolean value) {
		discoveryPermission = value;
	}

	@Override
	public boolean getBluetoothDiagnosticMode() {
		return bluetoothDiagnosticMode;
	}

	@Override
	public void setBluetoothDiagnosticMode(boolean value) {
		bluetoothDiagnosticMode = value;
	}

	@Override
	public boolean isOpened() {
		return opened;
	}
}
