/*
 * A checked exception carrying an int code fixed at construction; the one-argument constructor
 * passes 0, and getErrorCode returns it unchanged.
 */
package com.starmicronics.stario;

/**
 * Thrown when a port cannot be opened or a printer does not answer as expected. The error code is
 * 0 unless the thrower gives one (for example -100, -1 or -3).
 */
public class StarIOPortException extends Exception {
	private final int errorCode;

	public StarIOPortException(String message) {
		this(message, 0);
	}

	public StarIOPortException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
