/*
 * Runs StarIOPort's LAN path against LanPrinterStub instances on loopback addresses: opening, raw
 * writes and reads, search, address queries and error messages, plus two parsers fed hand-built
 * replies. Each test registers its printers through printer(). closePrinters then shuts their
 * sockets after every test, so later tests can bind the same addresses and ports again.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import stubs.LanPrinterStub;

/** Searches send to the address in -Dprinter.search.address, 127.255.255.255 in the build. */
public class LanPortTest {
	private final ArrayList<LanPrinterStub> printers = new ArrayList<LanPrinterStub>();

	private LanPrinterStub printer(String address, String mac) throws Exception {
		LanPrinterStub printer = new LanPrinterStub(address, mac, "STUB-PRINTER", "SN-" + mac);
		printers.add(printer);
		return printer;
	}

	@After
	public void closePrinters() {
		for (LanPrinterStub printer : printers) {
			printer.close();
		}
	}

	@Test
	public void opensWritesReadsAndReleases() throws Exception {
		LanPrinterStub printer = printer("127.0.0.2", "00115E000001");

		StarIOPort port = StarIOPort.getPort("TCP:127.0.0.2", "", 3000);
		byte[] query = {0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x41, 0x01};
		port.writePort(query, 0, query.length);
		byte[] buffer = new byte[64];
		int length = 0;
		long start = System.currentTimeMillis();
		while (length < 14 && System.currentTimeMillis() - start < 3000) {
			length += port.readPort(buffer, length, buffer.length - length);
		}
		StarIOPort.releasePort(port);

		assertArrayEquals(new byte[] {0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x41, 0x01, 127, 0, 0, 2, 0x0a, 0x00},
				Arrays.copyOf(buffer, length));
		assertArrayEquals(query, printer.received());
	}

	@Test
	public void searchFindsEveryPrinter() throws Exception {
		printer("127.0.0.2", "00115E000001");
		printer("127.0.0.3", "00115E000002");

		ArrayList<String> found = new ArrayList<String>();
		for (PortInfo info : StarIOPort.searchPrinter("TCP:")) {
			found.add(info.getPortName() + " " + info.getMacAddress() + " " + info.getModelName());
		}
		// Reply order is not fixed, so the list is sorted before comparing. Search gives the MAC
		// in lower case with colons.
		found.sort(null);
		assertEquals(Arrays.asList("TCP:127.0.0.2 00:11:5e:00:00:01 STUB-PRINTER",
				"TCP:127.0.0.3 00:11:5e:00:00:02 STUB-PRINTER"), found);
	}

	@Test
	public void secondStartWaitsForTheRunningSearch() throws Exception {
		printer("127.0.0.4", "00115E000004");

		PortDiscovery discovery = new PortDiscovery();
		// The second start comes while the first search runs, and one printer must still give one
		// port, not two.
		discovery.startSearch(null);
		discovery.startSearch(null);
		discovery.waitForSearch();
		assertEquals(1, discovery.getPorts().length);
	}

	@Test
	public void readsAddressesAndIpAddress() throws Exception {
		printer("127.0.0.3", "00115E0000AB");

		StarIOPort port = StarIOPort.getPort("TCP:127.0.0.3", "", 3000);
		Map<InfoType, String> addresses = port.getAddresses();
		String ipAddress = port.getIpAddress();
		StarIOPort.releasePort(port);

		// Unlike search, the address query gives the MAC in upper case.
		assertEquals("00:11:5E:00:00:AB", addresses.get(InfoType.MacAddress));
		assertEquals("SN-00115E0000AB", addresses.get(InfoType.UsbSerialNumber));
		assertEquals("127.0.0.3", ipAddress);
	}

	@Test
	public void noPrinterAnswersTheProbe() {
		try {
			StarIOPort.getPort("TCP:127.0.0.9", "", 1000);
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Printer is power off.", e.getMessage());
		}
	}

	@Test
	public void readAfterATruncatedStatusPacket() throws Exception {
		printer("127.0.0.5", "00115E000005");
		TCPPort port = (TCPPort) StarIOPort.getPort("TCP:127.0.0.5", "", 500);
		// a status block carrying the first 8 of the 14 bytes of an IP address reply
		byte[] packet = {0x0f, (byte) 0x80, 0, 0, 0, 0, 0, 0, 1, 0, 0, 58, 66, 0, 8,
				0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x41, 0x01, 127};
		// The real stream is kept so it can be put back before release, and the fixed stream
		// decides exactly which bytes arrive.
		DataInputStream connection = port.inputStream;
		port.inputStream = new DataInputStream(new ByteArrayInputStream(packet));
		byte[] buffer = new byte[64];
		try {
			port.readPort(buffer, 0, buffer.length);
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Failed to read", e.getMessage());
		}
		// After the failed read, the cut-off reply is not delivered later: the next read returns 0
		// and raises no error.
		assertEquals(0, port.readPort(buffer, 0, buffer.length));
		port.inputStream = connection;
		StarIOPort.releasePort(port);
	}

	@Test
	public void ipAddressOfZerosIsNull() {
		IpAddressParser parser = new IpAddressParser();
		// A leading 0x30 comes before the 8-byte header, so the full reply is 15 bytes and a
		// length of 14 is one short.
		byte[] reply = {0x30, 0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x41, 0x01, 0, 0, 0, 0, 0x0a, 0x00};
		assertEquals(ResponseParser.ParseStatus.Invalid, parser.parse(reply, 14));
		assertEquals(ResponseParser.ParseStatus.Success, parser.parse(reply, reply.length));
		assertNull(parser.getIpAddress());
	}

	@Test
	public void replyThatNeverCompletesTimesOut() throws Exception {
		printer("127.0.0.2", "00115E000001");
		StarIOPort port = StarIOPort.getPort("TCP:127.0.0.2", "", 3000);
		try {
			// LanPrinterStub answers only its two queries, and this one differs from the address
			// query in its last byte, so no reply comes. The parser would reject any reply anyway.
			port.query(new ResponseParser() {
				@Override
				public byte[] getQuery() {
					return new byte[] {0x1b, 0x1d, 0x29, 0x49, 0x01, 0x00, 0x32};
				}

				@Override
				public ParseStatus parse(byte[] data, int length) {
					return ParseStatus.Invalid;
				}
			});
			fail();
		} catch (StarIOPortException e) {
			assertEquals("There was no response of the device within the timeout period.", e.getMessage());
		} finally {
			StarIOPort.releasePort(port);
		}
	}
}
