/*
 * Runs StarIOPort's USB path under Robolectric. UsbPrinterStub attaches printers to the
 * UsbManager, and its Connection class shadows the device connection. The tests cover choosing a
 * device by serial, by index or by default, long writes, status in Star line and ESC/POS modes,
 * search, and the permission request, including the errors for no device and for no permission.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.UsbPrinterStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterStub.Connection.class)
public class UsbPortTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void opensByIndexAndSerialWritesReadsAndReleases() throws Exception {
		// The last argument of attach decides whether permission is already granted; the
		// permission tests pass false.
		UsbPrinterStub first = UsbPrinterStub.attach(context, 1, 0x0002, "SER1", true);
		UsbPrinterStub second = UsbPrinterStub.attach(context, 2, 0x000A, "SER2", true);

		StarIOPort bySerial = StarIOPort.getPort("USB:SN:SER2", "", 1000, context);
		byte[] text = "hello".getBytes();
		bySerial.writePort(text, 0, text.length);
		assertArrayEquals(text, second.printed());
		assertEquals(0, first.printed().length);
		byte[] asb = {0x1b, 0x1e, 0x61, 0x02};
		bySerial.writePort(asb, 0, asb.length);
		byte[] buffer = new byte[64];
		// The 4-byte command written above gets a 9-byte answer, read back through the same port.
		assertEquals(9, bySerial.readPort(buffer, 0, buffer.length));
		StarIOPort.releasePort(bySerial);

		// Index order need not match attach order, so the check below only requires that USB:1 and
		// USB:2 reach different printers. It does this by sorting the last byte each printer
		// received.
		for (String index : new String[] {"1", "2"}) {
			StarIOPort byIndex = StarIOPort.getPort("USB:" + index, "", 1000, context);
			byIndex.writePort(index.getBytes(), 0, 1);
			StarIOPort.releasePort(byIndex);
		}
		String firstLast = new String(first.printed()).substring(first.printed().length - 1);
		String secondLast = new String(second.printed()).substring(second.printed().length - 1);
		assertEquals("12", firstLast.compareTo(secondLast) < 0 ? firstLast + secondLast : secondLast + firstLast);
	}

	@Test
	public void writesASliceLongerThanOneTransfer() throws Exception {
		UsbPrinterStub printer = UsbPrinterStub.attach(context, 1, 0x0002, "SER1", true);
		byte[] text = new byte[40000];
		for (int i = 0; i < text.length; i++) {
			text[i] = (byte) ('A' + i % 26);
		}

		// USB: with neither an index nor a serial opens the only attached printer.
		StarIOPort port = StarIOPort.getPort("USB:", "", 1000, context);
		port.writePort(text, 100, 20000);
		StarIOPort.releasePort(port);
		// Only bytes 100 to 20099 arrive, in order, with nothing from outside the slice.
		assertArrayEquals(Arrays.copyOfRange(text, 100, 20100), printer.printed());
	}

	@Test
	public void statusInStarLineModeAndEscPos() throws Exception {
		UsbPrinterStub printer = UsbPrinterStub.attach(context, 1, 0x0002, "SER1", true);

		StarIOPort starLine = StarIOPort.getPort("USB:", "", 1000, context);
		StarPrinterStatus status = starLine.retreiveStatus();
		assertFalse(status.offline);
		// The change shows in the very next retreiveStatus, so status is read fresh on each call.
		printer.coverOpen = true;
		printer.drawerOpen = true;
		status = starLine.retreiveStatus();
		assertTrue(status.offline);
		assertTrue(status.coverOpen);
		assertTrue(status.compulsionSwitch);
		StarIOPort.releasePort(starLine);

		// The same printer in ESCPOS mode: the open cover and drawer set during the Star line part
		// give the same flags.
		StarIOPort escPos = StarIOPort.getPort("USB:", "ESCPOS", 1000, context);
		status = escPos.retreiveStatus();
		assertTrue(status.offline);
		assertTrue(status.coverOpen);
		assertTrue(status.compulsionSwitch);
		printer.coverOpen = false;
		// A paper-empty printer stays offline even with the cover closed, and it goes online only
		// once both are cleared.
		printer.paperEmpty = true;
		status = escPos.retreiveStatus();
		assertTrue(status.offline);
		assertFalse(status.coverOpen);
		printer.paperEmpty = false;
		assertFalse(escPos.retreiveStatus().offline);
		StarIOPort.releasePort(escPos);
	}

	@Test
	public void searchListsEveryPrinter() throws Exception {
		UsbPrinterStub.attach(context, 1, 0x0002, "SER1", true);
		UsbPrinterStub.attach(context, 2, 0x000A, "SER2", true);

		ArrayList<PortInfo> found = StarIOPort.searchPrinter("USB:", context);
		assertEquals(2, found.size());
		ArrayList<String> names = new ArrayList<String>();
		for (PortInfo info : found) {
			names.add(info.getPortName() + " " + info.getUSBSerialNumber() + " " + info.getModelName());
		}
		assertTrue(names.contains("USB:SN:SER1 SER1 STUB-USB"));
		assertTrue(names.contains("USB:SN:SER2 SER2 STUB-USB"));
	}

	@Test
	public void noDeviceAttached() {
		try {
			StarIOPort.getPort("USB:", "", 1000, context);
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Cannot find printer", e.getMessage());
		}
	}

	@Test
	public void permissionGrantedWhileWaiting() throws Exception {
		UsbPrinterStub.attach(context, 1, 0x0002, "SER1", false);
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Grants permission after 500 ms, while getPort is still waiting within its 1000 ms
		// timeout.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			manager.grantPermission(manager.getDeviceList().values().iterator().next());
		}).start();

		StarIOPort port = StarIOPort.getPort("USB:", "", 1000, context);
		StarIOPort.releasePort(port);
		// an immutable request, which Android 12 and later need
		assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("com.StarMicronics.StarIO.USB_PERMISSION"),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
	}

	@Test
	public void permissionNeverGranted() {
		UsbPrinterStub.attach(context, 1, 0x0002, "SER1", false);
		try {
			// Permission never comes, so getPort fails with Permission denied rather than Cannot
			// find printer.
			StarIOPort.getPort("USB:", "", 1000, context);
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Permission denied", e.getMessage());
		}
	}
}
