/*
 * Robolectric test double in which attach() registers the device and the Connection shadow routes
 * every transfer on a connection to the printer kept under that device's name.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a USB receipt printer under Robolectric, not a real device: attach() adds one to
 * Robolectric's UsbManager (vendor 0x0519, one interface with bulk IN and OUT endpoints). Its
 * state (cover, drawer, paper) answers Star line status, sent on every IN transfer once ESC RS a
 * n (n > 0) has turned it on, and ESC/POS DLE EOT 1, 2 and 4; other bytes count as printed.
 * Connection is the UsbDeviceConnection shadow that hands OUT transfers to the printer and its
 * replies to IN transfers and to the vendor request that asks how much is waiting.
 */
public class UsbPrinterStub {
	private static final Map<String, UsbPrinterStub> PRINTERS = new HashMap<>();

	public boolean coverOpen;
	public boolean drawerOpen;
	public boolean paperEmpty;
	private boolean automaticStatus;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final ByteArrayOutputStream replies = new ByteArrayOutputStream();

	/** Attaches a printer as /dev/bus/usb/001/00number, with or without permission to use it. */
	public static UsbPrinterStub attach(Context context, int number, int productId, String serial, boolean permission) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		String name = String.format("/dev/bus/usb/001/%03d", number);
		UsbDevice device = new UsbDevice.Builder(name, 0x0519, productId, 0, 0, 0, "Stub", "STUB-USB", "1.0",
				new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
				.build(new IUsbSerialReader() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}

					@Override
					public IBinder asBinder() {
						return null;
					}
				});
		UsbPrinterStub printer = new UsbPrinterStub();
		PRINTERS.put(name, printer);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		return printer;
	}

	/** Everything printed so far. */
	public synchronized byte[] printed() {
		return printed.toByteArray();
	}

	private synchronized void receive(byte[] data, int length) {
		for (int i = 0; i < length; i++) {
			if (i + 3 < length && data[i] == 0x1b && data[i + 1] == 0x1e && data[i + 2] == 0x61) {
				automaticStatus = data[i + 3] != 0;
				i += 3;
			} else if (i + 2 < length && data[i] == 0x10 && data[i + 1] == 0x04) {
				replies.write(escPosStatus(data[i + 2]));
				i += 2;
			} else {
				printed.write(data[i]);
			}
		}
	}

	private int escPosStatus(int request) {
		switch (request) {
			case 1:
				return 0x12 | (drawerOpen ? 0x04 : 0) | (coverOpen || paperEmpty ? 0x08 : 0);
			case 2:
				return 0x12 | (coverOpen ? 0x04 : 0) | (paperEmpty ? 0x20 : 0);
			default:
				return 0x12 | (paperEmpty ? 0x60 : 0);
		}
	}

	private synchronized int pending() {
		return replies.size() > 0 ? replies.size() : automaticStatus ? 9 : 0;
	}

	private synchronized int read(byte[] buffer, int length) {
		byte[] data = replies.toByteArray();
		replies.reset();
		if (data.length == 0 && automaticStatus) {
			int status = (drawerOpen ? 0x04 : 0) | (coverOpen || paperEmpty ? 0x08 : 0) | (coverOpen ? 0x20 : 0);
			data = new byte[] {0x23, 0, (byte) status, 0, 0, (byte) (paperEmpty ? 0x08 : 0), 0, 0, 0};
		}
		int count = Math.min(length, data.length);
		System.arraycopy(data, 0, buffer, 0, count);
		return count;
	}

	/** The UsbDeviceConnection shadow: transfers go to the printer that the connection opened. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		private UsbPrinterStub printer;

		@Implementation
		protected void __constructor__(UsbDevice device) {
			printer = PRINTERS.get(device.getDeviceName());
		}

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			// Always grants the interface whatever force is, whereas Android returns false when
			// the claim fails.
			return true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface usbInterface) {
			return true;
		}

		@Implementation
		protected void close() {
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// The timeout is ignored and OUT always reports the whole length sent, whereas
			// Android's bulkTransfer returns a negative value on failure or timeout.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				printer.receive(buffer, length);
				return length;
			}
			return printer.read(buffer, length);
		}

		/** The vendor request 3 answers how many bytes are waiting; others answer nothing. */
		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			if (requestType != 0xc0 || request != 0x03) {
				return -1;
			}
			int pending = printer.pending();
			buffer[0] = (byte) pending;
			buffer[1] = (byte) (pending >> 8);
			return 2;
		}
	}
}
