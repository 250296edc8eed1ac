/*
 * Opens and drives a USB connection, through Android's UsbManager, to printers with one fixed
 * vendor ID, and exchanges print data and status queries over the bulk endpoints of interface 0.
 * The constructor stores the port name, emulation and timeouts and then calls connect(), which
 * picks a device either by 1-based ordinal or by serial or bus-device name, asks for permission,
 * claims the interface and records its IN and OUT endpoints. Every I/O method calls connect()
 * first; it returns at once while usbDevice is set, and closePort() clears that state so the next
 * call reconnects. The emulation string fixes the command set, and retreiveStatus,
 * beginCheckedBlock and endCheckedBlock each branch on it, polling the printer until a status
 * frame arrives or a time limit passes. listPortInfo is a separate static discovery path that
 * names ports by serial number or bus-device name, reading sysfs on releases before API 24.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/** USB port implementation used for communication with printers. */
class StarUsbPort extends StarIOPort {

  /**
   * USB vendor ID of the supported printers.
   */
  private static final int VID = 0x0519;

  /**
   * USB PIDs for printers supporting the vendor device class interface.
   */
  private static final int[] VENDOR_PRODUCT_IDS = {0x0002, 0x0004, 0x0006, 0x000A, 0x000C, 0x000E};

  /**
   * USB PIDs for printers supporting the printer device class interface.
   */
  private static final int[] PRINTER_PRODUCT_IDS = {};

  /** Length of the device descriptor to be read. */
  private static final int DEVICE_DESCRIPTOR_LENGTH = 18;

  /** Offset to the bcdDevice member inside the device descriptor */
  private static final int BCD_DEVICE_OFFSET = 12;

  /** Buffer size for status responses. */
  private static final int BUFFER_SIZE = 64;

  /** Default command set for retrieveStatus(). */
  private static final String STAR_LINE = "StarLine";

  /** Command set for thermal printers supporting ESC/POS command set. */
  private static final String ESCPOS_EMULATION = "ESCPOS";

  /**
   * Minimum timeout in milliseconds used while waiting for printer responses.
   */
  private static final int MIN_TIMEOUT_MILLIS = 10 * 1000;

  /** Permission request timeout for older Android releases */
  private static final int LEGACY_TIMEOUT_MILLIS = 20 * 1000;

  /** Maximum data bytes to be sent to printer in a batch. */
  private static final int MAX_WRITE_CHUNK = 16 * 1024;

  /**
   * Root path of the USB device nodes.
   */
  private static final String USB_DEV_ROOT = "/dev/bus/usb/";

  /** Directory used for accessing USB device-related files. */
  private static final String SYS_USB_DEVICES = "/sys/bus/usb/devices/";

  /** Port name to be used for connecting to USB printer. */
  private String portName;

  /** Emulation to be used for the printer. */
  private String emulation;

  /** Timeout in milliseconds for data transfer operations. */
  private int timeoutMillis;

  /**
   * Starts equal to the constructor's timeoutMillis and is replaced by
   * setEndCheckedBlockTimeoutMillis. endCheckedBlock uses the larger of this and
   * MIN_TIMEOUT_MILLIS, so a value of 3000 still waits 10 s.
   */
  private int endCheckedBlockTimeout;
  /**
   * Limit, in milliseconds, on how long beginCheckedBlock's StarLine loop waits while paper is
   * still present. It is used as given, not raised to MIN_TIMEOUT_MILLIS, and exceeding it throws
   * with code -3.
   */
  private int holdPrintTimeout;

  /**
   * Set by findDeviceByIndex or findDeviceBySerial to true when the device matched
   * VENDOR_PRODUCT_IDS and to false when it matched PRINTER_PRODUCT_IDS. When true, readPort first
   * asks over a vendor control request whether data is pending, and connect claims the interface
   * without forcing.
   */
  private boolean vendorInterface;

  /**
   * Command set used for retrieveStatus(). Set to STAR_LINE by default, i.e. if the emulation
   * does not contain ESCPOS.
   */
  private String commandSet = STAR_LINE;

  /**
   * Filled by retrieveModelAndVersion and returned by getFirmwareInformation; both stay empty
   * until that query succeeds.
   */
  private String modelName = "";
  private String firmwareVersion = "";
  /**
   * Set in connect from the bcdDevice field of the device descriptor, and only for product IDs
   * 0x0003 to 0x0006. When true, getFirmwareInformation skips the firmware query and reports empty
   * strings.
   */
  private boolean firmwareRevisionKnown = false;

  /**
   * Connection state written by connect(). closePort() nulls usbDevice, usbInterface and
   * connection, while the endpoints keep their old values until the next connect() overwrites
   * them.
   */
  private UsbDevice usbDevice;
  private UsbDeviceConnection connection;
  private UsbManager usbManager;
  private UsbInterface usbInterface;
  private UsbEndpoint inEndpoint;
  private UsbEndpoint outEndpoint;
  /**
   * Chooses which product-ID tables the device searches consult: EITHER checks both, PRINTER only
   * PRINTER_PRODUCT_IDS, VENDOR only VENDOR_PRODUCT_IDS.
   */
  private enum UsbMode {
    PRINTER, VENDOR, EITHER
  }
  /**
   * Derived in connect() from the port-name prefix on each fresh connection.
   */
  private UsbMode mode;

  /**
   * Static, so every instance shares it, and each constructor overwrites it with the context it
   * was given.
   */
  private static Context appContext;

  /**
   * Written by listPortInfo with the context passed to it.
   */
  private static Context discoveryContext;

  /**
   * Upper-cases the name before each prefix comparison, so "usb:" and "USB:" are treated alike.
   */
  static boolean isUsbName(String name) {
    if (name.toUpperCase().startsWith("USB:")) {
      return true;
    }
    if (name.toUpperCase().startsWith("USBVEN:")) {
      return true;
    }
    if (name.toUpperCase().startsWith("")) {
      return true;
    }
    return false;
  }

  /**
   * Sets fields used by other operations and opens the port.
   *
   * @param portName Name of port.
   * @param emulation Emulation of the printer.
   * @param timeoutMillis Duration in milliseconds beyond which reads and writes will time out.
   * @throws StarIOPortException Thrown when the port cannot be opened.
   */
  StarUsbPort(String portName, String emulation, int timeoutMillis, Context context)
      throws StarIOPortException {
    this.portName = portName;
    this.emulation = emulation;
    this.timeoutMillis = timeoutMillis;
    this.endCheckedBlockTimeout = timeoutMillis;
    this.holdPrintTimeout = timeoutMillis;
    appContext = context;
   // connect() returns at once when usbDevice is non-null, so the field is cleared before the
   // first call to force a full device search and open.
   usbDevice = null;
   connect();
  }

