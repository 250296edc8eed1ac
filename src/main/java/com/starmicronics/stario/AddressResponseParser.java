/*
 * Parses a reply to the query from getQuery into a map from InfoType to text. parse finds the same
 * seven bytes in the reply, takes the text before a LF NUL pair, splits it on commas and keeps
 * each field whose prefix matches a type. Bluetooth and MAC values get colons inserted.
 */
package com.starmicronics.stario;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class AddressResponseParser implements ResponseParser {
    /**
     * The prefixes are distinct and the same length, so at most one matches a field and HashMap
     * iteration order cannot change the result.
     */
    private static final Map<InfoType, String> PREFIX_BY_TYPE = new HashMap<InfoType, String>() {
        {
            put(InfoType.BluetoothAddress, "BtAdS=");
            put(InfoType.MacAddress, "LaNmA=");
            put(InfoType.UsbSerialNumber, "UsSrN=");
        }
    };

    /**
     * getAddresses returns this map itself, so each later parse clears and refills what callers
     * hold.
     */
    private Map<InfoType, String> addresses = new HashMap<>();

    private String formatByType(InfoType infoType, String str) {
        switch (infoType) {
            case BluetoothAddress:
            case MacAddress:
                return insertColons(str);
            case UsbSerialNumber:
            default:
                return str;
        }
    }

    /**
     * Puts a colon after every two characters, e.g. "0011223344AA" becomes "00:11:22:33:44:AA".
     * Each index counts the colons already added. Returns null if isValidAddress fails.
     */
    private String insertColons(String str) {
        if (NetworkInterfaces.isValidAddress(str)) {
            StringBuilder sb = new StringBuilder(str);
            sb.insert(2, ":");
            sb.insert(5, ":");
            sb.insert(8, ":");
            sb.insert(11, ":");
            sb.insert(14, ":");
            return sb.toString();
        }
        return null;
    }

    public Map<InfoType, String> getAddresses() {
        return this.addresses;
    }

    @Override
    public ParseStatus parse(byte[] data, int dataSize) {
        this.addresses.clear();
        // Nine bytes is the seven-byte header plus the LF and NUL terminator.
        if (dataSize < 9) {
            return ParseStatus.Invalid;
        }
        boolean foundUserInfo = false;
        // Header starts are tried only up to dataSize - 9, e.g. offsets 0 to 11 when dataSize is
        // 20.
        int end = dataSize - 9;
        String userInfo = "";
        int start = 0;
        // Find the reply header, then read the text up to the LF NUL terminator
        while (true) {
            if (start > end) {
                break;
            } else if (data[start] == 27 && data[start + 1] == 29 && data[start + 2] == 41 && data[start + 3] == 73 && data[start + 4] == 1 && data[start + 5] == 0 && data[start + 6] == 49) {
                start += 7;
                int textEnd = start;
                while (true) {
                    if (textEnd >= dataSize) {
                        break;
                    }
                    // Stepping back two leaves textEnd on the last text byte, so neither
                    // terminator byte is copied.
                    if (data[textEnd - 1] == 10 && data[textEnd] == 0) {
                        textEnd -= 2;
                        StringBuilder strBuilder = new StringBuilder();
                        while (start <= textEnd) {
                            strBuilder.append(String.format("%c", data[start]));
                            start++;
                        }
                        userInfo = strBuilder.toString();
                        foundUserInfo = true;
                        break;
                    } else {
                        textEnd++;
                    }
                }
                // Only the first header match is used; with no terminator after it, parse returns
                // Invalid.
                break;
            } else {
                start++;
            }
        }
        if (!foundUserInfo) {
            return ParseStatus.Invalid;
        }
        InfoType type;
        // Limit -1 keeps trailing empty fields. Unmatched fields are skipped, and a repeated type
        // overwrites its earlier value.
        for (String info : userInfo.split(",", -1)) {
            Iterator<InfoType> iterator = PREFIX_BY_TYPE.keySet().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                type = iterator.next();
                String prefix = PREFIX_BY_TYPE.get(type);
                if (info.startsWith(prefix)) {
                    info = formatByType(type, info.substring(prefix.length()));
                    this.addresses.put(type, info);
                    break;
                }
            }
        }
        return ParseStatus.Success;
    }

    @Override
    public byte[] getQuery() {
        // These are the same seven bytes that parse looks for as the reply header.
        return new byte[]{27, 29, 41, 73, 1, 0, 49};
    }
}
