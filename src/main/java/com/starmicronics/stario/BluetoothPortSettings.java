/*
 * Reads and writes a Bluetooth printer's interface settings by exchanging AT-style text commands
 * over a StarIOPort. Callers construct it with a "BT:" port name and call open() to get the port
 * and send a wake sequence. They then call loadSetting() to fill the fields from the printer's
 * replies, or use the setters followed by apply() to write values back, and finally close() to
 * send a disconnect command and release the port. Every query and write waits in readResponse for
 * an OK reply and fails on an ERROR reply or a timeout.
 */
package com.starmicronics.stario;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;

import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import com.starmicronics.stario.StarBluetoothManager.StarDeviceType;

class BluetoothPortSettings implements PortSettings {

	/**
	 * Replies are recognized by these CR/LF-framed markers anywhere in the accumulated input, and
	 * ERROR is checked before OK when both appear.
	 */
	private static final String OK_RESPONSE = "\r\nOK\r\n";
	private static final String ERROR_RESPONSE = "\r\nERROR\r\n";

	private StarIOPort port = null;
	private String portName = null;
	private String portSettings = null;
	/**
	 * Overwritten by the constructor, then used both to open the port and as the wait limit of
	 * every readResponse call.
	 */
	private int timeoutMillis = 10000;
	private String bluetoothDeviceName = null;
	private String iOSPortName = null;
	private String pinCode = null;
	private boolean opened = false;
	private boolean autoConnect = false;
	/**
	 * Starts true, matching the SSP default, under which the setters keep it true.
	 */
	private boolean pairingPermission = true;
	private boolean discoveryPermission = true;
	private boolean bluetoothDiagnosticMode = true;
	private StarBluetoothSecurity securityType = StarBluetoothSecurity.SSP;
	private StarDeviceType deviceType = StarDeviceType.StarDeviceTypeDesktopPrinter;
	
	// capability
	private StarBluetoothSettingCapability bluetoothDeviceNameCapability = StarBluetoothSettingCapability.SUPPORT;
	/**
	 * The capability values keep these initial settings, since nothing here reassigns them, and
	 * their getters return them as is.
	 */
	private StarBluetoothSettingCapability iOSPortNameCapability = StarBluetoothSettingCapability.SUPPORT;
	private StarBluetoothSettingCapability pinCodeCapability = StarBluetoothSettingCapability.SUPPORT;
	private StarBluetoothSettingCapability autoConnectCapability = StarBluetoothSettingCapability.SUPPORT;
	private StarBluetoothSettingCapability securityTypeCapability = StarBluetoothSettingCapability.SUPPORT;
	private StarBluetoothSettingCapability pairingPermissionCapability = StarBluetoothSettingCapability.SUPPORT;
	private StarBluetoothSettingCapability discoveryPermissionCapability = StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothSettingCapability bluetoothDiagnosticModeCapability = StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothSettingCapability serialPortCapability = StarBluetoothSettingCapability.NOSUPPORT;

	/**
	 * Only validates and stores the arguments, and no port is opened until open(). Portable
	 * printers and any port name not starting with "BT:" are rejected up front.
	 */
	BluetoothPortSettings(String portName, String portSettings, int timeoutMillis, StarDeviceType deviceType) throws StarIOPortException {
		if(deviceType == StarDeviceType.StarDeviceTypePortablePrinter) throw new StarIOPortException("The portable printer is not supported.");
		if(portName.startsWith("BT:") != true) throw new StarIOPortException("This fuction is available form the bluetooth interface.");

		//////////////////////////////////////////////////////////////////////////
		////////// portName, portSettings, timeoutMillis are for openPort.
		//////////////////////////////////////////////////////////////////////////
		this.portName = portName;
		this.portSettings = portSettings;
		this.timeoutMillis = timeoutMillis;
		this.deviceType = deviceType;
		//////////////////////////////////////////////////////////////////////////
	}

