/*
 * Moves bytes over one USB bulk IN and OUT endpoint pair held in static fields, with timeouts
 * taken from the stored DeviceSettings. setup must run before any other method, since each one
 * calls straight into the stored connection and settings. writeAll and read move raw data capped
 * at 0x1000 bytes, and transferAndRead writes on a background thread while reading back in
 * 0x20-byte pieces. readPackets sends a two-byte request before each read, and writePackets frames
 * data into 32-byte units led by the flow-control byte.
 */
package cn.zenmerel.driver.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch347lib.utils.FormatUtil;

import config.DeviceSettings;
import log.LogUtil;

public class UsbBulkTransport {
    private static UsbEndpoint readEndpoint;
    private static UsbEndpoint writeEndpoint;
    /**
     * Supplies the timeouts, data bits, baud rate code and flow-control byte; each setup call
     * replaces it.
     */
    private static DeviceSettings settings;
    private static UsbDeviceConnection connection;

    public static int read(byte[] rcvBuffer, int sizeToRead) {
        // Requests of zero or above 0x1000 bytes are refused with -1. A negative bulkTransfer
        // result is also returned as -1. Otherwise rcvBuffer receives len bytes, so it must hold
        // at least that many.
        if (sizeToRead > 0x1000 || sizeToRead == 0) {
            return -1;
        }
        byte[] tmp = new byte[sizeToRead];
        int len = connection.bulkTransfer(readEndpoint, tmp, sizeToRead, settings.getReadTimeout());
        if (len < 0) {
            return -1;
        }

        System.arraycopy(tmp, 0, rcvBuffer, 0, len);
        return len;

    }