  /**
   * Sends the firmware revision query to a thermal printer and fills {@link #modelName} and {@link
   * #firmwareVersion} with retrieved information.
   *
   * @throws StarIOPortException Throw when writePort or readPort fails to communicate the printer,
   *     or unable to be parsed.
   */
  private void retrieveModelAndVersion() throws StarIOPortException {

    byte[] data1 = {};
    try {
      writePort(data1, 0, 5);
    } catch (StarIOPortException e) {
      throw new StarIOPortException(e.getMessage());
    }

    // Waits at least 10 s for the reply, for example timeoutMillis 3000 gives 10000 and 15000
    // stays 15000.
    int timeout = timeoutMillis > MIN_TIMEOUT_MILLIS ? timeoutMillis : MIN_TIMEOUT_MILLIS;
    long retrieveFwInfoStartTime = System.currentTimeMillis();

    // readBuffer accumulates reply payload across reads up to 128 bytes, and ftBuff holds each
    // single raw read.
    final int BUFFER_SIZE_128 = 128;
    final byte[] readBuffer = new byte[BUFFER_SIZE_128];
    final int readBuffLen = 128;
    byte[] ftBuff = new byte[readBuffLen];
    int sumReadLen = 0;

    // Request and reply marker bytes that NetworkInterfaces.extractResponse uses to find the
    // firmware reply inside the accumulated bytes.
    byte[] bRequestData = new byte[] {0x1b, 0x23, 0x2a, 0x2c};
    byte[] bReplyData = new byte[] {0x0a, 0x00};
    byte[] bBuff = null;
    // Each pass sleeps 100 ms, reads once, strips the leading status bytes and appends the rest.
    // The loop ends through the break only once a reply is extracted, and otherwise by an
    // exception on overflow, interruption or timeout.
    while (sumReadLen < BUFFER_SIZE_128) {
      try {
        try {
          // Pause processing for milliseconds specified by timeMillis.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          throw new StarIOPortException("Interrupt occurred in retieveFwInfo");
        }

        int readLen = this.readPort(ftBuff, 0, ftBuff.length);

        // The first byte of each raw read tells how many status bytes prefix the data, and only
        // the bytes after them are payload. For example, readLen 30 with a status length of 9
        // appends 21 bytes, while a read no longer than the status prefix appends nothing.
        int readStart = NetworkInterfaces.getStatusLength(ftBuff[0]);
        if (readStart < readLen) {
          // Throws instead of letting arraycopy run past the 128-byte accumulator. For example,
          // 120 bytes already held plus 21 new bytes would need 141.
          if (BUFFER_SIZE_128 < sumReadLen + readLen - readStart) {
            throw new StarIOPortException("FirmwareInfo data length was too long");
          }

          System.arraycopy(ftBuff, readStart, readBuffer, sumReadLen, readLen - readStart);
          sumReadLen += readLen - readStart;
        }

        // Extraction is tried only once 6 or more payload bytes are held, on an exact-length copy
        // so trailing zeros of the buffer are not scanned.
        if (6 <= sumReadLen) {
          byte[] readData = new byte[sumReadLen];
          System.arraycopy(readBuffer, 0, readData, 0, sumReadLen);
          bBuff = NetworkInterfaces.extractResponse(readData, bRequestData, bReplyData);
        }

        // With no reply yet, polling continues until elapsed time exceeds timeout. The
        // TimeoutException thrown then is rewrapped as StarIOPortException by the catch below.
        if (bBuff == null) {
          long now = System.currentTimeMillis();
          if (now - retrieveFwInfoStartTime <= timeout) {
            continue;
          }

          throw new TimeoutException("There was no response of the printer within the timeout period.");
        }
      } catch (TimeoutException e) {
        throw new StarIOPortException(e.getMessage());
      } catch (StarIOPortException e) {
        throw new StarIOPortException(e.getMessage());
      }
      break;
    }

    if (bBuff != null) {
      // The parsed map is keyed by the string forms of the FirmwareInfoKey constants, so a missing
      // key leaves the corresponding field null.
      Map<String, String> fwInfo = NetworkInterfaces.parseFirmwareInfo(bBuff);
      this.modelName = fwInfo.get(NetworkInterfaces.FirmwareInfoKey.MODEL_NAME.toString());
      this.firmwareVersion = fwInfo.get(NetworkInterfaces.FirmwareInfoKey.FW_VERSION.toString());
    } else {
      String err = "Failed to parse model and version";
      throw new StarIOPortException(err);
    }
  }

