/*
 * A checked exception; readLength has no constructor argument, so it stays 0 unless set
 * afterwards.
 */
package com.starmicronics.stario;

/**
 * A status packet ended early; readLength holds what the last read returned.
 */
class NoReturnException extends Exception {
	int readLength;

	NoReturnException(String message) {
		super(message);
	}
}