    public static int transferAndRead(byte[] input, byte[] output, int inPieceSize, int inPieceNum, int outSize) {

        // Returns -1 when the output size, or the expected reply of piece count times piece size,
        // exceeds 0x1000.
        if (outSize > 0x1000 || (inPieceSize * inPieceNum) > 0x1000) {
            return -1;
        }

        final int piece = inPieceSize * inPieceNum;
        // The buffer is at least 0x20 bytes because each read below asks for up to 0x20.
        int readLen = piece > 0x20 ? piece : 0x20;
        final byte[] buffer = new byte[readLen];
        // Only the first min(outSize, 0x400) bytes of input are sent; for example, outSize 0x600
        // sends 0x400.
        final int writeLen = outSize > 0x400 ? 0x400 : outSize;
        // 在单独的线程中发送数据，同时读取应答
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The writer keeps calling bulkTransfer from the last sent offset until writeLen
                // bytes are out, and stops silently at the first error. Nothing joins this thread,
                // so the method may return before the write finishes.
                int sent = 0;
                while (sent < writeLen) {
                    int ret = connection.bulkTransfer(writeEndpoint, input, sent, writeLen - sent,
                            settings.getWriteTimeout());
                    if (ret < 0) {
                        break;
                    }
                    sent += ret;
                }
            }
        }).start();

        int offset = 0;
        // Exactly inPieceNum reads are made, each of up to 0x20 bytes or the buffer space left. A
        // failed read adds nothing and is not retried. With 3 pieces of 4 bytes the buffer is
        // 0x20, and the return is the bytes actually read, which can be fewer than 12.
        for (int i = 0; i < inPieceNum; i++) {
            int ret = connection.bulkTransfer(readEndpoint, buffer, offset,
                    Math.min(0x20, buffer.length - offset), settings.getReadTimeout());
            if (ret >= 0) {
                offset += ret;
            }
        }
        System.arraycopy(buffer, 0, output, 0, offset);
        return offset;
    }

    public static void setup(final DeviceSettings settings, final UsbEndpoint inPoint,
                             final UsbEndpoint outPoint, final UsbDeviceConnection uc) {
        // Stores the connection and endpoints that every later call uses; a second setup replaces
        // them for all callers.
        UsbBulkTransport.settings = settings;
        readEndpoint = inPoint;
        writeEndpoint = outPoint;
        connection = uc;
    }

    public static boolean writeAll(byte[] buffer, int length) {
        // Lengths that are not positive or are above 0x1000 return false without sending anything.
        if (length > 0x1000 || length <= 0) {
            return false;
        }
        //分包发送，每包最多0x400字节
        boolean ret = true;
        int sizeToWrite = length, offset = 0, pktSize = 0x400;
        // Each transfer sends at most 0x400 bytes, so 0x900 bytes go out as 0x400, 0x400 and
        // 0x100. A transfer that fails or sends fewer bytes than asked stops the loop and returns
        // false, though earlier chunks have already gone out.
        while (offset < length) {
            sizeToWrite = Math.min(sizeToWrite, pktSize);
            byte[] tmp = new byte[sizeToWrite];
            System.arraycopy(buffer, offset, tmp, 0, sizeToWrite);
            int len = connection.bulkTransfer(writeEndpoint, tmp, sizeToWrite,
                    settings.getWriteTimeout());
            if (len != sizeToWrite) {
                ret = false;
                break;
            }
            offset += sizeToWrite;
            sizeToWrite = length - offset;
        }

        return ret;
    }

    public static int readPackets(byte[] input, int toRead) {
        byte[] data = new byte[2];
        byte[] resp;
        final int pktSize;
        int written = 0, read;
        int packetCount;
        byte trailer, tailLen;

        if (toRead == 0 || toRead > 0x1000) {
            return -1;
        }

        // The packet size is 32 when the baud rate code is 32 or more, and 31 otherwise.
        if (settings.getBaudRateCode() >= 32) {
            pktSize = 32;
        } else pktSize = 31;

        // For example, toRead 70 with pktSize 31 gives 2 full packets and a trailer of 8, so three
        // requests ask for 31, 31 and 8 bytes. The trailer is always below pktSize, so it fits in
        // a byte.
        packetCount = toRead / pktSize;
        data[0] = settings.getDataBits();

        trailer = (byte) (toRead - packetCount * pktSize);


        if (trailer != 0) packetCount++;

        int index = 0;


        // Each round first writes the two-byte request {data bits, length} to the OUT endpoint,
        // then reads up to that length. A short read is kept, and the next packet's bytes are
        // placed right after it, so the total may be below toRead. Any failed transfer returns -1,
        // though bytes already copied stay in input.
        while (index < packetCount) {
            index++;
            if ((index == packetCount) && (trailer != 0)) {
                data[1] = trailer;
                tailLen = trailer;
            } else {
                data[1] = (byte) pktSize;
                tailLen = (byte) pktSize;
            }
            resp = new byte[tailLen];

            //发起读取设置（指定UART，每次读取长度）
            int ret = connection.bulkTransfer(writeEndpoint, data, 2, settings.getWriteTimeout());
            if (ret < 0) {
                return -1;
            }
            //读取数据，放入resp
            read = connection.bulkTransfer(readEndpoint, resp, tailLen, settings.getReadTimeout());
            //读不到数据|出错
            if (read < 0) {
                return -1;
            }
            //成功读到了数据
            //复制读取到的数据到源数据中
            System.arraycopy(resp, 0, input, written, read);//写到指定位置
            //记录下次该当何处写，并累积总共接收的数据
            written += read;
        }
        return written;
    }

    //每个包的最开始放置一个标志位
    public static boolean writePackets(byte[] bufferOrg, int length) {

        // Each 31 data bytes become a 32-byte packet led by the flow-control byte, and a remainder
        // becomes one shorter packet of trailer + 1 bytes. For example, length 70 gives 2 packets
        // of 64 bytes plus 8 data bytes with their lead byte, 73 bytes in all.
        int packetCount = length / 31;
        byte trailer = (byte) (length - packetCount * 31);

        final int packetLen = packetCount * 32;
        final int totalLen = packetCount * 32 + (trailer != 0 ? (trailer + 1) : 0);

        //将要发送出去的新的数据（标志位+数据）
        final byte[] bufferNew = new byte[0x1000];

        int indexOrg = 0;
        int indexNew = 0;
        while (indexNew < packetLen) {
            bufferNew[indexNew] = settings.getFlowControl();
            System.arraycopy(bufferOrg, indexOrg, bufferNew, indexNew + 1, 31);
            indexOrg += 31;
            indexNew += 32;
        }
        if (trailer != 0) {
            bufferNew[indexNew] = settings.getFlowControl();
            System.arraycopy(bufferOrg, indexOrg, bufferNew, indexNew + 1, trailer);
        }


        // The framed bytes are copied into an array of exactly totalLen, logged as hex and sent in
        // one bulk transfer. The method returns true only if every byte was accepted; length 0
        // gives totalLen 0.
        byte[] tmp = new byte[totalLen];
        System.arraycopy(bufferNew, 0, tmp, 0, totalLen);
        LogUtil.log("write data:" + totalLen + " " + FormatUtil.bytesToHexString(tmp, totalLen));
        int rel = connection.bulkTransfer(writeEndpoint, tmp, totalLen, settings.getWriteTimeout());
        return rel == totalLen;
    }
}
