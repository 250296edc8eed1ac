/*
 * Robolectric tests that drive the Bluetooth port and StarBluetoothManager against
 * BluetoothPrinterStub, a fake bonded device attached by name and address, with its boolean third
 * argument set true for the portable printer. Each test checks both what the library reports back
 * and what the stub received or stored, through received() and atSetting(key). The later tests
 * cover refusals: calls on a closed manager, bad PINs and names, and an invalid desktop
 * combination.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import com.starmicronics.stario.StarBluetoothManager.StarDeviceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BluetoothPrinterStub;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * Grants BLUETOOTH_CONNECT to the test application before every test, ahead of any adapter
	 * use.
	 */
	@Before
	public void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	@Test
	public void portOpensByNameWritesReadsAndReleases() throws Exception {
		BluetoothPrinterStub printer = BluetoothPrinterStub.attach("Desktop01", "00:12:F3:AA:BB:CC", false);

		StarIOPort port = StarIOPort.getPort("BT:Desktop01", "", 1000);
		byte[] query = "AT*AGLN?\r".getBytes();
		port.writePort(query, 0, query.length);
		byte[] buffer = new byte[64];
		int length = 0;
		long start = System.currentTimeMillis();
		// readPort returns 0 while nothing has arrived, so this loop polls until it has 30 bytes
		// or 3 seconds pass, whichever comes first.
		while (length < 30 && System.currentTimeMillis() - start < 3000) {
			length += port.readPort(buffer, length, buffer.length - length);
		}
		assertEquals("\r\n*AGLN:\"Desktop01\"\r\n\r\nOK\r\n", new String(buffer, 0, length));
		// Checks that the stub received exactly the query bytes, with nothing added.
		assertArrayEquals(query, printer.received());
		StarIOPort.releasePort(port);
	}

	@Test
	public void desktopSettingsApplyAndLoadBack() throws Exception {
		BluetoothPrinterStub printer = BluetoothPrinterStub.attach("Desktop01", "00:12:F3:AA:BB:CC", false);
		// The port name here is the stub's address, so the device is found by address rather than
		// by name.
		StarBluetoothManager manager = new StarBluetoothManager("BT:00:12:F3:AA:BB:CC", "", 3000, StarDeviceType.StarDeviceTypeDesktopPrinter);

		manager.open();
		manager.loadSetting();
		assertEquals("Desktop01", manager.getBluetoothDeviceName());
		assertEquals("Port01", manager.getiOSPortName());
		assertFalse(manager.getAutoConnect());
		assertEquals(StarBluetoothSecurity.SSP, manager.getSecurityType());
		assertEquals(StarBluetoothSettingCapability.NOSUPPORT, manager.getDiscoveryPermissionCapability());
		assertEquals(StarBluetoothSettingCapability.NOSUPPORT, manager.getBluetoothDiagnosticModeCapability());

		manager.setBluetoothDeviceName("Counter2");
		manager.setiOSPortName("Till2");
		manager.setPinCode("9876");
		manager.setSecurityType(StarBluetoothSecurity.PINCODE);
		manager.apply();
		// This local SSP is set after apply(), so loadSetting() overwrites it and PINCODE comes
		// back from the printer.
		manager.setSecurityType(StarBluetoothSecurity.SSP);
		manager.loadSetting();
		assertEquals("Counter2", manager.getBluetoothDeviceName());
		assertEquals("Till2", manager.getiOSPortName());
		assertEquals(StarBluetoothSecurity.PINCODE, manager.getSecurityType());
		// The applied iOS port name and PIN reach the stub as quoted strings under the ADIPS and
		// AGFP keys.
		assertEquals("\"Till2\",5", printer.atSetting("ADIPS"));
		assertEquals("\"9876\"", printer.atSetting("AGFP"));

		manager.setSecurityType(StarBluetoothSecurity.SSP);
		manager.setAutoConnect(true);
		manager.apply();
		manager.loadSetting();
		assertTrue(manager.getAutoConnect());
		assertEquals(StarBluetoothSecurity.SSP, manager.getSecurityType());
		manager.close();
		assertFalse(manager.isOpened());
	}

	@Test
	public void portableSettingsApplyAndLoadBack() throws Exception {
		BluetoothPrinterStub.attach("Portable01", "00:12:F3:AA:BB:DD", true);
		StarBluetoothManager manager = new StarBluetoothManager("BT:Portable01", "", 3000, StarDeviceType.StarDeviceTypePortablePrinter);

		manager.open();
		manager.loadSetting();
		assertEquals(StarBluetoothSettingCapability.SUPPORT, manager.getBluetoothDeviceNameCapability());
		assertEquals(StarBluetoothSettingCapability.NOSUPPORT, manager.getPairingPermissionCapability());
		assertEquals(StarBluetoothSettingCapability.NOSUPPORT, manager.getBluetoothDiagnosticModeCapability());
		assertEquals("Portable01", manager.getBluetoothDeviceName());
		assertEquals(StarBluetoothSecurity.DISABLE, manager.getSecurityType());
		assertFalse(manager.getAutoConnect());

		manager.setBluetoothDeviceName("Mobile2");
		manager.setiOSPortName("Till3");
		manager.setPinCode("4321");
		manager.setSecurityType(StarBluetoothSecurity.PINCODE);
		manager.setAutoConnect(true);
		manager.apply();
		// An unapplied local change, which loadSetting() replaces with the printer's "Mobile2".
		manager.setBluetoothDeviceName("Other");
		manager.loadSetting();
		assertEquals("Mobile2", manager.getBluetoothDeviceName());
		assertEquals("Till3", manager.getiOSPortName());
		assertEquals(StarBluetoothSecurity.PINCODE, manager.getSecurityType());
		assertTrue(manager.getAutoConnect());
		manager.close();
	}

	@Test
	public void desktopWithSecurityDisabledLoadsAndAppliesBack() throws Exception {
		BluetoothPrinterStub printer = BluetoothPrinterStub.attach("Desktop01", "00:12:F3:AA:BB:CC", false);
		StarBluetoothManager manager = new StarBluetoothManager("BT:Desktop01", "", 3000, StarDeviceType.StarDeviceTypeDesktopPrinter);
		manager.open();
		manager.setSecurityType(StarBluetoothSecurity.DISABLE);
		manager.apply();
		manager.loadSetting();
		assertEquals(StarBluetoothSecurity.DISABLE, manager.getSecurityType());
		manager.setPairingPermission(false);
		manager.apply();
		// After the second apply, security DISABLE and a false pairing permission are both stored
		// by the stub as "1".
		assertEquals("1", printer.atSetting("AGSM"));
		assertEquals("1", printer.atSetting("AGPM"));
		manager.close();
	}

	@Test
	public void eachManagerOpensItsOwnPrinter() throws Exception {
		BluetoothPrinterStub.attach("Desktop01", "00:12:F3:AA:BB:CC", false);
		for (StarDeviceType type : StarDeviceType.values()) {
			StarBluetoothManager manager = new StarBluetoothManager("BT:Desktop01", "", 3000, type);
			// Constructing a manager for a name no stub answers to does not throw, and the real
			// manager still opens afterwards; the loop checks both device types.
			new StarBluetoothManager("BT:Elsewhere", "", 3000, type);
			manager.open();
			assertTrue(manager.isOpened());
		}
	}

	@Test
	public void applyOrLoadWhileClosed() throws Exception {
		for (StarDeviceType type : StarDeviceType.values()) {
			// No open() call and no stub attached: apply() and loadSetting() must both fail with
			// the same message for each device type.
			StarBluetoothManager manager = new StarBluetoothManager("BT:Printer", "", 1000, type);
			try {
				manager.apply();
				fail();
			} catch (StarIOPortException e) {
				assertEquals("Do not open a port.", e.getMessage());
			}
			try {
				manager.loadSetting();
				fail();
			} catch (StarIOPortException e) {
				assertEquals("Do not open a port.", e.getMessage());
			}
		}
	}

	@Test
	public void settersRefuseBadPinsAndNames() throws Exception {
		for (StarDeviceType type : StarDeviceType.values()) {
			StarBluetoothManager manager = new StarBluetoothManager("BT:Printer", "", 1000, type);
			// The rejected PINs have 3 characters, 17 characters, or a '-'; after each refusal
			// getPinCode() is still null, so nothing was stored.
			for (String pin : new String[] {"123", "12345678901234567", "12-4"}) {
				try {
					manager.setPinCode(pin);
					fail(pin);
				} catch (StarIOPortException e) {
					assertEquals(null, manager.getPinCode());
				}
			}
			// The rejected names are empty, 17 characters long, or contain a double quote; the
			// name stays null each time.
			for (String name : new String[] {"", "12345678901234567", "quote\"d"}) {
				try {
					manager.setBluetoothDeviceName(name);
					fail(name);
				} catch (StarIOPortException e) {
					assertEquals(null, manager.getBluetoothDeviceName());
				}
			}
		}
	}

	@Test
	public void desktopRefusesAutoConnectWithPinCode() throws Exception {
		BluetoothPrinterStub printer = BluetoothPrinterStub.attach("Desktop01", "00:12:F3:AA:BB:CC", false);
		StarBluetoothManager manager = new StarBluetoothManager("BT:Desktop01", "", 3000, StarDeviceType.StarDeviceTypeDesktopPrinter);
		manager.open();
		manager.setSecurityType(StarBluetoothSecurity.PINCODE);
		manager.setAutoConnect(true);
		try {
			manager.apply();
			fail();
		} catch (StarIOPortException e) {
			// apply() throws for this pair on a desktop printer; the stub's AGSM value is then
			// checked and still reads "4".
			assertEquals("When securityType is PINCODE, autoConnect can not set \"true\".", e.getMessage());
		}
		assertEquals("4", printer.atSetting("AGSM"));
		manager.close();
	}
}
