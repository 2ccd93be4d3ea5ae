/*
 * Drives an I2C bus through a USB bridge chip by building command byte streams and sending them
 * with UsbBulkTransfer. init must be called first: it stores the session, the connection, the chip
 * type and the endpoint configuration that every other method reads. The setters send short
 * commands that start with 0xAA, and each is gated on the chip type and the firmware version from
 * the session. writeStream and writeStreamAck pack write bytes, an optional read phase and a
 * closing code into packets, exchange them through readBlocks, and check that every written byte
 * came back as 0x01. readEeprom and writeEeprom split 24Cxx transfers into chunks or pages and run
 * each one through writeStream.
 */
package i2c;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;

import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.chip.ChipCommands;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import cn.zenmerel.ch347lib.exception.I2CException;
import device.ChipEntity;
import device.SpiEntry;

public class I2cDriver {
    /**
     * Source of the firmware version, read delay and I2C timeout, all reached through
     * getSpiConfig().
     */
    private ChipEntity session;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    /**
     * Supplies the OUT and IN endpoints for every transfer; taken from the session in init.
     */
    private SpiEntry config;

    /**
     * Selects the packet size, the length limit and which command variants the chip accepts.
     */
    private ChipType chipType;

    /**
     * Must run before any other method, because every method dereferences session, config or
     * connection.
     */
    public void init(ChipEntity chipEntity, UsbDeviceConnection connection, UsbDevice usbDevice, ChipType chipType){
        this.session=chipEntity;
        this.connection=connection;
        this.usbDevice=usbDevice;
        this.chipType=chipType;
        this.config= chipEntity.getSpiEntry();
    }


    /**
     * 设置IIC回应时钟极性
     * @param en
     * @throws I2CException
     */
    public boolean setAckPolarity(byte en) throws I2CException {
        // Acts only on CH347T modes with firmware 1348 or newer, and otherwise returns false
        // without sending anything; a nonzero en sends 0x13 and zero sends 0x11; a failed write
        // throws rather than returning false.
        byte[] buffer = new byte[32];
        if (this.session.getSpiConfig().getFirmwareVersion() >= 1348 &&
                (chipType == ChipType.CH347T_MODE_1 || chipType == ChipType.CH347T_MODE_2 || chipType == ChipType.CH347T_MODE_3)) {
            buffer[0] = (byte) 0xAA;
            if (en != 0)
                buffer[1] = 0x13;
            else
                buffer[1] = 0x11;
            buffer[2] = (byte) 0x00;
            if(!UsbBulkTransfer.bulkWriteOk(chipType, connection, config.getOutEndpoint(), buffer, 3))throw new I2CException("CH347I2C setAckClk delayuS bulk out fail#1");
            return true;
        }
        return false;
    }

    /**
     * On CH347F modes, mode command 0x03 is sent first and the method returns false if it fails,
     * so no clock command goes out.
     */
    public boolean setAckClockMode(int mode) {
        byte[] buffer = new byte[32];
        boolean plugInMode = false;
        boolean newChip = false;
        if ((this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2)) {
            plugInMode = ChipCommands.sendModeCommand(chipType,connection,config.getOutEndpoint(), config.getInEndpoint(), (byte) 0x03);
            if (!plugInMode)return false;
        }

        // Only firmware older than 833 on a chip other than CH347F or CH339W counts as old; the
        // flag sets how many bits of mode reach the command.
        if ((this.session.getSpiConfig().getFirmwareVersion() < 833) &&(this.chipType != ChipType.CH347F_MODE_1 && this.chipType != ChipType.CH347F_MODE_2 && this.chipType != ChipType.CH339W)) {
            newChip = false;
        } else {
            newChip = true;
        }
        buffer[0] = (byte) 0xAA;
        // CH347F keeps four mode bits, other new chips keep three and old ones keep two; e.g. mode
        // 5 on old firmware gives 5 & 3 = 1, so 0x61 is sent.
        if (newChip) {
            if (this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2) {
                buffer[1] = (byte) (0x60 | (mode & 0x0F));
            } else {
                buffer[1] = (byte) (0x60 | (mode & 0x07));
            }
        } else {
            buffer[1] = (byte) (0x60 | (mode & 0x03));
        }
        buffer[2] = (byte) 0x00;


        // A failed write returns false here instead of throwing.
        if(!UsbBulkTransfer.bulkWriteOk(this.chipType, connection, config.getOutEndpoint(), buffer, 3))return false;
        return true;
    }

