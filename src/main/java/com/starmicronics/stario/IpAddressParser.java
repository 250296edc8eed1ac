/*
 * Extracts an IPv4 address from a printer reply that echoes the 8-byte query this parser supplies.
 * The caller sends getQuery(), passes the received bytes to parse(), and reads getIpAddress()
 * after Success.
 */
package com.starmicronics.stario;

import java.util.Arrays;
import java.util.Locale;

final class IpAddressParser implements ResponseParser
{
	private String ipAddress;
	
	public String getIpAddress() {
		return ipAddress;
	}

	@Override
	public ParseStatus parse(byte[] data, int length)
	{
		if(length < 14)
		{
			return ParseStatus.Invalid;
		}
				
		// Scans every start offset that leaves room for the 14-byte record, and the first match
		// wins.
		for(int i = 0; i <= length - 14; i++)
		{
			// search "1B 1D 29 4E 02 00 41 01"
			if(data[i] != 27 || data[i + 1] != 29 || data[i + 2] != 41 || data[i + 3] != 78 || data[i + 4] != 2 || data[i + 5] != 0 || data[i + 6] != 65 || data[i + 7] != 1)
			{
				continue;
			}
			
			// search "0A 00"
			if(data[i + 12] != 10 || data[i + 13] != 0)
			{
				continue;
			}
			
			int[] address = new int[4];
			for(int j = 0; j < 4; j++)
			{
				// Java bytes are signed, so adding 256 maps a value such as -64 to 192.
				if(data[i + 8 + j] < 0)
				{
					address[j] = data[i + 8 + j] + 256;
				}
				else
				{
					address[j] = data[i + 8 + j];
				}
			}
		
			// An all-zero address still counts as Success but leaves ipAddress null.
			if(Arrays.equals(address, new int[] {0, 0, 0, 0}))
			{
				ipAddress = null;
			}
			else
			{
				ipAddress = String.format(Locale.US, "%d.%d.%d.%d", address[0], address[1], address[2], address[3]);
			}
	        return ParseStatus.Success;
		}
        return ParseStatus.Invalid;
	}
	
	@Override
	public byte[] getQuery() {
		return new byte[] {0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x41, 0x01};
	}
}
