/*
 * Public front for reading and changing a printer's Bluetooth settings. The constructor picks one
 * PortSettings implementation by device type and every method forwards to it, so connection state,
 * loaded values and validation all live there; the manager keeps nothing of its own. Values set
 * through the setters reach the printer only at apply(), and loadSetting() replaces them with what
 * the printer reports, as BluetoothTest shows.
 */
package com.starmicronics.stario;

/**
 * The Bluetooth settings of a printer on a "BT:" port: open(), loadSetting() or the setters,
 * apply(), close(). A desktop printer takes AT commands, a portable one ESC FS & commands.
 */
public class StarBluetoothManager {

	public enum StarBluetoothSecurity {
		DISABLE,
		SSP,
		PINCODE
	}

	public enum StarBluetoothSettingCapability {
		SUPPORT,
		NOSUPPORT
	}

	public enum StarDeviceType {
		StarDeviceTypeDesktopPrinter,
		StarDeviceTypePortablePrinter
	}

	private final PortSettings settings;

	public StarBluetoothManager(String portName, String portSettings, int timeoutMillis, StarDeviceType deviceType) throws StarIOPortException {
		// Only the portable type gets BluetoothPrinterSettings; the desktop type, and any other
		// value including null, gets BluetoothPortSettings.
		if (deviceType == StarDeviceType.StarDeviceTypePortablePrinter) {
			settings = new BluetoothPrinterSettings(portName, portSettings, timeoutMillis, deviceType);
		} else {
			settings = new BluetoothPortSettings(portName, portSettings, timeoutMillis, deviceType);
		}
	}

	/**
	 * Construction alone succeeds even for a printer that is not there (BluetoothTest builds one
	 * for "BT:Elsewhere"); apply() and loadSetting() throw "Do not open a port." until open() has
	 * run.
	 */
	public void open() throws StarIOPortException {
		settings.open();
	}

	public void close() throws StarIOPortException {
		settings.close();
	}

	public void apply() throws StarIOPortException {
		settings.apply();
	}

	public void loadSetting() throws StarIOPortException {
		settings.loadSetting();
	}

	public StarBluetoothSettingCapability getBluetoothDeviceNameCapability() {
		return settings.getBluetoothDeviceNameCapability();
	}

	public StarBluetoothSettingCapability getiOSPortNameCapability() {
		return settings.getiOSPortNameCapability();
	}

	public StarBluetoothSettingCapability getPinCodeCapability() {
		return settings.getPinCodeCapability();
	}

	public StarBluetoothSettingCapability getAutoConnectCapability() {
		return settings.getAutoConnectCapability();
	}

	public StarBluetoothSettingCapability getSecurityTypeCapability() {
		return settings.getSecurityTypeCapability();
	}

	public StarBluetoothSettingCapability getPairingPermissionCapability() {
		return settings.getPairingPermissionCapability();
	}

	public StarBluetoothSettingCapability getDiscoveryPermissionCapability() {
		return settings.getDiscoveryPermissionCapability();
	}

	public StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability() {
		return settings.getBluetoothDiagnosticModeCapability();
	}

	public String getBluetoothDeviceName() {
		return settings.getBluetoothDeviceName();
	}

	/**
	 * Unlike the boolean and security setters, this one can throw: BluetoothTest shows an empty,
	 * 17-character or quoted name refused, with the stored name unchanged.
	 */
	public void setBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException {
		settings.setBluetoothDeviceName(bluetoothDeviceName);
	}

	public String getiOSPortName() {
		return settings.getiOSPortName();
	}

	public void setiOSPortName(String iOSPortName) throws StarIOPortException {
		settings.setiOSPortName(iOSPortName);
	}

	public String getPinCode() {
		return settings.getPinCode();
	}

	/**
	 * Can throw: a PIN of 3 or 17 characters, or one containing a dash, is refused, and the stored
	 * PIN stays as it was.
	 */
	public void setPinCode(String pinCode) throws StarIOPortException {
		settings.setPinCode(pinCode);
	}

	public boolean getAutoConnect() {
		return settings.getAutoConnect();
	}

	/**
	 * Not checked here; on a desktop printer apply() refuses autoConnect true together with
	 * PINCODE security, per BluetoothTest.
	 */
	public void setAutoConnect(boolean autoConnect) {
		settings.setAutoConnect(autoConnect);
	}

	public StarBluetoothSecurity getSecurityType() {
		return settings.getSecurityType();
	}

	/**
	 * A change made after apply() does not reach the printer; a later loadSetting() overwrites it
	 * with the printer's value.
	 */
	public void setSecurityType(StarBluetoothSecurity securityType) {
		settings.setSecurityType(securityType);
	}

	public String getPortName() {
		return settings.getPortName();
	}

	public String getPortSettings() {
		return settings.getPortSettings();
	}

	public int getTimeoutMillis() {
		return settings.getTimeoutMillis();
	}

	public StarDeviceType getDeviceType() {
		return settings.getDeviceType();
	}

	public boolean isOpened() {
		return settings.isOpened();
	}

	public void setPairingPermission(boolean pairingPermission) {
		settings.setPairingPermission(pairingPermission);
	}

	public boolean getPairingPermission() {
		return settings.getPairingPermission();
	}

	public void setDiscoveryPermission(boolean discoveryPermission) {
		settings.setDiscoveryPermission(discoveryPermission);
	}

	public boolean getDiscoveryPermission() {
		return settings.getDiscoveryPermission();
	}

	public void setBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode) {
		settings.setBluetoothDiagnosticMode(bluetoothDiagnosticMode);
	}

	public boolean getBluetoothDiagnosticMode() {
		return settings.getBluetoothDiagnosticMode();
	}
}
