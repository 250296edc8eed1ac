package com.starmicronics.stario;

/**
 * Order matters: AddressResponseParser chooses formatting by ordinal.
 */
enum InfoType {
    BluetoothAddress,
    MacAddress,
    UsbSerialNumber
}
