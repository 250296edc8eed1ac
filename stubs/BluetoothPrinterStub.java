package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a Bluetooth printer under Robolectric, not a real device: attach() bonds it to the
 * default adapter and answers on the piped streams of Robolectric's BluetoothSocket shadow. A
 * desktop printer keeps AT settings: "AT*KEY=value,1" stores value, "AT*KEY?" answers
 * "*KEY:value", each with OK, ERROR for a key it never had. A portable printer keeps ESC FS &
 * settings: R n answers the echo, the value (none for diagnostic mode, 0x3a, which it lacks) and
 * NUL; S n lenL lenH data takes a value, W commits the values taken, each answered ESC FS & 0.
 * Everything else is kept as received.
 */
public class BluetoothPrinterStub {
	private final boolean portable;
	private final Map<String, String> atSettings = new HashMap<>();
	private final Map<Integer, byte[]> settings = new HashMap<>();
	private final Map<Integer, byte[]> taken = new HashMap<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int processed;

	private BluetoothPrinterStub(boolean portable) {
		this.portable = portable;
		atSettings.put("AILBA", "0012F3AABBCC");
		atSettings.put("AGLN", "\"Desktop01\"");
		atSettings.put("ADIPS", "\"Port01\",5");
		atSettings.put("ADDCP", "255");
		atSettings.put("ADNRP", "0");
		atSettings.put("AGSM", "4");
		atSettings.put("AGPM", "2");
		settings.put(0x31, "1234".getBytes(StandardCharsets.US_ASCII));
		settings.put(0x32, "Portable01".getBytes(StandardCharsets.US_ASCII));
		settings.put(0x33, new byte[] {0x31});
		settings.put(0x34, "Port01".getBytes(StandardCharsets.US_ASCII));
		settings.put(0x35, new byte[] {0x31});
		settings.put(0x36, "Portable01".getBytes(StandardCharsets.US_ASCII));
		settings.put(0x39, new byte[] {0x30});
	}

	/** Bonds a printer of this name and address to the default adapter and starts answering. */
	public static BluetoothPrinterStub attach(String name, String address, boolean portable) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		BluetoothPrinterStub printer = new BluetoothPrinterStub(portable);
		InputStream in = shadowOf(socket).getOutputStreamSink();
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		Thread thread = new Thread(() -> printer.serve(in, out));
		thread.setDaemon(true);
		thread.start();
		return printer;
	}

	/** The AT setting under key, as the printer holds it. */
	public synchronized String atSetting(String key) {
		return atSettings.get(key);
	}

	/** Everything received so far. */
	public synchronized byte[] received() {
		return received.toByteArray();
	}

	private void serve(InputStream in, OutputStream out) {
		byte[] buffer = new byte[512];
		try {
			int length;
			while ((length = in.read(buffer)) >= 0) {
				byte[] reply;
				synchronized (this) {
					received.write(buffer, 0, length);
					reply = portable ? escFsReplies() : atReplies();
				}
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the socket was closed
		}
	}

	private byte[] atReplies() {
		byte[] data = received.toByteArray();
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		for (int end = processed; end < data.length; end++) {
			if (data[end] != '\r') {
				continue;
			}
			String line = new String(data, processed, end - processed, StandardCharsets.US_ASCII).replaceFirst("^/+", "");
			processed = end + 1;
			if (!line.startsWith("AT*")) {
				continue;
			}
			String reply = "\r\nOK\r\n";
			if (line.endsWith("?")) {
				String key = line.substring(3, line.length() - 1);
				reply = atSettings.containsKey(key) ? "\r\n*" + key + ":" + atSettings.get(key) + "\r\n" + reply : "\r\nERROR\r\n";
			} else if (line.contains("=")) {
				String value = line.substring(line.indexOf('=') + 1);
				atSettings.put(line.substring(3, line.indexOf('=')), value.endsWith(",1") ? value.substring(0, value.length() - 2) : value);
			}
			replies.writeBytes(reply.getBytes(StandardCharsets.US_ASCII));
		}
		return replies.toByteArray();
	}

	private byte[] escFsReplies() {
		byte[] data = received.toByteArray();
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		byte[] done = {0x1b, 0x1c, 0x26, 0x30};
		while (processed + 4 <= data.length) {
			int i = processed;
			if (data[i] != 0x1b || data[i + 1] != 0x1c || data[i + 2] != 0x26) {
				processed++;
			} else if (data[i + 3] == 0x57) {
				settings.putAll(taken);
				taken.clear();
				replies.writeBytes(done);
				processed += 4;
			} else if (data[i + 3] == 0x52 && i + 5 <= data.length) {
				replies.writeBytes(Arrays.copyOfRange(data, i, i + 5));
				replies.writeBytes(settings.getOrDefault((int) data[i + 4], new byte[0]));
				replies.write(0);
				processed += 5;
			} else if (data[i + 3] == 0x53 && i + 7 <= data.length
					&& i + 7 + (data[i + 5] & 0xff) + (data[i + 6] & 0xff) * 256 <= data.length) {
				int end = i + 7 + (data[i + 5] & 0xff) + (data[i + 6] & 0xff) * 256;
				taken.put((int) data[i + 4], Arrays.copyOfRange(data, i + 7, end));
				replies.writeBytes(done);
				processed = end;
			} else {
				break;
			}
		}
		return replies.toByteArray();
	}
}
