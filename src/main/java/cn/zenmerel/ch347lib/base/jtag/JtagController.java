/*
 * Shifts bit and byte sequences through a USB device by building small command packets and
 * exchanging them over bulk endpoints. init must run first, binding the ChipEntity settings,
 * connection, chip type and endpoints. initChip then sets the chunk sizes in the SpiConfig RxDelay
 * group, which shiftBits, shiftBitsFast and scanBits read. Bits are packed by encodeBits at two
 * bytes per bit and whole bytes by encodeBlocks into length-prefixed blocks, and replies are
 * unpacked by decodeBits. Most packet bytes OR in ChipConfig's maxPacket value, which
 * buildStateBytes and resetState overwrite, so those calls change the bytes of every later packet.
 */
package cn.zenmerel.ch347lib.base.jtag;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.chip.ChipCommands;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import cn.zenmerel.ch347lib.exception.JTagException;
import device.ChipEntity;
import device.SpiEntry;

public class JtagController {
    /**
     * Shared configuration: the SpiConfig RxDelay group sizes chunks, segments and blocks, and
     * ChipConfig fields are ORed into packet bytes; several methods write to it as a side effect.
     */
    private ChipEntity settings;
    private UsbDeviceConnection connection;
    private UsbDevice device;
    /**
     * Passed to every bulk transfer; initChip also checks it against CH347F_MODE_1 and
     * CH347F_MODE_2.
     */
    private ChipType chipType;
    /**
     * Bulk OUT and IN endpoints, taken from the entity's SpiEntry in init.
     */
    private SpiEntry endpoints;

    /**
     * Result of decodeBits: byteCount and totalBytes both hold the number of output bytes written,
     * and bitCount the bits counted from the reply's block headers.
     */
    private class ReadResult {
        int byteCount;
        int bitCount;
        int totalBytes;

