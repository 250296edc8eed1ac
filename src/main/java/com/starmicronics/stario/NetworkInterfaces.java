/*
 * Stateless helpers shared by the ports: listing local IPv4 addresses, slicing replies out of raw
 * byte buffers, and turning reply bytes into StarPrinterStatus flags, DIP switch and firmware
 * maps, counters and timeouts. Several methods assume the caller has already checked that the
 * buffer is long enough. The has*Header and get*PacketLength pairs recognise a reply at buffer
 * offset 0 and give its length, or -1 while its terminator is missing.
 */
package com.starmicronics.stario;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the ports: the local addresses, and the reading of the printers' replies.
 *
 * The reply formats read here:
 * - Star line status: byte 0 is a header with bit 0 set and bits 4 and 7 clear; its bits 1-3 and
 *   5 give the status length, ((b & 0x20) >> 2) + ((b & 0x0E) >> 1), so 0x23 is 9 bytes. Byte 2:
 *   0x04 drawer open (compulsion switch), 0x08 offline, 0x20 cover open. Byte 7, when the status
 *   is 8 bytes or more: the ETB counter, bits 1-3 low and bits 5-6 high. Byte 8: 0x02 paper in
 *   the presenter.
 * - ESC/POS: a DLE EOT n reply is one byte with (b & 0x93) == 0x12. n = 1: 0x04 drawer open,
 *   0x08 offline; n = 2: 0x04 cover open, 0x20 stopped at paper end, 0x40 error; n = 4: 0x60 paper
 *   end. The 4-byte automatic status has byte 0 as DLE EOT 1, with 0x20 cover open.
 * - The print end counter reply: ESC GS ETX 0 0 0 counter NUL.
 * - ESC # replies: ESC # query value LF NUL. The firmware value is "model version", split at the
 *   last space; a DIP switch value is hex digits, four switches each, switch 1 in bit 0 of the
 *   first; the first DIP switch digit also counts ten-second steps that the end of a checked block
 *   may take beyond the port's timeout.
 * - Replies carried after a status block: the address reply (AddressResponseParser) and ESC #
 *   replies run to LF NUL, the IP address reply (IpAddressParser) is 14 bytes.
 * - Port settings token "PowerOnWait=ms": wait that long for a printer that is powering on.
 */
final class NetworkInterfaces {

	enum FirmwareInfoKey {
		MODEL_NAME,
		FW_VERSION
	}

	private NetworkInterfaces() {
	}

