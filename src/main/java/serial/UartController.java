/*
 * Configures and drives a chip's UART ports over USB. write splits outgoing data into bulk
 * transfers sized to the port's OUT endpoint. setBaudRate and setBaudAndFlow pack the baud divisor
 * and line format into one vendor write, then adjust hardware flow through the cached modem byte.
 * setDtr and setRts edit that cached byte and push it with setLineControl. attach must run before
 * any other method, because it supplies the connection, the chip entity, the device and the shared
 * ModemStateStore. That store needs a record for the device, or DTR/RTS calls return false and
 * flow changes are skipped.
 */
package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import cn.zenmerel.ch347lib.exception.CH347LibException;

import device.ChipEntity;
import device.SerialEntry;
import log.LogUtil;

public class UartController {
    //控制的设备
    private UsbDeviceConnection connection;
    private ChipEntity context;
    private SerialEntry bulkChannel;
    private UsbDevice device;
    private ChipType chipType;
    //各个串口的MODEM状态
    private ModemStateStore modemRecords;

    //数据传输的厂商控制码
    private static final byte writeVendorCode = (byte) 0xA4;
    private static final byte readVendorCode = (byte) 0xA1;

    /**
     * Set together with flowBit to turn hardware flow on; cleared alone to turn it off.
     */
    private static final byte highBitMask = (byte)0x80;

    /**
     * Has the same value 0x40 as rtsBit, so enabling hardware flow also sets the cached RTS bit.
     */
    private static final byte flowBit = (byte)0x40;

    private static final byte dtrBit = (byte)0x20;

    private static final byte rtsBit = (byte)0x40;

    public UartController() {

    }

    /**
     * Returns -1 when no serial entry of the chip has this id; otherwise returns the number of
     * bytes accepted. With a 512-byte packet size and 1300 bytes, it sends two full 512-byte
     * packets and then a 276-byte remainder. The first failed full packet ends the call with the
     * count sent so far. A failed remainder returns only the full-packet total. The timeout
     * applies to each transfer separately.
     */
    public int write(int serialId, byte[] data, int dataLen, int timeout) {
        for (SerialEntry se : context.getSerialEntries()) {
            if (serialId == se.getSerialId()) {
                UsbEndpoint endpoint = se.getOutEndpoint();
                int packetSize = endpoint.getMaxPacketSize();
                int writeTotalLen = 0;
                // Clamping to data.length keeps a dataLen larger than the array from copying past
                // its end.
                int writeLen = Math.min(data.length,dataLen);
                int writeFull = writeLen / packetSize;
                //先发送完整的包
                for (int i = 0 ; i < writeFull; i++) {
                    byte[] dataPiece = new byte[packetSize];
                    System.arraycopy(data,i * packetSize,dataPiece,0,packetSize);
                    if (UsbBulkTransfer.bulkWriteOkWithTimeout(
                            context.getChipType(),connection,endpoint,dataPiece,packetSize,timeout)) {
                        writeTotalLen += packetSize;
                    } else {
                        return writeTotalLen;
                    }
                }
                //再发送不完整的包
                int writeRest = writeLen % packetSize;
                if (writeRest != 0) {
                    byte[] dataPiece = new byte[writeRest];
                    System.arraycopy(data,writeFull * packetSize,dataPiece,0,writeRest);
                    if (UsbBulkTransfer.bulkWriteOkWithTimeout(
                            context.getChipType(),connection,endpoint,dataPiece,writeRest,timeout)) {
                        writeTotalLen += writeRest;
                    }
                    return writeTotalLen;
                }
                return writeTotalLen;
            }
        }
        return -1;
    }

    /**
     * Only stores references; nothing is opened or sent here, and later calls replace all four.
     */
    public void attach(ChipEntity chip,
                       UsbDeviceConnection target,
                       UsbDevice dev,
                       ModemStateStore modemRecords) {
        context = chip;
        connection = target;
        device = dev;
        chipType = chip.getChipType();
        this.modemRecords = modemRecords;
    }

