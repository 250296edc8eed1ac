/*
 * Kinds of identifier AddressResponseParser can pull from a reply.
 */
package com.starmicronics.stario;

public enum InfoType {
    BluetoothAddress,
    MacAddress,
    UsbSerialNumber
}