  /**
   * Uses the UsbManager to open connection to device.
   *
   * @throws StarIOPortException Thrown when the port cannot be opened.
   */
  private void connect() throws StarIOPortException {
    // Already connected: every I/O method calls connect(), and this early return keeps them from
    // reopening the device each time.
    if (usbDevice != null) {
      return;
    }

    // The prefix, compared case-insensitively, limits the search: "USB:" allows both product-ID
    // tables and "USBVEN:" only the vendor table.
    if (portName.toUpperCase().startsWith("USB:")) {
      mode = UsbMode.EITHER;
    } else if (portName.toUpperCase().startsWith("USBVEN:")) {
      mode = UsbMode.VENDOR;
    } else if (portName.toUpperCase().startsWith("")) {
      mode = UsbMode.PRINTER;
    }

    // Refuses to open when two attached devices report the same serial number, since a
    // serial-based port name could then match either of them.
    if (!hasDuplicateSerial(appContext)) {
      String usbId = "";
      int iPortNumber = 1;
      // The identifier is the text after the first colon. "USB:2" gives usbId "2", so iPortNumber
      // is 2 and usbId is cleared for an ordinal search. "USB:SN:ABC" gives "SN:ABC", which is not
      // all digits, so iPortNumber is 0 and a serial search follows. A name ending at the colon
      // keeps iPortNumber 1, the first device, and a digit string too large for int also falls
      // back to 1.
      int index = portName.indexOf(":") + 1;
      if (portName.length() > index) {
        usbId = portName.substring(index);
        try {
          // switch to numbered discovery
          // new naming scheme starts from index 1
          iPortNumber = (isAllDigits(usbId)) ? Integer.parseInt(usbId) : 0;
          if(iPortNumber != 0) {
            usbId = "";
          }
        } catch (NumberFormatException e) {
          iPortNumber = 1;
          usbId = "";
        }
      }

      // Locale.US keeps the upper-casing independent of the device locale. An emulation such as
      // "EscPosMobile" selects the ESC/POS status and checked-block paths, and anything else
      // selects StarLine.
      if (this.emulation.toUpperCase(Locale.US).contains(ESCPOS_EMULATION)) {
        commandSet = ESCPOS_EMULATION;
      } else {
        commandSet = STAR_LINE;
      }

      usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

      // Check if there is any device list
      if (deviceList.isEmpty()) {
        String err = "Cannot find printer";
        throw new StarIOPortException(err);
      }

      // HashMap key order is unspecified, so ordinal numbers follow whatever order the platform's
      // device map yields.
      Set<String> deviceNames = deviceList.keySet();
      String[] deviceNamesArr = new String[deviceNames.size()];
      deviceNames.toArray(deviceNamesArr);
      // A positive number selects by position among matching devices. Zero means usbId holds a
      // serial or bus-device name.
      if (iPortNumber > 0) {
        usbDevice = findDeviceByIndex(iPortNumber, deviceNamesArr, deviceList);
      } else {
        usbDevice = findDeviceBySerial(usbId, deviceNamesArr, deviceList);
      }
      if (usbDevice == null) {
        String err = "Cannot find acme printer";
        throw new StarIOPortException(err);
      } else {
        if (usbDevice.getInterfaceCount() == 0) {
          closePort();
          String err = "Cannot find printer";
          throw new StarIOPortException(err);
        } else {

          // Only interface 0 is used. If it has several endpoints in one direction, the last one
          // in endpoint order is kept.
          usbInterface = usbDevice.getInterface(0);
          int endPoints = usbInterface.getEndpointCount();
          if (endPoints > 0) {
            for (int i = 0; i < endPoints; i++) {
              UsbEndpoint endpoint = usbInterface.getEndpoint(i);
              if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
              } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
              }
            }
          }

          // Both directions are required, since writes use outEndpoint and reads use inEndpoint.
          if (inEndpoint == null || outEndpoint == null) {
            closePort();
            String err = "Missing usb endpiont";
            throw new StarIOPortException(err);
          } else {

            // The result of the request is not used directly. hasPermission is checked afterwards,
            // and usbDevice is nulled on refusal so the next call searches again.
            checkPermission(appContext, usbDevice);
            if (!usbManager.hasPermission(usbDevice)) {
              usbDevice = null;
              String err = "Permission denied";
              throw new StarIOPortException(err);
            }

            connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
              // claimInterface's force flag is true for printer-class devices and false for
              // vendor-class devices, so only the former detach a kernel driver already bound to
              // the interface.
              if (connection.claimInterface(usbInterface, !vendorInterface)) {

                // For these product IDs the standard GET_DESCRIPTOR request (type 0x80, request 6,
                // value 0x100 for the device descriptor) reads the 18-byte device descriptor with
                // a 200 ms limit. Any shorter result closes the port and fails.
                if ((usbDevice.getProductId() == 0x0003) ||
                  (usbDevice.getProductId() == 0x0004) ||
                  (usbDevice.getProductId() == 0x0005) ||
                  (usbDevice.getProductId() == 0x0006)) {
                  byte[] ftBuff = new byte[DEVICE_DESCRIPTOR_LENGTH];
                  int rtn = connection.controlTransfer(0x80, 0x6, 0x100, 0, ftBuff, ftBuff.length, 200);
                  if (rtn != DEVICE_DESCRIPTOR_LENGTH)
                  {
                    closePort();
                    throw new StarIOPortException("unable to get device descriptor");
                  }
                  // bcdDevice is little-endian at bytes 12 and 13. For example, bytes 0x00 and
                  // 0x01 give 0x00 + (0x01 << 8) = 0x0100, which marks the firmware revision as
                  // known.
                  int bcdDevice = (ftBuff[BCD_DEVICE_OFFSET] + (ftBuff[BCD_DEVICE_OFFSET + 1] << 8));
                  firmwareRevisionKnown = ((bcdDevice == 0x0001) || (bcdDevice == 0x0100));
                }
              } else {
                closePort();
                String err = "unable to claim interface";
                throw new StarIOPortException(err);
              }

            } else {
              closePort();
              String err = "unable to connect to printer";
              throw new StarIOPortException(err);
            }
          }
        }
      }
    } else {
      throw new StarIOPortException("USB serial number is duplicated.");
    }
  }

  /**
   * Walks the device map and, for devices with the vendor ID, tries the printer-class table and
   * then the vendor table as mode allows. Each candidate needs permission and at least one
   * interface. Below API 24 it gathers serial text from the device and from sysfs, and from API 24
   * it uses UsbDevice.getSerialNumber. The first match returns and sets vendorInterface. Null
   * means nothing matched.
   */
  private UsbDevice findDeviceBySerial(String serialNumber, String[] deviceNamesArr, HashMap<String, UsbDevice> deviceList) throws StarIOPortException {
    for (int i = 0; i < deviceNamesArr.length; i++) {
      UsbDevice device = deviceList.get(deviceNamesArr[i]);
      if (device.getVendorId() == VID) {
        if(mode == UsbMode.EITHER || mode == UsbMode.PRINTER) {
          for (int productId : PRINTER_PRODUCT_IDS) {
            if (productId == device.getProductId()) {
              if (checkPermission(appContext, device)) {
                if (device.getInterfaceCount() > 0) {
                  // Before API 24 a short-lived connection sends the USB printer-class
                  // GET_DEVICE_ID request (type 0xA1, request 0) and releases the interface right
                  // away. Its reply begins with a two-byte length, which the loop below skips.
                  if (Build.VERSION.SDK_INT < 24) {
                    UsbInterface usbIf = device.getInterface(0);
                    UsbDeviceConnection tempConnection = usbManager.openDevice(device);
                    tempConnection.claimInterface(usbIf, true);
                    byte[] data = new byte[257];
                    int ret = tempConnection.controlTransfer(0xa1, 0x0, 0x0000, 0x0, data, data.length, 200);
                    tempConnection.releaseInterface(usbIf);
                    tempConnection.close();
                    String sSerial = "";
                    // Each byte after the length prefix becomes one char. A failed transfer
                    // returns a negative count and leaves sSerial empty.
                    for (int idx = 2; idx < ret; idx++) {
                      char sData = (char) data[idx];
                      sSerial += sData;
                    }

                    // Finds the sysfs entry belonging to this device by its number from the /dev
                    // path. A match needs the requested identifier to contain that sysfs serial,
                    // so "SN:ABC" matches serial "ABC".
                    HashMap<String, HashMap<String, String>>devices=scanSysUsbDevices();
                    int devnum = parseDeviceNumber(device);
                    for ( String s: devices.keySet()) {
                      HashMap<String, String> map=devices.get(s);
                      if (devnum == Integer.parseInt(map.get(""))) {
                        String serial = map.get("serial");
                        if (serial.length() != 0) {
                          if (serialNumber.contains(serial)) {
                            // device found
                            vendorInterface = false;
                            return device;
                          }
                        }
                      }
                    }

                    // nothing found in sysfs, try the serial read from the device
                    if (!serialNumber.startsWith("")) {
                      if (sSerial.contains(serialNumber)) {
                        // device found
                        vendorInterface = false;
                        return device;
                      }
                    }

                    // finally, try the port name as a sysfs device name
                    try {
                      if (devnum == Integer.parseInt(scanSysUsbDevices().get(serialNumber).get(""))) {
                        // device found
                        vendorInterface = false;
                        return device;
                      }
                    } catch (Exception ignored) {
                    }
                  } else {

                    // Three ways to match from API 24. The text after the first three characters
                    // must equal the serial, which is how listPortInfo's "USB:SN:ABC" arrives as
                    // "SN:ABC" and compares as "ABC". The whole identifier may equal the serial.
                    // Or it may equal the bus-device form, for example "2-5", that listPortInfo
                    // uses when a device has no serial.
                    String deviceSerial = device.getSerialNumber();
                    String busDevice = toBusDeviceName(device.getDeviceName());
                    if (serialNumber.substring(3).equals(deviceSerial)) {
                      // device found
                      vendorInterface = false;
                      return device;
                    }
                    if (serialNumber.equals(deviceSerial)) {
                      // device found
                      vendorInterface = false;
                      return device;
                    }
                    if (serialNumber.equals(busDevice)) {
                      // device found
                      vendorInterface = false;
                      return device;
                    }
                  }
                }
              }
            }
          }
        }

        // Same search as above for the vendor table, except that matches set vendorInterface to
        // true.
        if(mode == UsbMode.EITHER || mode == UsbMode.VENDOR) {
          for (int productId : VENDOR_PRODUCT_IDS) {
            if (productId == device.getProductId()) {
              if (checkPermission(appContext, device)) {
                if (device.getInterfaceCount() > 0) {
                  if (Build.VERSION.SDK_INT < 24) {
                    UsbInterface usbIf = device.getInterface(0);
                    UsbDeviceConnection tempConnection = usbManager.openDevice(device);
                    tempConnection.claimInterface(usbIf, true);
                    byte[] data = new byte[257];
                    // A vendor-type device-to-host request (0xC0) replaces the printer-class query
                    // here, and its reply is also read from byte 2 onward.
                    int ret = tempConnection.controlTransfer(0xc0, 0x0, 0x0000, 0x0, data, data.length, 200);
                    tempConnection.releaseInterface(usbIf);
                    tempConnection.close();
                    String sSerial = "";
                    for (int idx = 2; idx < ret; idx++) {
                      char sData = (char) data[idx];
                      sSerial += sData;
                    }
                    HashMap<String, HashMap<String, String>> devices = scanSysUsbDevices();
                    int deviceNumber = parseDeviceNumber(device);
                    for (String s : devices.keySet()) {
                      HashMap<String, String> deviceProperties = devices.get(s);
                      if (deviceNumber == Integer.parseInt(deviceProperties.get(""))) {
                        String serial = deviceProperties.get("serial");
                        if (serial.length() != 0) {
                          if (serialNumber.contains(devices.get(s).get("serial"))) {
                            // device found
                            vendorInterface = true;
                            return device;
                          }
                        }
                      }
                    }

                    // nothing found in sysfs, try the serial read from the device
                    if (!serialNumber.startsWith("")) {
                      if (sSerial.contains(serialNumber)) {
                        // device found
                        vendorInterface = true;
                        return device;
                      }
                    }

                    // finally, try the port name as a sysfs device name
                    try {
                      if (deviceNumber == Integer.parseInt(scanSysUsbDevices().get(serialNumber).get(""))) {
                        // device found
                        vendorInterface = true;
                        return device;
                      }
                    } catch (Exception ignored) {
                    }
                  } else {

                    String deviceSerial = device.getSerialNumber();
                    String busDevice = toBusDeviceName(device.getDeviceName());
                    if (serialNumber.substring(3).equals(deviceSerial)) {
                      // device found
                      vendorInterface = true;
                      return device;
                    }
                    if (serialNumber.equals(deviceSerial)) {
                      // device found
                      vendorInterface = true;
                      return device;
                    }
                    if (serialNumber.equals(busDevice)) {
                      // device found
                      vendorInterface = true;
                      return device;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return  null;
  }

  /**
   * Character.isDigit also accepts non-ASCII Unicode digits, which Integer.parseInt accepts as
   * well.
   */
  private boolean isAllDigits(String str) {
    for (int idx = 0; idx < str.length(); idx++) {
      if (Character.isDigit(str.charAt(idx)) == false) {
        return false;
      }
    }
    return true;
  }

  private boolean checkPermission(Context appContext, UsbDevice usbDevice) {

    // Releases before Android O get 20 s to answer the permission request, and later releases get
    // 10 s, passed to UsbPermissionRequester.
    int timeout = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? LEGACY_TIMEOUT_MILLIS : MIN_TIMEOUT_MILLIS;

    UsbPermissionRequester requester = new UsbPermissionRequester(appContext, timeout);
    return requester.requestPermission(usbDevice);
  }

  /**
   * Counts devices with the vendor ID whose product ID appears in the tables allowed by mode, in
   * device-map order, and returns the one whose 1-based count equals iPortNumber. For example,
   * with iPortNumber 2, the first matching vendor-table device counts 1 and the second counts 2
   * and is returned with vendorInterface true. No permission is requested here, because connect()
   * does that afterwards.
   */
  private UsbDevice findDeviceByIndex(int iPortNumber, String[] deviceNamesArr, HashMap<String, UsbDevice> deviceList) {
    int cntDevices = 0;
    for (int i = 0; i < deviceNamesArr.length; i++) {
      UsbDevice device = deviceList.get(deviceNamesArr[i]);
      if (device.getVendorId() == VID) {
        if(mode == UsbMode.EITHER || mode == UsbMode.PRINTER) {
          for (int productId : PRINTER_PRODUCT_IDS) {
            if (productId == device.getProductId()) {
              ++cntDevices;
            }
            if (cntDevices == iPortNumber) {
              vendorInterface = false;
              return device;
            }
          }
        }
        if(mode == UsbMode.EITHER || mode == UsbMode.VENDOR) {
          for (int productId : VENDOR_PRODUCT_IDS) {
            if (productId == device.getProductId()) {
              ++cntDevices;
            }
            if (cntDevices == iPortNumber) {
              vendorInterface = true;
              return device;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Reads once, then copies bytes into readBuffer from offset while dropping every 4-byte group
   * whose first byte masked with 0x93 equals 0x10 and whose next three bytes have bits 0x90 clear.
   * For example, a read of 0x10 0x00 0x00 0x00 0x12 drops the first four bytes and returns 1 with
   * 0x12 stored. The return value counts kept bytes only.
   */
  private int readDataBytes(byte[] readBuffer, int offset, int size) throws StarIOPortException {
    byte[] tmpBuf = new byte[size];
    int readSize = readPort(tmpBuf, offset, size);
    int destIdx = 0;
    for (int idx = 0; idx < readSize; ) {
      if (((readSize - idx) >= 0x04) && ((tmpBuf[idx] & 0x93) == 0x10) &&
          ((tmpBuf[idx + 1] & 0x90) == 0x00) &&
          ((tmpBuf[idx + 2] & 0x90) == 0x00) &&
          ((tmpBuf[idx + 3] & 0x90) == 0x00)){
        idx += 4;
      } else {
        readBuffer[offset + destIdx] = tmpBuf[idx];
        ++destIdx;
        ++idx;
      }
    }
    return destIdx;
  }

  /**
   * Works on a copy so the caller's buffer is untouched. Each 0x1B 0x1D 0x03 sequence and the five
   * bytes after it are zeroed, then the buffer is scanned from the end for the last byte whose
   * value masked with 0x93 equals 0x12. The result 0 means no such byte was found, which is what
   * callers test for.
   */
  private byte parseOnlineStatus(byte[] buf) {
    byte[] localBuffer = buf.clone();
    for (int idx = 0; idx < localBuffer.length; ++idx) {
      if ((localBuffer[idx] == 0x1b) && (localBuffer[idx + 1] == 0x1d) && (localBuffer[idx + 2] == 0x03)) {
        for (int i = idx; i < (idx + 8); ++i) {
          localBuffer[i] = 0;
        }
        // continue after the cleared response and the byte following it
        idx += 8;
      }
    }
    byte statusByte = 0;
    for (int idx = localBuffer.length - 1; idx >= 0; --idx) {
      if ((localBuffer[idx] & 0x93) == 0x12) {
        statusByte = localBuffer[idx];
        break;
      }
    }
    return statusByte;
  }

  /**
   * From API 24 it collects serials of vendor-ID devices from UsbManager. On Android Q and later
   * it first requests permission for each one, since getSerialNumber there requires it, and fails
   * on refusal. Earlier releases use the sysfs serials. Null serials are left out, empty ones are
   * never counted as duplicates, and any equal non-empty pair makes the result true.
   */
  private static boolean hasDuplicateSerial(Context appContext) throws StarIOPortException {
  boolean hasDuplicate = false;
  ArrayList<String> serialArray = new ArrayList<String>();
  if (Build.VERSION.SDK_INT >= 24) {
    UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

    for (UsbDevice device : deviceList.values()) {
      if (device.getVendorId() == VID) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          UsbPermissionRequester requester = new UsbPermissionRequester(appContext, MIN_TIMEOUT_MILLIS);
          if (requester.requestPermission(device) == false) {
            String err = "Permission denied";
            throw new StarIOPortException(err);
          }
        }
        String serial = device.getSerialNumber();
        if (serial != null) {
          serialArray.add(serial);
        }
      }
    }
  } else {
    HashMap<String, HashMap<String, String>> devices = scanSysUsbDevices();
    for ( String s: devices.keySet()) {
      serialArray.add(devices.get(s).get("serial"));
    }
  }
  for( int idx = 0; idx < serialArray.size(); ++idx){
    if (!serialArray.get(idx).isEmpty()) {
    for( int c= idx+1; c< serialArray.size(); ++c){
      if (serialArray.get(idx).equals(serialArray.get(c)) == true) {
        hasDuplicate = true;
      }
    }
  }
}

    return hasDuplicate;
}

 /**
  * Explores the attached USB devices and builds a PortInfo object for each printer found.
  *
  * @param appContext Context used to access the USB service.
  * @return ArrayList of PortInfo containing information about possibly multiple devices
  * @throws StarIOPortException Thrown when no USB device is attached or serial numbers are
  *     duplicated.
  */
 public static ArrayList<PortInfo> listPortInfo(Context appContext) throws StarIOPortException {

   // Discovery runs only when no two printers share a serial, because otherwise the generated
   // "USB:SN:" names would be ambiguous for connect().
   if (hasDuplicateSerial(appContext) == false) {
     ArrayList<PortInfo> portInfoList = new ArrayList<PortInfo>();

     discoveryContext = appContext;

     // Get the attached USB devices
     UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
     HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

     // Check if there is any device list
     if (deviceList.isEmpty()) {
       String err = "Cannot find printer";
       throw new StarIOPortException(err);
     }

     Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
     if (Build.VERSION.SDK_INT >= 24) {
       while (deviceIterator.hasNext()) {
         UsbDevice device = deviceIterator.next();
         // Devices exposing no interface are skipped, since connect() could not claim interface 0
         // on them.
         if (device.getInterfaceCount() == 0) { continue; }
         if (device.getVendorId() == VID) {
           // With a serial the port name is "USB:SN:<serial>". Without one it falls back to
           // "USB:<bus>-<device>", and a device path outside /dev/bus/usb/ is left out.
           if (device.getSerialNumber() != null) {
             portInfoList.add(new PortInfo(
               "USB:SN:" + device.getSerialNumber(), "",
               device.getProductName(), device.getSerialNumber() + ""));
           } else {
             String busDevice = toBusDeviceName(device.getDeviceName());
             if (busDevice != null) {
               portInfoList.add(new PortInfo("USB:" + busDevice, "",
                 device.getProductName(), device.getSerialNumber() + ""));
             }
           }
         }
       }
     } else {
       // Before API 24 the serial and product name come from sysfs. Each vendor-ID device is
       // paired with the sysfs entries whose number matches its /dev path, so several entries can
       // add several PortInfo objects.
       HashMap<String, HashMap<String, String>> devices = scanSysUsbDevices();
       while (deviceIterator.hasNext()) {
         UsbDevice device = deviceIterator.next();
         if (device.getInterfaceCount() == 0) { continue; }
         if (device.getVendorId() == VID) {
           int devnum = parseDeviceNumber(device);
           for (String s : devices.keySet()) {
             HashMap<String, String> map = devices.get(s);
             if (devnum == Integer.parseInt(map.get(""))) {
               String serial = map.get("serial");
               if (!serial.isEmpty()) {
                 portInfoList.add(new PortInfo(
                   "USB:SN:" + map.get("serial"), "", map.get("product"),
                   map.get("serial") + ""));
               } else {
                 portInfoList.add(new PortInfo("USB:"
                   + map.get(""), "", map.get("product"), map.get("serial") + ""));
               }
             }
           }
         }
       }
     }

     return portInfoList;
   } else {
     throw new StarIOPortException("USB serial number is duplicated.");
   }
 }

  /**
   * Converts from device name which looks like /dev/bus/usb/002/005 to a busdevice name like
   * "2-5".
   *
   * @param deviceName Represents a string that is not modified and is acquired through platform.
   */
  private static String toBusDeviceName(String deviceName) {
    // For example, "/dev/bus/usb/002/005" is split into "002" and "005", leading zeros are
    // stripped, and the result is "2-5". Any path outside USB_DEV_ROOT yields null.
    if (!deviceName.startsWith(USB_DEV_ROOT)) {
      return null;
    }
    String truncated = deviceName.substring(USB_DEV_ROOT.length());
    String[] parts = truncated.split("/");
    String busPath = parts[0];
    String devicePath = parts[1];
    busPath = busPath.replaceFirst("^0+", "");
    devicePath = devicePath.replaceFirst("^0+", "");
    return busPath == null || devicePath == null ? null : (busPath + "-" + devicePath);
  }

  /**
   * Takes the first three characters of the last path component, so "/dev/bus/usb/002/005" gives
   * 5. The name must end in at least three digits, or substring or parseInt throws.
   */
  private static int parseDeviceNumber(UsbDevice device) {
    return Integer.parseInt(
        device
            .getDeviceName()
            .substring(device.getDeviceName().lastIndexOf("/") + 1)
            .substring(0, 3));
  }

  /**
   * Parses sys usb devices info from the fs.
   *
   * @return HashMap of HashMaps, where the top level map maps sys name to a map of properties.
   */
  private static HashMap<String, HashMap<String, String>> scanSysUsbDevices() {
    // Reads attribute files from each entry under /sys/bus/usb/devices and keeps only entries
    // whose idVendor text contains "0519", the hex form of VID. The result is keyed by directory
    // name, for example "2-1", and absent attribute files give empty strings through readFileText.
    HashMap<String, HashMap<String, String>> devices = new HashMap<String, HashMap<String, String>>();
    devices.clear();
    for (File file : new File(SYS_USB_DEVICES).listFiles()) {
      HashMap<String, String> map = new HashMap<String, String>();
      String name = file.getName();
      if (".".equals(name) || "..".equals(name)) {
        continue;
      }
      String prefix = file.getAbsolutePath() + File.separator;
      String busnum = readFileText(prefix + "busnum");
      String dev = readFileText(prefix + "");
      String idProduct = readFileText(prefix + "idProduct");
      String product = readFileText(prefix + "product");
      String serial = readFileText(prefix + "serial");
      String idVendor = readFileText(prefix + "idVendor");
      if (!idVendor.contains("0519")) {
        continue;
      }
      name = file.getName();
      map.put("busnum", busnum);
      map.put("", dev);
      map.put("serial", serial);
      map.put("idProduct", idProduct);
      map.put("idVendor", idVendor);
      map.put("product", product);
      map.put("parentPath", prefix);
      map.put("", name);
      devices.put(name, map);
    }
    return devices;
  }

  /**
   * Read from the text file.
   *
   * @param filePath Represents path to file to be read from.
   */
  private static String readFileText(String filePath) {
    // Missing paths, directories and read errors all give an empty string, so callers never see
    // null. trim() removes the newline that sysfs attribute files end with, for example "0519\n"
    // becomes "0519".
    File file = new File(filePath);
    if (!file.exists()) {
      return "";
    }
    if (file.isDirectory()) {
      return "";
    }
    StringBuffer fileBuffer = new StringBuffer(1000);
    try {
      BufferedReader reader = new BufferedReader(new FileReader(filePath));
      char[] buffer = new char[1024];
      int charsRead;
      while ((charsRead = reader.read(buffer)) != -1) {
        fileBuffer.append(String.valueOf(buffer, 0, charsRead));
      }
      reader.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return "";
    } catch (IOException e) {
      e.printStackTrace();
      return "";
    }
    String text = fileBuffer.toString();
    if (text == null) {
      text = "";
    }
    return text.trim();
  }

  /**
   * Sends data to the USB printer, connecting first if needed.
   *
   * @param writeBuffer Byte array to be sent to port.
   * @param offset Offset in buffer at which writing data must begin.
   * @param size Size of data to be written to port.
   * @throws StarIOPortException Thrown when writePort method encounters an error.
   */
  @Override
  public void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {

    // Copies the requested slice and sends at most 16 KiB per bulkTransfer. After each transfer it
    // rebuilds data from the caller's buffer past the bytes already written, so a short write
    // resends only the remainder. For example, size 40000 goes as 16384, 16384 and 7232. A
    // transfer of 0 bytes stops quietly, and a negative result throws.
    connect();
    byte[] data = new byte[size];
    System.arraycopy(writeBuffer, offset, data, 0, size);
    int start = 0;
    int preBytesWritten = 0;
    while (start < size) {
      int length = MAX_WRITE_CHUNK < data.length ? MAX_WRITE_CHUNK : data.length;
      int bytesWritten = connection.bulkTransfer(outEndpoint, data, length, timeoutMillis);
      if (bytesWritten == 0) {
        break;
      } else if (bytesWritten < 0) {
        throw new StarIOPortException("unable to claim write");
      }
      start += bytesWritten;
      preBytesWritten += bytesWritten;           //bytesWritten + sum bytesWritten to date.
      byte[] nextData = new byte[size - preBytesWritten];  //next bytesWritten is size - totalwritten
      System.arraycopy(
          writeBuffer,
          offset + preBytesWritten,
          nextData,
          0,
          size - preBytesWritten);
      data = nextData;
    }
  }

  /**
   * Receives data from printer.
   *
   * @param readBuffer Byte array to be filled with data read from port.
   * @param offset Offset in buffer at which port data should be written.
   * @param size Size of data to be read from port.
   * @return Size of data actually read.
   * @throws StarIOPortException Thrown when there is I/O error reading response from port.
   */
  @Override
  public int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException {

    // Vendor-class devices are first asked with a vendor device-to-host request (0xC0, request 3,
    // wValue size) for a two-byte reply. If both bytes are 0 the method returns 0 without a bulk
    // read.
    connect();

    byte[] status = new byte[2];
    if(vendorInterface) {
      connection.controlTransfer(128 | 64, 0x03, size, 0, status, status.length, timeoutMillis);
      if((status[0] == 0) && (status[1] == 0)) {
        return 0;
      }
    }

    // Bulk reads ask for the rest of readBuffer from offset, not for size. With offset 0 a failed
    // transfer is reported as 0 bytes read.
    if (offset == 0) {
      int bytesRead = connection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, timeoutMillis);
      return bytesRead < 0 ? 0 : bytesRead;

    } else {
    byte[] data = new byte[readBuffer.length - offset];
    int bytesRead = connection.bulkTransfer(inEndpoint, data, data.length, timeoutMillis);
    for (int i = 0; i < bytesRead; i++) {
      readBuffer[offset + i] = data[i];
    }
    return bytesRead;
   }
 }

  @Override
  public String getPortName() {
    return portName;
  }

  @Override
  public String getPortSettings() {
    return emulation;
  }

  /**
   * Releases the interface and closes the USB connection to the printer.
   */
  @Override
  protected void closePort() throws StarIOPortException {
    // The interface is released before closing, and usbDevice is cleared so the next I/O call runs
    // a full connect() again.
    if (connection != null) {
      connection.releaseInterface(usbInterface);
      connection.close();
    }
    usbDevice = null;
    usbInterface = null;
    connection = null;
  }

  /**
   * @return An object containing retrieved printer status.
   * @throws StarIOPortException Thrown when writePort or readPort methods encounter an error.
   */
  @Override
  public StarPrinterStatus retreiveStatus() throws StarIOPortException {

    // In the StarLine branch the first read into a scratch buffer discards pending bytes. If the
    // next read already holds 7 or more bytes it is parsed at once. Otherwise ESC RS a 2 is sent
    // and polling continues without sleeping: the first reply of 7 or more bytes is skipped and
    // the second is parsed, all within 3 s.
    connect();

    StarPrinterStatus ps = new StarPrinterStatus();
    byte[] buf;
    if (STAR_LINE.equals(commandSet)) {
      // read all avialable bytes from the device
      buf = new byte[100];
      readPort(buf, 0, buf.length);
      buf = ps.raw;
      ps.rawLength = readPort(buf, 0, buf.length);

      if (ps.rawLength >= 7) {
        NetworkInterfaces.parseStarLineStatus(ps);
        return ps;
      }

      // command: ESC RS a 2
      byte data[] = {0x1b, 0x1e, 0x61, 0x02};
      writePort(data, 0, data.length);

      // Use the second complete response.
      boolean first = true;
      long startTime = System.currentTimeMillis();

      while (true) {
        ps.rawLength = readPort(ps.raw, 0, ps.raw.length);

        if (ps.rawLength >= 7) {
          // skip the first response
          if (first) {
            first = false;
            continue;
          } else {
            break;
          }
        }

        // time out the whole read operation
        long delta = System.currentTimeMillis() - startTime;
        if (delta > 3000) {
          throw new StarIOPortException("unable to read status");
        }
      }
      NetworkInterfaces.parseStarLineStatus(ps);
    } else if (ESCPOS_EMULATION.equals(commandSet)) {
      // The ESC/POS branch sends DLE EOT real-time queries with n equal to 1, 2 and 4, accepting
      // each reply whose first byte masked with 0x93 equals 0x12. All three waits measure from the
      // same startTime, so 3 s is the budget for the whole sequence, not for each query.
      long startTime = System.currentTimeMillis();
      long delta;
      byte data[] = {0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
      writePort(data, 0, data.length);
      data = new byte[] {0x10, 0x04, 0x01};
      writePort(data, 0, data.length);

      while (true) {
        ps.rawLength = readDataBytes(ps.raw, 0, ps.raw.length);

        if ((ps.rawLength >= 1) && ((ps.raw[0] & 0x93) == 0x12)) {
          break;
        }

        delta = System.currentTimeMillis() - startTime;
        if (delta > 3000) {
          throw new StarIOPortException("There was no response of the printer within the timeout period.");
        }
        // yield
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      }

      // Each parseEscPosStatus call can overwrite fields of ps, so the values wanted from each
      // reply are saved here and restored after the last query.
      NetworkInterfaces.parseEscPosStatus(ps, "Online/CashDrawer");
      boolean compulsionSwitch = ps.compulsionSwitch;
      boolean offline = ps.offline;

      data = new byte[] {0x10, 0x04, 0x02};
      writePort(data, 0, data.length);

      while (true) {
        ps.rawLength = readDataBytes(ps.raw, 0, ps.raw.length);

        if ((ps.rawLength >= 1) && ((ps.raw[0] & 0x93) == 0x12)) {
          break;
        }

        delta = System.currentTimeMillis() - startTime;
        if (delta > 3000) {
          throw new StarIOPortException("There was no response of the printer within the timeout period.");
        }
        // yield
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      }

      NetworkInterfaces.parseEscPosStatus(ps, "CoverOpen");
      boolean coverOpen = ps.coverOpen;
      // offline accumulates as the OR of all three replies, so an offline flag from any query
      // survives into the result.
      offline = offline | ps.offline;

      data = new byte[] {0x10, 0x04, 0x04};
      writePort(data, 0, data.length);

      while (true) {
        ps.rawLength = readDataBytes(ps.raw, 0, ps.raw.length);

        if ((ps.rawLength >= 1) && ((ps.raw[0] & 0x93) == 0x12)) {
          break;
        }

        delta = System.currentTimeMillis() - startTime;
        if (delta > 3000) {
          throw new StarIOPortException("There was no response of the printer within the timeout period.");
        }
        // yield
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
        }
      }

      NetworkInterfaces.parseEscPosStatus(ps, "PaperEmpty");
      offline = offline | ps.offline;

      // compulsionSwitch comes from the first reply, coverOpen from the second, and the remaining
      // fields from the third parse.
      ps.compulsionSwitch = compulsionSwitch;
      ps.coverOpen = coverOpen;
      ps.offline = offline;
    }
    return ps;
  }

  /**
   * Starts a checked block and returns the printer status.
   *
   * @return An object containing retrieved printer status.
   * @throws StarIOPortException Thrown when the printer is offline, does not respond or the
   *     communication fails.
   */
  @Override
  public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
    // Refuses to start when the printer is offline, or when a StarLine printer reports no ETB
    // support. It then sends two command sequences for the current command set and waits for the
    // printer to confirm that earlier printing has finished before returning the status.
    StarPrinterStatus ps;
    // Retrieve printer status and throws StarIOPortException if the printer is offline.
    try {
      ps = retreiveStatus();
      if (ps.offline) {
        throw new StarIOPortException("Printer is offline");
      } else {
        if (STAR_LINE.equals(commandSet) && !ps.etbAvailable) {
          throw new StarIOPortException("Checked block is not available for this printer");
        }

        // StarLine sends four bytes ahead of the same six-byte 0x1B 0x1D 0x03 0x04 sequence that
        // ESC/POS sends alone.
        byte[] starCmdCode;
        if (STAR_LINE.equals(commandSet)) { // StarLine
          starCmdCode = new byte[10];
          starCmdCode[0] = 0x1b;
          starCmdCode[1] = 0x2a;
          starCmdCode[2] = 0x72;
          starCmdCode[3] = 0x42;
          starCmdCode[4] = 0x1b;
          starCmdCode[5] = 0x1d;
          starCmdCode[6] = 0x03;
          starCmdCode[7] = 0x04;
          starCmdCode[8] = 0x0;
          starCmdCode[9] = 0x0;
        } else { // ESCPOS
          starCmdCode = new byte[6];
          starCmdCode[0] = 0x1b;
          starCmdCode[1] = 0x1d;
          starCmdCode[2] = 0x03;
          starCmdCode[3] = 0x04;
          starCmdCode[4] = 0x0;
          starCmdCode[5] = 0x0;
        }

        byte[] data = starCmdCode;
        writePort(data, 0, data.length);

        if (STAR_LINE.equals(commandSet)) { // StarLine
          starCmdCode = new byte[4];
          starCmdCode[0] = 0x1b;
          starCmdCode[1] = 0x1e;
          starCmdCode[2] = 0x45;
          starCmdCode[3] = 0x00;
        } else if (ESCPOS_EMULATION.equals(commandSet)) { // ESCPOS
          starCmdCode = new byte[6];
          starCmdCode[0] = 0x1b;
          starCmdCode[1] = 0x1d;
          starCmdCode[2] = 0x03;
          starCmdCode[3] = 0x02;
          starCmdCode[4] = 0x00;
          starCmdCode[5] = 0x00;
        }
        data = starCmdCode;
        writePort(data, 0, data.length);

        // Waits at least 10 s, measured from the startTime taken just below.
        int timeOutMillis = timeoutMillis > MIN_TIMEOUT_MILLIS ? timeoutMillis : MIN_TIMEOUT_MILLIS;
        // Note the system time before sending the query to the printer.
        long startTime = System.currentTimeMillis();

        if (STAR_LINE.equals(commandSet)) { // StarLine
          data = new byte[] {};
          writePort(data, 0, 1);
          // Polls status every 500 ms until the ETB counter reads 1 and no paper is present, and
          // fails at once if the printer goes offline.
          while (true) {
            ps = retreiveStatus();
            if (ps.offline) {
              throw new StarIOPortException("Printer is offline");
            }
            // ETB received and no paper present
            if ((ps.etbCounter == 1) && !ps.paperPresent) {
              break;
            }

            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            long endTime = System.currentTimeMillis();

            // While paper is present the limit is holdPrintTimeout; otherwise it is timeOutMillis.
            // Both are measured from the same startTime, so a holdPrintTimeout of 5000 fails with
            // code -3 about 5 s after the start if paper is left in place.
            if (ps.paperPresent) {
              if ((endTime - startTime) > holdPrintTimeout) {
                throw new StarIOPortException("Paper was not removed.", -3);
              }
            } else {
              if ((endTime - startTime) > timeOutMillis) {
                throw new TimeoutException(
                    "There was no response of the printer within the timeout period.");
              }
            }
          }
        } else {
          data = new byte[] {};
          writePort(data, 0, 6);

          boolean transmitted = false;
          // Each round polls for data every 10 ms until something arrives. A reply of 8 or more
          // bytes with print-end counter 0 marks transmission complete, and a reply of 9 or more
          // bytes with a status byte present ends the loop. Otherwise the next chunk is read.
          while (true) {
            data = new byte[64];
            writePort(new byte[] {}, 0, 3);
            int actualReadSize = 0;
            while (actualReadSize == 0) {
              actualReadSize = readDataBytes(data, 0, data.length);
              long endTime = System.currentTimeMillis();
              if ((endTime - startTime) > timeOutMillis) {
                throw new TimeoutException(
                    "There was no response of the printer within the timeout period.");
              }
              try {
                Thread.sleep(10);
              } catch (InterruptedException e) {
              }
            }
            if ((actualReadSize >= 8) && (NetworkInterfaces.getPrintEndCounter(data) == 0)) {
              transmitted = true;
              if (actualReadSize >= 9) {
                if (parseOnlineStatus(data) != 0) {
                  break;
                }
              } else {
                actualReadSize = 0;
                while (actualReadSize == 0) {
                  data = new byte[64];
                  actualReadSize = readDataBytes(data, 0, data.length);
                  long endTime = System.currentTimeMillis();
                  if ((endTime - startTime) > timeOutMillis) {
                    throw new TimeoutException(
                        "There was no response of the printer within the timeout period.");
                  }
                  try {
                    Thread.sleep(10);
                  } catch (InterruptedException e) {
                  }
                }
              }
            }
            // A short 1 to 7 byte reply is read as online status. Bit 0x08 set means offline and
            // throws, and once transmission has been marked complete the short reply ends the
            // wait.
            if ((actualReadSize >= 1) && (actualReadSize < 8)) {
              byte onlineStatus = parseOnlineStatus(data);
              if (onlineStatus != 0) {
                if ((onlineStatus & 0x0008) == 0x0008) {
                  throw new StarIOPortException("Printer is offline");
                }
              }
              if (transmitted) {
                break;
              }
            }
            long endTime = System.currentTimeMillis();
            if ((endTime - startTime) > timeOutMillis) {
              throw new TimeoutException(
                  "There was no response of the printer within the timeout period.");
            }
            // 200 ms between query rounds, while the total limit is still checked against
            // startTime.
            try {
              Thread.sleep(200);
            } catch (InterruptedException e) {
            }
          }
          // Returns a fresh status rather than the frames read during the wait.
          ps = retreiveStatus();
        }
      }
    } catch (TimeoutException e) {
      throw new StarIOPortException(e.getMessage());
    }
    byte data2[] = new byte[] {};
    writePort(data2, 0, 6);
    return ps;
  }

  /**
   * Ends the checked block previously started by beginCheckedBlock() and returns the printer status.
   *
   * @return An object containing retrieved printer status.
   * @throws StarIOPortException Thrown when the printer does not respond or the communication
   *     fails.
   */
  @Override
  public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
    // Sends the block terminator for the command set and waits for the printer to confirm that the
    // block was printed. StarLine waits for ETB counter 2, and ESC/POS waits for a nonzero
    // print-end counter. An offline printer ends the wait without throwing, so callers must check
    // the status's offline flag themselves.
    StarPrinterStatus status;

    try {
      byte data[];

      if (STAR_LINE.equals(commandSet)) { // StarLine
        data = new byte[] {};
        writePort(data, 0, 4);
      }

      byte[] starCmdCode = null;
      if (STAR_LINE.equals(commandSet)) { // StarLine
        starCmdCode = new byte[1];
        // The single byte 0x17 is the ASCII ETB control character, whose count the StarLine status
        // reports through etbCounter.
        starCmdCode[0] = 0x17;
      } else if (ESCPOS_EMULATION.equals(commandSet)) { // ESCPOS
        starCmdCode = new byte[6];
        starCmdCode[0] = 0x1b;
        starCmdCode[1] = 0x1d;
        starCmdCode[2] = 0x03;
        starCmdCode[3] = 0x01;
        starCmdCode[4] = 0x0;
        starCmdCode[5] = 0x0;
      }
      data = starCmdCode;
      writePort(data, 0, data.length);

      data = new byte[] {};
      writePort(data, 0, 6);

      // Uses endCheckedBlockTimeout, not timeoutMillis, with the same 10 s minimum.
      int timeOutMillis =
          this.endCheckedBlockTimeout > MIN_TIMEOUT_MILLIS ? this.endCheckedBlockTimeout : MIN_TIMEOUT_MILLIS;
      // Note the system time before sending the query to the printer.
      long startTime = System.currentTimeMillis();

      if (STAR_LINE.equals(commandSet)) { // StarLine
        // The first status read is discarded, and only the polls in the loop decide the result.
        retreiveStatus();
        while (true) {
          status = retreiveStatus();
          if (status.offline) {
            return status;
          }
          if (status.etbCounter == 2) {
            return status;
          }

          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }

          long endTime = System.currentTimeMillis();
          if ((endTime - startTime) > timeOutMillis) {
            throw new TimeoutException(
                "There was no response of the printer within the timeout period.");
          }
        }
      } else {
        boolean transmitted = false;
        while (true) {
          data = new byte[64];
          writePort(new byte[] {}, 0, 3);
          int actualReadSize = 0;
          while (actualReadSize == 0) {
            actualReadSize = readDataBytes(data, 0, data.length);
            long endTime = System.currentTimeMillis();
            if ((endTime - startTime) > timeOutMillis) {
              throw new TimeoutException(
                  "There was no response of the printer within the timeout period.");
            }
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
            }
          }
          // The condition is reversed from beginCheckedBlock: here a counter greater than 0 marks
          // the block as printed.
          if ((actualReadSize >= 8) && (NetworkInterfaces.getPrintEndCounter(data) > 0)) {
            transmitted = true;
            if (actualReadSize >= 9) {
              if (parseOnlineStatus(data) != 0) {
                break;
              }
            } else {
              actualReadSize = 0;
              while (actualReadSize == 0) {
                data = new byte[64];
                actualReadSize = readDataBytes(data, 0, data.length);
                try {
                  Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                long endTime = System.currentTimeMillis();
                if ((endTime - startTime) > timeOutMillis) {
                  throw new TimeoutException(
                      "There was no response of the printer within the timeout period.");
                }
              }
            }
          }
          // In a short reply, bit 0x08 of the online status ends the wait instead of throwing as
          // in beginCheckedBlock. A final status is then read and returned.
          if ((actualReadSize >= 1) && (actualReadSize < 8)) {
            byte onlineStatus = parseOnlineStatus(data);
            if (onlineStatus != 0) {
              if ((onlineStatus & 0x0008) == 0x0008) {
                break;
              }
            }
            if (transmitted) {
              break;
            }
          }

          long endTime = System.currentTimeMillis();
          if ((endTime - startTime) > timeOutMillis) {
            throw new TimeoutException(
                "There was no response of the printer within the timeout period.");
          }
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
        }
      }
      status = retreiveStatus();
    } catch (StarIOPortException e) {
      throw new StarIOPortException("can not write to printer");
    } catch (TimeoutException e) {
      throw new StarIOPortException(e.getMessage());
    }
    return status;
  }

  /**
   * Set endCheckedBlockTime
   *
   * @param endCheckedBlockTimeoutMillis Specify endCheckedBlock timeout
   */
  @Override
  public void setEndCheckedBlockTimeoutMillis(int endCheckedBlockTimeoutMillis) {
    // No range check: values below MIN_TIMEOUT_MILLIS still result in a 10 s wait in
    // endCheckedBlock.
    endCheckedBlockTimeout = endCheckedBlockTimeoutMillis;
  }

  /**
   * Set setHoldPrintTimeout
   *
   * @param holdPrintTimeoutMillis Specify beginCheckedBlock HoldPrint timeout
   */
  @Override
  public void setHoldPrintTimeoutMillis(int holdPrintTimeoutMillis) {
    // No range check, and beginCheckedBlock uses this value without a minimum.
    holdPrintTimeout = holdPrintTimeoutMillis;
  }

  /**
   * @return A map containing retrieved model name and firmware information.
   * @throws StarIOPortException Thrown when printer is offline.
   */
  @Override
  public Map<String, String> getFirmwareInformation() throws StarIOPortException {

    // The status read doubles as an online check, so an offline printer fails before any firmware
    // query.
    StarPrinterStatus status = this.retreiveStatus();
    if (!status.offline) {

      Map<String, String> map = new HashMap<String, String>();

      // For devices flagged during connect() the firmware query is skipped and both values are
      // reported as empty strings.
      if (firmwareRevisionKnown) {
        // the firmware query is skipped for these devices
        modelName = "";
        firmwareVersion = "";
      } else {
        this.retrieveModelAndVersion();
      }

      map.put("ModelName", modelName);
      map.put("FirmwareVersion", firmwareVersion);

      return map;
    } else {
      throw new StarIOPortException("printer is offline.");
    }
  }

  @Override
  public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
    // Always throws, whatever the connected model.
    throw new StarIOPortException("This model is not supported this method.");
  }
}