	/**
	 * Opens through StarIOPort.getPort with the stored timeout, then pauses 1.5 s before any
	 * command is written.
	 */
	private void openPort(String portName, String portSettings) throws StarIOPortException {
		port = StarIOPort.getPort(portName, portSettings, timeoutMillis);
		SystemClock.sleep(1500);
	}
	
	/**
	 * Requires openPort to have succeeded. It sends a three-byte sequence, waits, then sends
	 * AT*AILBA? and waits for the reply, so open() only succeeds once the printer answers a
	 * command; the reply content is discarded.
	 */
	private void wakePrinter() throws StarIOPortException {
		if(port == null) throw new StarIOPortException("The port is null");

		SystemClock.sleep(1000);
		
		////////// wakeup printer //////////
		byte[] data = {0x2f, 0x2f, 0x2f};
		port.writePort(data, 0, data.length);
		SystemClock.sleep(1500);
		
		data = "AT*AILBA?\r".getBytes();
		port.writePort(data, 0, data.length);		
		// Asks for the 7-character prefix plus 12 following characters, that is 19 characters from
		// the prefix onward.
		readResponse("*AILBA:", 12, timeoutMillis);
	}

	/**
	 * Returns the text between the first two double quotes after the *AGLN: prefix; for a reply
	 * starting *AGLN:"ABC",1 the result is ABC.
	 */
	private String queryBluetoothDeviceName() throws StarIOPortException {
		byte[] data = "AT*AGLN?\r".getBytes();
		port.writePort(data, 0, data.length);		
		String dataString = readResponse("*AGLN:", 0, timeoutMillis);
		int index = dataString.indexOf("\"") + 1;
		dataString = dataString.substring(index);
		index = dataString.indexOf("\"");
		dataString = dataString.substring(0, index);
		return dataString;
	}
	
	/**
	 * Extracts the quoted value the same way queryBluetoothDeviceName does.
	 */
	private String queryIOSPortName() throws StarIOPortException {
		byte[] data = "AT*ADIPS?\r".getBytes();
		port.writePort(data, 0, data.length);		
		String dataString = readResponse("*ADIPS:", 0, timeoutMillis);
		int index = dataString.indexOf("\"") + 1;
		dataString = dataString.substring(index);
		index = dataString.indexOf("\"");
		dataString = dataString.substring(0, index);
		return dataString;
	}
	
	/**
	 * Auto-connect reads as on only when the *ADDCP reply starts with 0 and the *ADNRP reply
	 * starts with 1. Any other reply leaves the matching flag false, which makes the result false.
	 */
	private boolean queryAutoConnect() throws StarIOPortException {
		boolean serviceEnabled = false;
		boolean networkEnabled = false;
		
		byte[] data = "AT*ADDCP?\r".getBytes();
		port.writePort(data, 0, data.length);		
		String dataString = readResponse("*ADDCP:", 0, timeoutMillis);
		
		if(dataString.startsWith("*ADDCP:0") == true) {
			serviceEnabled = true;			
		}
		else if(dataString.startsWith("*ADDCP:255") == true){
			serviceEnabled = false;
		}
		
		data = "AT*ADNRP?\r".getBytes();
		port.writePort(data, 0, data.length);		
		dataString = readResponse("*ADNRP:", 0, timeoutMillis);
		
		if(dataString.startsWith("*ADNRP:1") == true) {
			networkEnabled = true;			
		}
		else if(dataString.startsWith("*ADNRP:0") == true){
			networkEnabled = false;
		}
		
		return serviceEnabled && networkEnabled;
	}
	