    /**
     * At 358400 baud and above, baud/200 is split into a low byte (final rate) and a high byte
     * (prescale). 921600 gives 4608 = 0x1200, so the final rate is 0x00 and the prescale is 0x12.
     * Below that, a reference clock and prescale factor are picked by range. The divisor is
     * rounded to the nearer achievable rate and sent as 256 minus the divisor. Results are packed
     * into one vendor write, then the hardware-flow bits are reconciled with the modem cache.
     */
    public boolean setBaudAndFlow(int serialId,
                           int baudRate,
                           int wordLen,
                           int stopBits,
                           int parity,
                           boolean hardwareFlow) {

        byte baudPreScal;
        byte baudFinRate;
        if (baudRate >= 358400) {
            int divisor = (int)(baudRate / 200);
            baudFinRate = (byte) (divisor & 0xFF);
            baudPreScal = (byte)(divisor >> 8);
        } else {
            byte factor;
            long frgQty;
            if (baudRate == 256000 || baudRate == 307200) {
                frgQty = 12000000;
                factor = 7;
            } else if (baudRate > 23529){
                frgQty = 6000000;
                factor = 3;
            } else if (baudRate > 2941) {
                frgQty = 750000;
                factor = 2;
            } else if (baudRate > 367) {
                frgQty = 93750;
                factor = 1;
            } else {
                frgQty = 11719;
                factor = 0;
            }
            // The quotient is cast to a byte; 0 or 0xFF aborts with false, and a baudRate of 0
            // throws ArithmeticException from the division.
            baudFinRate = (byte)(frgQty / baudRate);
            if (baudFinRate == 0 || ((baudFinRate & 0xFF) == 0xFF)) {
                return false;
            }
            // Compares the rate error of divisor d with that of d+1. For 115200 on the 6 MHz
            // clock, d is 52: 115384 is 184 over and 113207 is 1993 under, so 52 stays and 256-52
            // gives 0xCC.
            long diff1 = (frgQty / (baudFinRate & 0xFF)) - baudRate;
            long diff2 = baudRate - (frgQty / ((baudFinRate & 0xFF) + 1));
            if (diff1 > diff2) {
                baudFinRate = (byte) (baudFinRate + 1);
            }
            baudFinRate = (byte)(256 - (baudFinRate & 0xFF));
            baudPreScal = factor;
        }

        //设置校验和数据位和停止位
        byte lcrByte = (byte)0;
        // Line-control byte: 0x04 selects two stop bits. Parity 1 to 4 adds 0x08, 0x18, 0x28 or
        // 0x38, and other values leave parity clear. Word lengths 5, 6 and 7 map to 0, 1 and 2,
        // and anything else to 3. 0xC0 is always set, so 8N1 yields 0xC3.
        if (stopBits == 2) {
            lcrByte |= (byte)0x04;
        }
        switch (parity) {
            case 1:
                lcrByte |= (byte)0x08;
                break;
            case 2:
                lcrByte |= (byte)0x18;
                break;
            case 3:
                lcrByte |= (byte)0x28;
                break;
            case 4:
                lcrByte |= (byte)0x38;
                break;
        }
        switch (wordLen) {
            case 5:
                break;
            case 6:
                lcrByte |= (byte)0x01;
                break;
            case 7:
                lcrByte |= (byte)0x02;
                break;
            default:
                lcrByte |= (byte)0x03;
                break;
        }
        lcrByte |= (byte)0xC0;

        int requestType = 0xA1;

        // Ports 0 and 1 use request 0xA1 and 0xA2, ports 2 and 3 use 0xB1 and 0xB2, and ids above
        // 3 keep the default 0xA1.
        if (serialId <= 1) {
            requestType = serialId + 0xA1;
        } else if (serialId <= 3) {
            requestType = serialId + 0xAF;
        }

        // The line-control byte goes in the high half of value above the fixed 0x8C; 8N1 gives
        // 0xC38C. Index carries the final rate over the prescale.
        short value = (short)(((lcrByte & 0xFF) << 8) | (0x8C & 0xFF));
        short index = (short)(((baudFinRate & 0xFF) << 8) | (baudPreScal & 0xFF));

        int operationStatus = UsbBulkTransfer.vendorWrite(connection,requestType,value,index,2000);
        if (operationStatus < 0) {
            LogUtil.log("set baudRate fail:" + operationStatus);
            return false;
        }

        try {
            byte originModem = modemRecords.getModemState(device,serialId);
            // Enabling flow ORs in 0x80 and 0x40; disabling clears only 0x80, so 0x40 stays as it
            // was.
            byte modifiedModem = (byte)(hardwareFlow ? originModem | highBitMask | flowBit : originModem & (~highBitMask));
            if (modifiedModem != originModem) {
                // The cache is updated before the line-control write, so a failed write returns
                // false with the new byte already cached.
                modemRecords.setModemState(device,serialId,modifiedModem);
                operationStatus = setLineControl(connection,serialId,modifiedModem);
                if (operationStatus < 0) {
                    LogUtil.log("set flow fail:" + operationStatus);
                    return false;
                }
            } else {
                LogUtil.log("no need set flow");
            }
        } catch (CH347LibException ex) {
            // A missing modem record is only printed; the method still returns true because the
            // baud write succeeded.
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Same encoding as setBaudAndFlow but without the direct-divisor branch. 921600, 2400000,
     * 4000000 and 6000000 join 256000 and 307200 on the 12 MHz clock with factor 7. For 921600 the
     * divisor is 13, sent as 0xF3; for 6000000 it is 2, sent as 0xFE. Any rate above 12000000
     * makes the quotient 0 and returns false.
     */
    public boolean setBaudRate(int serialId,
                               int baudRate,
                               int wordLen,
                               int stopBits,
                               int parity,
                               boolean hardwareFlow) {
        byte factor;
        long frgQty;
        switch (baudRate) {
            case 256000:
            case 307200:
            case 921600:
            case 2400000:
            case 4000000:
            case 6000000:
                frgQty = 12000000;
                factor = 7;
                break;
            default:
                if (baudRate > 23529){
                    frgQty = 6000000;
                    factor = 3;
                } else if (baudRate > 2941) {
                    frgQty = 750000;
                    factor = 2;
                } else if (baudRate > 367) {
                    frgQty = 93750;
                    factor = 1;
                } else {
                    frgQty = 11719;
                    factor = 0;
                }
                break;
        }
        byte baudFinRate = (byte)(frgQty / baudRate);
        if (baudFinRate == 0 || ((baudFinRate & 0xFF) == 0xFF)) {
            return false;
        }

        long diff1 = (frgQty / (baudFinRate & 0xFF)) - baudRate;
        long diff2 = baudRate - (frgQty / ((baudFinRate & 0xFF) + 1));
        if (diff1 > diff2) {
            baudFinRate = (byte) (baudFinRate + 1);
        }
        baudFinRate = (byte)(256 - (baudFinRate & 0xFF));

        //设置校验和数据位和停止位
        byte lcrByte = (byte)0;
        if (stopBits == 2) {
            lcrByte |= 0x04;
        }
        switch (parity) {
            case 1:
                lcrByte |= 0x08;
                break;
            case 2:
                lcrByte |= 0x18;
                break;
            case 3:
                lcrByte |= 0x28;
                break;
            case 4:
                lcrByte |= 0x38;
                break;
        }
        switch (wordLen) {
            case 5:
                break;
            case 6:
                lcrByte |= 0x01;
                break;
            case 7:
                lcrByte |= 0x02;
                break;
            default:
                lcrByte |= 0x03;
                break;
        }
        lcrByte |= (byte)0xC0;

        int requestType = 0xA1;

        if (serialId <= 1) {
            requestType = serialId + 0xA1;
        } else if (serialId <= 3) {
            requestType = serialId + 0xAF;
        }

        //短包0高8位，1低8位
        short value = (short)(((lcrByte & 0xFF) << 8) | (0x8C & 0xFF));
        // Unlike setBaudAndFlow, the prescale slot always holds the range factor.
        short index = (short)(((baudFinRate & 0xFF) << 8) | (factor & 0xFF));

        int operationStatus = UsbBulkTransfer.vendorWrite(connection,requestType,value,index,2000);
        if (operationStatus < 0) {
            LogUtil.log("set baudRate fail:" + operationStatus);
            return false;
        }

        try {
            byte originModem = modemRecords.getModemState(device,serialId);
            byte modifiedModem = (byte)(hardwareFlow ? originModem | highBitMask | flowBit : originModem & (~highBitMask));
            if (modifiedModem != originModem) {
                modemRecords.setModemState(device,serialId,modifiedModem);
                operationStatus = setLineControl(connection,serialId,modifiedModem);
                if (operationStatus < 0) {
                    LogUtil.log("set flow fail:" + operationStatus);
                    return false;
                }
            } else {
                LogUtil.log("no need set flow");
            }
        } catch (CH347LibException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Reads the cached byte, sets or clears 0x20, and sends it. The cache is updated only after
     * the send succeeds. A missing record returns false before any USB traffic.
     */
    public boolean setDtr(int serialId,boolean status) {
        byte setValue;
        try {
            byte modemState = modemRecords.getModemState(device,serialId);
            if (status) {
                setValue = (byte) (modemState | dtrBit);
            } else {
                setValue = (byte) (modemState & (~dtrBit));
            }
        } catch (CH347LibException ex) {
            LogUtil.log(ex.getMessage());
            return false;
        }
        int operationStatus = setLineControl(connection,serialId,setValue);
        if (operationStatus < 0) {
            return false;
        }
        try {
            modemRecords.setModemState(device,serialId,setValue);
        } catch (CH347LibException ex) {
            LogUtil.log(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Works like setDtr on bit 0x40. Because flowBit shares that bit, turning RTS off also clears
     * the cached flow bit, while 0x80 is left set.
     */
    public boolean setRts(int serialId, boolean status) {
        byte setValue;
        try {
            byte modemState = modemRecords.getModemState(device,serialId);
            if (status) {
                setValue = (byte) (modemState | rtsBit);
            } else {
                setValue = (byte) (modemState & (~rtsBit));
            }
        } catch (CH347LibException ex) {
            LogUtil.log(ex.getMessage());
            return false;
        }
        int operationStatus = setLineControl(connection,serialId,setValue);
        if (operationStatus < 0) {
            return false;
        }
        try {
            modemRecords.setModemState(device,serialId,setValue);
        } catch (CH347LibException ex) {
            LogUtil.log(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Ports 0 and 1 use request 0xA4 and 0xA5, and ports 2 and 3 use a request derived from 0xB2.
     * Ids above 3 return -1 without a transfer.
     */
    private int setLineControl(UsbDeviceConnection connection, int serialId, int modem) {
        modem = modem & 0xFF;
        int requestType;
        // The int complement of the masked byte is sent, so all bits above the low eight are set
        // as well; a modem byte of 0x20 becomes 0xFFFFFFDF.
        int value = ~modem;
        int index = 0;
        if (serialId <= 1) {
            requestType = (byte)serialId + writeVendorCode;
        } else if (serialId <= 3) {
            requestType = (byte)serialId + (byte)0xB2;
        } else {
            return -1;
        }
        return UsbBulkTransfer.vendorWrite(connection,requestType,value,index,2000);
    }


}
