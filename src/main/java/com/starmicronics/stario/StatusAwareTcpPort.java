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

/**
 * A TCP port on 9100 that also exchanges UDP datagrams with the device on port 9100, both to gate
 * the TCP connect and to poll status.
 */
class StatusAwareTcpPort
  extends TCPPort
{
  private static final int BUFFER_SIZE2 = 512;
  /** The model name this port reports; StarIOPort.getPort opens this class when the settings name it. */
  static final String DRAWER_MODEL_NAME = "DK-AirCash-W";
  /**
   * Set from portName by openConnection. retreiveStatus resolves it, and only reopens the
   * connection first when the socket is not connected.
   */
  private String host;
  
  StatusAwareTcpPort(String paramString1, String paramString2, int paramInt)
    throws StarIOPortException
  {
    super(paramString1, paramString2, paramInt);
  }
  
  private synchronized int readAvailable(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // The requested range must fit the array; otherwise nothing is read and 0 is returned.
    if (paramArrayOfByte.length < paramInt1 + paramInt2) {
      return 0;
    }
    if (!this.socket.isConnected()) {
      try
      {
        openConnection();
      }
      catch (StarIOPortException localStarIOPortException)
      {
        return 0;
      }
    }
    int i = 0;
    while (i < paramInt2)
    {
      try
      {
        int j = this.inputStream.available();
        // Stops as soon as nothing is buffered, so the result can be shorter than requested,
        // including 0.
        if (j == 0) {
          break;
        }
        i += this.inputStream.read(paramArrayOfByte, i, paramInt2 - i);
      }
      catch (IOException localIOException)
      {
        // An I/O error discards any bytes already read and reports 0.
        return 0;
      }
    }
    return i;
  }
  
  @Override
  public synchronized StarPrinterStatus retreiveStatus()
    throws StarIOPortException
  {
    StarPrinterStatus localStarPrinterStatus = new StarPrinterStatus();
    if (!this.socket.isConnected()) {
      openConnection();
    }
    byte[] arrayOfByte1 = new byte[512];
    byte[] arrayOfByte2 = { 0, 0, 48, 0, 35, -116, 0, 5, 48, 0, 0, 0, 0 };
    byte[] arrayOfByte3 = { 0, 0, 49, 0, 35, -116, 0 };
    byte[] arrayOfByte4 = new byte[7];
    // Deadline for the whole retry loop. It is checked only after a failed attempt and its delay,
    // so the total can overrun by one attempt.
    long l = System.currentTimeMillis() + this.timeoutMillis;
    InetAddress ipAddress;
    try
    {
      ipAddress = InetAddress.getByName(this.host);
    }
    catch (UnknownHostException e)
    {
      throw new StarIOPortException(e.getMessage());
    }
    DatagramPacket requestPacket = new DatagramPacket(arrayOfByte2, arrayOfByte2.length, ipAddress, 9100);
    for (;;)
    {
      DatagramSocket socket = null;
      try
      {
        // A fresh socket bound to local port 9100 on each attempt, closed in finally. If the port
        // is already held, the call fails at once.
        socket = new DatagramSocket(9100);
        // Each attempt waits 100 ms for a reply before the random delay.
        socket.setSoTimeout(100);
        socket.send(requestPacket);
      }
      catch (IOException localIOException2)
      {
        if (socket != null) {
          socket.close();
        }
        throw new StarIOPortException(localIOException2.getMessage());
      }
      DatagramPacket receivePacket = new DatagramPacket(arrayOfByte1, 512);
      try
      {
        socket.receive(receivePacket);
        arrayOfByte1 = receivePacket.getData();
        int i = 0;
        int j = arrayOfByte1.length;
        // A match needs 23 bytes from offset i, because the status is copied from i + 14 for 9
        // bytes.
        while (j >= 23)
        {
          System.arraycopy(arrayOfByte1, i, arrayOfByte4, 0, 7);
          if (Arrays.equals(arrayOfByte4, arrayOfByte3))
          {
            System.arraycopy(arrayOfByte1, i + 14, localStarPrinterStatus.raw, 0, 9);
            localStarPrinterStatus.rawLength = 9;
            NetworkInterfaces.parseStarLineStatus(localStarPrinterStatus);
            StarPrinterStatus result = (StarPrinterStatus)localStarPrinterStatus.clone();
            lastStatus = result;
            return result;
          }
          i++;
          j--;
        }
      }
      catch (SocketTimeoutException localSocketTimeoutException)
      {
        // no reply yet; retry after a random delay
      }
      catch (IOException localIOException)
      {
        throw new StarIOPortException(localIOException.getMessage());
      }
      finally
      {
        socket.close();
      }
      Random localRandom = new Random();
      try
      {
        // Waits 300 to 599 ms between attempts.
        Thread.sleep(300 + localRandom.nextInt(300));
      }
      catch (InterruptedException localInterruptedException) {}
      if (l <= System.currentTimeMillis()) {
        throw new StarIOPortException("Couldn't get printer status because device is busy.");
      }
    }
  }
  
  @Override
  public synchronized StarPrinterStatus beginCheckedBlock()
    throws StarIOPortException
  {
    StarPrinterStatus localStarPrinterStatus = retreiveStatus();
    // Fails before sending anything if the printer is already offline.
    if (localStarPrinterStatus.offline) {
      throw new StarIOPortException("Failed because printer is offline.");
    }
    byte[] arrayOfByte1 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 27, 35, 44, 49, 10, 0 };
    try
    {
      writePort(arrayOfByte1, 0, arrayOfByte1.length);
    }
    catch (StarIOPortException localStarIOPortException1)
    {
      throw new StarIOPortException(localStarIOPortException1.getMessage());
    }
    // Waits at least 10000 ms. For example, timeoutMillis 3000 gives 10000 and 15000 gives 15000.
    int i = this.timeoutMillis > 10000 ? this.timeoutMillis : 10000;
    long l = System.currentTimeMillis();
    byte[] arrayOfByte2 = new byte[512];
    int j = 0;
    int k = 0;
    int remaining = 0;
    boolean bool = false;
    for (;;)
    {
      try
      {
        if (this.inputStream.available() > 0)
        {
          int m = this.inputStream.read(arrayOfByte2, j, arrayOfByte2.length - j);
          j += m;
          remaining += m;
        }
        // Slides over the received bytes looking for a 7-byte reply. Byte k+4 is not matched
        // because it is read as a value after the loop.
        while (remaining >= 7)
        {
          if ((arrayOfByte2[k] == 27) && (arrayOfByte2[(k + 1)] == 35) && (arrayOfByte2[(k + 2)] == 44) && (arrayOfByte2[(k + 3)] == 49) && (arrayOfByte2[(k + 5)] == 10) && (arrayOfByte2[(k + 6)] == 0))
          {
            bool = true;
            break;
          }
          k++;
          remaining--;
        }
        if (bool) {
          break;
        }
        if (System.currentTimeMillis() - l > i) {
          throw new TimeoutException("There was no response of the device within the timeout period.");
        }
      }
      catch (IOException localIOException)
      {
        throw new StarIOPortException(localIOException.getMessage());
      }
      catch (TimeoutException localTimeoutException)
      {
        throw new StarIOPortException(localTimeoutException.getMessage());
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException localInterruptedException) {}
    }
    // A result of 0 leaves the previous endCheckedBlockTimeoutMillis in place.
    int n = NetworkInterfaces.calculateTimeout(new byte[] { arrayOfByte2[(k + 4)] }, this.timeoutMillis);
    if (n != 0) {
      this.endCheckedBlockTimeoutMillis = n;
    }
    byte[] arrayOfByte3 = { 27, 42, 114, 66, 27, 29, 3, 4, 0, 0, 27, 29, 3, 2, 0, 0, 27, 29, 3, 0, 0, 0 };
    writePort(arrayOfByte3, 0, arrayOfByte3.length);
    byte[] arrayOfByte4 = new byte[512];
    byte[] arrayOfByte5 = { 27, 29, 3, 0, 0, 0 };
    long l2 = System.currentTimeMillis();
    for (;;)
    {
      // Fewer than 8 bytes counts as no reply yet, and the loop only polls status.
      if (readAvailable(arrayOfByte4, 0, arrayOfByte4.length) >= 8)
      {
        // The returned status comes from the most recent retreiveStatus call in this method.
        if (NetworkInterfaces.getPrintEndCounter(arrayOfByte4) == 0)
        {
          byte[] arrayOfByte6 = { 27, 29, 3, 3, 0, 0 };
          writePort(arrayOfByte6, 0, arrayOfByte6.length);
          return localStarPrinterStatus;
        }
        // Asks for the counter again and checks on the next pass.
        writePort(arrayOfByte5, 0, arrayOfByte5.length);
      }
      // Every pass also polls over UDP, which can itself block for up to timeoutMillis.
      localStarPrinterStatus = retreiveStatus();
      if (localStarPrinterStatus.offline) {
        throw new StarIOPortException("Failed because printer is offline before Print End counter is zero.");
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException localInterruptedException2)
      {
        localInterruptedException2.printStackTrace();
      }
      if (System.currentTimeMillis() - l2 > i) {
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
      }
    }
  }
  
  /**
   * Not synchronized itself; each retreiveStatus and readAvailable call takes the lock separately.
   */
  @Override
  public StarPrinterStatus endCheckedBlock()
    throws StarIOPortException
  {
    byte[] arrayOfByte1 = { 27, 29, 3, 1, 0, 0, 27, 29, 3, 4, 0, 0, 27, 29, 3, 0, 0, 0 };
    writePort(arrayOfByte1, 0, arrayOfByte1.length);
    byte[] arrayOfByte2 = new byte[512];
    byte[] arrayOfByte3 = { 27, 29, 3, 0, 0, 0 };
    // Uses the timeout derived in beginCheckedBlock, with a floor of 10000 ms.
    int i = this.endCheckedBlockTimeoutMillis > 10000 ? this.endCheckedBlockTimeoutMillis : 10000;
    long l = System.currentTimeMillis();
    StarPrinterStatus localStarPrinterStatus;
    for (;;)
    {
      localStarPrinterStatus = retreiveStatus();
      if (localStarPrinterStatus.offline) {
        throw new StarIOPortException("Failed because printer is offline before Print End counter is updated.");
      }
      int j = 0;
      // Each pass refills the buffer from index 0, so bytes left from an earlier pass are not
      // carried over.
      int k = readAvailable(arrayOfByte2, 0, arrayOfByte2.length);
      while (k >= 8)
      {
        if (((arrayOfByte2[j] & 0x91) == 1) && ((arrayOfByte2[(j + 1)] & 0x91) == 128) && ((arrayOfByte2[(j + 2)] & 0x91) == 0) && ((arrayOfByte2[(j + 3)] & 0x91) == 0) && ((arrayOfByte2[(j + 4)] & 0x91) == 0) && ((arrayOfByte2[(j + 5)] & 0x91) == 0) && ((arrayOfByte2[(j + 6)] & 0x91) == 0))
        {
          // skip a status block whose length is encoded in its first byte
          int m = (arrayOfByte2[j] & 0x20) >> 2;
          // For a first byte of 0x2F, m is 8 and n is 7, so 15 bytes are skipped.
          int n = (arrayOfByte2[j] & 0xE) >> 1;
          j += (m + n);
          k -= (m + n);
        }
        else
        {
          // Anything that is neither a status block nor the 8-byte counter reply is skipped one
          // byte at a time.
          if ((arrayOfByte2[j] != 27) || (arrayOfByte2[(j + 1)] != 29) || (arrayOfByte2[(j + 2)] != 3) || (arrayOfByte2[(j + 3)] != 0) || (arrayOfByte2[(j + 4)] != 0) || (arrayOfByte2[(j + 5)] != 0) || (arrayOfByte2[(j + 7)] != 0))
          {
            j++;
            k--;
            continue;
          }
          // Byte 6 equal to 1 ends the block; any other value triggers a new request.
          if (arrayOfByte2[(j + 6)] == 1) {
            return localStarPrinterStatus;
          }
          writePort(arrayOfByte3, 0, arrayOfByte3.length);
          break;
        }
      }
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
      if (System.currentTimeMillis() - l > i) {
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
      }
    }
  }
  
  @Override
  protected synchronized void openConnection()
    throws StarIOPortException
  {
    try
    {
      // Everything after the first four characters of portName is taken as the host. A shorter
      // name fails here.
      this.host = this.portName.substring(4);
    }
    catch (IndexOutOfBoundsException localIndexOutOfBoundsException)
    {
      throw new StarIOPortException(localIndexOutOfBoundsException.getMessage());
    }
    InetSocketAddress localInetSocketAddress;
    try
    {
      localInetSocketAddress = new InetSocketAddress(this.host, 9100);
      this.socket = new Socket();
      this.socket.setSoTimeout(this.timeoutMillis);
      this.socket.setKeepAlive(this.keepAlive);
      this.socket.setTcpNoDelay(this.tcpNoDelay);
      // Binding before connecting fixes the local port, so it can be placed in the UDP request
      // below.
      this.socket.setReuseAddress(true);
      this.socket.bind(null);
    }
    catch (IOException localIOException1)
    {
      throw new StarIOPortException(localIOException1.getMessage());
    }
    byte[] arrayOfByte1 = new byte[512];
    byte[] arrayOfByte2 = { 0, 0, 48, 0, 35, -116, 0, 5, 49, 0, 0, 0, 10 };
    // local TCP port, high byte first
    arrayOfByte2[9] = ((byte)(this.socket.getLocalPort() / 256));
    // For local port 50000 this gives 195 and 80, since 195 * 256 + 80 = 50000.
    arrayOfByte2[10] = ((byte)(this.socket.getLocalPort() % 256));
    boolean bool = false;
    long l = System.currentTimeMillis() + this.timeoutMillis;
    InetAddress ipAddress;
    try
    {
      ipAddress = InetAddress.getByName(this.host);
    }
    catch (UnknownHostException e)
    {
      throw new StarIOPortException(e.getMessage());
    }
    DatagramPacket requestPacket = new DatagramPacket(arrayOfByte2, arrayOfByte2.length, ipAddress, 9100);
    for (;;)
    {
      DatagramSocket socket = null;
      try
      {
        socket = new DatagramSocket(9100);
        socket.setSoTimeout(100);
        socket.send(requestPacket);
      }
      catch (IOException localIOException3)
      {
        if (socket != null) {
          socket.close();
        }
        throw new StarIOPortException(localIOException3.getMessage());
      }
      DatagramPacket receivePacket = new DatagramPacket(arrayOfByte1, 512);
      try
      {
        socket.receive(receivePacket);
        arrayOfByte1 = receivePacket.getData();
        // Bytes 8 to 11 of the reply are compared as a 4-byte address. Longer local addresses such
        // as IPv6 never match.
        if (arrayOfByte1.length >= 23)
        {
          // proceed only if the address in the reply belongs to one of the local interfaces
          byte[] arrayOfByte3 = new byte[4];
          arrayOfByte3[0] = arrayOfByte1[8];
          arrayOfByte3[1] = arrayOfByte1[9];
          arrayOfByte3[2] = arrayOfByte1[10];
          arrayOfByte3[3] = arrayOfByte1[11];
          Enumeration enumeration = NetworkInterface.getNetworkInterfaces();
          while (enumeration.hasMoreElements())
          {
            Enumeration inetAddressEnum = ((NetworkInterface)enumeration.nextElement()).getInetAddresses();
            while (inetAddressEnum.hasMoreElements()) {
              if (Arrays.equals(arrayOfByte3, ((InetAddress)inetAddressEnum.nextElement()).getAddress()))
              {
                bool = true;
                break;
              }
            }
            if (bool) {
              break;
            }
          }
        }
      }
      catch (SocketTimeoutException localSocketTimeoutException)
      {
        // no reply yet; retry after a random delay
      }
      catch (IOException localIOException2)
      {
        throw new StarIOPortException(localIOException2.getMessage());
      }
      finally
      {
        socket.close();
      }
      // Without a match the loop retries until the deadline, then falls through to the busy error.
      if (!bool)
      {
        Random localRandom = new Random();
        try
        {
          Thread.sleep(300 + localRandom.nextInt(300));
        }
        catch (InterruptedException localInterruptedException) {}
        if (l > System.currentTimeMillis()) {
          continue;
        }
      }
      if (bool)
      {
        try
        {
          // The TCP connect is attempted only after a matching UDP reply. The streams are replaced
          // on every successful open.
          this.socket.connect(localInetSocketAddress, this.timeoutMillis);
          this.outputStream = new DataOutputStream(this.socket.getOutputStream());
          this.inputStream = new DataInputStream(this.socket.getInputStream());
        }
        catch (UnknownHostException localUnknownHostException)
        {
          throw new StarIOPortException("Cannot connect to printer.");
        }
        catch (IOException localIOException4)
        {
          throw new StarIOPortException("Printer might be power off.");
        }
        // Set only after the connection and streams are in place.
        this.udpName = DRAWER_MODEL_NAME;
        return;
      }
      throw new StarIOPortException("Device is busy.");
    }
  }
}