        public ReadResult(int byteCount, int bitCount, int totalBytes) {
            this.byteCount = byteCount;
            this.bitCount = bitCount;
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Result of encodeBits: outLength is the number of encoded bytes written, and inLength the
     * reply length expected for them, one byte per bit plus 3 per segment.
     */
    private class ScanChunk {
        int inLength;
        int outLength;

        public ScanChunk(int inLength, int outLength) {
            this.inLength = inLength;
            this.outLength = outLength;
        }
    }

    /**
     * Builds a 0xD1 packet of seven 0x12/0x13 pairs and a closing 0x10, each ORed with ChipConfig
     * maxPacket; returns the full length 3 + 15 = 18, with 15 stored as the little-endian length
     * in bytes 1 and 2.
     */
    private int fillIdleHeader(byte[] buf) {
        byte i = 3;
        for (byte n = 0; n < (byte)7; n++) {
            buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
            buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
        }
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[0] = -47;
        buf[1] = (byte)(i - 3);
        buf[2] = 0;
        return i;
    }

    /**
     * Same framing as fillIdleHeader with nine data bytes (0x12/0x13 twice, 0x10/0x11 twice, then
     * 0x10), so it returns 12; shiftBits and shiftBitsFast put it before their first chunk when
     * tms is false.
     */
    private int fillShiftHeader(byte[] buf) {
        byte i = 3;
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[0] = -47;
        buf[1] = (byte)(i - 3);
        buf[2] = 0;
        return i;
    }

    /**
     * Nine data bytes, starting 0x11, 0x10 and then matching fillShiftHeader's tail; returns 12
     * and is the lead-in when tms is true, and the packet for sendStep(2).
     */
    private int fillStateHeader(byte[] buf) {
        byte i = 3;
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[0] = -47;
        buf[1] = (byte)(i - 3);
        buf[2] = 0;
        return i;
    }

    /**
     * Writes the length byte directly as 4, then four data bytes 0x12, 0x13, 0x10, 0x11, returning
     * 7; sendStep(6) sends it at the end of each shift.
     */
    private int fillInitHeader(byte[] buf) {
        byte i = 1;
        buf[0] = -47;
        buf[i++] = 4;
        buf[i++] = 0;
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
        buf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
        return i;
    }

    /**
     * Sends the 4-byte query 0xCA 01 00 02 and needs exactly 9 bytes back, returning the byte at
     * index 4; a failed write or a read of any other length throws.
     */
    public byte readConfig() throws JTagException {
        byte[] cmdBuf = new byte[512];
        cmdBuf[0] = -54;
        cmdBuf[1] = 1;
        cmdBuf[2] = 0;
        cmdBuf[3] = 2;
        if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), cmdBuf, 4))
            throw new JTagException("CH347Jtag get config bulk out fail#1");
        byte[] rspBuf = new byte[9];
        if (UsbBulkTransfer.bulkReadLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), rspBuf, 9) != 9)
            throw new JTagException("CH347Jtag get config bulk in fail#1");
        return rspBuf[4];
    }

    /**
     * Shifts out bitLen zero bytes (a fresh array) and, when bits is non-null, decodes the reply
     * into bits; returns shiftBits' bit count or -1.
     */
    public int writeBits(int bitLen, byte[] bits) throws JTagException {
        return shiftBits(true, bitLen, new byte[bitLen], bitLen, bits);
    }

    /**
     * Shifts bits out in chunks of readInterval bits and, when reading, decodes each chunk's reply
     * into outBuf. Reading needs a non-negative bitOffset and a non-null outBuf, and bitOffset
     * then replaces bitLen. tms only picks the lead-in packet. Returns the sum of decoded bit
     * counts, or -1 when a reply decodes to no bits. When not reading it returns bitOffset
     * unchanged, so the *All* wrappers, which pass 0, get 0 on success. Transfer failures throw.
     */
    public int shiftBits(boolean tms, int bitLen, byte[] inBuf, int bitOffset, byte[] outBuf) throws JTagException {
        byte[] packBuf = new byte[4112];
        byte[] tmpBuf = null;
        byte[] headerBuf = null;
        boolean isRead = (bitOffset >= 0 && outBuf != null);
        if (isRead)
            bitLen = bitOffset;
        int totalBytes = isRead ? 0 : bitOffset;
        // The lead-in is written at the start of packBuf and the first chunk's encoding follows
        // it, so the first transfer carries both; later chunks start at offset 0.
        int packOffset = tms ? fillStateHeader(packBuf) : fillShiftHeader(packBuf);
        boolean lastChunk = false;
        int outIndex = 0;
        int bitPos = 0;
        while (bitPos < bitLen) {
            int packedBits;
            // With readInterval 1792 and bitLen 2000 the chunks are 1792 bits, then 208 bits with
            // lastChunk set, so the final bit carries 0x02. When bitLen is an exact multiple of
            // readInterval, no chunk is marked last.
            if (this.settings.getSpiConfig().getRxDelay().getReadInterval() + bitPos > bitLen) {
                packedBits = bitLen - bitPos;
                lastChunk = true;
            } else {
                packedBits = this.settings.getSpiConfig().getRxDelay().getReadInterval();
            }
            // The input slice starts at byte bitPos / 8, so chunk boundaries must fall on whole
            // bytes; this holds while readInterval is a multiple of 8.
            tmpBuf = new byte[inBuf.length - bitPos / 8];
            System.arraycopy(inBuf, bitPos / 8, tmpBuf, 0, tmpBuf.length);
            // encodeBits writes from index 0, so it works on a copy of packBuf past the lead-in,
            // and the copy is written back in place afterwards.
            headerBuf = new byte[4112 - packOffset];
            System.arraycopy(packBuf, packOffset, headerBuf, 0, headerBuf.length);
            ScanChunk chunk = encodeBits(tmpBuf, packedBits, headerBuf, isRead, lastChunk);
            System.arraycopy(headerBuf, 0, packBuf, packOffset, headerBuf.length);
            int rsp_len = chunk.inLength;
            // rsp_len is the reply size encodeBits expects; req_len includes the lead-in only on
            // the first pass, because packOffset is zeroed next.
            int req_len = packOffset + chunk.outLength;
            packOffset = 0;
            bitPos += packedBits;
            if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), packBuf, req_len))
                throw new JTagException("CH347Jtag write and read bulk out fail#1");
            if (isRead) {
                tmpBuf = new byte[4112];
                int len = UsbBulkTransfer.bulkReadLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), tmpBuf, rsp_len);
                if (len <= 0)
                    throw new JTagException("CH347Jtag write and read bulk in fail#1");
                // Decoded bytes go into outBuf from outIndex on; the copy back spans the rest of
                // outBuf.
                headerBuf = new byte[outBuf.length - outIndex];
                ReadResult readresult = decodeBits(tmpBuf, rsp_len, headerBuf);
                System.arraycopy(headerBuf, 0, outBuf, outIndex, headerBuf.length);
                int lenByte = readresult.byteCount;
                int lenBit = readresult.bitCount;
                // A reply holding no bit data ends the shift early, with the closing sendStep(6)
                // and -1.
                if (lenBit < 1) {
                    sendStep((byte) 6);
                    return -1;
                }
                outIndex = lenByte + outIndex;
                // totalBytes accumulates decoded bit counts.
                totalBytes += lenBit;
            }
        }
        // The closing step packet goes out on a normal return and on the -1 path, but not when a
        // transfer throws.
        sendStep((byte) 6);
        return totalBytes;
    }

    /**
     * Call before any other method: every transfer uses connection, chipType and the endpoints
     * from entity's SpiEntry, and packet bytes come from entity's config.
     */
    public void init(ChipEntity entity, UsbDeviceConnection connection, UsbDevice device, ChipType chipType) {
        this.settings = entity;
        this.connection = connection;
        this.device = device;
        this.chipType = chipType;
        this.endpoints = entity.getSpiEntry();
    }

    /**
     * Sets chunk sizes, sends the clock-select command, then two step packets. A clockSelect above
     * 5 returns false before any I/O. For the CH347F_MODE_1/2 types a mode command with value 1
     * goes first, and its failure returns false. Returns true only when the 4-byte reply starts
     * with 0xD0 and its fourth byte is 0; write or read failures throw.
     */
    public boolean initChip(byte clockSelect) throws JTagException {
        byte[] cmdBuf = new byte[256];
        if (clockSelect > 5)
            return false;

        if (this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2) {
            if (!ChipCommands.sendModeCommand(this.chipType, this.connection,
                    this.endpoints.getOutEndpoint(), this.endpoints.getInEndpoint(), (byte) 1))
                return false;
        }
        this.settings.getSpiConfig().getRxDelay().setRxDelay((short) 512);
        this.settings.getSpiConfig().getRxDelay().setTxDelay((short) 512);
        this.settings.getSpiConfig().getRxDelay().setTimeout(512);
        // maxPacket = 512 / 16 * 16 / 2 = 256 bits per encodeBits segment; timeout 512 is the
        // block size for encodeBlocks and scanBits.
        this.settings.getSpiConfig().getRxDelay().setMaxPacket(this.settings.
                getSpiConfig().getRxDelay().getTimeout() / 16 * 16 / 2);
        // readInterval = (4096/512-1)*256 = 1792 bits per shiftBits chunk, a multiple of 8 as
        // shiftBits needs; its 7*(3+512) encoded bytes plus the 12-byte header fit one 4096-byte
        // transfer.
        this.settings.getSpiConfig().getRxDelay().setReadInterval((4096
                / this.settings.getSpiConfig().getRxDelay().getTimeout() - 1)
                * this.settings.getSpiConfig().getRxDelay().getMaxPacket());
        // writeInterval = 4096 - (512 + 4095) / 512 * 3 = 4096 - 24 = 4072, the byte chunk size
        // shiftBitsFast uses.
        this.settings.getSpiConfig().getRxDelay().setWriteInterval(4096
                - (this.settings.getSpiConfig().getRxDelay().getTimeout() + 4095) / this.settings.getSpiConfig()
                .getRxDelay().getTimeout() * 3);
        // The clock command is 0xD0 with length 6 and clockSelect in the first data byte; 9 bytes
        // are written, the last four left zero.
        cmdBuf[0] = -48;
        cmdBuf[1] = (byte)6;
        cmdBuf[2] = 0;
        cmdBuf[3] = 0;
        cmdBuf[4] = clockSelect;
        if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), cmdBuf, 9))
            throw new JTagException("CH347Jtag init bulk out fail#1");
        byte[] rspBuf = new byte[4];
        int len = UsbBulkTransfer.bulkReadLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), rspBuf, 4);
        if (len != 4)
            throw new JTagException("CH347Jtag init bulk in fail#1");
        // Step packets 0 and 1 are sent whatever the reply held, and their results are ignored.
        sendStep((byte) 0);
        sendStep((byte) 1);
        return (rspBuf[0] == -48 && rspBuf[3] == 0);
    }

    /**
     * Sets ChipConfig writeInterval to 32 when ne is true, else 0. It then sends a one-data-byte
     * 0xD1 packet whose byte is the OR of ChipConfig rxDelay, txDelay, dataBits and maxPacket.
     * Returns whether the 4-byte write succeeded.
     */
    public boolean setShiftMode(boolean ne) {
        byte[] cmdBuf = new byte[32];
        cmdBuf[0] = -47;
        cmdBuf[1] = 1;
        cmdBuf[2] = 0;
        if (ne) {
            this.settings.getChipConfig().setWriteInterval(32);
        } else {
            this.settings.getChipConfig().setWriteInterval(0);
        }
        cmdBuf[3] = (byte)(this.settings.getChipConfig().getRxDelay() |
                this.settings.getChipConfig().getTxDelay() |
                this.settings.getChipConfig().getDataBits() |
                this.settings.getChipConfig().getMaxPacket());
        return UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection,
                this.endpoints.getOutEndpoint(), cmdBuf, 4);
    }

    /**
     * Sends bits srcIndex through count - 1 of recv, read LSB first within each byte, as two bytes
     * per bit from buildStateBytes, then one flag byte. count is an absolute bit index. Example:
     * srcIndex 0 and count 5 give 10 state bytes, req_len 13, the flag at index 13, a length field
     * of 11 and 14 bytes written.
     */
    public boolean writeTmsSequence(byte[] recv, int count, int srcIndex) {
        byte[] req = new byte[4096];
        int req_len = 3;
        for (int i = srcIndex; i < count; i++) {
            // Each buildStateBytes call rewrites ChipConfig, so the bytes for every bit after the
            // first are built with maxPacket 1.
            byte[] state = buildStateBytes(1 & (byte)(recv[i / 8] >> i % 8));
            System.arraycopy(state, 0, req, req_len, state.length);
            req_len += state.length;
        }
        req[req_len] = buildFlagByte();
        req[0] = -47;
        // The length counts the state bytes plus the flag byte: (req_len - 3) + 1.
        req[1] = (byte)(req_len - 2);
        req[2] = 0;
        return UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection,
                this.endpoints.getOutEndpoint(), req, req_len + 1);
    }

    /**
     * Returns the pair for one bit: 0x10 and 0x11, plus 0x02 when data is 1, each ORed with the
     * current ChipConfig maxPacket. It then sets readInterval to that 0x02-or-0 value, timeout to
     * 16 and maxPacket to 1, so later packets that OR maxPacket have bit 0 set until it is changed
     * again.
     */
    public byte[] buildStateBytes(int data) {
        int tmsTx = data == 1 ? 2 : 0;
        byte[] obj = new byte[] {
                (byte)(tmsTx | 0x10 | this.settings.getChipConfig().getMaxPacket()),
                (byte)(tmsTx | 0x11 | this.settings.getChipConfig().getMaxPacket()) };
        this.settings.getChipConfig().setReadInterval(tmsTx);
        this.settings.getChipConfig().setTimeout(16);
        this.settings.getChipConfig().setMaxPacket(1);
        return obj;
    }

    /**
     * Gives 2 when ChipConfig dataBits is nonzero and 16 when txDelay is nonzero; a zero field is
     * replaced by maxPacket. With maxPacket 0, dataBits 1 and txDelay 0 the result is 0x02.
     */
    public byte buildFlagByte() {
        return (byte)((byte)(this.settings.getChipConfig().getDataBits() != 0
                        ? 2
                        : this.settings.getChipConfig().getMaxPacket()) |
                (this.settings.getChipConfig().getTxDelay() != 0
                        ? 16
                        : this.settings.getChipConfig().getMaxPacket()));
    }

    /**
     * Like writeBits but with the shift lead-in: zeros go out and the reply is decoded into b.
     */
    public int readBits(int bit_len, byte[] b) throws JTagException {
        return shiftBits(false, bit_len, new byte[bit_len], bit_len, b);
    }

    /**
     * Byte counterpart of shiftBits: chunks of writeInterval bytes are packed by encodeBlocks, and
     * in read mode each reply is decoded into bOut. Reading needs byteCnt >= 0 and a non-null
     * bOut, with byteCnt as the count; otherwise bit_len is the count. Returns the number of bytes
     * decoded (0 when not reading), or -1 if a reply decodes to nothing. A transfer failure sends
     * step 6 and throws.
     */
    public int shiftBitsFast(boolean tms, int bit_len, byte[] b, int byteCnt, byte[] bOut) throws JTagException {
        byte[] buf = new byte[8192];
        boolean isRead = (byteCnt >= 0 && bOut != null);
        byte[] bufOut = null;
        byte[] bufIn = null;
        int bytePos = isRead ? byteCnt : bit_len;
        int sendOffset = tms ? fillStateHeader(buf) : fillShiftHeader(buf);
        boolean finalFlag = false;
        int byteSentBits = 0;
        int byteRcvdBits = 0;
        while (byteSentBits < bytePos) {
            int sendLen;
            if (this.settings.getSpiConfig().getRxDelay().getWriteInterval() + byteSentBits > bytePos) {
                sendLen = bytePos - byteSentBits;
                finalFlag = true;
            } else {
                sendLen = this.settings.getSpiConfig().getRxDelay().getWriteInterval();
            }
            // The first chunk shares the packet with the 12-byte lead-in, so it is shortened to
            // keep both within writeInterval: with 4072, the first chunk of a long input carries
            // 4060 bytes.
            if (sendLen + sendOffset > this.settings.getSpiConfig().getRxDelay().getWriteInterval())
                sendLen -= sendOffset;
            // b is sliced from byte byteSentBits, and encoding is done in a copy past the lead-in
            // that is then written back, as in shiftBits.
            bufIn = new byte[b.length - byteSentBits];
            System.arraycopy(b, byteSentBits, bufIn, 0, bufIn.length);
            bufOut = new byte[8192 - sendOffset];
            System.arraycopy(buf, sendOffset, bufOut, 0, bufOut.length);
            int outlen = encodeBlocks(bufIn, sendLen, bufOut, isRead, finalFlag);
            System.arraycopy(bufOut, 0, buf, sendOffset, bufOut.length);
            byteSentBits += sendLen;
            if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), buf, sendOffset + outlen)) {
                sendStep((byte) 6);
                throw new JTagException("CH347Jtag write and read fast bulk out fail#1");
            }
            if (isRead) {
                // The read length is the encoded data length, less 8 on the final chunk, whose
                // held-back last byte was encoded as a 16-byte bit segment.
                if (finalFlag)
                    outlen -= 8;
                byte[] tmpBuf = new byte[8192];
                int inlen = UsbBulkTransfer.bulkReadLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), tmpBuf, outlen);
                if (inlen <= 0) {
                    sendStep((byte) 6);
                    throw new JTagException("CH347Jtag write and read fast bulk in fail#1");
                }
                // Decoded bytes go into bOut from byteRcvdBits on, and the position advances by
                // decodeBits' byte count.
                bufOut = new byte[bOut.length - byteRcvdBits];
                ReadResult readresult = decodeBits(tmpBuf, outlen, bufOut);
                System.arraycopy(bufOut, 0, bOut, byteRcvdBits, bufOut.length);
                int lenByte = readresult.byteCount;
                if (lenByte < 1) {
                    sendStep((byte) 6);
                    return -1;
                }
                byteRcvdBits += lenByte;
            }
            // Only the first packet carries the lead-in.
            sendOffset = 0;
        }
        sendStep((byte) 6);
        return byteRcvdBits;
    }

    // Unpacks a device response: 0xD2 blocks carry one bit per byte, 0xD4 blocks carry whole bytes.
    private ReadResult decodeBits(byte[] inputData, int inputLen, byte[] outputData) {
        int bitCount = 0;
        int inputIndex = 0;
        int outputIndex = 0;
        // Walks blocks made of an opcode byte and a 16-bit little-endian length; stops once fewer
        // than four bytes remain from the current position.
        while (inputIndex < inputLen) {
            int dataStart = inputIndex + 3;
            if (dataStart >= inputLen)
                break;
            int value, packetSize;
            byte opCode = inputData[inputIndex];
            switch (opCode) {
                // In 0xD2 blocks each output byte is built from eight input bytes, with bit 0 of
                // the k-th landing in bit k. Example: length 16, then bytes whose bit 0 runs
                // 1,0,1,1,0,0,0,0 followed by eight zeros, gives output 0x0D and 0x00 and adds 16
                // to bitCount.
                case -46:
                    value = (inputData[inputIndex + 1] & 0xFF) + ((inputData[inputIndex + 2] << 8) & 0xFF00);
                    inputIndex = dataStart;
                    packetSize = 0;
                    while (packetSize < value) {
                        outputData[outputIndex] = 0;
                        for (int k = 0; k < 8; k++) {
                            if ((inputData[inputIndex] & 0x01) != 0)
                                outputData[outputIndex] = (byte)(outputData[outputIndex] | 1 << k);
                            inputIndex++;
                            packetSize++;
                            if (inputIndex >= inputLen)
                                break;
                        }
                        outputIndex++;
                    }
                    // bitCount grows by the number of input bytes this block consumed.
                    bitCount += packetSize;
                    continue;
                // 0xD4 blocks copy their bytes straight through. bitCount adds eight per byte of
                // the declared length, before the copy is clamped to the bytes actually present.
                case -44:
                    value = (inputData[inputIndex + 1] & 0xFF) + ((inputData[inputIndex + 2] << 8) & 0xFF00);
                    bitCount += value * 8;
                    if (dataStart + value > inputLen)
                        value = inputLen - dataStart;
                    System.arraycopy(inputData, dataStart, outputData, outputIndex, value);
                    outputIndex += value;
                    inputIndex = dataStart + value;
                    continue;
            }
            // Any other byte is skipped one at a time until a known opcode appears.
            inputIndex++;
        }
        return new ReadResult(outputIndex, bitCount, outputIndex);
    }

    // Packs bits into clocked 0xD2/0xD1 blocks, two output bytes per bit.
    private ScanChunk encodeBits(byte[] inputData, int inputLen, byte[] outputData, boolean readBack, boolean lastChunk) {
        int inCount = 0;
        int inputIndex = 0;
        int outputIndex = 0;
        int tmsBit = 0;
        while (inputIndex < inputLen) {
            // A new segment header starts at every multiple of RxDelay maxPacket bits. With
            // maxPacket 256 and inputLen 300: segments of 512 and 88 bytes, outLength 3 + 512 + 3
            // + 88 = 606, inLength 259 + 47 = 306.
            if (inputIndex % this.settings.getSpiConfig().getRxDelay().getMaxPacket() == 0) {
                int segmentLen, j = inputLen - inputIndex;
                if (j > this.settings.getSpiConfig().getRxDelay().getMaxPacket()) {
                    segmentLen = this.settings.getSpiConfig().getRxDelay().getMaxPacket() * 2;
                } else {
                    segmentLen = j * 2;
                }
                // 0xD2 requests the bits back and 0xD1 only sends them; the length is twice the
                // bits in the segment.
                outputData[outputIndex++] = (byte)(readBack ? -46 : -47);
                outputData[outputIndex++] = (byte)(segmentLen & 0xFF);
                outputData[outputIndex++] = (byte)(segmentLen >> 8 & 0xFF);
                // inCount accumulates the expected reply size: one byte per bit plus the 3-byte
                // header.
                inCount = inCount + segmentLen / 2 + 3;
            }
            // Bit 4 carries the data bit, read LSB first from each input byte; bit 1 is added only
            // on the last bit when lastChunk is set; the second byte repeats the first with bit 0 set.
            int i = (inputData[inputIndex / 8] >> inputIndex % 8 & 1) != 0 ? 16 : 0;
            if (++inputIndex == inputLen && lastChunk)
                tmsBit = 2;
            i |= tmsBit;
            outputData[outputIndex++] = (byte)(this.settings.getChipConfig().getMaxPacket() | i);
            outputData[outputIndex++] = (byte)(i | 1 | this.settings.getChipConfig().getMaxPacket());
        }
        return new ScanChunk(inCount, outputIndex);
    }

    // Packs whole bytes into 0xD4/0xD3 blocks; a held-back last byte is sent bit by bit.
    private int encodeBlocks(byte[] inputData, int inputLen, byte[] outputData, boolean readBack, boolean lastChunk) {
        int blockCount;
        // With lastChunk the last byte is held back so its final bit can carry the 0x02 flag. An empty
        // input produces no output at all.
        if (inputLen != 0 && lastChunk)
            blockCount = inputLen - 1;
        else
            blockCount = inputLen;
        int inputIndex = 0;
        int outputIndex = 0;
        int k;
        for (; inputIndex < blockCount; inputIndex += k) {
            k = blockCount - inputIndex;
            // Blocks are capped at timeout bytes. With timeout 512, inputLen 1000 and lastChunk:
            // blocks of 512 and 487, then the held byte as a 16-byte bit segment, 1024 bytes in
            // all.
            if (k > this.settings.getSpiConfig().getRxDelay().getTimeout())
                k = this.settings.getSpiConfig().getRxDelay().getTimeout();
            // 0xD4 blocks request the bytes back and 0xD3 only send them.
            outputData[outputIndex++] = (byte)(readBack ? -44 : -45);
            outputData[outputIndex++] = (byte)(k & 0xFF);
            outputData[outputIndex++] = (byte)(k >> 8 & 0xFF);
            System.arraycopy(inputData, inputIndex, outputData, outputIndex, k);
            outputIndex += k;
        }
        // What is left after the blocks is the held-back byte or nothing. That byte goes out as a
        // 0xD2/0xD1 bit segment of 16 bytes, with the same two-bytes-per-bit layout as encodeBits.
        int remaining = inputLen - inputIndex;
        int bitTotal = remaining * 8;
        if (bitTotal != 0) {
            outputData[outputIndex++] = (byte)(readBack ? -46 : -47);
            int segmentLen = remaining * 16;
            outputData[outputIndex++] = (byte)(segmentLen & 0xFF);
            outputData[outputIndex++] = (byte)(segmentLen >> 8 & 0xFF);
            int tmsBit = 0;
            for (int n = 0; n < bitTotal; ) {
                int i = (inputData[inputIndex] >> n & 1) != 0 ? 16 : 0;
                if (++n == bitTotal && lastChunk)
                    tmsBit = 2;
                i |= tmsBit;
                outputData[outputIndex++] = (byte)(this.settings.getChipConfig().getMaxPacket() | i);
                outputData[outputIndex++] = (byte)(i | 1 | this.settings.getChipConfig().getMaxPacket());
            }
        }
        // Returns the encoded length, headers included.
        return outputIndex;
    }

    /**
     * Sends one of seven fixed bit-pair packets chosen by disc. 0 uses fillIdleHeader, 2
     * fillStateHeader, 4 fillShiftHeader and 6 fillInitHeader; 1, 3 and 5 are built inline, and 3
     * and 5 produce the same nine bytes. Any other value leaves the length 0. Returns the bulk
     * write's result.
     */
    public boolean sendStep(byte disc) {
        byte[] buf = new byte[4096];
        byte total_len = 9;
        switch (disc) {
            case 0:
                total_len = (byte) fillIdleHeader(buf);
                break;
            // Three data bytes 0x10, 0x11, 0x10, for 6 bytes in all.
            case 1:
                buf[3] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
                buf[4] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
                buf[5] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
                buf[0] = -47;
                buf[1] = 3;
                buf[2] = 0;
                total_len = 6;
                break;
            case 2:
                total_len = (byte) fillStateHeader(buf);
                break;
            case 3:
                buf[3] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
                buf[4] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
                buf[5] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
                buf[6] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
                buf[7] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
                buf[8] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
                buf[0] = -47;
                buf[1] = 6;
                buf[2] = 0;
                total_len = 9;
                break;
            case 4:
                total_len = (byte) fillShiftHeader(buf);
                break;
            case 5:
                buf[3] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
                buf[4] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
                buf[5] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
                buf[6] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
                buf[7] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x10);
                buf[8] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x11);
                buf[0] = -47;
                buf[1] = 6;
                buf[2] = 0;
                total_len = 9;
                break;
            case 6:
                total_len = (byte) fillInitHeader(buf);
                break;
            default:
                total_len = 0;
                break;
        }
        return UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), buf, total_len);
    }

    /**
     * Sends a 0xD1 packet of seven 0x12/0x13 pairs and a closing 0x12, 18 bytes built with the
     * current maxPacket. Only afterwards does it set ChipConfig maxPacket 0, timeout 16 and
     * readInterval 2, so only later packets see maxPacket 0.
     */
    public boolean resetState() {
        byte[] tmpBuf = new byte[512];
        byte i = 3;
        for (byte n = 0; n < (byte)7; n++) {
            tmpBuf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
            tmpBuf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x13);
        }
        tmpBuf[i++] = (byte)(this.settings.getChipConfig().getMaxPacket() | 0x12);
        this.settings.getChipConfig().setMaxPacket(0);
        this.settings.getChipConfig().setTimeout(16);
        this.settings.getChipConfig().setReadInterval(2);
        tmpBuf[0] = -47;
        tmpBuf[1] = (byte)(i - 3);
        tmpBuf[2] = 0;
        return UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), tmpBuf, i);
    }

    /**
     * With bitOffset 0 and no output buffer, shiftBits does not read and returns 0, so this is
     * true whenever nothing throws; b is the data shifted out.
     */
    public boolean writeAllBits(int bit_len, byte[] b) throws JTagException {
        return (shiftBits(true, bit_len, b, 0, null) == 0);
    }

    /**
     * Same as writeAllBits with the shift lead-in instead of the state lead-in.
     */
    public boolean readAllBits(int bit_len, byte[] b) throws JTagException {
        return (shiftBits(false, bit_len, b, 0, null) == 0);
    }

    /**
     * Sends bit_len zero bytes through shiftBitsFast and decodes the reply into b; bit_len is used
     * as a byte count here.
     */
    public int writeBitsFast(int bit_len, byte[] b) throws JTagException {
        return shiftBitsFast(true, bit_len, new byte[bit_len], bit_len, b);
    }

    public int readBitsFast(int bit_len, byte[] b) throws JTagException {
        return shiftBitsFast(false, bit_len, new byte[bit_len], bit_len, b);
    }

    /**
     * shiftBitsFast returns 0 when not reading, so this is true unless a transfer throws.
     */
    public boolean writeAllBitsFast(int bit_len, byte[] b) throws JTagException {
        return (shiftBitsFast(true, bit_len, b, 0, null) == 0);
    }

    public boolean readAllBitsFast(int bit_len, byte[] b) throws JTagException {
        return (shiftBitsFast(false, bit_len, b, 0, null) == 0);
    }

    /**
     * Uses the MSB path of scanBits, which flags the last bit and then sends a closing flag
     * packet.
     */
    public boolean scan(byte[] val, int dataLen, boolean dataOut) throws JTagException {
        return scanBits(val, dataLen, dataOut, true);
    }

    /**
     * Shifts valueLen bits from b: whole bytes go as 0xD4/0xD3 blocks of up to RxDelay timeout
     * bytes. On the MSB path the trailing bits follow as a bit segment whose last bit carries
     * 0x02, then a one-byte flag packet. With readBack the returned bytes and bits are collected
     * in result and copied into b. With b null, block payloads go out unfilled and no trailing
     * segment is built. Returns true or throws.
     */
    public boolean scanBits(byte[] b, int valueLen, boolean readBack, boolean MSB) throws JTagException {
        int count = valueLen / 8;
        int len = valueLen % 8;
        byte[] out = new byte[8192];
        byte[] in = new byte[8192];
        byte[] tmp = new byte[8192];
        byte[] bufOut = new byte[8192];
        int BLOCK_SIZE = this.settings.getSpiConfig().getRxDelay().getTimeout();
        byte[] result = new byte[valueLen + 512];
        // On the MSB path a whole-byte length holds back its last byte for the bit segment:
        // valueLen 16 gives 1 block byte and 8 trailing bits; valueLen 13 gives 1 and 5.
        if (MSB && count > 0 && len == 0) {
            count--;
            len = 8;
        }
        int index = 0;
        int rxLen = 0;
        int reqLen;
        for (int n = 0; n < count; n += reqLen) {
            reqLen = count - n;
            if (reqLen > BLOCK_SIZE)
                reqLen = BLOCK_SIZE;
            out[index++] = (byte)(readBack ? -44 : -45);
            out[index++] = (byte)(reqLen & 0xFF);
            out[index++] = (byte)(reqLen >> 8 & 0xFF);
            if (b != null)
                System.arraycopy(b, n, out, index, reqLen);
            index += reqLen;
            // With readBack each block is written and answered on its own, so index restarts at 0
            // after every block.
            if (readBack) {
                if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), out, index))
                    throw new JTagException("CH347Jtag to scanT bulk out fail#1");
                int chunkLen;
                // Requests reqLen + 3 bytes. If the read returns a length other than index, the
                // block's own request size, a second read is appended at offset chunkLen. Then
                // chunkLen - 3 bytes from after the header go into result at byte n, and rxLen
                // falls by that amount.
                for (rxLen = reqLen; rxLen > 0; rxLen -= chunkLen) {
                    chunkLen = rxLen + 3;
                    int readLen = UsbBulkTransfer.bulkReadLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), in, chunkLen);
                    if (readLen <= 0)
                        throw new JTagException("CH347Jtag to scanT bulk in fail#1");
                    if (readLen != index) {
                        if (UsbBulkTransfer.bulkReadLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), tmp, index) <= 0)
                            throw new JTagException("CH347Jtag to scanT bulk in fail#2");
                        System.arraycopy(tmp, 0, in, chunkLen, index);
                        chunkLen += index;
                    }
                    chunkLen -= 3;
                    System.arraycopy(in, 3, result, n, chunkLen);
                    in = new byte[8192];
                    tmp = new byte[8192];
                }
                index = 0;
            } else {
                rxLen = reqLen;
            }
            // Without readBack, blocks build up in out and are flushed once more than 3276 bytes
            // are waiting. With blocks of at most timeout + 3 bytes, out's 8192 bytes cannot
            // overflow at the default timeout of 512.
            if (index > 3276.8) {
                if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), out, index))
                    throw new JTagException("CH347Jtag to scanT bulk out fail#2");
                index = 0;
            }
        }
        // Writes any blocks still buffered before the trailing bits.
        if (index > 0) {
            if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), out, index))
                throw new JTagException("CH347Jtag to scanT bulk out fail#3");
            index = 0;
        }
        if (MSB) {
            if (b != null) {
                out[index++] = (byte)(readBack ? -46 : -47);
                // rxLen counts two bytes per trailing bit plus one closing byte; for 5 bits the
                // length field is 11 and the segment is 14 bytes.
                rxLen = len * 2 + 1;
                out[index++] = (byte)(rxLen & 0xFF);
                out[index++] = (byte)(rxLen >> 8 & 0xFF);
                int tdiBit = 0;
                int tmsBit = 0;
                for (int i = 0; i < len; ) {
                    tdiBit = (b[count] >> i & 1) != 0 ? 16 : 0;
                    if (++i == len)
                        tmsBit = 2;
                    int bits = tdiBit | tmsBit;
                    out[index++] = (byte)(this.settings.getChipConfig().getMaxPacket() | bits);
                    out[index++] = (byte)(bits | 1 | this.settings.getChipConfig().getMaxPacket());
                }
                // The closing byte repeats the last bit's data and its 0x02 flag, without bit 0.
                out[index] = (byte)(tdiBit | tmsBit | this.settings.getChipConfig().getMaxPacket());
                index++;
            }
            if (len != 0 && readBack) {
                if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), out, index))
                    throw new JTagException("CH347Jtag to scanT bulk out fail#4");
                // Expects one reply byte per trailing bit after a 3-byte header (rxLen / 2 + 3,
                // which is 8 for 5 bits). Bit 0 of each sets or clears bit i of result[count].
                int rspLen = rxLen / 2 + 3;
                if (UsbBulkTransfer.bulkReadLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), bufOut, rspLen) <= 0)
                    throw new JTagException("CH347Jtag to scanT bulk in fail#3");
                for (int i = 0; i < len; i++) {
                    if ((bufOut[i + 3] & 1) != 0) {
                        result[count] = (byte)(result[count] | 1 << i);
                    } else {
                        result[count] = (byte)(result[count] & ~(1 << i));
                    }
                }
                index = 0;
            }
        }
        // Sends the trailing segment when it was built but not yet written, which is the case
        // without readBack.
        if (index > 0 && !UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), out, index))
            throw new JTagException("CH347Jtag to scanT bulk out fail#5");
        // Copies (valueLen + 7) / 8 bytes back, so a partial last byte is included.
        if (b != null && readBack)
            System.arraycopy(result, 0, b, 0, (valueLen + 7) / 8);
        // Closes the MSB path with a one-data-byte 0xD1 packet holding buildFlagByte's value.
        if (MSB) {
            out[3] = buildFlagByte();
            out[0] = -47;
            out[1] = 1;
            out[2] = 0;
            if (!UsbBulkTransfer.bulkWriteOk(this.chipType, this.connection, this.endpoints.getOutEndpoint(), out, 4))
                throw new JTagException("CH347Jtag to scanT bulk out fail#6");
        }
        return true;
    }
}