	/**
	 * Maps the first character after the prefix: 2 to PINCODE, 4 to SSP and 1 to DISABLE.
	 */
	private StarBluetoothSecurity querySecurityType() throws StarIOPortException {
		byte[] data = "AT*AGSM?\r".getBytes();
		port.writePort(data, 0, data.length);		
		String dataString = readResponse("*AGSM:", 0, timeoutMillis);		

		if(dataString.startsWith("*AGSM:2") == true) {
			return StarBluetoothSecurity.PINCODE;			
		}
		
		if(dataString.startsWith("*AGSM:4") == true) {
			return StarBluetoothSecurity.SSP;			
		}
		
		if(dataString.startsWith("*AGSM:1") == true) {
			return StarBluetoothSecurity.DISABLE;
		}
		
		// Any mode other than 1, 2 or 4 gives null, and loadSetting() stores that null in
		// securityType.
		return null;
	}
	
	/**
	 * The setter's character rule excludes double quotes, so the name cannot close the quoted
	 * field early. With no target, readResponse only waits for the OK reply.
	 */
	private void sendBluetoothDeviceName(String name) throws StarIOPortException {
		byte[] data = String.format("AT*AGLN=\"%s\",1\r", name).getBytes();
        port.writePort(data, 0, data.length);
        readResponse(null, 0, timeoutMillis);
	}
	
	/**
	 * Rewrites only the quoted name and keeps whatever follows it in the current setting. The
	 * current reply is cut at its first carriage return, then everything up to and including the
	 * closing quote is dropped. For *ADIPS:"OLD",5 the kept tail is ,5 and the command becomes
	 * AT*ADIPS="NEW",5,1.
	 */
	private void sendIOSPortName(String name) throws StarIOPortException {
		byte[] data = "AT*ADIPS?\r".getBytes();
        port.writePort(data, 0, data.length);
        String dataString = readResponse("*ADIPS:", 0, timeoutMillis);
        int index = dataString.indexOf("\r");
        dataString = dataString.substring(0, index);
        index = dataString.indexOf("\"") + 1;
        dataString = dataString.substring(index);
        index = dataString.indexOf("\"") + 1;
        dataString = dataString.substring(index);
        
        data = String.format("AT*ADIPS=\"%s\"%s,1\r", name, dataString).getBytes();
        port.writePort(data, 0, data.length);
        readResponse(null, 0, timeoutMillis);
	}
	
	/**
	 * Writes three settings in order and waits for OK after each: ADDCP as 0 or 255, ADNRP as 1 or
	 * 0, and an ADWDRP record with a fixed value for each case. The first two are the values
	 * queryAutoConnect reads back.
	 */
	private void sendAutoConnect(boolean autoConnect) throws StarIOPortException {
		byte[] data = String.format("AT*ADDCP=%s,1\r", autoConnect ? "0" : "255").getBytes();
		port.writePort(data, 0, data.length);
		readResponse(null, 0, timeoutMillis);
		
		data = String.format("AT*ADNRP=%s,1\r", autoConnect ? "1" : "0").getBytes();
		port.writePort(data, 0, data.length);
		readResponse(null, 0, timeoutMillis);
		
		data = String.format("AT*ADWDRP=%s,1\r", autoConnect ? "0,0012F3112233,2,1,\"\"" : "0,000000000000,0,0,\"\"").getBytes();
		port.writePort(data, 0, data.length);
		readResponse(null, 0, timeoutMillis);
	}
	
	/**
	 * Chooses the command from the securityType field: SSP writes mode 4, DISABLE writes mode 1,
	 * and any other value, including PINCODE, writes mode 2.
	 */
	private void sendSecurityType(StarBluetoothSecurity securityType) throws StarIOPortException {
		byte[] data = null;
		
		if(this.securityType == StarBluetoothSecurity.SSP) {
			data = "AT*AGSM=4,1\r".getBytes();
		}
		else if(this.securityType == StarBluetoothSecurity.DISABLE) {
			data = "AT*AGSM=1,1\r".getBytes();
		}
		else {
			data = "AT*AGSM=2,1\r".getBytes();
		}		
        port.writePort(data, 0, data.length);
        readResponse(null, 0, timeoutMillis);
	}
	
