/*
 * A mutable status record whose fields are public, so the parsers set them directly.
 */
package com.starmicronics.stario;

/**
 * A printer's status: raw holds the reply bytes as read, the flags what NetworkInterfaces parsed
 * from them.
 */
public class StarPrinterStatus implements Cloneable {
	public boolean offline;
	public boolean coverOpen;
	public boolean compulsionSwitch;
	public boolean paperPresent;
	public boolean etbAvailable;
	public int etbCounter;
	public byte[] raw = new byte[64];
	public int rawLength;

	@Override
	public StarPrinterStatus clone() {
		try {
			StarPrinterStatus status = (StarPrinterStatus) super.clone();
			status.raw = raw.clone();
			return status;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
