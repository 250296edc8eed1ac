/*
 * Connects to a network printer over TCP and handles port selection, chunked writes, buffered
 * reads, status retrieval and checked-block printing. The constructor parses the
 * semicolon-separated settings and calls openConnection, which may first probe the host over UDP
 * port 22222 to choose between port 9100 and a separate status port 9101, then connects with
 * retries. writePort and readPort share the socket streams, and readPort serves a pending buffer,
 * filled by bufferResponse or readStatusPacket, before it reads the stream again. fetchStatus
 * reads statuses either inline from the main stream or from a short-lived socket on port 9101, and
 * caches the last parsed one in lastStatus. beginCheckedBlock and endCheckedBlock poll these
 * statuses until printer counters reach target values or their timeouts run out.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

class TCPPort extends StarIOPort {
    private static final String STAR_LINE = "StarLine";
    private static final String ESCPOS_NAME = "ESCPOS";
    /**
     * Length of the fixed status header. Inline status reads fetch these seven bytes first, and
     * readPort reads the stream in chunks of this size.
     */
    private static final int STATUS_HEADER_LENGTH = 7;
    /**
     * Default size of scratch buffers for reads, drains and discarded status extensions.
     * bufferResponse collects at most this many bytes per chunk.
     */
    private static final int BUFFER_SIZE = 200;
    /**
     * Used both as the sleep between power-on connect retries and as the period at which
     * WriteWatchdog checks for a stalled write.
     */
    private static final int RETRY_INTERVAL_MILLIS = 1000;
    /**
     * Upper bound for each UDP probe attempt, and the read timeout applied while closePort drains
     * the input.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 2000;
    /**
     * With a fixed port number, fetchStatus reads at most this many inline statuses before it
     * stops. retryCount carries the count across calls.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * The model name field in UDP replies starts at byte NAME_OFFSET and is at most
     * MAX_NAME_LENGTH bytes, ending at the first zero byte.
     */
    private static final int MAX_NAME_LENGTH = 64;
    private static final int NAME_OFFSET = 204;
    private String _emulation = STAR_LINE;
    /**
     * Zero means not yet decided. probeUdpDevice sets 9100 or 9101, parsePortNumber sets a
     * four-digit value starting with 910, and parseUdpOption forces 9101.
     */
    private int portNumber = 0;
    private String _modelName = "";
    private String _firmwareVersion = "";
    /**
     * Starts equal to the constructor timeout. queryTimeout may replace it with a value reported
     * by the printer, and endCheckedBlock raises it to at least 10000 ms.
     */
    int endCheckedBlockTimeoutMillis;
    /**
     * Time beginCheckedBlock waits while paper is still present before it fails with error code
     * -3.
     */
    private int holdPrintTimeoutMillis;
    boolean keepAlive = false;
    boolean tcpNoDelay = true;
    private boolean portableWithoutStatus = false;
    String portName;
    String portSettings;
    int timeoutMillis;
    /**
     * Name read from the UDP probe reply at byte 36. It later steers firmware-version checks,
     * firmware information and dip-switch support.
     */
    String udpName = "";
    /**
     * Set from the model-name field of the probe reply. When true, getFirmwareInformation skips
     * querying the device.
     */
    private boolean legacyModel = false;
    /**
     * Filled from the probe reply. checkFirmwareVersion parses its first three characters, and
     * getDipSwitchInformation compares it with "1.0".
     */
    private String udpFirmwareVersion = "";
    /**
     * True once a settings token yields a port number. A fixed port changes how openConnection
     * targets and reports errors and how fetchStatus limits inline reads.
     */
    private boolean portNumberSpecified = false;
    private boolean notUseUdp = false;
    /**
     * Kept across fetchStatus calls, so the limit of MAX_RETRIES consecutive inline reads spans
     * successive calls and is reset only when a call stops reading.
     */
    private int retryCount = 0;
    /**
     * Set by openConnection when the settings give a power-on timeout and no fixed port. It allows
     * unlimited spaced retries within that budget.
     */
    private boolean waitForPowerOn = false;
    /**
     * Pending data that readPort hands out before it touches the stream. readOffset is the next
     * byte to return and bufferedLength the count still unread.
     */
    private byte[] buffer;
    private int readOffset = 0;
    private int bufferedLength = 0;
    /**
     * lengthKnown and remainingBytes track a packet split over several status extensions. While
     * bytes remain, readPort keeps reading chunks and appends them to buffer.
     */
    private boolean lengthKnown = false;
    private int remainingBytes = 0;
    Socket socket;
    DataOutputStream outputStream;
    DataInputStream inputStream;
    private Socket statusSocket;
    private DataOutputStream statusOutputStream;
    private DataInputStream statusInputStream;

    /**
     * Starts as an offline status, so callers see offline until a real status has been parsed.
     * fetchStatus returns this field, not its local status.
     */
    StarPrinterStatus lastStatus;
    /**
     * Guards lastWriteTime, which the writing thread updates and WriteWatchdog reads.
     */
    private final Object lock = new Object();
    /**
     * WriteWatchdog keeps running only while this is true. internalWritePort clears it in finally.
     */
    private boolean writing = false;
    private long lastWriteTime;

    static boolean isTcpAddress(String name) {
        if (name.length() < 4) {
            return false;
        }

        return name.substring(0, 4).equalsIgnoreCase("TCP:");
    }

    /**
     * Both checked-block timeouts start equal to the given timeout. The settings are parsed before
     * the connection opens because they decide the port, socket options and emulation used by
     * openConnection.
     */
    public TCPPort(String name, String settings, int timeout) throws StarIOPortException {
        portName = name;
        portSettings = settings;
        timeoutMillis = timeout;
        endCheckedBlockTimeoutMillis = timeoutMillis;
        holdPrintTimeoutMillis = timeoutMillis;

        // A settings string containing "PORTABLE" in any case takes this branch. Here only
        // single-character tokens toggle socket flags, the emulation stays StarLine, and the
        // NotUseUdp option is not parsed.
        if (settings.toUpperCase(Locale.US).contains("PORTABLE")) {
            for (String setting : settings.split(";")) {
                if (setting.length() == 1) {
                    if (setting.equals("")) {
                        keepAlive = true;
                    } else if (setting.equals("")) {
                        tcpNoDelay = false;
                    } else if (setting.equals("")) {
                        portableWithoutStatus = true;
                    }
                }

                // Every token is checked for a port number. If several tokens contain one, the
                // last one wins.
                parsePortNumber(setting);
            }
        } else {
            keepAlive = settings.contains("");
            tcpNoDelay = !settings.contains("");
            portableWithoutStatus = settings.contains("");

            // "ESCPOS" anywhere in the settings, in any case, selects ESC/POS emulation. That
            // choice changes status reads, the post-connect command and the checked-block
            // protocol.
            if (settings.toUpperCase(Locale.US).contains("ESCPOS")) {
                _emulation = ESCPOS_NAME;
            } else {
                _emulation = STAR_LINE;
            }

            // Each token is checked for a port number and then for NotUseUdp. Since both set
            // portNumber, the later token in the string decides its final value.
            for (String setting : settings.split(";")) {
                parsePortNumber(setting);
                parseUdpOption(setting);
            }
        }

        // Gives callers a cached status before the first real read, so retreiveStatus can fall
        // back to it.
        lastStatus = new StarPrinterStatus();
        lastStatus.offline = true;

        // The connection is opened here, so the constructor throws if the printer cannot be
        // reached within the timeout.
        openConnection();
    }

    /**
     * Queries the printer's end-of-checked-block timeout only for the probe-reported model case
     * and only when the version's first three characters parse to 2.0 or more. For example "2.1.0"
     * gives 2.1 and triggers queryTimeout, while "1.5" does not. A version that does not parse is
     * rethrown as StarIOPortException.
     */
    private void checkFirmwareVersion() throws StarIOPortException {
        try {
            if (udpName.equals("")){
                try {
                    if (Float.parseFloat(udpFirmwareVersion.substring(0, 3)) >= 2.0) {
                        queryTimeout();
                    }
                } catch (NumberFormatException e) {
                    throw new StarIOPortException(e.getMessage());
                }
            }
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Sends a model and version query, then reads through readPort until a response framed by the
     * header and footer below turns up, waiting at least 10000 ms. The framed payload is parsed
     * into a map, and the model name and firmware version are taken from it.
     */
    private void queryModelAndVersion() throws StarIOPortException {
        byte[] query = new byte[] {
        };

        try {
            writePort(query, 0, 5);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // Timeout floor of 10 seconds. With timeoutMillis 3000 the loop waits 10000 ms, and with
        // 15000 it waits 15000 ms.
        int timeout = timeoutMillis > 10000 ? timeoutMillis : 10000;
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[100];
        byte[] header = new byte[] {
            0x1b, 0x23, 0x2a, 0x2c
        };
        byte[] footer = new byte[] {
            0x0a, 0x00
        };

        byte[] modelAndVersion = null;
        int readLength;
        try {
            while (true) {
                // readPort may return 0 when nothing is available, so the loop spins until data or
                // timeout. Each non-empty chunk is searched on its own.
                readLength = readPort(buffer, 0, buffer.length);

                if (readLength != 0) {
                    byte[] response = new byte[readLength];
                    System.arraycopy(buffer, 0, response, 0, response.length);

                    // Returns null when the chunk lacks the framed response, in which case the
                    // loop keeps reading.
                    modelAndVersion = NetworkInterfaces.extractResponse(response, header, footer);
                    if (modelAndVersion != null) {
                        break;
                    }
                }

                // Only time ends the loop without a response. The TimeoutException is converted to
                // StarIOPortException below.
                if ((System.currentTimeMillis() - start) > timeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
            }
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // A non-null payload is always present here after a break. The else branch only guards the
        // parse step.
        if (modelAndVersion != null) {
            Map<String, String> model = NetworkInterfaces.parseFirmwareInfo(modelAndVersion);

            _modelName = model.get(NetworkInterfaces.FirmwareInfoKey.MODEL_NAME.toString());
            _firmwareVersion = model.get(NetworkInterfaces.FirmwareInfoKey.FW_VERSION.toString());
        } else {
            throw new StarIOPortException("Failed to parse model and version");
        }
    }

    /**
     * Sends a timeout query and polls the input every 100 ms, collecting up to 512 bytes. It
     * slides over them looking for a 7-byte reply whose fifth byte carries the value, then
     * converts that byte into endCheckedBlockTimeoutMillis.
     */
    private void queryTimeout() throws StarIOPortException {
        byte[] query = new byte[] {
        };

        try {
            writePort(query, 0, 6);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        int bufferSize = 512;
        int timeout = timeoutMillis > 10000 ? timeoutMillis : 10000;
        long start = System.currentTimeMillis();
        byte[] returnbuffer = new byte[bufferSize];
        // index is where the current match attempt starts. unchecked counts received bytes from
        // index onward that have not yet been ruled out.
        int index = 0;
        int readTotal = 0;
        int unchecked = 0;
        boolean result = false;

        try {
            while (true) {
                if (inputStream.available() > 0) {
                    // Appends after the bytes already collected. The read length is limited to the
                    // space left in the 512-byte buffer.
                    int readlength = inputStream.read(returnbuffer, readTotal, bufferSize - readTotal);
                    readTotal += readlength;
                    unchecked += readlength;
                }

                // Look for the response ESC # , 1 <value> LF NUL
                while (unchecked >= STATUS_HEADER_LENGTH) {
                    // Checking up to index + 6 stays within received data because the loop needs
                    // at least seven unchecked bytes. Byte index + 4 is skipped because it is the
                    // value. On a mismatch the window moves one byte, so two noise bytes before
                    // the reply shift the match to index 2.
                    if (returnbuffer[index] == 0x1b
                     && returnbuffer[index + 1] == 0x23
                     && returnbuffer[index + 2] == 0x2c
                     && returnbuffer[index + 3] == 0x31
                     && returnbuffer[index + 5] == 0x0a
                     && returnbuffer[index + 6] == 0x00) {
                        result = true;
                        break;
                    }

                    index++;
                    unchecked--;
                }

                if (result == true) {
                    break;
                }

                // The deadline covers the whole exchange, not the time since the last byte. A
                // reply that never matches fails after at least 10 seconds.
                if ((System.currentTimeMillis() - start) > timeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

            }
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // Uses the byte between the fixed parts of the matched reply. A result of zero leaves the
        // previous endCheckedBlockTimeoutMillis unchanged.
        int timeoutValue = NetworkInterfaces.calculateTimeout(new byte[] {returnbuffer[index + 4]}, timeoutMillis);

        if (timeoutValue != 0) {
            this.endCheckedBlockTimeoutMillis = timeoutValue;
        }
    }

    /**
     * Sends a discovery datagram to the host on UDP port 22222 and waits for a reply, retrying
     * within the timeout. It returns false when no reply arrives or when sending fails. A reply
     * sets portNumber and may fill udpName, udpFirmwareVersion and legacyModel.
     */
    private synchronized boolean probeUdpDevice(String portName, int timeoutMillis) throws StarIOPortException {
        long initial = System.currentTimeMillis();
        // target is the absolute deadline, used after a receive timeout. The loop head also
        // computes the budget left from initial.
        long target = System.currentTimeMillis() + timeoutMillis;

        InetAddress address;
        try {
            // Resolution failure is reported as not finding the printer, separate from the
            // power-off error the caller raises for false.
            address = InetAddress.getByName(portName);
        } catch (Exception e) {
            throw new StarIOPortException("Failed to find printer");
        }

        byte[] buf = new byte[] {
            0x53, 0x54, 0x52, 0x5f, 0x42, 0x43, 0x41, 0x53, 0x54, 0x00, 0x00, 0x00,
    		0x00, 0x00, 0x00, 0x00, 0x52, 0x51, 0x31, 0x2e, 0x30, 0x2e, 0x30, 0x00,
    		0x00, 0x1c, 0x64, 0x31
        };

        while (true) {
            // Each attempt waits at most two seconds. With a 5000 ms budget the waits are about
            // 2000, 2000 and 1000 ms, and then the budget is spent.
            int spareMillis = Math.min(SOCKET_TIMEOUT_MILLIS, remainingTimeout(timeoutMillis, initial));

            // An exhausted budget returns false instead of throwing. openConnection turns that
            // into "Printer is power off."
            if (spareMillis <= 0) {
                return false;
            }

            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 22222);
            DatagramSocket socket = null;

            try {
                // A fresh socket per attempt. The finally block at the end of the receive step
                // closes it, and the send-failure branches close it themselves before returning.
                socket = new DatagramSocket();
                socket.setSoTimeout(spareMillis);
                socket.send(packet);
            } catch (SocketException e) {
                portNumber = 9100;
                if (socket != null) {
                    socket.close();
                }
                return false;
            } catch (IOException e) {
                portNumber = 9100;
                if (socket != null) {
                    socket.close();
                }
                return false;
            }

            byte[] receivebuffer = new byte[512];
            packet = new DatagramPacket(receivebuffer, receivebuffer.length);

            try {
                socket.receive(packet);

                byte[] data = packet.getData();

                int len;
                // The name starts at byte 36 and ends at the first zero, scanning at most 100
                // bytes. The reply buffer is 512 bytes, so the scan stays inside it.
                for (len = 0; len < 100 && data[len + 36] != 0; len++) {
                }
                byte[] nameArray = new byte[len];
                System.arraycopy(data, 36, nameArray, 0, len);
                udpName = new String(nameArray);

                // The reported name decides the port. One case keeps 9100, and the others select
                // 9101 and read further model details from the same reply.
                if (udpName.equals("")) {
                    portNumber = 9100;
                    return true;
                } else {
                    portNumber = 9101;
                    if (udpName.equals("")) {
                        // Firmware version comes from the zero-terminated field that follows byte
                        // 52 of the reply.
                        for (len = 0; len < 100 && data[len + 52] != 0; len++) {
                        }
                        byte[] fwArray = new byte[len];
                        System.arraycopy(data, 53, fwArray, 0, len - 1);
                        udpFirmwareVersion = new String(fwArray);
                    } else if (udpName.equals("")) {
                        // The model-name field at NAME_OFFSET decides whether the device is
                        // treated as a legacy model.
                        legacyModel = isSupportedModel(data);
                    }
                }

                return true;
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() >= target) {
                    return false;
                }
            } catch (IOException e) {
                portNumber = 9100;
                return false;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    /**
     * Always throws. The error code is -100 when the last failure was a refused connection
     * (ConnectException) and -1 otherwise, so callers can tell refusal from other failures.
     */
    private void throwPortBusy(boolean isConnectException, int portNumber) throws StarIOPortException {
        int errorCode = isConnectException ? -100 : -1;
        throw new StarIOPortException("TCP Port " + portNumber + " is busy.", errorCode);
    }

    /**
     * Writes in 1024-byte chunks while a WriteWatchdog thread watches progress. The watchdog
     * closes outputStream when no chunk has started within timeout ms, which makes a blocked write
     * fail with "Failed to write". For example 2500 bytes go out as 1024, 1024 and 452.
     */
    private synchronized void internalWritePort(byte[] writeBuffer, int offset, int size, int timeout) throws StarIOPortException {
        int startOffset = offset;
        int written = 0;

        try {
            if (socket.isConnected() == false) {
                openConnection();
            }

            // writing must be true before the thread starts, otherwise the watchdog loop could see
            // false and exit at once.
            Thread thread = new WriteWatchdog(timeout);
            writing = true;
            thread.start();

            while (written < size) {
                int writeLength;

                if (size - written >= 1024) {
                    writeLength = 1024;
                } else {
                    writeLength = size - written;
                }

                // The timestamp is taken before each chunk under lock, so the watchdog measures
                // time since the last chunk began rather than since the call began.
                synchronized (lock) {
                    lastWriteTime = System.currentTimeMillis();
                }

                outputStream.write(writeBuffer, offset, writeLength);

                written += writeLength;
                offset = startOffset + written;
            }
        } catch (IOException e) {
            throw new StarIOPortException("Failed to write");
        } finally {
            // Cleared on every path so the watchdog stops within one RETRY_INTERVAL_MILLIS check
            // after the write ends.
            writing = false;
        }
    }

    /**
     * Requests a status and returns the cached lastStatus, which is updated only when a reply
     * parses. For StarLine it reads inline statuses from the main stream, or asks the 9101 status
     * port when the probe chose 9101 and no port was fixed. For ESC/POS it always asks the status
     * port. isSilence only changes whether a 4-byte StarLine status-port reply throws.
     */
    private synchronized StarPrinterStatus fetchStatus(boolean isSilence) throws StarIOPortException {
        StarPrinterStatus status = new StarPrinterStatus();

        try {
            if (socket.isConnected() == false) {
                openConnection();
            }

            writePort(new byte[] {
            }, 0, 1);

            byte[] data;

            // The loop reads one status per pass and keeps the newest in lastStatus. It leaves
            // through the break once no further read is wanted.
            if (STAR_LINE.equals(_emulation)) {
                while (true) {
                    boolean readStatus;

                    if (portNumberSpecified) {
                        // With a fixed port, read at most MAX_RETRIES statuses in a row
                        if ((retryCount < MAX_RETRIES) && ((inputStream.available() != 0)
                         || (retryCount == 0))) {
                            // Trace with a fixed port: a call with retryCount 0 reads even when
                            // nothing is available, waiting up to the socket timeout. With
                            // retryCount 1 it reads only if bytes are waiting, and at 2 it resets
                            // to 0 and stops. So at most two reads happen in a row across calls.
                            retryCount++;
                            readStatus = true;
                        } else {
                            retryCount = 0;
                            readStatus = false;
                        }
                    } else {
                        // Without a fixed port only bytes already waiting are read, so an idle
                        // stream ends the loop without blocking.
                        readStatus = inputStream.available() != 0;
                    }

                    if (!readStatus) {
                        if ((portNumber == 9101) && (!portNumberSpecified)) {
                            // Request the status over the separate status port
                            try {
                                // portName minus its four-character "TCP:" prefix is the host. The
                                // status socket uses the same timeout for connect and read.
                                InetSocketAddress address = new InetSocketAddress(portName.substring(4), 9101);

                                statusSocket = new Socket();
                                statusSocket.setSoTimeout(timeoutMillis);
                                statusSocket.connect(address, timeoutMillis);
                                statusOutputStream = new DataOutputStream(statusSocket.getOutputStream());
                                statusInputStream = new DataInputStream(statusSocket.getInputStream());
                                data = new byte[] {
                                    0x32, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                                };
                                // The request is 51 bytes and the reply buffer is 264 bytes, the
                                // header length plus 257.
                                statusOutputStream.write(data, 0, 51);

                                data = new byte[STATUS_HEADER_LENGTH + 257];
                                int read = statusInputStream.read(data, 0, data.length);

                                // A reply of at least seven bytes is parsed only when its header
                                // passes the same bit checks as isStatusHeader. Otherwise
                                // lastStatus stays as it was and no error is raised.
                                if (read >= STATUS_HEADER_LENGTH) {
                                    if ((data[0] & 0x11) == 0x01 && (data[1] & 0x91) == 0x80 && (data[2] & 0x91) == 0x00
                                            && (data[3] & 0x91) == 0x00 && (data[4] & 0x91) == 0x00 && (data[5] & 0x91) == 0x00
                                            && (data[6] & 0x91) == 0x00) {
                                        // Copies at most raw.length bytes, so a longer reply is
                                        // cut to the size of the status array.
                                        if (read > status.raw.length) {
                                            status.rawLength = status.raw.length;
                                        } else {
                                            status.rawLength = read;
                                        }

                                        System.arraycopy(data, 0, status.raw, 0, status.rawLength);

                                        NetworkInterfaces.parseStarLineStatus(status);

                                        lastStatus = status.clone();
                                    }
                                } else if (read == 4) {
                                    if ((data[0] & 0x90) == 0x10 && (data[1] & 0x90) == 0x00 && (data[2] & 0x90) == 0x00
                                            && (data[3] & 0x90) == 0x00) {
                                        lastStatus.offline = false;
                                    }
                                    if (isSilence == false) {
                                        throw new StarIOPortException("Failed to read status");
                                    }
                                } else {
                                    throw new StarIOPortException("Failed to read status");
                                }
                            } catch (UnknownHostException e) {
                                throw new StarIOPortException("Cannot connect to printer");
                            } catch (IOException e) {
                                throw new StarIOPortException(e.getMessage());
                            } finally {
                                if (statusOutputStream != null) {
                                    try {
                                        statusOutputStream.close();
                                    } catch (IOException e) {
                                    }
                                }

                                if (statusInputStream != null) {
                                    try {
                                        statusInputStream.close();
                                    } catch (IOException e) {
                                    }
                                }

                                if (statusSocket != null) {
                                    try {
                                        statusSocket.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }

                        // Nothing more is wanted inline, so the loop ends and the cached status is
                        // returned.
                        break;
                    }

                    if ((portNumber == 9101) && (!portNumberSpecified)) {
                        // Discard pending data; the status comes from the status port
                        byte[] buffer = status.raw;
                        // With a status port in use, inline bytes are read into raw and dropped,
                        // and the loop repeats until none are left waiting.
                        inputStream.read(buffer, 0, buffer.length);
                        continue;
                    }

                    byte[] buffer = status.raw;
                    // Every inline read must return exactly the requested count. A short read from
                    // the stream counts as failure rather than being retried.
                    int read = inputStream.read(buffer, 0, STATUS_HEADER_LENGTH);
                    if (read != STATUS_HEADER_LENGTH) {
                        throw new StarIOPortException("Failed to get status");
                    }
                    status.rawLength = STATUS_HEADER_LENGTH;
                    // The total status length comes from the first header byte, and zero means an
                    // unknown header. For a size of 9 the next read asks for the remaining 2
                    // bytes.
                    int size = NetworkInterfaces.getStatusLength(status.raw[0]);
                    if (size == 0) {
                        throw new StarIOPortException(String
                                .format("Failed to get status. The first byte of the status(0x%02x) was an unexpected value.",
                                        status.raw[0]));
                    }
                    read = inputStream.read(status.raw, status.rawLength, size
                            - STATUS_HEADER_LENGTH);
                    if (read != size - STATUS_HEADER_LENGTH) {
                        throw new StarIOPortException("Failed to get status");
                    }
                    status.rawLength += read;
                    // When bit 7 of the second byte is set, a 2-byte big-endian length follows,
                    // and that many bytes are read and dropped. For example 0x01 0x2C gives 300,
                    // so the 200-byte buffer is replaced by a 300-byte one first.
                    if ((status.raw[1] & 0x80) == 128) {
                        byte[] buffer2 = new byte[BUFFER_SIZE];
                        read = inputStream.read(buffer2, 0, 2);
                        if (read != 2) {
                            throw new StarIOPortException("Failed to get status");
                        }
                        int bufferLength = ((buffer2[0] & 0xFF) << 8) + (buffer2[1] & 0xFF);
                        if (bufferLength > buffer2.length) {
                            buffer2 = new byte[bufferLength];
                        }
                        if (bufferLength > 0) {
                            read = inputStream.read(buffer2, 0, bufferLength);
                            if (read != bufferLength) {
                                throw new StarIOPortException("Failed to get status");
                            }
                        }
                    }
                    // Parses the assembled raw bytes and caches a copy. The loop then goes round
                    // again in case more statuses are queued.
                    NetworkInterfaces.parseStarLineStatus(status);

                    lastStatus = status.clone();
                }
            } else if (ESCPOS_NAME.equals(_emulation)) {
                try {
                    // The ESC/POS path opens a new connection to port 9101 on each call, sends a
                    // one-byte request and expects a 4-byte reply.
                    InetSocketAddress address = new InetSocketAddress(portName.substring(4), 9101);

                    statusSocket = new Socket();
                    statusSocket.setSoTimeout(timeoutMillis);
                    statusSocket.connect(address, timeoutMillis);
                    statusOutputStream = new DataOutputStream(statusSocket.getOutputStream());
                    statusInputStream = new DataInputStream(statusSocket.getInputStream());
                    data = new byte[] {0x33
                    };
                    statusOutputStream.write(data, 0, data.length);

                    data = new byte[4];
                    int read = statusInputStream.read(data, 0, data.length);

                    // Only a 4-byte reply is copied and parsed. rawLength is set to 4 only when
                    // the masked bits match.
                    if (read == 4) {
                        if ((data[0] & 0x90) == 0x10 && (data[1] & 0x90) == 0x00 && (data[2] & 0x90) == 0x00
                                && (data[3] & 0x90) == 0x00) {
                            if (read > status.raw.length) {
                                status.rawLength = status.raw.length;
                            } else {
                                status.rawLength = read;
                            }
                        }

                        System.arraycopy(data, 0, status.raw, 0, status.rawLength);

                        NetworkInterfaces.parseEscPosStatus(status);

                        lastStatus = status.clone();
                    }
                } catch (UnknownHostException e) {
                    throw new StarIOPortException("Cannot connect to printer");
                } catch (IOException e) {
                    throw new StarIOPortException(e.getMessage());
                } finally {
                    if (statusOutputStream != null) {
                        try {
                            statusOutputStream.close();
                        } catch (IOException e) {
                        }
                    }

                    if (statusInputStream != null) {
                        try {
                            statusInputStream.close();
                        } catch (IOException e) {
                        }
                    }

                    if (statusSocket != null) {
                        try {
                            statusSocket.close();
                        } catch (IOException e) {
                        }
                    }

                }
            }
        } catch (IOException e) {
            throw new StarIOPortException("Failed to get status");
        }

        // Returns the cached status, so a call whose replies did not parse returns the previous
        // result, or the initial offline status.
        return lastStatus;
    }

    /**
     * True only for exactly seven bytes in which byte 0 has bit 0 set and bit 4 clear, byte 1 has
     * bit 7 set with bits 4 and 0 clear, and bytes 2 to 6 have bits 7, 4 and 0 clear. readPort
     * uses it to tell status packets from ordinary data.
     */
    private boolean isStatusHeader(byte[] data, int size) {
        if (size != STATUS_HEADER_LENGTH) {
            return false;
        }

        if ((data[0] & 0x11) != 0x01 || (data[1] & 0x91) != 0x80 || (data[2] & 0x91) != 0x00
         || (data[3] & 0x91) != 0x00 || (data[4] & 0x91) != 0x00 || (data[5] & 0x91) != 0x00
         || (data[6] & 0x91) != 0x00) {
            return false;
        }

        return true;
    }

    /**
     * Turns a non-status chunk into the pending buffer, replacing any previous one. When a full
     * seven bytes came in, it reads up to 193 more so the chunk can reach BUFFER_SIZE. For example
     * 7 plus 50 more bytes gives a 57-byte buffer. Shorter chunks are kept as they are.
     */
    private void bufferResponse(byte[] data, int size) throws IOException {
        byte[] readBuffer = new byte[BUFFER_SIZE];
        int read = 0;

        if (size == STATUS_HEADER_LENGTH) {
            read = inputStream.read(readBuffer, 0, readBuffer.length - size);
        }

        int newLength = size + read;
        buffer = new byte[newLength];
        for (int i = 0; i < size; i++) {
            buffer[i] = data[i];
        }

        for (int i = 0; i < read; i++) {
            buffer[i + size] = readBuffer[i];
        }

        bufferedLength = newLength;
        // readPort copies from readOffset, so it must restart at the beginning of the new buffer.
        readOffset = 0;
    }

    /**
     * Expects the 7-byte header already in readBuffer. It reads the rest of the status and, when
     * bit 7 of byte 1 is set, an extension carrying a data chunk that is stored in the pending
     * buffer. Each short read throws NoReturnException with the count read, which readPort treats
     * as having nothing to return.
     */
    private int readStatusPacket(byte[] readBuffer) throws IOException, NoReturnException {
        int size = NetworkInterfaces.getStatusLength(readBuffer[0]);
        if (size == 0) {
            NoReturnException e = new NoReturnException(String.format("ABS not found. The first byte of the status(0x%02x) was an unexpected value.",
                            readBuffer[0]));
            e.readLength = 0;
            throw e;
        }

        // The status body is read right after the header in the same array, and it is not parsed
        // here.
        int read = inputStream.read(readBuffer, STATUS_HEADER_LENGTH, size - STATUS_HEADER_LENGTH);
        if (read != size - STATUS_HEADER_LENGTH) {
            NoReturnException e = new NoReturnException("ABS not found");
            e.readLength = read;
            throw e;
        }
        if ((readBuffer[1] & 0x80) == 128) {
            // The 2-byte extension length overwrites the start of readBuffer, which is no longer
            // needed at this point.
            read = inputStream.read(readBuffer, 0, 2);
            if (read != 2) {
                NoReturnException e = new NoReturnException("ABS not found");
                e.readLength = read;
                throw e;
            }

            int loaderLength = ((readBuffer[0] & 0xFF) << 8) + (readBuffer[1] & 0xFF);

            if (loaderLength > 0) {
                read = inputStream.read(readBuffer, 0, 6);
                if (read != 6) {
                    NoReturnException e = new NoReturnException("ABS not found");
                    e.readLength = read;
                    throw e;
                }

                int headerLength;

                // The marker pair 58, 66 may sit at bytes 2 and 3, followed by the chunk length in
                // bytes 4 and 5. It may instead sit at bytes 4 and 5, in which case the big-endian
                // length is read as two more bytes.
                if ((readBuffer[2] == 58) && (readBuffer[3] == 66)) {
                    headerLength = ((readBuffer[4] & 0xFF) << 8) + (readBuffer[5] & 0xFF);
                } else if ((readBuffer[4] == 58) && (readBuffer[5] == 66)) {
                    read = inputStream.read(readBuffer, 0, 2);

                    if (read != 2) {
                        NoReturnException e = new NoReturnException("ABS not found");
                        e.readLength = read;
                        throw e;
                    }

                    headerLength = ((readBuffer[0] & 0xFF) << 8) + (readBuffer[1] & 0xFF);
                } else {
                    // Without either marker nothing is buffered, and the 6 just read is returned.
                    return read;
                }
                // Reads headerLength + 1 bytes, but only the first headerLength of them are
                // counted as data below.
                byte[] splitBuffer = new byte[headerLength + 1];
                read = inputStream.read(splitBuffer, 0, headerLength + 1);
                if (read != headerLength + 1) {
                    NoReturnException e = new NoReturnException("ABS not found");
                    e.readLength = read;
                    throw e;
                }

                // The first chunk of a packet may announce the full packet length. The buffer is
                // then sized packetLength + 1, and later chunks are appended until the count is
                // reached.
                if (!lengthKnown) {
                    int packetLength = findPacketLength(splitBuffer, headerLength);
                    if (packetLength >= 0) {
                        buffer = new byte[packetLength + 1];
                        remainingBytes = packetLength;
                        lengthKnown = true;
                    }
                }

                if (remainingBytes > 0) {
                    // Refuses to append a chunk that would run past the end of the packet buffer,
                    // treating it like a missing response.
                    if (buffer == null || bufferedLength < 0 || headerLength > buffer.length - bufferedLength) {
                        NoReturnException e = new NoReturnException("ABS not found");
                        e.readLength = read;
                        throw e;
                    }
                    System.arraycopy(splitBuffer, 0, buffer, bufferedLength, headerLength);
                    bufferedLength += headerLength;
                    // Example: a 300-byte packet arriving as chunks of 200 and 100 leaves
                    // remainingBytes at 100 after the first and 0 after the second, and then
                    // lengthKnown resets for the next packet.
                    if (remainingBytes <= headerLength) {
                        remainingBytes = 0;
                        lengthKnown = false;
                    } else {
                        remainingBytes -= headerLength;
                    }
                } else {
                    // When no total length is known, the chunk becomes the whole pending buffer on
                    // its own.
                    buffer = splitBuffer;
                    bufferedLength = headerLength;
                    remainingBytes = 0;
                }
                readOffset = 0;

                return read;
            }

            return read;
        }

        return read;
    }

    /**
     * Runs searchPortsOnAddress on one thread per local address and merges the results. A MAC
     * address already found from another interface is added only once. Errors are collected, and
     * the first one is thrown only when no printer at all was found.
     */
    static ArrayList<PortInfo> searchPorts() throws StarIOPortException {
        List<Thread> threads = new ArrayList<Thread>();
        final Object lock = new Object();
        final List<StarIOPortException> errors = new ArrayList<StarIOPortException>();
        final ArrayList<PortInfo> result = new ArrayList<PortInfo>();

        for (final InetAddress address : NetworkInterfaces.getInetAddresses()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    ArrayList<PortInfo> portList = new ArrayList<PortInfo>();

                    try {
                        portList = searchPortsOnAddress(address);
                    } catch (StarIOPortException e) {
                        synchronized (lock) {
                            errors.add(e);
                        }
                    }

                    // The shared result list is updated under a lock that spans the duplicate
                    // check and the add, so two threads cannot both add the same MAC address.
                    synchronized (lock) {
                        for (PortInfo list : portList) {
                            boolean contains = false;

                            for (PortInfo port : result) {
                                if (port.getMacAddress().equals(list.getMacAddress())) {
                                    contains = true;
                                    break;
                                }
                            }

                            if (!contains) {
                                result.add(list);
                            }
                        }
                    }
                }
            };

            thread.start();

            threads.add(thread);
        }

        for (Thread thread : threads) {
            try {
                // Waits for every search thread. An interrupt during join is ignored and the next
                // thread is awaited.
                thread.join();
            } catch (InterruptedException e) {
            }
        }

        if (result.size() == 0 && errors.size() > 0) {
            throw errors.get(0);
        }

        return result;
    }

    /**
     * Sends the discovery datagram twice from a socket bound to the given local address, or any
     * address when it is null, and collects replies until a 3-second receive timeout ends each
     * round. Each reply gives an IPv4 address at bytes 88 to 91, a MAC address at 78 to 83 and a
     * model name at NAME_OFFSET.
     */
    private static ArrayList<PortInfo> searchPortsOnAddress(InetAddress from) throws StarIOPortException {
        int count = 0;

        ArrayList<PortInfo> portList = new ArrayList<PortInfo>();

        DatagramSocket socket = null;
        boolean isRetry = false;

        byte[] buf = new byte[] {
			0x53, 0x54, 0x52, 0x5f, 0x42, 0x43, 0x41, 0x53, 0x54, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x52, 0x51, 0x31, 0x2e, 0x30, 0x2e, 0x30, 0x00,
			0x00, 0x1c, 0x64, 0x31 };

        while (count < 2) {
            count++;

            try {
                if (from == null) {
                    socket = new DatagramSocket();
                } else {
                    socket = new DatagramSocket(0, from);
                }

                InetAddress destination = InetAddress.getByName("");
                DatagramPacket packet = new DatagramPacket(buf, buf.length, destination, 22222);

                socket.send(packet);

                long target = System.currentTimeMillis();
                while (true) {
                    // The 3-second receive timeout applies to each packet, so a round lasts until
                    // three seconds pass with no reply.
                    int timeoutMillis = 3000;
                    byte[] receivebuf = new byte[1024];
                    packet = new DatagramPacket(receivebuf, receivebuf.length);

                    socket.setSoTimeout(timeoutMillis);
                    socket.receive(packet);

                    String address = "";
                    address += Integer.toString(receivebuf[88] & 0xFF) + ".";
                    address += Integer.toString(receivebuf[89] & 0xFF) + ".";
                    address += Integer.toString(receivebuf[90] & 0xFF) + ".";
                    address += Integer.toString(receivebuf[91] & 0xFF);
                    // Builds the port name in the "TCP:" form that isTcpAddress accepts.
                    String portName = "TCP:" + address;

                    if (!address.equals("0.0.0.0")) {
                    	address = "";
                    	address += String.format("", receivebuf[78] & 0xFF) + ":";
                    	address += String.format("", receivebuf[79] & 0xFF) + ":";
                    	address += String.format("", receivebuf[80] & 0xFF) + ":";
                    	address += String.format("", receivebuf[81] & 0xFF) + ":";
                    	address += String.format("", receivebuf[82] & 0xFF) + ":";
                    	address += String.format("", receivebuf[83] & 0xFF);

                    	int len;
						for (len = 0; len < MAX_NAME_LENGTH && receivebuf[len + NAME_OFFSET] != 0; len++) {
                    	}
                    	String modelName = new String(receivebuf, NAME_OFFSET, len);

                        // In the second round only MAC addresses not already listed are added. The
                        // first round adds every valid reply.
                        if (isRetry) {
                        	boolean duplicateMacAddress = false;
                        	for (PortInfo info : portList) {
                        		if (info.getMacAddress().equals(address) == true) {
                        			duplicateMacAddress = true;
                        		}
                        	}

                        	if (duplicateMacAddress == false) {
                        		portList.add(new PortInfo(portName, address, modelName, ""));
                        	}
                        } else {
                        	portList.add(new PortInfo(portName, address, modelName, ""));
                        }
                    } else if (System.currentTimeMillis() - target > timeoutMillis) {
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
                // No more responses
            } catch (SocketException e) {
                // Any socket error other than a receive timeout ends the whole search for this
                // address. The socket is still closed in finally.
                throw new StarIOPortException(e.getMessage());
            } catch (UnknownHostException e) {
                throw new StarIOPortException(e.getMessage());
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }

            isRetry = true;
        }

        return portList;
    }

    /**
     * Sends command followed by tail, then polls until at least seven bytes have come in or at
     * least 10 seconds have passed. The reply is then cut out using command as the header and tail
     * as the footer. Only the first reads that reach seven bytes are searched, and a missing frame
     * throws.
     */
    private byte[] sendDipSwitchQuery(byte[] command, byte[] tail) throws StarIOPortException {
        byte[] query = new byte[command.length + tail.length];
        System.arraycopy(command, 0, query, 0, command.length);
        System.arraycopy(tail, 0, query, command.length, tail.length);

        try {
            writePort(query, 0, query.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // Same 10-second floor as the other device queries.
        int timeout = timeoutMillis > 10000 ? timeoutMillis : 10000;

        long start = System.currentTimeMillis();
        byte[] buffer = new byte[100];
        int totalRead = 0;
        int readLength = 0;

        byte[] dipSwitchCondition = null;

        try {
            while (true) {
                if (inputStream.available() > 0) {
                    readLength = inputStream.read(buffer, totalRead, buffer.length - totalRead);
                    totalRead += readLength;

                    if (totalRead >= STATUS_HEADER_LENGTH) {
                        break;
                    }
                }

                if ((System.currentTimeMillis() - start) > timeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
            }
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }

        byte[] returnbuffer = new byte[totalRead];
        System.arraycopy(buffer, 0, returnbuffer, 0, returnbuffer.length);

        byte[] result = NetworkInterfaces.extractResponse(returnbuffer, command, tail);

        if (result != null) {
            dipSwitchCondition = result;
        } else {
            throw new StarIOPortException(
                    "Failed to parse dip-switch condition.");
        }

        return dipSwitchCondition;
    }

    /**
     * Tries three packet header formats in a fixed order and returns the length from the first
     * that matches, or -1 when none matches. readStatusPacket then treats the chunk as a
     * stand-alone buffer.
     */
    private int findPacketLength(byte[] response, int length) {
        int packetLength = -1;

        if (NetworkInterfaces.hasPrimaryHeader(response, length)) {
            packetLength = NetworkInterfaces.getPrimaryPacketLength(response, length);
        } else if (NetworkInterfaces.hasSecondaryHeader(response, length)) {
            packetLength = NetworkInterfaces.getSecondaryPacketLength(response, length);
        } else if (NetworkInterfaces.hasTertiaryHeader(response, length)) {
            packetLength = NetworkInterfaces.getTertiaryPacketLength(response, length);
        }

        return packetLength;
    }

    /**
     * Drops pending data and any partial packet. readOffset is reset when the next buffer is
     * created.
     */
    private void clearBuffer() {
        buffer = null;
        bufferedLength = 0;
        remainingBytes = 0;
        lengthKnown = false;
    }

    private void parsePortNumber(String setting) {
        if (setting.startsWith("")) {
            return;
        }

        // Takes the four characters starting at the first "910". "9101" gives 9101, "port9105x"
        // gives 9105, and a trailing "910" with no fourth character is ignored. A non-digit fourth
        // character resets portNumber to 0 and leaves portNumberSpecified unchanged.
        int index = setting.indexOf("910");

        if (index != -1 && setting.length() >= index + 4) {
            String numberString = setting.substring(index, index + 4);

            try {
                portNumber = Integer.parseInt(numberString);

                portNumberSpecified = true;
            } catch (NumberFormatException e) {
                portNumber = 0;
            }
        }
    }

    private void parseUdpOption(String setting) {
        // Exact, case-sensitive match on the whole token. It turns off the UDP probe and sets
        // portNumber to 9101, which sends StarLine status requests to the status port.
        // openConnection still connects to 9100 unless a port was specified.
        if (setting.equals("NotUseUdp")) {
            notUseUdp = true;
            portNumber = 9101;
            legacyModel = false;
        }
    }

    /**
     * Reads the zero-terminated model name at NAME_OFFSET, up to MAX_NAME_LENGTH bytes, and
     * returns true only when it equals one of two fixed names.
     */
    private boolean isSupportedModel(byte[] data) {
        int len;
        for (len = 0; (len < MAX_NAME_LENGTH) && (data[len + NAME_OFFSET] != 0); len++) {
        }
        String modelName = new String(data, NAME_OFFSET, len);

        if (modelName.equals("") || modelName.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Can be negative. A 5000 ms budget with 5200 ms elapsed gives -200, which callers treat as
     * exhausted.
     */
    private int remainingTimeout(int totalTimeout, long startTime) {
        return totalTimeout - (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Interruption is swallowed. The sleep simply ends early and the interrupt status is not
     * restored.
     */
    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Opens the main socket. It first decides the connect budget and whether the printer is
     * present, then retries connecting within that budget. Without a power-on wait it makes six
     * attempts. With one, it retries every RETRY_INTERVAL_MILLIS until the budget ends. ESC/POS
     * connections then get a short command.
     */
    protected synchronized void openConnection() throws StarIOPortException {
        long start = System.currentTimeMillis();
        int portOpenTimeout = timeoutMillis;

        // -1 means the settings carry no power-on timeout. A power-on timeout only applies when no
        // port number was given, and otherwise the port timeout is the budget.
        int connectTimeoutMillis = NetworkInterfaces.parsePowerOnTimeout(portSettings, portOpenTimeout);

        if (connectTimeoutMillis != -1 && portNumberSpecified == false) {
            waitForPowerOn = true;
        } else {
            waitForPowerOn = false;
            connectTimeoutMillis = portOpenTimeout;
        }

        String portName = this.portName.substring(4);

        boolean deviceFound;

        // The probe runs only while portNumber is still 0. A port in 9100 to 9109, whether parsed
        // or set by an earlier probe, skips it, and any other value is rejected. NotUseUdp skips
        // the whole check.
        if (notUseUdp == false) {
            if (portNumber == 0) {
                deviceFound = probeUdpDevice(portName, connectTimeoutMillis);
            } else if (portNumber >= 9100 && portNumber <= 9109) {
                deviceFound = true;
            } else {
                throw new StarIOPortException("Not supported port number");
            }
        } else {
            deviceFound = true;
        }

        // The connect target is the specified port, or 9100 otherwise, even when the probe chose
        // 9101. That value then only routes status reads to the separate status socket.
        int portNumber = portNumberSpecified ? this.portNumber : 9100;

        if (!deviceFound) {
            throw new StarIOPortException("Printer is power off.");
        }

        boolean isConnectException = false;

        // Trace without a power-on wait: failures at retryCount 5, 4, 3, 2 and 1 just decrement,
        // and the sixth failure, at 0, throws. With a power-on wait the count goes negative and
        // every later failure sleeps up to a second before the next try.
        int retryCount = 5;

        while (true) {
            int spareMillis = remainingTimeout(connectTimeoutMillis, start);

            // Checked before each attempt, so running out of time reports busy, with -100 when the
            // last failure was a refusal.
            if (spareMillis <= 0) {
                throwPortBusy(isConnectException, portNumber);
            }

            try {
                InetSocketAddress socketAddress = new InetSocketAddress(portName, portNumber);

                socket = new Socket();
                // Reads time out after timeoutMillis, and the connect itself gets only the
                // remaining budget.
                socket.setSoTimeout(timeoutMillis);
                socket.setKeepAlive(keepAlive);
                socket.setTcpNoDelay(tcpNoDelay);
                socket.setReuseAddress(true);
                socket.connect(socketAddress, spareMillis);
                outputStream = new DataOutputStream(socket.getOutputStream());
                inputStream = new DataInputStream(socket.getInputStream());
                break;
            } catch (UnknownHostException e) {
                throw new StarIOPortException("Cannot connect to printer");
            } catch (IOException e) {
                isConnectException = e instanceof ConnectException;

                if ((!waitForPowerOn) && (retryCount == 0)) {
                    // With a fixed port the underlying I/O message is passed on, and otherwise the
                    // busy message and code from throwPortBusy are used.
                    if (portNumberSpecified) {
                        throw new StarIOPortException(e.getMessage());
                    } else {
                        throwPortBusy(isConnectException, portNumber);
                    }
                }

                if (waitForPowerOn && retryCount <= 0) {
                    int sleepTime = Math.min(RETRY_INTERVAL_MILLIS, remainingTimeout(connectTimeoutMillis, start));

                    if (sleepTime <= 0) {
                        throwPortBusy(isConnectException, portNumber);
                    }

                    sleepMillis(sleepTime);
                }

                retryCount--;
            }
        }

        try {
            // ESC/POS connections get a three-byte command right after connecting. A failure here
            // is reported as busy without an error code.
            if (ESCPOS_NAME.equals(_emulation) == true) {
                byte[] buffer = new byte[] {
                    0x1d, 0x61, (byte) 0xFF};
                outputStream.write(buffer);
            }
        } catch (IOException e) {
            throw new StarIOPortException("TCP Port " + Integer.toString(portNumber) + " is busy.");
        }
    }

    @Override
    public synchronized String getPortName() {
        return portName;
    }

    @Override
    public synchronized String getPortSettings() {
        return portSettings;
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    @Override
    public void setHoldPrintTimeoutMillis(int timeoutMillis) {
        holdPrintTimeoutMillis = timeoutMillis;
    }

    /**
     * Fails when the cached or fresh status is offline. Model and version then come from fixed
     * values for legacy or fixed-port connections, from the UDP probe for one model case, or from
     * a live device query otherwise.
     */
    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        if (retreiveStatus().offline) {
            throw new StarIOPortException("printer is offline.");
        }

        Map<String, String> result = new HashMap<String, String>();

        if (legacyModel) {
            _modelName = "";
            _firmwareVersion = "";
        } else if (udpName.equals("")) {
            _modelName = udpName;
            _firmwareVersion = udpFirmwareVersion;
        } else if (portNumberSpecified) {
            _modelName = "";
            _firmwareVersion = "";
        } else {
            queryModelAndVersion();
        }

        result.put("ModelName", _modelName);
        result.put("FirmwareVersion", _firmwareVersion);

        return result;
    }

    /**
     * Reconnects if the socket reports not connected, then writes at most 1024 bytes per call to
     * the stream. For example 2500 bytes go out as 1024, 1024 and 452, and 1024 or fewer go out in
     * one write. Any I/O error becomes "Failed to write".
     */
    @Override
    public synchronized void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {
        try {
            if (socket.isConnected() == false) {
                openConnection();
            }

            int limit = 1024;
            int written = 0;
            if (limit < size) {
                int startOffset = offset;
                int currentSize = limit;

                while (written < size) {
                    outputStream.write(writeBuffer, offset, currentSize);

                    written += currentSize;

                    if (size - written >= limit) {
                        currentSize = limit;
                    } else {
                        currentSize = size - written;
                    }

                    offset = startOffset + written;
                }
            } else {
                outputStream.write(writeBuffer, offset, size);
            }
        } catch (IOException e) {
            throw new StarIOPortException("Failed to write");
        }
    }

    /**
     * Returns pending buffered bytes first, at most size of them, without touching the stream.
     * Otherwise it reads one 7-byte chunk at a time, sending status headers to readStatusPacket
     * and other data to bufferResponse, and loops to hand out what was buffered. When nothing is
     * waiting and no split packet is in progress it returns 0 at once.
     */
    @Override
    public synchronized int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException {
        int totalRead = 0;

        try {
            if (socket.isConnected() == false) {
                openConnection();
            }

            while (size > 0) {
                // Copies min(size, bufferedLength). With 57 pending bytes, size 10 returns 10 and
                // leaves 47, and size 100 returns 57 and clears the buffer. Either way the call
                // returns after this copy.
                if (bufferedLength > 0) {
                    if (bufferedLength >= size) {
                        totalRead += size;
                    } else {
                        size = bufferedLength;
                        totalRead += size;
                    }

                    for (int i = 0; i < size; i++) {
                        readBuffer[offset + i] = buffer[readOffset + i];
                    }
                    readOffset += size;
                    bufferedLength -= size;

                    if (bufferedLength == 0) {
                        clearBuffer();
                    }

                    return totalRead;
                }

                long startTime = System.currentTimeMillis();
                do {
                    byte[] readBuf = new byte[BUFFER_SIZE];

                    if (inputStream.available() == 0) {
                        // While a split packet is expected, the loop spins until data arrives or
                        // timeoutMillis passes, which fails as a read error. Otherwise an empty
                        // stream ends the call.
                        if (lengthKnown) {
                            if (timeoutMillis < System.currentTimeMillis() - startTime) {
                                throw new IOException(
                                        "There was no response of the device within the timeout period.");
                            }
                        } else {
                            return totalRead;
                        }
                    } else {
                        // Asks for STATUS_HEADER_LENGTH bytes, and a shorter read is treated as
                        // ordinary data by bufferResponse.
                        int readLength = inputStream.read(readBuf, 0, STATUS_HEADER_LENGTH);

                        if (isStatusHeader(readBuf, readLength) == true) {
                            try {
                                // A status packet with no data chunk leaves nothing pending, so
                                // the outer loop reads the stream again.
                                readStatusPacket(readBuf);
                            } catch (NoReturnException e) {
                                // A missing or short status extension discards any partial packet,
                                // and the call returns with nothing read instead of failing.
                                clearBuffer();

                                return totalRead;
                            }
                        } else {
                            bufferResponse(readBuf, readLength);
                        }
                    }
                } while (remainingBytes >= 1);
            }
        } catch (IOException e) {
            // Pending data is dropped on failure so a later read does not return part of a broken
            // packet.
            clearBuffer();

            throw new StarIOPortException("Failed to read");
        }

        return totalRead;
    }

    @Override
    public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException {
        // Non-silent fetch, so a 4-byte StarLine status-port reply throws after marking the cached
        // status online.
        return fetchStatus(false);
    }

    /**
     * Closes in order: flush, half-close output, drain input until end of stream or the 2-second
     * read timeout, half-close input, then close the streams and socket. Errors are ignored at
     * each step so the final close always runs.
     */
    @Override
    protected synchronized void closePort() throws StarIOPortException {
        clearBuffer();

        try {
            socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
            outputStream.flush();

            try {
                // Shutting down output sends end of stream to the peer, and the drain below waits
                // for the peer to close its side.
                socket.shutdownOutput();
            } catch (IOException e2) {
            }

            // Drain what the printer still sends
            byte[] drainBuffer = new byte[BUFFER_SIZE];
            // Ends when read returns -1, or through a SocketTimeoutException caught by the outer
            // handler once two seconds pass with no data.
            while (inputStream.read(drainBuffer, 0, drainBuffer.length) >= 0) {
            }

            try {
                socket.shutdownInput();
            } catch (IOException e4) {}
        } catch (IOException e1) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }

            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Fails unless the printer is online and, for StarLine, supports checked blocks, and may
     * refresh the end timeout from the firmware. It sends the begin sequences, then waits for the
     * printer to be ready. For StarLine that means etbCounter 1 with no paper present, and for
     * ESC/POS a print-end counter of 0.
     */
    @Override
    public synchronized StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        try {
            StarPrinterStatus status = retreiveStatus();

            if (status.offline) {
                throw new StarIOPortException("Printer is offline");
            }

            if (STAR_LINE.equals(_emulation) && (status.etbAvailable == false)) {
                throw new StarIOPortException("Checked block is not available for this printer");
            }

            try {
                // May update endCheckedBlockTimeoutMillis for newer firmware before any block data
                // is sent.
                checkFirmwareVersion();
            } catch (StarIOPortException e) {
                throw new StarIOPortException(e.getMessage());
            }

            byte[] data = null;

            // The first command sequence differs by emulation. StarLine sends a longer sequence
            // that includes the ESC/POS one.
            if (STAR_LINE.equals(_emulation)) {
                data = new byte[] {
                    0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
            } else {
                data = new byte[] {
                    0x1b, 0x1d, 0x03, 0x04, 0x0, 0x0};
            }

            writePort(data, 0, data.length);

            data = null;
            if (STAR_LINE.equals(_emulation)) {
                if (status.etbAvailable) {
                    data = new byte[] {
                        0x1b, 0x1e, 0x45, 0x00};
                } else {
                    throw new StarIOPortException("Checked block is not available for this printer");
                }
            } else if (ESCPOS_NAME.equals(_emulation)) {
                data = new byte[] {
                    0x1b, 0x1d, 0x03, 0x02, 0x0, 0x0};
            }

            writePort(data, 0, data.length);

            // Waits at least 10 seconds. With timeoutMillis 20000 the limit is 20000 ms.
            int timeout = timeoutMillis > 10000 ? timeoutMillis : 10000;
            long start = System.currentTimeMillis();
            if (STAR_LINE.equals(_emulation)) {
                writePort(new byte[] {
                }, 0, 1);

                while (true) {
                    status = fetchStatus(false);

                    if (status.offline) {
                        throw new StarIOPortException("Printer is offline");
                    }

                    // Ready means the counter reads 1 and the paper has been taken away. Statuses
                    // are polled every 200 ms.
                    if (status.etbCounter == 1 && !status.paperPresent) {
                        break;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }

                    long now = System.currentTimeMillis();

                    // While paper is present only holdPrintTimeoutMillis limits the wait, and the
                    // failure carries error code -3. Once it is gone the general timeout applies,
                    // both measured from the same start.
                    if (status.paperPresent) {
                        if (now - start > holdPrintTimeoutMillis) {
                            throw new StarIOPortException(
                                    "Paper was not removed.",
                                    -3);
                        }
                    } else if (now - start > timeout) {
                        throw new TimeoutException(
                                "There was no response of the printer within the timeout period.");
                    }
                }
            } else {
                byte[] responsebuffer = new byte[10];
                byte[] escposcommand = new byte[] {
                    0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
                writePort(escposcommand, 0, escposcommand.length);

                while (true) {
                    // readPort may return fewer than 8 bytes or 0 while the reply is still on its
                    // way, and such reads are not judged.
                    int curLength = readPort(responsebuffer, 0, responsebuffer.length);

                    if (curLength >= 8 && NetworkInterfaces.getPrintEndCounter(responsebuffer) == 0) {
                        break;
                    }

                    // A complete reply with another counter value triggers a new query, and the
                    // status check below keeps an offline printer from looping until the timeout.
                    if (curLength >= 8) {
                        writePort(escposcommand, 0, escposcommand.length);
                    }

                    status = fetchStatus(false);

                    if (status.offline) {
                        throw new StarIOPortException("Printer is offline");
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    if ((System.currentTimeMillis() - start) > timeout) {
                        throw new TimeoutException(
                                "There was no response of the printer within the timeout period.");
                    }
                }
            }

            writePort(new byte[] {
            }, 0, 6);

            // Returns the last status read while waiting.
            return status;
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {

        try {
            byte[] data = null;

            if (STAR_LINE.equals(_emulation)) {
                data = new byte[] {0x17};
            } else if (ESCPOS_NAME.equals(_emulation)) {
                data = new byte[] {
                    0x1b, 0x1d, 0x03, 0x01, 0x0, 0x0};
            }

            writePort(data, 0, data.length);

            writePort(new byte[] {
            }, 0, 6);

            // With endCheckedBlockTimeoutMillis at 30000 the wait is 30000 ms, and at 3000 it is
            // raised to 10000 ms.
            int timeout = endCheckedBlockTimeoutMillis > 10000 ? endCheckedBlockTimeoutMillis : 10000;
            long start = System.currentTimeMillis();

            // Gives a status to return on the ESC/POS path before any poll has run. On the
            // StarLine path the loop replaces it at once.
            StarPrinterStatus status = fetchStatus(false);

            if (STAR_LINE.equals(_emulation)) {
                while (true) {
                    status = fetchStatus(false);

                    if (status.offline) {
                        // Unlike beginCheckedBlock, going offline here ends the wait quietly and
                        // hands the status back to the caller.
                        return status;
                    }

                    if (status.etbCounter == 2) {
                        break;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }

                    if ((System.currentTimeMillis() - start) > timeout) {
                        throw new TimeoutException(
                                "There was no response of the printer within the timeout period.");
                    }
                }
            } else {
                byte[] responsebuffer = new byte[10];
                byte[] escposcommand = new byte[] {
                    0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00
                };
                writePort(escposcommand, 0, escposcommand.length);

                while (true) {
                    // Same polling pattern as beginCheckedBlock, but waiting for a counter of 1. A
                    // new query is sent after each complete non-matching reply.
                    int curLength = readPort(responsebuffer, 0, responsebuffer.length);

                    if (curLength >= 8 && NetworkInterfaces.getPrintEndCounter(responsebuffer) == 1) {
                        break;
                    }

                    if (curLength >= 8) {
                        writePort(escposcommand, 0, escposcommand.length);
                    }

                    status = fetchStatus(false);

                    if (status.offline) {
                        return status;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    if ((System.currentTimeMillis() - start) > timeout) {
                        throw new TimeoutException(
                                "There was no response of the printer within the timeout period.");
                    }
                }
            }

            return status;
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        if (retreiveStatus().offline) {
            throw new StarIOPortException("printer is offline.");
        }

        if (portNumberSpecified) {
            throw new StarIOPortException("This model is not supported this method.");
        }

        if (!udpName.startsWith("")) {
            throw new StarIOPortException("This model is not supported this method.");
        }

        byte[] command;
        byte[] dipSwitch2;
        byte[] tail;

        if (udpFirmwareVersion.equals("1.0")) {
            command = new byte[] {
                0x1b, 0x3f, 0x21, 0x31
            };

            dipSwitch2 = new byte[] {
                0x1b, 0x3f, 0x21, 0x32
            };

            tail = new byte[] {
                0x0a, 0x00
            };
        } else {
            command = new byte[] {
                0x1b, 0x23, 0x2c, 0x31
            };

            dipSwitch2 = new byte[] {
                0x1b, 0x23, 0x2c, 0x32
            };

            tail = new byte[] {
                0x0a, 0x00
            };
        }

        // The two queries run in order on the same connection, so the first reply has to be
        // consumed before the second command is sent.
        byte[] dipSwitch1Condition = sendDipSwitchQuery(command, tail);
        byte[] dipSwitch2Condition = sendDipSwitchQuery(dipSwitch2, tail);

        return NetworkInterfaces.parseDipSwitches(dipSwitch1Condition, dipSwitch2Condition);
    }

    /**
     * Watchdog for internalWritePort. It checks once per RETRY_INTERVAL_MILLIS and closes
     * outputStream when more than timeoutMillis has passed since the last chunk began, then stops.
     * It also stops once writing turns false.
     */
    private class WriteWatchdog extends Thread {
        int timeoutMillis;

        WriteWatchdog(int timeout) {
            this.timeoutMillis = timeout;
        }

        @Override
        public void run() {
            // Starts the idle clock when the thread begins, so the first check measures from here
            // even before the writer records its first chunk.
            lastWriteTime = System.currentTimeMillis();

            while (writing) {
                try {
                    Thread.sleep(RETRY_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                }

                // Holds the lock the writer uses for lastWriteTime, so the stall check and the
                // close use a consistent timestamp. A failed close leaves the loop running for the
                // next check.
                synchronized (lock) {
                    if ((timeoutMillis < System.currentTimeMillis() - lastWriteTime)
                     && (outputStream != null)) {
                        try {
                            outputStream.close();
                            return;
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

}
