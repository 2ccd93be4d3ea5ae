/*
 * Wraps Android USB bulk and control transfers for CH347-family chips. Depending on chip type, it
 * either sends raw bulk transfers or uses a HID framing in which each packet of up to 512 bytes
 * starts with a two-byte little-endian length. Every public bulk read or write goes through the
 * private writeBulk or readBulk, which reject any request above 4096 bytes (1024 for CH339W)
 * before touching the device. readBlocks combines the two: one command write, a 30 ms pause, then
 * a fixed number of reads joined into the caller's buffer. Timeouts and the last resolved
 * interface type are static fields shared by all callers, while the control helpers pass straight
 * through to UsbDeviceConnection.controlTransfer.
 */
package cn.zenmerel.ch347lib.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.utils.FormatUtil;
import log.LogUtil;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class UsbBulkTransfer {
    // Read timeout in milliseconds used by readBlocks, bulkRead and bulkReadLength; it is static,
    // so one setTimeouts call changes it for every connection.
    private static int readTimeout = 1000;
    // Write timeout used by bulkWriteOk and bulkWrite; bulkWriteOkWithTimeout ignores it and uses
    // its own argument.
    private static int writeTimeout = 1000;

    // Recomputed from the chip type at the start of every writeBulk and readBulk call, then
    // checked to choose HID framing or a plain bulk transfer.
    private static InterfaceType interfaceType;
    // Two bytes of each HID report hold the length header, which leaves 510 payload bytes per
    // packet.
    private static final int HID_REPORT_SIZE = 512;
    // Limit on the logical payload of one read or write call, not on a single packet; larger
    // requests return -1 without any USB traffic.
    private static final int MAX_TRANSFER_SIZE = 4096;
    private static final int MAX_TRANSFER_SIZE_CH339W = 1024;
    private static final int READ_BUFFER_SIZE = HID_REPORT_SIZE;

    /**
     * 发送命令后分多次读取数据
     *
     * @param chipType      芯片型号
     * @param deviceConnect 设备连接通道
     * @param outEndpoint   发送端点
     * @param inEndpoint    接收端点
     * @param command       命令数据
     * @param commandLength 命令长度
     * @param readLength    每次读取的长度
     * @param readTimes     读取次数
     * @param outBuffer     接收数据缓冲区
     * @return 读取到的数据总长度，失败返回-1
     */
    public static int readBlocks(ChipType chipType, UsbDeviceConnection deviceConnect, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] command, int commandLength, int readLength, int readTimes, byte[] outBuffer) {
        //发送命令
        if (!UsbBulkTransfer.bulkWriteOk(chipType, deviceConnect, outEndpoint, command, commandLength)) {
            //bulk发送失败
            return -1;
        }
        // Fixed pause between sending the command and the first read.
        SystemClock.sleep(30L);
        int tempTotalLen = 0;
        // Each pass reads up to readLength bytes, so outBuffer needs room for readTimes ×
        // readLength bytes, e.g. 256 for 4 reads of 64, or arraycopy throws.
        for (int whileTemp = 0; whileTemp < readTimes; ++whileTemp) {
            //分配缓冲区
            byte[] data = new byte[readLength];
            //执行读取
            int readSize = UsbBulkTransfer.readBulk(chipType, deviceConnect, inEndpoint, data, readLength, readTimeout);
            // A failed read aborts the whole sequence with -1, and the count of bytes already
            // copied into outBuffer is lost.
            if (readSize < 0) {
                return -1;
            }
            //读取成功
            System.arraycopy(data, 0, outBuffer, tempTotalLen, readSize);
            // Short reads are packed back to back, so a 40-byte read followed by a 64-byte read
            // puts the second at offset 40 and returns 104.
            tempTotalLen += readSize;
        }

        return tempTotalLen;
    }

    /**
     * 进行bulk传输
     *
     * @param chipType       芯片型号
     * @param deviceConnect  设备连接通道
     * @param usbEndpoint    端点
     * @param dataBuffer     数据缓冲区
     * @param dataBufferSize 数据缓冲区大小
     * @return 是否全部发送成功
     */
    public static boolean bulkWriteOk(ChipType chipType,
                                      UsbDeviceConnection deviceConnect,
                                      UsbEndpoint usbEndpoint,
                                      byte[] dataBuffer,
                                      int dataBufferSize) {
        // Both a -1 from writeBulk (oversize request or failed HID packet) and a partial plain
        // transfer give false.
        int sendLen = writeBulk(chipType, deviceConnect, usbEndpoint, dataBuffer, dataBufferSize, UsbBulkTransfer.writeTimeout);
        return sendLen == dataBufferSize;
    }

    /**
     * 以指定超时时间进行bulk传输
     *
     * @param chipType       芯片型号
     * @param deviceConnect  设备连接通道
     * @param usbEndpoint    端点
     * @param dataBuffer     数据缓冲区
     * @param dataBufferSize 数据缓冲区大小
     * @param timeout        传输超时时间
     * @return 是否全部发送成功
     */
    public static boolean bulkWriteOkWithTimeout(ChipType chipType,
                                                 UsbDeviceConnection deviceConnect,
                                                 UsbEndpoint usbEndpoint,
                                                 byte[] dataBuffer,
                                                 int dataBufferSize,
                                                 int timeout) {
        // Same check as bulkWriteOk, but with a per-call timeout; the shared writeTimeout stays as
        // it is.
        return writeBulk(chipType, deviceConnect, usbEndpoint, dataBuffer, dataBufferSize, timeout) == dataBufferSize;
    }

    /**
     * 进行bulk传输
     *
     * @param chipType       芯片型号
     * @param deviceConnect  设备连接通道
     * @param usbEndpoint    端点
     * @param dataBuffer     数据缓冲区
     * @param dataBufferSize 数据缓冲区大小
     * @return 传输成功的数据大小
     */
    public static int bulkWrite(ChipType chipType, UsbDeviceConnection deviceConnect, UsbEndpoint usbEndpoint, byte[] dataBuffer, int dataBufferSize) {
        // Returns the raw count without checking it; this may be -1 or any negative value
        // bulkTransfer reports in plain mode.
        return writeBulk(chipType, deviceConnect, usbEndpoint, dataBuffer, dataBufferSize, UsbBulkTransfer.writeTimeout);
    }

    /**
     * 进行bulk传输
     *
     * @param chipType             芯片型号
     * @param deviceConnect        设备连接通道
     * @param usbEndpoint          端点
     * @param dataBuffer           数据缓冲区
     * @param dataBufferSize       数据缓冲区大小
     * @param bufferReadWriteTimes 传输超时时间
     * @return 传输成功的数据大小
     */
    private static int writeBulk(ChipType chipType,
                                 UsbDeviceConnection deviceConnect,
                                 UsbEndpoint usbEndpoint,
                                 byte[] dataBuffer,
                                 int dataBufferSize,
                                 int bufferReadWriteTimes) {

        UsbBulkTransfer.interfaceType = UsbBulkTransfer.getInterfaceType(chipType);
        // CH339W gets the smaller 1024-byte limit and every other chip gets 4096, whatever its
        // interface type.
        int maxTransferSize = chipType == ChipType.CH339W ? MAX_TRANSFER_SIZE_CH339W : MAX_TRANSFER_SIZE;
        if (dataBufferSize > maxTransferSize) {
            //超出了能传输的最大长度
            return -1;
        }
        int transferLightTotal;
        // HID mode splits the payload into packets of at most 510 bytes, each with a length
        // prefix; 1200 bytes go out as 510, 510 and 180.
        if (interfaceType == InterfaceType.TYPE_HID) {
            transferLightTotal = 0;

            int needTransmit;
            while (transferLightTotal < dataBufferSize) {
                //计算需要传输的数据量
                if (transferLightTotal + HID_REPORT_SIZE - 2 < dataBufferSize) {
                    needTransmit = HID_REPORT_SIZE - 2;
                } else {
                    needTransmit = dataBufferSize - transferLightTotal;
                }

                //前两个字节为小端序的数据长度
                byte[] packet = new byte[needTransmit + 2];
                // Low byte of the payload length; for a 180-byte chunk this is 0xB4, and the high
                // byte below is 0x00.
                packet[0] = (byte) needTransmit;
                packet[1] = (byte) (needTransmit >> 8);
                System.arraycopy(dataBuffer, transferLightTotal, packet, 2, needTransmit);
                // The parameter named bufferReadWriteTimes is passed as the transfer timeout in
                // milliseconds.
                int transferSize = deviceConnect.bulkTransfer(usbEndpoint, packet, needTransmit + 2, bufferReadWriteTimes);
                // A short or failed packet returns -1 at once, even though earlier packets have
                // already reached the device.
                if (transferSize != needTransmit + 2) {
                    return -1;
                }
                // Only payload bytes are counted, so a full success returns dataBufferSize and not
                // the header bytes on top.
                transferLightTotal += needTransmit;
            }
        } else {
            // VCP and normal interfaces both send the whole buffer in one bulkTransfer, with no
            // framing.
            transferLightTotal = deviceConnect.bulkTransfer(usbEndpoint, dataBuffer, dataBufferSize, bufferReadWriteTimes);
            // The failure is only logged, and the negative value is still returned to the caller.
            if (transferLightTotal < 0) {
                LogUtil.log("CH347_bulkout: fail!");
            }
        }

        return transferLightTotal;
    }

    /**
     * 设置传输超时时间
     *
     * @param readTimeoutMs  读超时时间
     * @param writeTimeoutMs 写超时时间
     */
    @SuppressWarnings("all")
    public static void setTimeouts(int readTimeoutMs, int writeTimeoutMs) {
        // Applies to all later transfers in the process, because both fields are static.
        readTimeout = readTimeoutMs;
        writeTimeout = writeTimeoutMs;
    }


    // Vendor host-to-device request with no data stage; returns controlTransfer's result, negative
    // on failure.
    public static int vendorWrite(UsbDeviceConnection deviceConnection, int request, int value, int index, int timeout) {
        return deviceConnection.controlTransfer(TransferConstants.VENDOR_OUT, request, value, index, null, 0, timeout);
    }

    /**
     * 控制传输
     *
     * @param deviceConnection 传输链接
     * @param requestType      请求类型
     * @param request          请求码
     * @param value            value值
     * @param index            索引
     * @param timeout          传输超时时间
     * @return int
     */
    public static int controlTransfer(UsbDeviceConnection deviceConnection, int requestType, int request, int value, int index, int timeout) {
        return deviceConnection.controlTransfer(requestType, request, value, index, null, 0, timeout);
    }

    /**
     * 控制传输
     *
     * @param deviceConnection 传输链接
     * @param requestType      请求类型
     * @param request          请求码
     * @param value            value值
     * @param index            索引
     * @param buffer           数据
     * @param length           数据长度
     * @param timeout          传输超时时间
     * @return int
     */
    public static int controlTransferData(UsbDeviceConnection deviceConnection, int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return deviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    // The data length is always buffer.length, so the buffer size sets how many bytes are
    // requested.
    public static int vendorRead(UsbDeviceConnection deviceConnection, int request, int value, int index, byte[] buffer, int timeout) {
        //厂商请求，设备到主机方向
        return deviceConnection.controlTransfer(TransferConstants.VENDOR_IN, request, value, index, buffer, buffer.length, timeout);
    }

    public static int vendorWriteData(UsbDeviceConnection deviceConnection, int request, int value, int index, byte[] buffer, int timeout) {
        return deviceConnection.controlTransfer(TransferConstants.VENDOR_OUT, request, value, index, buffer, buffer.length, timeout);
    }

    // Behaves the same as controlTransferData: a direct pass-through with a caller-given request
    // type and length.
    public static int controlTransferRaw(UsbDeviceConnection deviceConnection, int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return deviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    // Reads up to the whole buffer; the return value follows readBulk's rules for the chip's
    // interface type.
    public static int bulkRead(ChipType chipType, UsbDeviceConnection deviceConnect, UsbEndpoint usbEndpoint, byte[] dataBuffer) {
        return UsbBulkTransfer.readBulk(chipType, deviceConnect, usbEndpoint, dataBuffer, dataBuffer.length, readTimeout);
    }

    public static int bulkReadLength(ChipType chipType, UsbDeviceConnection deviceConnect, UsbEndpoint usbEndpoint, byte[] dataBuffer, int dataBufferSize) {
        return UsbBulkTransfer.readBulk(chipType, deviceConnect, usbEndpoint, dataBuffer, dataBufferSize, readTimeout);
    }

    // Reads a little-endian length from bytes 0–1 and moves that many payload bytes down to index
    // 0 in place, leaving the later bytes untouched; e.g. a 10-byte array starting 03 00 returns 3
    // with the payload in bytes 0–2.
    public static int unpackLengthPrefixed(byte[] data) {
        short length = FormatUtil.bytesToShortLittleEndian(data, 0);
        // A header of 0x8000 or more comes out negative as a short and is rejected, as is any
        // length larger than the bytes after the header.
        if (length < 0 || length > data.length - 2) {
            return -1;
        }
        //将byte数据提取出来
        System.arraycopy(data, 2, data, 0, length);
        return length;
    }

    // CH347T and CH347F in mode 1 map to VCP and in mode 2 to HID; every other chip, CH339W
    // included, maps to NORMAL.
    public static InterfaceType getInterfaceType(ChipType chipType) {
        //依照芯片类型选择何种传输方式
        switch (chipType) {
            case CH347T_MODE_1:
            case CH347F_MODE_1:
                return InterfaceType.TYPE_VCP;
            case CH347T_MODE_2:
            case CH347F_MODE_2:
                return InterfaceType.TYPE_HID;
            default:
                return InterfaceType.TYPE_NORMAL;
        }
    }

    /**
     * 进行bulk传输
     *
     * @param chipType             芯片型号
     * @param deviceConnect        设备连接通道
     * @param usbEndpoint          端点
     * @param dataBuffer           数据缓冲区
     * @param dataBufferSize       数据缓冲区大小
     * @param bufferReadWriteTimes 传输超时时间
     * @return 传输成功的数据大小
     */
    private static int readBulk(ChipType chipType, UsbDeviceConnection deviceConnect, UsbEndpoint usbEndpoint, byte[] dataBuffer, int dataBufferSize, int bufferReadWriteTimes) {
        //1.设置当前模式
        UsbBulkTransfer.interfaceType = UsbBulkTransfer.getInterfaceType(chipType);

        int maxTransferSize = chipType == ChipType.CH339W ? MAX_TRANSFER_SIZE_CH339W : MAX_TRANSFER_SIZE;
        if (dataBufferSize > maxTransferSize) {
            //超出了能传输的最大长度
            return -1;
        }

        int transferSize;
        int tempTotalReadSize;
        if (interfaceType == InterfaceType.TYPE_HID) {
            //HID开发模式
            tempTotalReadSize = 0;
            short chunkLength;
            // The loop keeps reading only while the last chunk was a full 510 bytes and the total
            // is still below dataBufferSize (or not a multiple of 510); for 1200 bytes the chunks
            // 510, 510 and 180 end it at 1200.
            do {
                //创建缓存区
                byte[] sendBuffer = new byte[READ_BUFFER_SIZE];
                //数据传输
                transferSize = deviceConnect.bulkTransfer(usbEndpoint, sendBuffer, HID_REPORT_SIZE, bufferReadWriteTimes);
                if (transferSize < 0) {
                    return -1;
                }
                // A report of fewer than 3 bytes carries no payload, so the bytes gathered so far
                // count as the result rather than an error.
                if (transferSize < 3) {
                    return tempTotalReadSize;
                }
                chunkLength = FormatUtil.bytesToShortLittleEndian(sendBuffer, 0);
                // The chunk must fit both in the report just received and in the space left in
                // dataBuffer, measured by its real length rather than dataBufferSize.
                if (chunkLength < 0 || chunkLength > transferSize - 2 || chunkLength > dataBuffer.length - tempTotalReadSize) {
                    return -1;
                }
                System.arraycopy(sendBuffer, 2, dataBuffer, tempTotalReadSize, chunkLength);
                tempTotalReadSize += chunkLength;
            } while ((tempTotalReadSize % (HID_REPORT_SIZE - 2) != 0 || tempTotalReadSize < dataBufferSize) && chunkLength >= HID_REPORT_SIZE - 2);
            // The result is the payload total, without the two-byte headers.
            transferSize = tempTotalReadSize;
        } else {
            // A plain transfer reads straight into the caller's buffer, and a negative result is
            // logged and returned unchanged.
            transferSize = deviceConnect.bulkTransfer(usbEndpoint, dataBuffer, dataBufferSize, bufferReadWriteTimes);
            if (transferSize < 0) {
                LogUtil.log("CH347_bulkIn: fail!");
            }
        }

        return transferSize;
    }

    // In this class NORMAL and VCP are handled the same way; only HID changes the transfer path.
    public enum InterfaceType {
        TYPE_NORMAL,
        TYPE_VCP,
        TYPE_HID;

        /**
         * Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
         * other string.
         */
        public static InterfaceType fromName(String name) {
            return Enum.valueOf(InterfaceType.class, name);
        }


    }


    // An inner class that holds only compile-time constants, which callers read statically, e.g.
    // TransferConstants.VENDOR_OUT.
    public final class TransferConstants {
        public static final int REQUEST_NONE = 0;
        public static final int VALUE_NONE = 0;

        /**
         * 请参阅UsbConstants.USB_TYPE_VENDOR
         */
        public static final int VENDOR_OUT = 0x40;
        /**
         * Standard bmRequestType for a vendor request from device to host addressed to the device;
         * VENDOR_OUT above is the host-to-device form.
         */
        public static final int VENDOR_IN = 0xC0;
    }
}