	/**
	 * Rejects lengths outside 1 to 16. Values stored through setPinCode are already 4 to 16
	 * letters or digits, so they pass.
	 */
	private void sendPinCode(String pinCode) throws StarIOPortException {
		if(pinCode.length() < 1 || pinCode.length() > 16) throw new StarIOPortException("The length of entered pin code was invalid. Valid length is from 1 to 16.");
		byte[] data = String.format("AT*AGFP=\"%s\",1\r", pinCode).getBytes();
        port.writePort(data, 0, data.length);
        readResponse(null, 0, timeoutMillis);
	}
	
	/**
	 * Writes 2 when pairing is permitted and 1 otherwise, the same encoding queryPairingPermission
	 * reads.
	 */
	private void sendPairingPermission() throws StarIOPortException {
		byte[] data = null;
		
		data = this.pairingPermission ? "AT*AGPM=2,1\r".getBytes() : "AT*AGPM=1,1\r".getBytes();
		
		port.writePort(data, 0, data.length);
		readResponse(null, 0, timeoutMillis);
	}
	
	/**
	 * Only a reply starting *AGPM:1 reads as not permitted, and any other mode reads as permitted.
	 */
	private boolean queryPairingPermission() throws StarIOPortException {
		byte[] data = "AT*AGPM?\r".getBytes();
		port.writePort(data, 0, data.length);
		String dataString = readResponse("*AGPM:", 0, timeoutMillis);

		if(dataString.startsWith("*AGPM:1") == true) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Polls the port every 200 ms and appends into one 512-byte buffer, re-decoding everything
	 * received so far on each pass so a marker split across reads is still found. An ERROR marker
	 * fails at once. Otherwise it waits for OK and, when a target is given, for the target text as
	 * well. It returns the OK marker when there is no target, the text from the target to the end
	 * when length is 0, and otherwise the target plus length characters.
	 */
	private String readResponse(String targetStr, int length, int timeoutMillis) throws StarIOPortException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] data = new byte[512];
		int readSize = 0;
		int totalSize = 0;
		long startTime = System.currentTimeMillis();
		
