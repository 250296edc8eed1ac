/*
 * Unit-tests the static parsing helpers of NetworkInterfaces and two response parsers on
 * hand-built byte arrays, with no device involved. The cases cover status lengths and flags in
 * Star line and ESC/POS modes, cutting a reply out between header and footer, address and DIP
 * switch parsing, timeouts from DIP switches and settings, and the lengths of replies that follow
 * a status block.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class NetworkInterfacesTest {

	/**
	 * Fills raw with the given bytes and sets rawLength to their count, as a status read from a
	 * device would arrive.
	 */
	private static StarPrinterStatus status(int... bytes) {
		StarPrinterStatus status = new StarPrinterStatus();
		for (int i = 0; i < bytes.length; i++) {
			status.raw[i] = (byte) bytes[i];
		}
		status.rawLength = bytes.length;
		return status;
	}

	@Test
	public void statusLengthComesFromTheHeader() {
		assertEquals(9, NetworkInterfaces.getStatusLength((byte) 0x23));
		assertEquals(15, NetworkInterfaces.getStatusLength((byte) 0x2f));
		assertEquals(7, NetworkInterfaces.getStatusLength((byte) 0x0f));
		// 0x23 and 0xa3 differ only in the top bit, yet only 0x23 counts as a header. ESC also
		// gives 0.
		assertEquals(0, NetworkInterfaces.getStatusLength((byte) 0x1b));
		assertEquals(0, NetworkInterfaces.getStatusLength((byte) 0xa3));
	}

	@Test
	public void starLineStatusBits() {
		StarPrinterStatus status = status(0x23, 0, 0x2c, 0, 0, 0, 0, 0x62, 0x02);
		NetworkInterfaces.parseStarLineStatus(status);
		assertTrue(status.offline);
		assertTrue(status.coverOpen);
		assertTrue(status.compulsionSwitch);
		assertTrue(status.etbAvailable);
		// 0x19 is not byte 7 as it stands; the counter is taken from bits of 0x62.
		assertEquals(0x19, status.etbCounter);
		assertTrue(status.paperPresent);

		status = status(0x0f, 0, 0, 0, 0, 0, 0);
		NetworkInterfaces.parseStarLineStatus(status);
		assertFalse(status.offline);
		assertFalse(status.coverOpen);
		assertFalse(status.compulsionSwitch);
		assertFalse(status.etbAvailable);
		assertEquals(0, status.etbCounter);
		assertFalse(status.paperPresent);
	}

	@Test
	public void escPosStatusBits() {
		StarPrinterStatus status = status(0x1e);
		// The label says which one-byte reply this is. Here 0x1e means offline, but under
		// PaperEmpty below it means online.
		NetworkInterfaces.parseEscPosStatus(status, "Online/CashDrawer");
		assertTrue(status.offline);
		assertTrue(status.compulsionSwitch);

		status = status(0x16);
		NetworkInterfaces.parseEscPosStatus(status, "CoverOpen");
		assertTrue(status.coverOpen);
		assertTrue(status.offline);
		status = status(0x32);
		// 0x32 clears coverOpen but keeps offline, so the two flags come from different bits.
		NetworkInterfaces.parseEscPosStatus(status, "CoverOpen");
		assertFalse(status.coverOpen);
		assertTrue(status.offline);

		status = status(0x72);
		NetworkInterfaces.parseEscPosStatus(status, "PaperEmpty");
		assertTrue(status.offline);
		status = status(0x1e);
		NetworkInterfaces.parseEscPosStatus(status, "PaperEmpty");
		assertFalse(status.offline);

		// With no label, the first byte follows another layout: 0x34 gives cover open and drawer
		// open, yet online.
		status = status(0x34, 0, 0, 0);
		NetworkInterfaces.parseEscPosStatus(status);
		assertTrue(status.coverOpen);
		assertTrue(status.compulsionSwitch);
		assertFalse(status.offline);
	}

	@Test
	public void extractsTheReplyBetweenHeaderAndFooter() {
		byte[] header = {0x1b, 0x23, 0x2c, 0x31};
		byte[] footer = {0x0a, 0x00};
		// The header may start past offset 0, and the first LF NUL ends the reply, so the second
		// LF NUL is ignored.
		assertArrayEquals(new byte[] {'3'}, NetworkInterfaces.extractResponse(
				new byte[] {0x00, 0x1b, 0x23, 0x2c, 0x31, '3', 0x0a, 0x00, 0x0a, 0x00}, header, footer));
		// A header right before the footer gives an empty array, not null. A missing NUL, or a
		// header that differs in its last byte, gives null.
		assertArrayEquals(new byte[0], NetworkInterfaces.extractResponse(
				new byte[] {0x1b, 0x23, 0x2c, 0x31, 0x0a, 0x00}, header, footer));
		assertNull(NetworkInterfaces.extractResponse(new byte[] {0x1b, 0x23, 0x2c, 0x31, '3', 0x0a}, header, footer));
		assertNull(NetworkInterfaces.extractResponse(new byte[] {0x1b, 0x23, 0x2c, 0x32, '3', 0x0a, 0x00}, header, footer));
	}

	@Test
	public void addressIsTwelveHexDigits() {
		assertTrue(NetworkInterfaces.isValidAddress("00115Eab00FF"));
		assertFalse(NetworkInterfaces.isValidAddress("00115Eab00F"));
		assertFalse(NetworkInterfaces.isValidAddress("00115Eab00FG"));
		assertFalse(NetworkInterfaces.isValidAddress(null));

		AddressResponseParser parser = new AddressResponseParser();
		byte[] text = "BtAdS=0012F3AABBCC,LaNmA=bad,UsSrN=0012F3AABBCC".getBytes();
		// The reply is the 7-byte query echoed, then the text, then LF, then the NUL left by the
		// zeroed array.
		byte[] reply = new byte[7 + text.length + 2];
		System.arraycopy(parser.getQuery(), 0, reply, 0, 7);
		System.arraycopy(text, 0, reply, 7, text.length);
		reply[reply.length - 2] = 0x0a;
		assertEquals(ResponseParser.ParseStatus.Success, parser.parse(reply, reply.length));
		assertEquals("00:12:F3:AA:BB:CC", parser.getAddresses().get(InfoType.BluetoothAddress));
		// An invalid LaNmA value still leaves the key in the map, mapped to null. The USB serial
		// is kept as sent, without colons.
		assertTrue(parser.getAddresses().containsKey(InfoType.MacAddress));
		assertNull(parser.getAddresses().get(InfoType.MacAddress));
		assertEquals("0012F3AABBCC", parser.getAddresses().get(InfoType.UsbSerialNumber));
	}

	@Test
	public void dipSwitchesAndTheTimeoutTheyGive() {
		// Each hex digit gives four switches, low bit first. '9' is 1001, so 1-1 and 1-4 are on.
		// 'F' then '0' turn 2-1 to 2-4 on and 2-5 to 2-8 off, 12 in all.
		Map<String, Boolean> switches = NetworkInterfaces.parseDipSwitches(new byte[] {'9'}, new byte[] {'F', '0'});
		assertEquals(12, switches.size());
		assertTrue(switches.get("DipSW1-1"));
		assertFalse(switches.get("DipSW1-2"));
		assertTrue(switches.get("DipSW1-4"));
		assertTrue(switches.get("DipSW2-4"));
		assertFalse(switches.get("DipSW2-5"));

		// The result is the base plus 10000 ms per unit of the digit: 5000 + 2 × 10000. '0' or a
		// non-digit gives 0, not the base.
		assertEquals(5000 + 20000, NetworkInterfaces.calculateTimeout(new byte[] {'2'}, 5000));
		assertEquals(0, NetworkInterfaces.calculateTimeout(new byte[] {'0'}, 5000));
		assertEquals(0, NetworkInterfaces.calculateTimeout(new byte[] {'x'}, 5000));
	}

	@Test
	public void printEndCounterOfTheFirstReply() {
		// Only the first counter reply counts, after a leading status byte 0x23, so the result is
		// 2, not 5. A header with 0x04 in place of 0x03 gives -1.
		assertEquals(2, NetworkInterfaces.getPrintEndCounter(new byte[] {0x23, 0x1b, 0x1d, 0x03, 0, 0, 0, 2, 0, 0x1b, 0x1d, 0x03, 0, 0, 0, 5, 0}));
		assertEquals(-1, NetworkInterfaces.getPrintEndCounter(new byte[] {0x1b, 0x1d, 0x04, 0, 0, 0, 2, 0}));
	}

	@Test
	public void powerOnWaitFromTheSettings() {
		// -1 means no PowerOnWait key. The lower-case key is still found, yet 100 yields 3000, the
		// second argument. A value that is not a number yields -1.
		assertEquals(-1, NetworkInterfaces.parsePowerOnTimeout("ESCPOS", 3000));
		assertEquals(30000, NetworkInterfaces.parsePowerOnTimeout("ESCPOS;PowerOnWait=30000", 3000));
		assertEquals(3000, NetworkInterfaces.parsePowerOnTimeout("poweronwait=100", 3000));
		assertEquals(-1, NetworkInterfaces.parsePowerOnTimeout("PowerOnWait=soon", 3000));
	}

	@Test
	public void lengthsOfRepliesCarriedAfterAStatus() {
		byte[] address = {0x1b, 0x1d, 0x29, 0x49, 0x01, 0x00, 0x31, 'A', 0x0a, 0x00, 0x33};
		assertTrue(NetworkInterfaces.hasPrimaryHeader(address, address.length));
		// The reply is 10 bytes: 7 of header, 'A', then LF NUL. The trailing 0x33 is not counted,
		// and with only 9 bytes the footer is incomplete, giving -1.
		assertEquals(10, NetworkInterfaces.getPrimaryPacketLength(address, address.length));
		assertEquals(-1, NetworkInterfaces.getPrimaryPacketLength(address, 9));
		assertFalse(NetworkInterfaces.hasPrimaryHeader(address, 6));
		byte[] ip = {0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x41, 0x01};
		assertTrue(NetworkInterfaces.hasSecondaryHeader(ip, ip.length));
		assertFalse(NetworkInterfaces.hasSecondaryHeader(address, address.length));
		// 14 is known from the header alone, since only 8 bytes are given: 8 of header, 4 address
		// bytes, then LF NUL.
		assertEquals(14, NetworkInterfaces.getSecondaryPacketLength(ip, ip.length));
		byte[] escHash = {0x1b, 0x23, 0x2c, 0x31, '3', 0x0a, 0x00};
		assertTrue(NetworkInterfaces.hasTertiaryHeader(escHash, escHash.length));
		assertEquals(7, NetworkInterfaces.getTertiaryPacketLength(escHash, escHash.length));
	}
}
