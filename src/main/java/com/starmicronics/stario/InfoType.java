package com.starmicronics.stario;

/**
 * Order matters: AddressResponseParser chooses formatting by ordinal.
 */
public enum InfoType {
    BluetoothAddress,
    MacAddress,
    UsbSerialNumber
}
