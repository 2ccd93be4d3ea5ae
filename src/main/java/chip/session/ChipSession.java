package chip.session;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import cn.zenmerel.driver.comm.UsbBulkTransport;
import cn.zenmerel.driver.slave.DataFifoListener;

import config.DeviceSettings;
import device.ChipEntity;
import device.SpiEntry;
import transfer2.DataFifo;
import transfer2.UsbReadThread;

/** Per-USB-connection runtime state. */
public class ChipSession {

  /**
   * Every field is null until open() runs, so the other methods need open() called first.
   */
  private ChipEntity config;
  private UsbDeviceConnection connection;
  private UsbDevice device;
  private ChipType chipType;
  private SpiEntry chipInfo;
  private DeviceSettings ioConfig;
  private UsbReadThread fifoReader;

  /** Query the device's current mode (low two bits of byte 4 of the reply). */
  public byte readMode() {
    // The reply is read into an 8-byte buffer and only byte 4 is used.
    byte[] buf = new byte[8];
    int len = UsbBulkTransfer.vendorRead(connection, (byte) 0x5F, (short) 0, (short) 0, buf, 2000);
    // A negative length means the vendor read failed. -1 is returned and neither stored mode is
    // touched.
    if (len < 0) return -1;
    // Masking with 3 keeps the mode in 0..3, whatever the upper bits of byte 4 hold.
    byte mode = (byte) (buf[4] & 3);
    // On success the mode is stored in both the device settings and the SPI config, so the two
    // stay in step.
    ioConfig.setMode(mode);
    config.getSpiConfig().setReadMode(mode);
    return mode;
  }

  /** Read data from the data FIFO. */
  public int readFifo(byte[] dst, int maxLen) {
    return DataFifo.read(dst, maxLen);
  }

  /** Register a listener for FIFO data events. */
  public void setFifoListener(DataFifoListener listener) {
    DataFifo.setListener(listener);
  }

  public void open(ChipEntity entry, UsbDeviceConnection conn, UsbDevice dev, ChipType type) {
    config = entry;
    connection = conn;
    device = dev;
    chipType = type;
    chipInfo = entry.getSpiEntry();
    ioConfig = entry.getDeviceConfig();
    // The read thread is only created here. setFifoEnabled(true) later starts it on a new Thread.
    fifoReader = new UsbReadThread(conn, chipInfo.getInEndpoint());
    UsbBulkTransport.setup(ioConfig, chipInfo.getInEndpoint(), chipInfo.getOutEndpoint(), conn);
  }

  /** Set the device mode (CH346C only, mode 0-1). */
  public boolean setMode(byte mode) {
    if (chipType != ChipType.CHIP_CH346C_M0_M1 || mode > 1) return false;
    // The mode goes in the high byte and 1 in the low byte: mode 1 sends 0x0101, mode 0 sends
    // 0x0001.
    return UsbBulkTransfer.vendorWrite(connection, (byte) 0xC2, (mode << 8 | 1), 0, 2000) >= 0;
  }

  /** Start or stop the FIFO read thread (CH346C only). */
  public boolean setFifoEnabled(boolean enable) {
    if (chipType != ChipType.CHIP_CH346C_M0_M1) return false;
    if (enable) {
      // The flag keeps repeated enable calls from starting a second reader thread on the same
      // runnable.
      if (!fifoRunning) {
        fifoRunning = true;
        if (fifoReader != null) {
          fifoReader.setRunning(true);
          new Thread(fifoReader).start();
        }
      }
    } else {
      fifoRunning = false;
      fifoReader.stop();
    }
    return true;
  }

  /** Send the 0xC5 vendor request to the device. */
  public boolean resetChip() {
    return UsbBulkTransfer.vendorWrite(connection, (byte) 0xC5, 0, 0, 2000) >= 0;
  }

  /** Write data to the device. Lengths above 1 MB are rejected; data is passed on in chunks of at most 4096 bytes. */
  public boolean write(byte[] data, int length) {
    if (length > 0x100000) return false;
    if (length <= 4096) return UsbBulkTransport.writeAll(data, length);
    // Lengths from 4097 up to 0x100000 are sent in successive chunks of at most 4096 bytes; the
    // first failed chunk stops the write and returns false.
    for (int off = 0; off < length; off += 4096) {
      int n = Math.min(4096, length - off);
      if (!UsbBulkTransport.writeAll(Arrays.copyOfRange(data, off, off + n), n)) return false;
    }
    return true;
  }

  private boolean fifoRunning = false;

  /** Clear the data FIFO. */
  public void clearFifo() {
    DataFifo.clear();
  }

  /** Return the number of bytes available in the data FIFO. */
  public int getFifoCount() {
    return DataFifo.getAvailable();
  }
}