	/** The IPv4 addresses of the interfaces that are up. */
	static List<InetAddress> getInetAddresses() {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		// The catch sits outside both loops, so a failure part way through returns only the
		// addresses gathered before it.
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp()) {
					for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
						if (address instanceof Inet4Address) {
							addresses.add(address);
						}
					}
				}
			}
		} catch (SocketException e) {
		}
		return addresses;
	}

	/** True for twelve hex digits, a Bluetooth or MAC address without separators. */
	static boolean isValidAddress(String address) {
		// Example: "0012F3AABBCC" passes; "00:12:F3:AA:BB:CC" and null fail.
		return address != null && address.matches("[0-9A-Fa-f]{12}");
	}

	/** The bytes between the first header and the footer after it, or null. */
	static byte[] extractResponse(byte[] response, byte[] header, byte[] footer) {
		// Only the first header counts: if no footer follows it, the result is null and later
		// headers are not tried. Example: {1,2,9,9,3} with header {1,2} and footer {3} gives
		// {9,9}.
		for (int i = 0; i + header.length <= response.length; i++) {
			if (startsWith(response, i, header)) {
				for (int j = i + header.length; j + footer.length <= response.length; j++) {
					if (startsWith(response, j, footer)) {
						return Arrays.copyOfRange(response, i + header.length, j);
					}
				}
				return null;
			}
		}
		return null;
	}

	private static boolean startsWith(byte[] data, int offset, byte[] part) {
		for (int i = 0; i < part.length; i++) {
			if (data[offset + i] != part[i]) {
				return false;
			}
		}
		return true;
	}

	/** The length of the Star line status that starts with this byte, or 0 if it is no header. */
	static int getStatusLength(byte header) {
		// Mask 0x91 keeps bits 0, 4 and 7. Example 0x0F: masked it is 0x01, bit 5 is clear and
		// (0x0E >> 1) is 7, so the status is 7 bytes; lengths run from 0 to 15.
		if ((header & 0x91) != 0x01) {
			return 0;
		}
		return ((header & 0x20) >> 2) + ((header & 0x0E) >> 1);
	}

	static void parseStarLineStatus(StarPrinterStatus status) {
		int length = getStatusLength(status.raw[0]);
		status.compulsionSwitch = (status.raw[2] & 0x04) != 0;
		status.offline = (status.raw[2] & 0x08) != 0;
		status.coverOpen = (status.raw[2] & 0x20) != 0;
		status.etbAvailable = length >= 8;
		// Example raw[7] = 0x2A: (0x2A >> 1) & 0x07 is 5 and (0x2A >> 2) & 0x18 is 8, so the
		// counter is 13; its range is 0 to 31.
		status.etbCounter = status.etbAvailable ? ((status.raw[7] >> 1) & 0x07) | ((status.raw[7] >> 2) & 0x18) : 0;
		status.paperPresent = length >= 9 && (status.raw[8] & 0x02) != 0;
	}

	/** The 4-byte ESC/POS automatic status. */
	static void parseEscPosStatus(StarPrinterStatus status) {
		// Drawer and offline come from byte 0 first; paperPresent and the ETB fields stay
		// untouched.
		parseEscPosStatus(status, "Online/CashDrawer");
		status.coverOpen = (status.raw[0] & 0x20) != 0;
	}

	/** One DLE EOT reply, named by what it tells. */
	static void parseEscPosStatus(StarPrinterStatus status, String kind) {
		byte value = status.raw[0];
		if (kind.equals("Online/CashDrawer")) {
			status.compulsionSwitch = (value & 0x04) != 0;
			status.offline = (value & 0x08) != 0;
		} else if (kind.equals("CoverOpen")) {
			status.coverOpen = (value & 0x04) != 0;
			// The 0x64 mask joins the cover open, paper end stop and error bits, so an open cover
			// also sets offline.
			status.offline = (value & 0x64) != 0;
		} else if (kind.equals("PaperEmpty")) {
			// Paper end is reported only as offline. An unknown kind leaves status unchanged.
			status.offline = (value & 0x60) != 0;
		}
	}

	/** The counter of the first print end counter reply in buf, or -1 if there is none. */
	static int getPrintEndCounter(byte[] buf) {
		int statusPos = -1;
		// The bound keeps idx + 6 inside buf; a buffer of fewer than 7 bytes returns -1.
		for (int idx = 0; idx < buf.length - 6; ++idx) {
			if ((buf[idx] == 0x1b) && (buf[idx + 1] == 0x1d) && (buf[idx + 2] == 0x03)) {
				statusPos = idx;
				break;
			}
		}
		return (statusPos != -1 ? buf[statusPos + 6] : statusPos);
	}

	/** The end-of-checked-block wait that a DIP switch value asks for, or 0 for none. */
	static int calculateTimeout(byte[] value, int timeoutMillis) {
		// The byte is taken as a character, so it must be an ASCII hex digit. Example: '3' with
		// 3000 gives 3000 + 30000 = 33000; '0' or a non-hex byte gives 0.
		int steps = Character.digit(value[0], 16);
		return steps <= 0 ? 0 : timeoutMillis + steps * 10000;
	}

	static Map<String, Boolean> parseDipSwitches(byte[] dipSwitch1, byte[] dipSwitch2) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		byte[][] blocks = {dipSwitch1, dipSwitch2};
		for (int block = 0; block < blocks.length; block++) {
			for (int i = 0; i < blocks[block].length; i++) {
				// A non-hex character (digit -1) sets all four of its switches false. Example: a
				// first digit 'A' (1010) gives DipSW1-2 and DipSW1-4 true, and DipSW1-1 and
				// DipSW1-3 false.
				int bits = Character.digit(blocks[block][i], 16);
				for (int bit = 0; bit < 4; bit++) {
					result.put("DipSW" + (block + 1) + "-" + (i * 4 + bit + 1), bits >= 0 && (bits & (1 << bit)) != 0);
				}
			}
		}
		return result;
	}

	static Map<String, String> parseFirmwareInfo(byte[] data) {
		// Decoded with the platform charset and trimmed, so a trailing LF or NUL stays out of the
		// version. Example: "AB CD 3.0" gives model "AB CD" and version "3.0"; text with no space
		// gives an empty version.
		String text = new String(data).trim();
		int space = text.lastIndexOf(' ');
		Map<String, String> result = new HashMap<String, String>();
		result.put(FirmwareInfoKey.MODEL_NAME.toString(), space < 0 ? text : text.substring(0, space).trim());
		result.put(FirmwareInfoKey.FW_VERSION.toString(), space < 0 ? "" : text.substring(space + 1));
		return result;
	}

	/** The power-on wait that the settings ask for, never below timeoutMillis, or -1. */
	static int parsePowerOnTimeout(String portSettings, int timeoutMillis) {
		for (String setting : portSettings.split(";")) {
			// "POWERONWAIT=" is 12 characters, hence substring(12). Example: "x;PowerOnWait=5000"
			// gives 5000 with a timeout of 3000 and 8000 with 8000. Only the first matching token
			// counts, and a bad number there returns -1.
			if (setting.trim().toUpperCase(Locale.US).startsWith("POWERONWAIT=")) {
				try {
					return Math.max(Integer.parseInt(setting.trim().substring(12)), timeoutMillis);
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	static boolean hasPrimaryHeader(byte[] response, int length) {
		return hasHeader(response, length, new AddressResponseParser().getQuery());
	}

	static int getPrimaryPacketLength(byte[] response, int length) {
		return terminatedLength(response, length);
	}

	static boolean hasSecondaryHeader(byte[] response, int length) {
		return hasHeader(response, length, new IpAddressParser().getQuery());
	}

	static int getSecondaryPacketLength(byte[] response, int length) {
		return 14;
	}

	static boolean hasTertiaryHeader(byte[] response, int length) {
		return hasHeader(response, length, new byte[] {0x1b, 0x23});
	}

	static int getTertiaryPacketLength(byte[] response, int length) {
		return terminatedLength(response, length);
	}

	private static boolean hasHeader(byte[] response, int length, byte[] header) {
		return length >= header.length && startsWith(response, 0, header);
	}

	/** The length up to and with LF NUL, or -1 while it has not come. */
	private static int terminatedLength(byte[] response, int length) {
		// Example: {0x41, 0x0a, 0x00} with length 3 gives 3, the count through the NUL.
		for (int i = 1; i < length; i++) {
			if (response[i - 1] == 0x0a && response[i] == 0x00) {
				return i + 1;
			}
		}
		return -1;
	}
}
