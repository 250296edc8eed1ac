/*
 * Exercises a TCP cash drawer at a fixed address through the public StarIOPort API: opening,
 * status, the BEL drawer kick, checked blocks, DIP switches, and the errors for an offline or
 * silent device. Every test that gets a port releases it in a finally block, so the next test can
 * open the drawer again.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/**
 * Needs the cash drawer stand-in at 10.213.0.2, which stubs/drawer-netns.sh runs in its own
 * network namespace around the build.
 */
public class DrawerTest {
	private static final String DRAWER = "TCP:10.213.0.2";
	/**
	 * The model name in lower case still makes getPort return a StatusAwareTcpPort, as the first
	 * test asserts.
	 */
	private static final String SETTINGS = StatusAwareTcpPort.DRAWER_MODEL_NAME.toLowerCase();

	@Test
	public void opensAndReadsStatus() throws Exception {
		StarIOPort port = StarIOPort.getPort(DRAWER, SETTINGS, 2000);
		try {
			assertTrue(port instanceof StatusAwareTcpPort);
			StarPrinterStatus status = port.retreiveStatus();
			assertFalse(status.offline);
			assertFalse(status.compulsionSwitch);
			port.writePort(new byte[] {0x07}, 0, 1);
			// BEL opens the drawer, and the pause lets the drawer handle the write before status
			// is read again.
			Thread.sleep(300);
			assertTrue(port.retreiveStatus().compulsionSwitch);
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void runsACheckedBlock() throws Exception {
		StarIOPort port = StarIOPort.getPort(DRAWER, SETTINGS, 2000);
		try {
			assertFalse(port.beginCheckedBlock().offline);
			// The drawer's DIP switch block 1 reads '3', so the end timeout is the 2000 ms open
			// timeout plus 3 × 10000 ms.
			assertEquals(2000 + 3 * 10000, ((TCPPort) port).endCheckedBlockTimeoutMillis);
			assertFalse(port.endCheckedBlock().offline);
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void readsDipSwitches() throws Exception {
		StarIOPort port = StarIOPort.getPort(DRAWER, SETTINGS, 2000);
		try {
			Map<String, Boolean> switches = port.getDipSwitchInformation();
			// There are two one-digit blocks of four switches each. '3' is 0011, read low bit
			// first, so 1-1 and 1-2 are on and 1-3 is off, and block 2 reads '0'.
			assertEquals(8, switches.size());
			assertTrue(switches.get("DipSW1-1"));
			assertTrue(switches.get("DipSW1-2"));
			assertFalse(switches.get("DipSW1-3"));
			assertFalse(switches.get("DipSW2-1"));
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void offlineDrawerRefusesACheckedBlock() throws Exception {
		File offline = new File("target/drawer-offline");
		StarIOPort port = StarIOPort.getPort(DRAWER, SETTINGS, 2000);
		try {
			// createNewFile returns false if a file is left over, so the finally block must delete
			// it. While the file exists, the drawer reports offline.
			assertTrue(offline.createNewFile());
			port.beginCheckedBlock();
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Failed because printer is offline.", e.getMessage());
		} finally {
			offline.delete();
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void noReplyToTheOpenRequest() {
		try {
			// Nothing answers at this address. The expected message is busy, not the power-off
			// message a silent LAN printer gives.
			StarIOPort.getPort("TCP:10.213.0.3", SETTINGS, 1000);
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Device is busy.", e.getMessage());
		}
	}
}
