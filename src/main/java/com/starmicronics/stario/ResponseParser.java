/*
 * Pairs a query byte sequence with a parser for its reply.
 */
package com.starmicronics.stario;

interface ResponseParser
{
	enum ParseStatus
	{
		Invalid,
		Success,
		Failure
	}
	
	byte[] getQuery();
	ParseStatus parse(byte[] data, int length);
}
