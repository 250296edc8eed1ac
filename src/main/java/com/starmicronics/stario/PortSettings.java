/*
 * Declares the Bluetooth settings session that BluetoothPortSettings implements: a lifecycle of
 * open, load or apply, and close, plus capability queries and getters and setters for each
 * setting. Setters only change local values until apply() writes them.
 */
package com.starmicronics.stario;

import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import com.starmicronics.stario.StarBluetoothManager.StarDeviceType;

interface PortSettings {

	/**
	 * In BluetoothPortSettings, apply() and loadSetting() throw unless open() has succeeded, and
	 * close() releases the port even when its disconnect command fails.
	 */
	void open() throws StarIOPortException;
	void close() throws StarIOPortException;
	void apply() throws StarIOPortException;
	void loadSetting() throws StarIOPortException;
	
	/**
	 * Report whether each setting is supported; the implementation returns fixed values.
	 */
	StarBluetoothSettingCapability getBluetoothDeviceNameCapability();
	StarBluetoothSettingCapability getiOSPortNameCapability();
	StarBluetoothSettingCapability getPinCodeCapability();
	StarBluetoothSettingCapability getAutoConnectCapability();
	StarBluetoothSettingCapability getSecurityTypeCapability();
	StarBluetoothSettingCapability getPairingPermissionCapability();
	StarBluetoothSettingCapability getDiscoveryPermissionCapability();
	StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability();
	
	String getBluetoothDeviceName();
	void setBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException;
	
	String getiOSPortName();
	void setiOSPortName(String iOSPortName) throws StarIOPortException;
	
	String getPinCode();
	void setPinCode(String pinCode) throws StarIOPortException;

	boolean getAutoConnect();
	void setAutoConnect(boolean autoConnect);

	StarBluetoothSecurity getSecurityType();
	void setSecurityType(StarBluetoothSecurity securityType);

	String getPortName();
	String getPortSettings();
	int getTimeoutMillis();

	StarDeviceType getDeviceType();

	boolean isOpened();
	
	/**
	 * The implementation keeps pairing permission true while the security type is PINCODE or SSP.
	 */
	void setPairingPermission(boolean pairingPermission);
	boolean getPairingPermission();

	void setDiscoveryPermission(boolean discoverable);
	boolean getDiscoveryPermission();

	void setBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode);
	boolean getBluetoothDiagnosticMode();
}