    /**
     * 不使用ack控制，手动控制
     * @param byInLen 输入参数iLength
     * @param byInBuf 输入参数ioBuffer
     * @param byOutLen 输出参数oLength，需要读数据时，传入掉用函数
     * @param byOutBuf 输出参数ioBuffer，需要读数据时，传入掉用函数
     * @return 所有应答均正确且收到的数据长度符合时返回true
     */
    public boolean writeStream(int byInLen, byte[] byInBuf, int byOutLen, byte[] byOutBuf)throws I2CException{
        // The frame is a run of packets of packLen bytes, each opened by 0xAA. Before any new
        // item, a packet with too little room left is zero-padded to its boundary, and a fresh
        // packet header is written whenever outSize sits exactly on a boundary.
        int packLen = 0;
        int outSize = 0;
        byte[] mbuffer = new byte [8192];
        byte[] mOutBuf = new byte [8192];
        byte[] mask = new byte[]{(byte) 0xC0, 0x40, (byte) 0xF0, 0x50};
        boolean writeReadI2C = false;
        int writeDataSize = 0, readDataSize = 0;

        int ckDiv = 0;

        // HID interfaces use 510-byte packets and all others use 512; every padding test below
        // measures room left as packLen minus outSize modulo packLen.
        if (UsbBulkTransfer.getInterfaceType(this.chipType) == UsbBulkTransfer.InterfaceType.TYPE_HID) {
            packLen = 510;
        } else {
            packLen = 512;
        }
        // Either length above 1024 on CH339W, or above 4096 on other chips, returns false before
        // anything is sent.
        if (Math.max(byInLen, byOutLen) > (this.chipType == ChipType.CH339W ? 1024 : 4096))
            return false;

        mbuffer[outSize++] = (byte) 0xAA;
        mbuffer[outSize++] = 0x74;

        // Counts the packets whose responses readBlocks must collect; this starts at 1 for the
        // packet opened just above.
        int inSendPktCount = 1;
        writeDataSize = 0;
        while (writeDataSize < byInLen) {
            // With two or fewer bytes left there is no room for a count byte plus data, so the
            // rest is zeroed and the next step opens a new packet.
            if ((packLen - outSize % packLen) <= 2) {
                int acc = packLen - outSize % packLen;
                while (acc-- != 0) {
                    mbuffer[outSize++] = 0;
                }
            }
            if (packLen - (outSize % packLen) >= packLen) {
                mbuffer[outSize++] = (byte) 0xAA;
                inSendPktCount++;
            }

            // Chunk size is the room left minus two, capped at 63 and at the bytes still to send;
            // e.g. at outSize 2 with packLen 512 it is min(508, 63) = 63.
            int bytesThisPacket = packLen - (outSize % packLen);

            bytesThisPacket -= 2;

            if (bytesThisPacket > 0x3F) {
                bytesThisPacket = 0x3F;
            }
            if (bytesThisPacket > (byInLen - writeDataSize)) {
                bytesThisPacket = (byInLen - writeDataSize);
            }

            mbuffer[outSize++] = (byte) (0x80 | bytesThisPacket);
            // Each written byte is expected to return one status byte, so readDataSize counts them
            // for the response check.
            readDataSize += bytesThisPacket;
            while (bytesThisPacket-- > 0) {
                mbuffer[outSize++] = byInBuf[writeDataSize++];
            }
        }
        if (byOutLen != 0) {
            if ((packLen - outSize % packLen) <= 3) {
                int acc = packLen - outSize % packLen;
                while (acc-- != 0) {
                    mbuffer[outSize++] = 0;
                }
            }
            if (packLen - (outSize % packLen) >= packLen) {
                mbuffer[outSize++] = (byte) 0xAA;

            }
            // The read delay is emitted as 0x50|n codes with n at most 15; e.g. a delay of 20
            // gives 0x5F then 0x55.
            ckDiv = this.session.getSpiConfig().getReadDelay();

            // With more than one byte written, 0x74 is sent again, then 0x81 and the first input
            // byte with bit 0 set (0xA0 becomes 0xA1); that byte's status is also expected, hence
            // readDataSize++.
            if (byInLen > 1) {
                while (ckDiv != 0) {
                    int mSpeed = Math.min(ckDiv, 0x0F);
                    ckDiv -= mSpeed;
                    mbuffer[outSize++] = (byte) (mask[3] | mSpeed);
                }
                mbuffer[outSize++] = 0x74;
                mbuffer[outSize++] = (byte) 0x81;
                readDataSize++;
                mbuffer[outSize++] = (byte) (0x01 | byInBuf[0]);
            } else if (byInLen != 0) {
                mbuffer[outSize - 1] = ((byte) (0x01 | byInBuf[0]));
                while (ckDiv != 0) {
                    int mSpeed = Math.min(ckDiv, 0x0F);
                    ckDiv -= mSpeed;
                    mbuffer[outSize++] = (byte) (mask[3] | mSpeed);
                }
            }

            int readPacketSize = 0;
            int packetAckSize = readDataSize;
            int mAckCount = 1;
            // mAckCount starts at 1, so this loop requests byOutLen - 1 bytes in chunks of up to
            // 63 as 0xC0|n, and the bare 0xC0 after the loop follows them; e.g. 100 bytes give
            // 0xFF, then 0xE4.
            while (mAckCount < byOutLen) {
                if ((packLen - outSize % packLen) <= 1) {
                    int acc = packLen - outSize % packLen;
                    while (acc-- != 0) {
                        mbuffer[outSize++] = 0;
                    }
                }
                if ((packLen - (outSize % packLen)) >= packLen) {
                    mbuffer[outSize++] = (byte) 0xAA;
                    inSendPktCount++;
                }

                int bytesThisPacket = byOutLen - mAckCount;
                if (bytesThisPacket > 0x3F) {
                    bytesThisPacket = 0x3F;
                }
                readPacketSize += bytesThisPacket;
                // readPacketSize plus packetAckSize tracks the response bytes this packet will
                // produce; once they would reach packLen, the packet is zero-filled, both counters
                // reset and the loop retries, opening a new packet without counting the chunk.
                if (readPacketSize >= packLen - packetAckSize) {
                    // 本包剩余空间不足以容纳读取的数据，补零后换到下一包
                    int acc = packLen - outSize % packLen;
                    while (acc-- != 0) {
                        mbuffer[outSize++] = 0;
                    }
                    packetAckSize = 0;
                    readPacketSize = 0;
                    continue;
                }
                mbuffer[outSize++] = (byte) (mask[0] | bytesThisPacket);
                mAckCount += bytesThisPacket;
            }

            if ((packLen - outSize % packLen) <= 1) {
                int acc = packLen - outSize % packLen;
                while (acc-- != 0) {
                    mbuffer[outSize++] = 0;
                }
            }
            if ((packLen - (outSize % packLen)) >= packLen) {
                mbuffer[outSize++] = (byte) 0xAA;

            }
            mbuffer[outSize++] = (byte) 0xC0;
        }

        // The closing 0x75 0x00 pair needs two bytes, so one byte or less of room forces a new
        // packet first.
        if ((packLen - outSize % packLen) <= 1) {
            int acc = packLen - outSize % packLen;
            while (acc-- != 0) {
                mbuffer[outSize++] = 0;
            }
        }
        if ((packLen - (outSize % packLen)) >= packLen) {
            mbuffer[outSize++] = (byte) 0xAA;
        }
        mbuffer[outSize++] = 0x75;
        mbuffer[outSize++] = 0x00;
        if (byOutLen != 0) {
            // The response must be exactly readDataSize status bytes, each 0x01, followed by
            // byOutLen data bytes; e.g. writing two address bytes and reading 16 expects 3 + 16 =
            // 19 bytes.
            int inLength = UsbBulkTransfer.readBlocks(chipType,connection,config.getOutEndpoint(),config.getInEndpoint(), mbuffer,
                    outSize,512, inSendPktCount, mOutBuf);
            if(inLength<0)throw new I2CException("CH347I2C stream I2C bulk out and in fail#1");
            writeReadI2C = inLength == (byOutLen + readDataSize);
            if (writeReadI2C) {
                for (int i = 0; i < readDataSize; i++) {
                    if (mOutBuf[i] != 0x01) {
                        writeReadI2C = false;
                        break;
                    }
                }
                if (writeReadI2C) {
                    inLength -= readDataSize;
                    // The data bytes are shifted past the status bytes and copied to byOutBuf only
                    // when every check passes, so on false byOutBuf is left untouched.
                    System.arraycopy(mOutBuf,readDataSize,mOutBuf,0,inLength);
                    System.arraycopy(mOutBuf,0,byOutBuf,0,inLength);
                }
            }
        } else {
            // Write-only streams expect exactly one 0x01 per written byte and no data.
            int inLength = UsbBulkTransfer.readBlocks(chipType,connection,config.getOutEndpoint(),config.getInEndpoint(), mbuffer,
                    outSize,512, inSendPktCount, mOutBuf);
            if(inLength<0)throw new I2CException("CH347I2C stream I2C bulk out and in fail#1");
            writeReadI2C = inLength == readDataSize;
            if (writeReadI2C) {
                for (int i = 0; i < readDataSize; i++) {
                    if (mOutBuf[i] != 0x01) {
                        writeReadI2C = false;
                        break;
                    }
                }
            }
        }

        return writeReadI2C;
    }

