/*
 * Talks to a networked device over a TCP connection to port 9100 on a host taken from the port
 * name, and uses UDP exchanges on that same port number both to gate the connection and to fetch
 * status. openConnection binds the TCP socket first and sends its local port in a UDP request. It
 * connects only after a reply names one of this machine's addresses, and it records the host that
 * retreiveStatus later queries. retreiveStatus polls over UDP until a reply with the expected
 * header arrives or its deadline passes, and both checked-block methods call it on each pass so
 * they abort when the device reports offline. beginCheckedBlock may replace the inherited end
 * timeout that endCheckedBlock then waits with.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

class StatusAwareTcpPort
  extends TCPPort
{
  /**
   * Capacity of every UDP receive buffer and TCP read buffer here, including the bytes
   * beginCheckedBlock accumulates while waiting for its reply.
   */
  private static final int RECEIVE_BUFFER_SIZE = 512;
  /** The model name this port reports; StarIOPort.getPort opens this class when the settings name it. */
  static final String DRAWER_MODEL_NAME = "DK-AirCash-W";
  /**
   * Set by openConnection and resolved again by each retreiveStatus call, so it stays null until a
   * connection has been opened.
   */
  private String host;
  
  StatusAwareTcpPort(String name, String settings, int timeout)
    throws StarIOPortException
  {
    super(name, settings, timeout);
  }
  
  /**
   * Copies only bytes already buffered on the TCP stream into readBuffer, so it never blocks
   * waiting for more; it returns 0 when the range does not fit the buffer, when reconnecting
   * fails, or on any read error.
   */
  private synchronized int readAvailable(byte[] readBuffer, int offset, int size)
  {
    if (readBuffer.length < offset + size) {
      return 0;
    }
    if (!this.socket.isConnected()) {
      try
      {
        openConnection();
      }
      catch (StarIOPortException e)
      {
        return 0;
      }
    }
    int totalRead = 0;
    while (totalRead < size)
    {
      try
      {
        int available = this.inputStream.available();
        if (available == 0) {
          break;
        }
        totalRead += this.inputStream.read(readBuffer, totalRead, size - totalRead);
      }
      catch (IOException e)
      {
        // Bytes already copied before the error are not reported; the caller sees 0.
        return 0;
      }
    }
    return totalRead;
  }
  
  /**
   * Sends a UDP status request and scans each reply for the 7-byte reply header, retrying with
   * random pauses until the deadline of now plus timeoutMillis passes.
   */
  @Override
  public synchronized StarPrinterStatus retreiveStatus()
    throws StarIOPortException
  {
    StarPrinterStatus status = new StarPrinterStatus();
    if (!this.socket.isConnected()) {
      openConnection();
    }
    byte[] receiveBuffer = new byte[RECEIVE_BUFFER_SIZE];
    byte[] request = { 0, 0, 48, 0, 35, -116, 0, 5, 48, 0, 0, 0, 0 };
    byte[] replyHeader = { 0, 0, 49, 0, 35, -116, 0 };
    byte[] header = new byte[7];
    long deadline = System.currentTimeMillis() + this.timeoutMillis;
    InetAddress ipAddress;
    try
    {
      ipAddress = InetAddress.getByName(this.host);
    }
    catch (UnknownHostException e)
    {
      throw new StarIOPortException(e.getMessage());
    }
    DatagramPacket requestPacket = new DatagramPacket(request, request.length, ipAddress, 9100);
    for (;;)
    {
      DatagramSocket socket = null;
      try
      {
        // Binds local UDP port 9100 on each attempt; if that port is already taken, construction
        // fails and surfaces as StarIOPortException.
        socket = new DatagramSocket(9100);
        // Each receive waits at most 100 ms; a timeout falls through to the random pause and
        // another attempt.
        socket.setSoTimeout(100);
        socket.send(requestPacket);
      }
      catch (IOException e)
      {
        if (socket != null) {
          socket.close();
        }
        throw new StarIOPortException(e.getMessage());
      }
      DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, RECEIVE_BUFFER_SIZE);
      try
      {
        socket.receive(receivePacket);
        receiveBuffer = receivePacket.getData();
        int offset = 0;
        // The scan length comes from the buffer's full 512 bytes, so offsets 0 to 489 are tried.
        int remaining = receiveBuffer.length;
        // A match needs 23 bytes from offset, because the status is copied from offset + 14 for 9
        // bytes.
        while (remaining >= 23)
        {
          System.arraycopy(receiveBuffer, offset, header, 0, 7);
          if (Arrays.equals(header, replyHeader))
          {
            System.arraycopy(receiveBuffer, offset + 14, status.raw, 0, 9);
            status.rawLength = 9;
            NetworkInterfaces.parseStarLineStatus(status);
            // The caller and lastStatus both get the clone rather than the working object.
            StarPrinterStatus result = status.clone();
            lastStatus = result;
            return result;
          }
          offset++;
          remaining--;
        }
      }
      catch (SocketTimeoutException e)
      {
        // no reply yet; retry after a random delay
      }
      catch (IOException e)
      {
        throw new StarIOPortException(e.getMessage());
      }
      finally
      {
        socket.close();
      }
      Random random = new Random();
      try
      {
        // Pause of 300 to 599 ms between attempts.
        Thread.sleep(300 + random.nextInt(300));
      }
      catch (InterruptedException e) {}
      // Checked only after a pause, so at least one request is always sent; with timeoutMillis
      // 1000, each failed attempt takes about 400 to 700 ms, so two or three attempts are made.
      if (deadline <= System.currentTimeMillis()) {
        throw new StarIOPortException("Couldn't get printer status because device is busy.");
      }
    }
  }
  
  /**
   * Refuses an offline device, then sends a query and waits for its reply, which may set the end
   * timeout. It then sends the begin command and re-queries until the print end counter reads
   * zero.
   */
  @Override
  public synchronized StarPrinterStatus beginCheckedBlock()
    throws StarIOPortException
  {
    StarPrinterStatus status = retreiveStatus();
    if (status.offline) {
      throw new StarIOPortException("Failed because printer is offline.");
    }
    // The reply looked for below repeats the last four and last two bytes of this query, with one
    // value byte between them.
    byte[] query = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 27, 35, 44, 49, 10, 0 };
    try
    {
      writePort(query, 0, query.length);
    }
    catch (StarIOPortException e)
    {
      throw new StarIOPortException(e.getMessage());
    }
    // Waits are never shorter than 10000 ms: timeoutMillis 3000 gives 10000, while 15000 stays
    // 15000.
    int timeout = this.timeoutMillis > 10000 ? this.timeoutMillis : 10000;
    long start = System.currentTimeMillis();
    byte[] response = new byte[RECEIVE_BUFFER_SIZE];
    int totalRead = 0;
    int index = 0;
    int remaining = 0;
    boolean found = false;
    for (;;)
    {
      try
      {
        // Only buffered bytes are read, so the loop never blocks, and new bytes are appended after
        // totalRead.
        if (this.inputStream.available() > 0)
        {
          int readLength = this.inputStream.read(response, totalRead, response.length - totalRead);
          totalRead += readLength;
          remaining += readLength;
        }
        // Slides over the received bytes looking for a 7-byte reply. Byte index+4 is not matched
        // because it is read as a value after the loop.
        while (remaining >= 7)
        {
          if ((response[index] == 27) && (response[index + 1] == 35) && (response[index + 2] == 44) && (response[index + 3] == 49) && (response[index + 5] == 10) && (response[index + 6] == 0))
          {
            found = true;
            break;
          }
          index++;
          remaining--;
        }
        if (found) {
          break;
        }
        // The timeout is checked after the scan, so a reply that is already buffered still counts.
        if (System.currentTimeMillis() - start > timeout) {
          throw new TimeoutException("There was no response of the device within the timeout period.");
        }
      }
      catch (IOException e)
      {
        throw new StarIOPortException(e.getMessage());
      }
      catch (TimeoutException e)
      {
        throw new StarIOPortException(e.getMessage());
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e) {}
    }
    // The value byte of the reply is converted by calculateTimeout, and a result of zero leaves
    // the inherited end timeout unchanged.
    int endTimeout = NetworkInterfaces.calculateTimeout(new byte[] { response[index + 4] }, this.timeoutMillis);
    if (endTimeout != 0) {
      this.endCheckedBlockTimeoutMillis = endTimeout;
    }
    // Ends with the same six bytes that counterQuery resends below.
    byte[] beginCommand = { 27, 42, 114, 66, 27, 29, 3, 4, 0, 0, 27, 29, 3, 2, 0, 0, 27, 29, 3, 0, 0, 0 };
    writePort(beginCommand, 0, beginCommand.length);
    byte[] readBuffer = new byte[RECEIVE_BUFFER_SIZE];
    byte[] counterQuery = { 27, 29, 3, 0, 0, 0 };
    long counterStart = System.currentTimeMillis();
    for (;;)
    {
      // A single read must deliver at least 8 bytes; a shorter read is discarded, because the next
      // pass reads afresh into the start of readBuffer.
      if (readAvailable(readBuffer, 0, readBuffer.length) >= 8)
      {
        // A counter of zero sends the finish command and returns the status from the most recent
        // poll.
        if (NetworkInterfaces.getPrintEndCounter(readBuffer) == 0)
        {
          byte[] finishCommand = { 27, 29, 3, 3, 0, 0 };
          writePort(finishCommand, 0, finishCommand.length);
          return status;
        }
        writePort(counterQuery, 0, counterQuery.length);
      }
      // Status is polled over UDP on each pass, so an offline device aborts the wait.
      status = retreiveStatus();
      if (status.offline) {
        throw new StarIOPortException("Failed because printer is offline before Print End counter is zero.");
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      // Measured from counterStart, so this wait is separate from the earlier reply wait and can
      // add up to the same length again.
      if (System.currentTimeMillis() - counterStart > timeout) {
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
      }
    }
  }
  
  /**
   * Sends the end command and then watches the TCP stream for the counter reply, skipping status
   * blocks, until the reply's value byte is 1. It polls status every pass and gives up after the
   * end timeout.
   */
  @Override
  public StarPrinterStatus endCheckedBlock()
    throws StarIOPortException
  {
    byte[] endCommand = { 27, 29, 3, 1, 0, 0, 27, 29, 3, 4, 0, 0, 27, 29, 3, 0, 0, 0 };
    writePort(endCommand, 0, endCommand.length);
    byte[] readBuffer = new byte[RECEIVE_BUFFER_SIZE];
    byte[] counterQuery = { 27, 29, 3, 0, 0, 0 };
    // Same 10000 ms floor as beginCheckedBlock, applied to the end timeout that beginCheckedBlock
    // may have set.
    int timeout = this.endCheckedBlockTimeoutMillis > 10000 ? this.endCheckedBlockTimeoutMillis : 10000;
    long start = System.currentTimeMillis();
    StarPrinterStatus status;
    for (;;)
    {
      status = retreiveStatus();
      if (status.offline) {
        throw new StarIOPortException("Failed because printer is offline before Print End counter is updated.");
      }
      int index = 0;
      // Each pass reads into the start of readBuffer, so only bytes that arrived since the
      // previous pass are scanned.
      int remaining = readAvailable(readBuffer, 0, readBuffer.length);
      while (remaining >= 8)
      {
        // A status block is recognized when, under mask 0x91, its first byte leaves 1, its second
        // leaves 128 and the next five leave 0; the whole block is then skipped.
        if (((readBuffer[index] & 0x91) == 1) && ((readBuffer[index + 1] & 0x91) == 128) && ((readBuffer[index + 2] & 0x91) == 0) && ((readBuffer[index + 3] & 0x91) == 0) && ((readBuffer[index + 4] & 0x91) == 0) && ((readBuffer[index + 5] & 0x91) == 0) && ((readBuffer[index + 6] & 0x91) == 0))
        {
          // skip a status block whose length is encoded in its first byte
          int lengthHigh = (readBuffer[index] & 0x20) >> 2;
          // For a first byte of 0x2F, lengthHigh is 8 and lengthLow is 7, so 15 bytes are skipped.
          int lengthLow = (readBuffer[index] & 0xE) >> 1;
          index += (lengthHigh + lengthLow);
          remaining -= (lengthHigh + lengthLow);
        }
        else
        {
          // The counter reply is 8 bytes long, and only byte 6 may vary; any other byte is passed
          // over one position at a time.
          if ((readBuffer[index] != 27) || (readBuffer[index + 1] != 29) || (readBuffer[index + 2] != 3) || (readBuffer[index + 3] != 0) || (readBuffer[index + 4] != 0) || (readBuffer[index + 5] != 0) || (readBuffer[index + 7] != 0))
          {
            index++;
            remaining--;
            continue;
          }
          if (readBuffer[index + 6] == 1) {
            return status;
          }
          // Any other counter value sends the query again and drops the rest of this read by
          // leaving the scan.
          writePort(counterQuery, 0, counterQuery.length);
          break;
        }
      }
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      if (System.currentTimeMillis() - start > timeout) {
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
      }
    }
  }
  
  /**
   * Binds a TCP socket to a local port and announces that port over UDP. It connects only after a
   * UDP reply carries one of this machine's interface addresses, retrying until the deadline.
   */
  @Override
  protected synchronized void openConnection()
    throws StarIOPortException
  {
    try
    {
      // Drops the first four characters of the port name; a shorter name raises
      // IndexOutOfBoundsException, which is rethrown as StarIOPortException.
      this.host = this.portName.substring(4);
    }
    catch (IndexOutOfBoundsException e)
    {
      throw new StarIOPortException(e.getMessage());
    }
    InetSocketAddress address;
    try
    {
      address = new InetSocketAddress(this.host, 9100);
      this.socket = new Socket();
      this.socket.setSoTimeout(this.timeoutMillis);
      this.socket.setKeepAlive(this.keepAlive);
      this.socket.setTcpNoDelay(this.tcpNoDelay);
      this.socket.setReuseAddress(true);
      // Binding to an ephemeral port before connecting makes the local port number known, so it
      // can be written into the request below.
      this.socket.bind(null);
    }
    catch (IOException e)
    {
      throw new StarIOPortException(e.getMessage());
    }
    byte[] receiveBuffer = new byte[RECEIVE_BUFFER_SIZE];
    byte[] request = { 0, 0, 48, 0, 35, -116, 0, 5, 49, 0, 0, 0, 10 };
    // local TCP port, high byte first
    request[9] = (byte) (this.socket.getLocalPort() / 256);
    // For local port 50000, the two bytes are 195 and 80, because 195 * 256 + 80 = 50000.
    request[10] = (byte) (this.socket.getLocalPort() % 256);
    boolean matched = false;
    long deadline = System.currentTimeMillis() + this.timeoutMillis;
    InetAddress ipAddress;
    try
    {
      ipAddress = InetAddress.getByName(this.host);
    }
    catch (UnknownHostException e)
    {
      throw new StarIOPortException(e.getMessage());
    }
    DatagramPacket requestPacket = new DatagramPacket(request, request.length, ipAddress, 9100);
    for (;;)
    {
      DatagramSocket socket = null;
      try
      {
        socket = new DatagramSocket(9100);
        socket.setSoTimeout(100);
        socket.send(requestPacket);
      }
      catch (IOException e)
      {
        if (socket != null) {
          socket.close();
        }
        throw new StarIOPortException(e.getMessage());
      }
      DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, RECEIVE_BUFFER_SIZE);
      try
      {
        socket.receive(receivePacket);
        receiveBuffer = receivePacket.getData();
        if (receiveBuffer.length >= 23)
        {
          // proceed only if the address in the reply belongs to one of the local interfaces
          byte[] replyAddress = new byte[4];
          // Bytes 8 to 11 of the reply are compared with each local address; because the
          // comparison covers four bytes, only 4-byte addresses can match.
          replyAddress[0] = receiveBuffer[8];
          replyAddress[1] = receiveBuffer[9];
          replyAddress[2] = receiveBuffer[10];
          replyAddress[3] = receiveBuffer[11];
          Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
          while (interfaces.hasMoreElements())
          {
            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
            while (addresses.hasMoreElements()) {
              if (Arrays.equals(replyAddress, addresses.nextElement().getAddress()))
              {
                matched = true;
                break;
              }
            }
            if (matched) {
              break;
            }
          }
        }
      }
      catch (SocketTimeoutException e)
      {
        // no reply yet; retry after a random delay
      }
      catch (IOException e)
      {
        throw new StarIOPortException(e.getMessage());
      }
      finally
      {
        socket.close();
      }
      // Without a match, it pauses 300 to 599 ms and retries while the deadline is still ahead.
      if (!matched)
      {
        Random random = new Random();
        try
        {
          Thread.sleep(300 + random.nextInt(300));
        }
        catch (InterruptedException e) {}
        if (deadline > System.currentTimeMillis()) {
          continue;
        }
      }
      // A match skips the pause and opens the TCP connection to port 9100 with timeoutMillis as
      // the connect timeout.
      if (matched)
      {
        try
        {
          this.socket.connect(address, this.timeoutMillis);
          this.outputStream = new DataOutputStream(this.socket.getOutputStream());
          this.inputStream = new DataInputStream(this.socket.getInputStream());
        }
        catch (UnknownHostException e)
        {
          throw new StarIOPortException("Cannot connect to printer.");
        }
        catch (IOException e)
        {
          // Any I/O failure during connect or stream setup is reported with this message.
          throw new StarIOPortException("Printer might be power off.");
        }
        // After a successful connect, the inherited udpName reports the drawer model name.
        this.udpName = DRAWER_MODEL_NAME;
        return;
      }
      // Reached only when the deadline has passed without a matching reply.
      throw new StarIOPortException("Device is busy.");
    }
  }
}