		while(true){
			// Checked before each sleep and read, so the total wait can exceed timeoutMillis by
			// about one polling pass.
			if(System.currentTimeMillis() - startTime > timeoutMillis) {
				throw new StarIOPortException("Occured the timeout during reading the response data.");
			}
			
			SystemClock.sleep(200);
			
			// Reads into the free tail of the buffer so earlier bytes stay in place; a negative
			// count is treated as a failed read.
			readSize = port.readPort(data, totalSize, data.length - totalSize);
			
			if(readSize >= 0) {
				totalSize += readSize;
			}
			else {
				throw new StarIOPortException("Could not read the response data.");
			}
			
			result.reset();
			result.write(data, 0, totalSize);
			String dataString = result.toString();
			
			if(dataString.indexOf(ERROR_RESPONSE) != -1) {
				throw new StarIOPortException("Returned the error response from printer.");
			}

			if(dataString.indexOf(OK_RESPONSE) != -1) {
				if(targetStr == null || targetStr == "") {
					return OK_RESPONSE;
				}
				else {
					int index = dataString.indexOf(targetStr);
					// OK has arrived but the target has not, so polling goes on until the target
					// appears or the timeout hits.
					if(index == -1) continue;
					dataString = dataString.substring(index);
					if(length == 0) {
						return dataString;
					}
					else {
						return dataString.substring(0, targetStr.length() + length);
					}
				}
			}
		}
	}
	
	/**
	 * Sends AT*ADDM and waits for OK; close() calls this before releasing the port.
	 */
	private void disconnectPrinter() throws StarIOPortException {
		if(port == null) throw new StarIOPortException("The port is null");
		
		byte[] data = "AT*ADDM\r".getBytes();
		port.writePort(data, 0, data.length);

		readResponse(null, 0, timeoutMillis);
	}
	
	/**
	 * Does nothing if already open. On any failure the half-opened port is released and the state
	 * is reset before the exception is rethrown, so a later open() starts from scratch.
	 */
	@Override
	public void open() throws StarIOPortException {
		if(isOpened()) return;
		
		try {
			this.openPort(portName, portSettings);
			this.wakePrinter();
		} catch (StarIOPortException e) {
			StarIOPort.releasePort(port);
			port = null;
			opened = false;
			throw e;
		}

		opened = true;
	}

	/**
	 * The port is released and marked closed in finally even when the disconnect command fails,
	 * and that failure still reaches the caller.
	 */
	@Override
	public void close() throws StarIOPortException {
		try {
			this.disconnectPrinter();
		} catch (StarIOPortException e) {
			throw e;
		}finally {
			StarIOPort.releasePort(port);
			port = null;
			opened = false;
		}
	}
	
	/**
	 * Requires open(), and rejects auto-connect combined with PINCODE before anything is written.
	 * The two names are sent only when non-null, so null keeps the printer's values, while
	 * auto-connect, security mode and pairing permission are always written. A failure partway
	 * leaves the earlier commands already acknowledged.
	 */
	@Override
	public void apply() throws StarIOPortException {
		if(!isOpened()) throw new StarIOPortException("Do not open a port.");
        
        if(autoConnect && securityType == StarBluetoothSecurity.PINCODE) 
        	throw new StarIOPortException("When securityType is PINCODE, autoConnect can not set \"true\".");

        if(bluetoothDeviceName != null) sendBluetoothDeviceName(bluetoothDeviceName);
        if(iOSPortName != null) sendIOSPortName(iOSPortName);

        sendAutoConnect(autoConnect);
        
        sendSecurityType(securityType);
        // For PINCODE, auto-connect is written off again after the security mode.
        if(securityType == StarBluetoothSecurity.PINCODE) {
        	sendAutoConnect(false);
        }
        
        if(pinCode != null) sendPinCode(pinCode);
        sendPairingPermission();
	}

	/**
	 * Requires open(). It queries each setting in turn and overwrites the fields, replacing any
	 * values that were set but not yet applied; pinCode is not read back and keeps its current
	 * value.
	 */
	@Override
	public void loadSetting() throws StarIOPortException {
		if(!isOpened()) throw new StarIOPortException("Do not open a port.");

		bluetoothDeviceName = queryBluetoothDeviceName();
		iOSPortName = queryIOSPortName();
		autoConnect = queryAutoConnect();
		securityType = querySecurityType();
		pairingPermission = queryPairingPermission();
	}

	/**
	 * Returns the fixed capability value, and the other capability getters below work the same
	 * way.
	 */
	@Override
	public StarBluetoothSettingCapability getBluetoothDeviceNameCapability() {
		return bluetoothDeviceNameCapability;
	}

	@Override
	public StarBluetoothSettingCapability getiOSPortNameCapability() {
		return iOSPortNameCapability;
	}

	@Override
	public StarBluetoothSettingCapability getPinCodeCapability() {
		return pinCodeCapability;
	}
	
	@Override
	public StarBluetoothSettingCapability getAutoConnectCapability() {
		return autoConnectCapability;
	}

	@Override
	public StarBluetoothSettingCapability getSecurityTypeCapability() {
		return securityTypeCapability;
	}

	@Override
	public StarBluetoothSettingCapability getPairingPermissionCapability() {
		return pairingPermissionCapability;
	}
	
	@Override
	public StarBluetoothSettingCapability getDiscoveryPermissionCapability() {
		return discoveryPermissionCapability;
	}

	@Override
	public StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability() {
		return bluetoothDiagnosticModeCapability;
	}

	@Override
	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}

	@Override
	public void setBluetoothDeviceName(String bluetoothDeviceName)
			throws StarIOPortException {

		// Null clears the value so that apply() leaves the printer's name unchanged.
		if(bluetoothDeviceName == null) {
			this.bluetoothDeviceName = null;
			return;
		}

		if (bluetoothDeviceName.length() < 1 || bluetoothDeviceName.length() > 16) {
			throw new StarIOPortException("Invalid bluetooth device name length. length = " + bluetoothDeviceName.length());
		}

		// Allows 1 to 16 characters from letters, digits, space and the listed punctuation; double
		// quotes are not in the set.
		if(!bluetoothDeviceName.matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
			throw new StarIOPortException("Invalid bluetooth device name characters.");
		}

		this.bluetoothDeviceName = bluetoothDeviceName;
	}

	@Override
	public String getiOSPortName() {
		return iOSPortName;
	}

	@Override
	public void setiOSPortName(String iOSPortName)
			throws StarIOPortException {

		// Same null, length and character rules as the Bluetooth device name.
		if(iOSPortName == null) {
			this.iOSPortName = null;
			return;
		}

		if (iOSPortName.length() < 1 || iOSPortName.length() > 16) {
			throw new StarIOPortException("Invalid iOS port name length. length = " + iOSPortName.length());
		}

		if(!iOSPortName.matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
			throw new StarIOPortException("Invalid iOS port name characters.");
		}

		this.iOSPortName = iOSPortName;
	}

	@Override
	public String getPinCode() {
		return pinCode;
	}

	@Override
	public void setPinCode(String pinCode) throws StarIOPortException {

		// Null means apply() sends no PIN, and otherwise only 4 to 16 ASCII letters or digits are
		// accepted.
		if(pinCode == null) {
			this.pinCode = null;
			return;
		}

		if (pinCode.length() < 4 || pinCode.length() > 16) {
			throw new StarIOPortException("Invalid pincode characters length. length = " + pinCode.length());
		}

		if(!pinCode.matches("^[0-9a-zA-Z]+$")) {
			throw new StarIOPortException("Invalid pincode characters.");
		}

		this.pinCode = pinCode;
	}

	@Override
	public boolean getAutoConnect() {
		return this.autoConnect;
	}

	/**
	 * Not validated here; the conflict with PINCODE is checked in apply().
	 */
	@Override
	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	@Override
	public StarBluetoothSecurity getSecurityType() {
		return this.securityType;
	}

	/**
	 * PINCODE and SSP force pairing permission on, while DISABLE leaves it unchanged. The argument
	 * must be non-null, because a switch on a null enum throws NullPointerException.
	 */
	@Override
	public void setSecurityType(StarBluetoothSecurity securityType) {
		
		switch(securityType) {
		case PINCODE:
		case SSP:
			this.pairingPermission = true;
			break;
		default:
			break;
		}
		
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
	public StarDeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public boolean isOpened() {
		return this.opened;
	}

	/**
	 * While the security type is PINCODE or SSP, the request is ignored and permission stays true;
	 * only other types store the argument. A later setSecurityType call can still force it back to
	 * true.
	 */
	@Override
	public void setPairingPermission(boolean pairingPermission) {
		switch(securityType) {
		case PINCODE:
		case SSP:
			this.pairingPermission = true;
			return;
		default:
			break;
		}
		
		this.pairingPermission = pairingPermission;
	}
	
	@Override
	public boolean getPairingPermission() {
		return pairingPermission;
	}
	
	/**
	 * Only stored: apply() never writes discovery permission or diagnostic mode, and both
	 * capabilities report NOSUPPORT.
	 */
	@Override
	public void setDiscoveryPermission(boolean discoveryPermission) {
		this.discoveryPermission = discoveryPermission;
	}

	@Override
	public boolean getDiscoveryPermission() {
		return discoveryPermission;
	}

	@Override
	public void setBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode) {
		this.bluetoothDiagnosticMode = bluetoothDiagnosticMode;
	}

	@Override
	public boolean getBluetoothDiagnosticMode() {
		return bluetoothDiagnosticMode;
	}
}