    /**
     * 24C01-24C4096 转接板操作接口
     * @param ic EEPROM的id
     * @param iAddr 操作的EEPROM地址
     * @param iLength iBuffer容量
     * @param ioBuffer 读取eeprom的数据
     * @return
     */
    public boolean readEeprom(EEPROM_TYPE ic, int iAddr, int iLength, byte[] ioBuffer) throws I2CException {

        byte[] XBuffer = new byte[4];
        byte[] mBuffer;
        int mLength;
        int mAddr;

        // Types from 24C01 to 24C16 take one address byte, and address bits 8 to 10 go into bits 1
        // to 3 of the 0xA0 device byte; e.g. 0x345 gives 0xA6 then 0x45.
        if (ic.getValue() >= EEPROM_TYPE.ID_24C01.getValue() && ic.getValue() <= EEPROM_TYPE.ID_24C16.getValue()) {
            mAddr = 0;
            // Each pass reads at most 1024 bytes, and ioBuffer must hold iLength bytes; a zero
            // iLength returns true without any transfer.
            while (iLength != 0) {
                XBuffer[0] = (byte) (((iAddr >> 7) & 0x0E) | 0xA0);
                XBuffer[1] = (byte) iAddr;
                mLength = Math.min(iLength, 1024);
                mBuffer = new byte[ioBuffer.length];
                // Because two bytes are written, writeStream resends XBuffer[0] with bit 0 set
                // before reading; a failed chunk returns false, and chunks copied earlier stay in
                // ioBuffer.
                if (writeStream(2, XBuffer, mLength, mBuffer)) {
                    iAddr += mLength;
                    iLength -= mLength;
                    System.arraycopy(mBuffer,0,ioBuffer,mAddr,mLength);
                    mAddr += mLength;
                } else {
                    return false;
                }
            }
        } else if (ic.getValue() >= EEPROM_TYPE.ID_24C32.getValue() && ic.getValue() <= EEPROM_TYPE.ID_24C4096.getValue()) {
            mAddr = 0;
            while (iLength != 0) {
                XBuffer[0] = (byte) (((iAddr >> 15) & 0x0E) | 0xA0);
                XBuffer[1] = (byte) (iAddr >> 8);
                XBuffer[2] = (byte) iAddr;
                mLength = Math.min(iLength, 1024);
                mBuffer = new byte[ioBuffer.length];
                if (writeStream(3, XBuffer, mLength, mBuffer)) {
                    iAddr += mLength;
                    iLength -= mLength;
                    System.arraycopy(mBuffer,0,ioBuffer,mAddr,mLength);
                    mAddr += mLength;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;

    }






    /**
     * 使能IIC回应检测
     * @param en
     * @return
     */
    public boolean setAckEnabled(boolean en) {
        byte[] buffer = new byte[32];
        // CH347F modes on firmware older than 833 get false with nothing sent; all others send
        // 0x15 to enable or 0x16 to disable.
        if ((this.session.getSpiConfig().getFirmwareVersion() < 833) &&(this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2)) {
            return false;
        }
        buffer[0] = (byte) 0xAA;
        if (en) {
            buffer[1] = 0x15;
        } else {
            buffer[1] = 0x16;
        }
        buffer[2] = (byte) 0x00;
        // Write failure returns false here, not an exception.
        if(!UsbBulkTransfer.bulkWriteOk(chipType,connection,config.getOutEndpoint(), buffer, 3))return false;
        return true;
    }


    /**
     *通用IIC，有buffer和lengh限制要求，读取与写入IIC
     * @param iLength 同CH347StreamI2C
     * @param ioBuffer 同CH347StreamI2C
     * @param oLength 同CH347StreamI2C
     * @param oBuffer 同CH347StreamI2C
     * @return 成功时返回应答字节数，失败返回-1
     */
    public int writeStreamAck(int iLength, byte[] ioBuffer, int oLength, byte[] oBuffer)throws I2CException {
        // Builds the same frame as writeStream and checks the reply the same way, but reports the
        // number of status bytes checked instead of a boolean, and -1 for an oversize length or a
        // failed check.
        int packLen = 0;
        int retuBla = -1;
        int outSize = 0;
        byte[] mbuffer = new byte[8192];
        byte[] mOutBuf = new byte[8192];
        byte[] mask = new byte[]{(byte) 0xC0, 0x40, (byte) 0xF0, 0x50};
        boolean writeReadI2C = false;
        int writeDataSize = 0, readDataSize = 0;


        int ckDiv = 0;

        if (UsbBulkTransfer.getInterfaceType(chipType) == UsbBulkTransfer.InterfaceType.TYPE_HID) {
            packLen = 510;
        } else {
            packLen = 512;
        }
        // The length limits match writeStream, but a rejection here is reported as -1.
        if (Math.max(iLength, oLength) > (this.chipType == ChipType.CH339W ? 1024 : 4096))
            return retuBla;

        mbuffer[outSize++] = (byte) 0xAA;
        mbuffer[outSize++] = 0x74;

        int inSendPktCount = 1;
        writeDataSize = 0;
        while (writeDataSize < iLength) {
            if ((packLen - outSize % packLen) <= 2) {
                int acc = packLen - outSize % packLen;
                while (acc-- != 0) {
                    mbuffer[outSize++] = 0;
                }
            }
            if (packLen - (outSize % packLen) >= packLen) {
                mbuffer[outSize++] = (byte) 0xAA;
                inSendPktCount++;
            }

            int bytesThisPacket = packLen - (outSize % packLen);

            bytesThisPacket -= 2;

            if (bytesThisPacket > 0x3F) {
                bytesThisPacket = 0x3F;
            }
            if (bytesThisPacket > (iLength - writeDataSize)) {
                bytesThisPacket = (iLength - writeDataSize);
            }

            mbuffer[outSize++] = (byte) (0x80 | bytesThisPacket);
            readDataSize += bytesThisPacket;
            while (bytesThisPacket-- > 0) {
                mbuffer[outSize++] = ioBuffer[writeDataSize++];
            }
        }
        // The read phase repeats writeStream's layout: read-delay codes, an optional repeated
        // first byte with bit 0 set, read chunks of at most 63, then a bare 0xC0.
        if (oLength != 0) {
            if ((packLen - outSize % packLen) <= 3) {
                int acc = packLen - outSize % packLen;
                while (acc-- != 0) {
                    mbuffer[outSize++] = 0;
                }
            }
            if (packLen - (outSize % packLen) >= packLen) {
                mbuffer[outSize++] = (byte) 0xAA;
            }
            ckDiv =this.session.getSpiConfig().getReadDelay();
            if (iLength > 1) {
                while (ckDiv != 0) {
                    int mSpeed = Math.min(ckDiv, 0x0F);
                    ckDiv -= mSpeed;
                    mbuffer[outSize++] = (byte) (mask[3] | mSpeed);
                }
                mbuffer[outSize++] = 0x74;
                mbuffer[outSize++] = (byte) 0x81;
                readDataSize++;
                mbuffer[outSize++] = (byte) (0x01 | ioBuffer[0]);
            } else if (iLength != 0) {
                mbuffer[outSize - 1] = ((byte) (0x01 | ioBuffer[0]));
                while (ckDiv != 0) {
                    int mSpeed = Math.min(ckDiv, 0x0F);
                    ckDiv -= mSpeed;
                    mbuffer[outSize++] = (byte) (mask[3] | mSpeed);
                }
            }

            int readPacketSize = 0;
            int packetAckSize = readDataSize;
            int mAckCount = 1;
            while (mAckCount < oLength) {
                if ((packLen - outSize % packLen) <= 1) {
                    int acc = packLen - outSize % packLen;
                    while (acc-- != 0) {
                        mbuffer[outSize++] = 0;
                    }
                }
                if ((packLen - (outSize % packLen)) >= packLen) {
                    mbuffer[outSize++] = (byte) 0xAA;
                    inSendPktCount++;
                }

                int bytesThisPacket = oLength - mAckCount;
                if (bytesThisPacket > 0x3F) {
                    bytesThisPacket = 0x3F;
                }
                readPacketSize += bytesThisPacket;
                // Same packet-overflow rule as in writeStream: zero-fill, reset both counters and
                // retry the chunk in a new packet.
                if (readPacketSize >= packLen - packetAckSize) {
                    // 本包剩余空间不足以容纳读取的数据，补零后换到下一包
                    int acc = packLen - outSize % packLen;
                    while (acc-- != 0) {
                        mbuffer[outSize++] = 0;
                    }
                    packetAckSize = 0;
                    readPacketSize = 0;
                    continue;
                }
                mbuffer[outSize++] = (byte) (mask[0] | bytesThisPacket);
                mAckCount += bytesThisPacket;
            }


            if ((packLen - outSize % packLen) <= 1) {
                int acc = packLen - outSize % packLen;
                while (acc-- != 0) {
                    mbuffer[outSize++] = 0;
                }
            }
            if ((packLen - (outSize % packLen)) >= packLen) {
                mbuffer[outSize++] = (byte) 0xAA;

            }
            mbuffer[outSize++] = (byte) 0xC0;
        }

        if ((packLen - outSize % packLen) <= 1) {
            int acc = packLen - outSize % packLen;
            while (acc-- != 0) {
                mbuffer[outSize++] = 0;
            }
        }
        if ((packLen - (outSize % packLen)) >= packLen) {
            mbuffer[outSize++] = (byte) 0xAA;

        }
        mbuffer[outSize++] = 0x75;
        mbuffer[outSize++] = 0x00;
        if (oLength != 0) {
            int inLength = UsbBulkTransfer.readBlocks(chipType, connection,config.getOutEndpoint (),config.getInEndpoint(), mbuffer,
                    outSize,512, inSendPktCount, mOutBuf);

            if(inLength<0)throw new I2CException("CH347I2C stream I2C ret ack bulk out and in fail#1");
            // The reply must be readDataSize bytes of 0x01 followed by oLength data bytes before
            // anything reaches oBuffer.
            writeReadI2C = inLength == (oLength + readDataSize);
            if (writeReadI2C) {
                for (int i = 0; i < readDataSize; i++) {
                    if (mOutBuf[i] != 0x01) {
                        writeReadI2C = false;
                        break;
                    }
                }
                if (writeReadI2C) {
                    inLength -= readDataSize;
                    System.arraycopy(mOutBuf,readDataSize,mOutBuf,0,inLength);
                    System.arraycopy(mOutBuf,0,oBuffer,0,inLength);


                }
            }
        } else {
            int inLength = UsbBulkTransfer.readBlocks(chipType, connection,config.getOutEndpoint(),config.getInEndpoint(), mbuffer,
                    outSize,512, inSendPktCount, mOutBuf);
            if(inLength<0)throw new I2CException("CH347I2C stream I2C ret ack bulk out and in fail#2");
            writeReadI2C = inLength == readDataSize;
            if (writeReadI2C) {
                for (int i = 0; i < readDataSize; i++) {
                    if (mOutBuf[i] != 0x01) {
                        writeReadI2C = false;
                        break;
                    }
                }
            }
        }

        // On success this counts every written byte plus a repeated first byte; e.g. two bytes
        // written before a read give 3.
        retuBla = writeReadI2C ? readDataSize : -1;
        return retuBla;
    }

    /**
     * Delays are clamped to 12 bits and sent twice, as 0x20 and then 0x30 commands, each with the
     * high nibble and the low byte; e.g. 5000 becomes 4095, giving 0x2F 0xFF and 0x3F 0xFF.
     */
    public boolean setAckDelay(int delayUs) throws I2CException {
        byte[] buffer = new byte[32];
        // CH347F modes on firmware 1089 or older, and all CH347T modes, return false with nothing
        // sent.
        if ((this.session.getSpiConfig().getFirmwareVersion() <= 1089) && (this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2)) {
            return false;
        }
        if (this.chipType != ChipType.CH347T_MODE_1 && this.chipType != ChipType.CH347T_MODE_2 && this.chipType != ChipType.CH347T_MODE_3) {
            if (delayUs > 0x0FFF) {
                delayUs = 0x0FFF;
            }
            buffer[0] = (byte) 0xAA;
            buffer[1] = (byte) (0x20 | (delayUs >> 8));
            buffer[2] = (byte) delayUs;
            buffer[3] = (byte) 0x00;

            // Failure of the first command throws, while failure of the second returns false.
            if(!UsbBulkTransfer.bulkWriteOk(chipType,connection, config.getOutEndpoint(),buffer, 4))throw new I2CException("CH347I2C setAckClk delayuS bulk out fail#1");

            if (delayUs > 0x0FFF) {
                delayUs = 0x0FFF;
            }
            buffer[0] = (byte) 0xAA;
            buffer[1] = (byte) (0x30 | (delayUs >> 8));
            buffer[2] = (byte) delayUs;
            buffer[3] = (byte) 0x00;
            if(!UsbBulkTransfer.bulkWriteOk(chipType,connection, config.getOutEndpoint(),buffer, 4))return false;
            return true;
        }
        return  false;
    }

    /**
     * Writes are split so that none crosses an EEPROM page: each pass takes the bytes left up to
     * the page end, capped at what remains, and sleeps 10 ms after a write succeeds before the
     * next page.
     */
    public boolean writeEeprom(EEPROM_TYPE ic, int iAddr, int iLength, byte[] iBuffer) throws I2CException {
        int mLength = 0;
        int mAddr = 0;
        // 256 bytes holds up to three address bytes plus the largest page of 128.
        byte[] mBuffer = new byte[256];

        if (ic.getValue() >= EEPROM_TYPE.ID_24C01.getValue() && ic.getValue() <= EEPROM_TYPE.ID_24C16.getValue()) {
            while (iLength != 0) {


                mBuffer[0] = (byte) (((iAddr >> 7) & 0x0E) | 0xA0);
                mBuffer[1] = (byte) iAddr;

                // Types from 24C04 to 24C16 use 16-byte pages and smaller ones use 8; e.g. 24C02
                // at address 5 with 10 bytes writes 3, then 7.
                if (ic.getValue() >= EEPROM_TYPE.ID_24C04.getValue()) {
                    mLength = 16 - (iAddr & 0x0F);
                } else {
                    mLength = 8 - (iAddr & 0x07);
                }
                if (mLength > iLength) {
                    mLength = iLength;
                }
                System.arraycopy(iBuffer,mAddr,mBuffer,2,mLength);
                // With no read requested, writeStream succeeds only when every address and data
                // byte is answered 0x01.
                if (writeStream(mLength + 2, mBuffer, 0, null)) {
                    SystemClock.sleep(10);
                    iAddr += mLength;
                    iLength -= mLength;
                    mAddr += mLength;
                } else {
                    return false;
                }
            }
        } else if (ic.getValue() >= EEPROM_TYPE.ID_24C32.getValue() && ic.getValue() <= EEPROM_TYPE.ID_24C4096.getValue()) {
            while (iLength != 0) {

                mBuffer[0] = (byte) (((iAddr >> 15) & 0x0E) | 0xA0);
                mBuffer[1] = (byte) (iAddr >> 8);
                mBuffer[2] = (byte) (iAddr);

                // 24C512 and larger use 128-byte pages, 24C128 and up 64, and the rest 32, each
                // measured from the low address bits.
                if (ic.getValue() >= EEPROM_TYPE.ID_24C512.getValue()) {
                    mLength = 128 - (iAddr & 0x7F);
                } else if (ic.getValue() >= EEPROM_TYPE.ID_24C128.getValue()) {
                    mLength = 64 - (iAddr & 0x3F);
                } else {
                    mLength = 32 - (iAddr & 0x1F);
                }
                if (mLength > iLength) {
                    mLength = iLength;
                }

                System.arraycopy(iBuffer,mAddr,mBuffer,3,mLength);
                if (writeStream(mLength + 3, mBuffer, 0, null)) {
                    SystemClock.sleep(10);
                    iAddr += mLength;
                    iLength -= mLength;
                    mAddr += mLength;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only values from 0 to 500 inclusive are stored, as a short in the session's config; anything
     * else returns false and leaves the stored value unchanged.
     */
    public boolean setTimeout(int timeout) {
        if ((timeout >= 0) && (timeout <= 500)) {
            this.session.getSpiConfig().setI2cTimeout((short) timeout);
        } else {
            return false;
        }
        return true;
    }





}
