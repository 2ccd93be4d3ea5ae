/*
 * Drives SPI transfers on a USB SPI device of the CH347/CH339W types named in ChipType by building
 * command packets and exchanging them over a bulk endpoint pair. init must run first; it stores
 * the connection, the chip type and the ChipEntity whose SPI config and state the transfer and
 * configuration methods read. configure reads the chip's current 26-byte stream configuration
 * through getHwStreamConfig and parseHwConfig, folds in the caller's SPIConfig and the stored
 * speed with applyConfig, serializes the result with toBytes and sends it back. getConfig does the
 * reverse through fromHwConfig. read, write and writeRead move data in packets sized by the packet
 * length that configure stores, and bracket transfers with setChipSelect, which packs chip-select
 * settings through writeConfigPacket.
 */
package spi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.base.bean.ChipTimingConfig;
import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.chip.ChipCommands;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import cn.zenmerel.ch347lib.exception.SPIException;

import device.ChipEntity;
import device.SpiEntry;

import java.util.Arrays;

import static cn.zenmerel.ch347lib.utils.FormatUtil.bytesToShortLittleEndian;
import static cn.zenmerel.ch347lib.utils.FormatUtil.htole16;
import static cn.zenmerel.ch347lib.utils.FormatUtil.le16toh;
import static cn.zenmerel.ch347lib.utils.FormatUtil.shortToBytesLittleEndian;

public class Ch347Spi {

    /**
     * Shared device entity. Its SpiConfig carries the speed, firmware version, high-speed flag,
     * packet length and the current SPIConfig that setChipSelect and the transfer methods consult.
     */
    private ChipEntity manager;
    /**
     * Open USB connection passed to every UsbBulkTransfer and ChipCommands call.
     */
    private UsbDeviceConnection connection;
    private UsbDevice device;
    /**
     * Chip variant. CH347F_MODE_1/2 and CH339W change the header layout, the mode commands and the
     * allowed sizes in several methods.
     */
    private ChipType chipType;
    /**
     * Bulk OUT/IN endpoint pair taken from manager in init. Every packet goes out on the OUT
     * endpoint and its reply is read from the IN endpoint.
     */
    private SpiEntry endpoints;

    /**
     * SPI 配置写入
     *
     * @param operPtr:       SPI配置信息
     * @param bStream:       Stream流配置信息
     * @param bControl:      是否使用分段频率表
     * @return byte          SPI控制速度
     */
    private byte applyConfig(SPIConfig operPtr, StreamHwConfig bStream, boolean bControl) {
        //定义SCK频率分频系数表(按频率从高到低排列)
        int[] s_wSpiSCKTab = new int[]{
                72000000, 60000000, 48000000, 36000000, 30000000, 28000000, 24000000, 18000000,
                15000000, 14000000, 12000000, 9000000, 7500000, 7000000, 6000000, 4500000,
                3750000, 3500000, 3000000, 2250000, 1875000, 1750000, 1500000, 1125000,
                937500, 875000, 750000, 562500, 468750, 437500, 375000, 218750
        };

        //定义SCK频率分段表(每段8个频率)
        int[] s_wSpiSCKTab_Hi = new int[]{
                28000000, 14000000, 7000000, 3500000, 1750000, 875000, 437500, 218750,
                72000000, 36000000, 18000000, 9000000, 4500000, 2250000, 1125000, 562500,
                48000000, 24000000, 12000000, 6000000, 3000000, 1500000, 750000, 375000,
                60000000, 30000000, 15000000, 7500000, 3750000, 1875000, 937500, 468750
        };

        //不使用分段表时的SCK频率表
        int[] s_wSpiSCKTab_Legacy = new int[]{
                60000000, 30000000, 15000000, 7500000, 3750000, 1875000, 937500, 468750
        };

        //设置上拉有效
        bStream.getSpiInitTypeDef().setPullupMask((short) (0x104));
        //检测SPI模式
        if ((operPtr.getiMode() & 0x0f) > 3) return -1;
        //是否设置了SCK频率
        int spiFlashType = 0;
        // spiIndex becomes the returned speed index. It is 4 when no speed is set and the
        // segment-derived value when the segmented table is used; on the legacy path it stays 0.
        int spiIndex = 0;

        // The speed comes from manager, where setSpeed stores it, not from operPtr. A nonzero
        // speed outside 218750..60000000 Hz rejects the whole config with -1, which configure
        // checks as (byte) -1.
        if (manager.getSpiConfig().getSpiSpeedHz() != 0) {
            if (manager.getSpiConfig().getSpiSpeedHz() > 60000000) return -1;
            if (manager.getSpiConfig().getSpiSpeedHz() < 218750) return -1;
            spiFlashType = 1;
        }

        // Only bit 0 of the byte order survives. It is stored inverted in the hold time (1 gives
        // 0, 0 gives 128), which fromHwConfig reads back through bit 0x80.
        operPtr.setiByteOrder((byte) (operPtr.getiByteOrder() & 0x1));
        bStream.getSpiInitTypeDef().setHoldTime((short) (operPtr.getiByteOrder() != 0 ? 0 : 128));

        //判断SPI模式
        switch (operPtr.getiMode() & 0x0f) {
            // The clock mode is encoded in two fields as (DelayUs, InterruptMask): mode 0 gives
            // (0, 0), mode 1 gives (1, 0), mode 2 gives (0, 2) and mode 3 gives (1, 2).
            // fromHwConfig inverts this table.
            case 0:
                bStream.getSpiInitTypeDef().setDelayUs((short) 0x00);
                bStream.getSpiInitTypeDef().setInterruptMask((short) 0x00);
                break;
            case 1:
                bStream.getSpiInitTypeDef().setDelayUs((short) 0x01);
                bStream.getSpiInitTypeDef().setInterruptMask((short) 0x00);
                break;
            case 2:
                bStream.getSpiInitTypeDef().setDelayUs((short) 0x00);
                bStream.getSpiInitTypeDef().setInterruptMask((short) 0x02);
                break;
            case 3:
            default:
                bStream.getSpiInitTypeDef().setDelayUs((short) 0x01);
                bStream.getSpiInitTypeDef().setInterruptMask((short) 0x02);
                break;
        }

        // Bit 0x0800 of the output level mirrors the manager's high-speed flag.
        bStream.getSpiInitTypeDef().setOutputLevel((short)
                (manager.getSpiConfig().getHighSpeedMode() != 0 ? 0x0800 : 0x0000));

        //检测硬件设备信息,分频
        if (spiFlashType != 0) {
            byte wDatFactor;
            // Segmented path: take the first table entry at or below the requested speed, find it
            // in the segment table and derive the clock divisor from its ratio to the slowest
            // entry of its segment. Segment 2 returns speed index 5; the other segments return
            // their own number. Example for 30 MHz: entry 30000000 sits at segment index 25, which
            // is segment 4; the ratio 30000000/468750 is 64; six halvings take iClock from 7 to 1,
            // and spiIndex becomes 4.
            if (bControl) {
                for (int i = 0; i < 32; i++) {
                    // Entries run fastest first, so the first one not above the request is the
                    // fastest usable clock. A request that falls between entries rounds down.
                    if (s_wSpiSCKTab[i] > manager.getSpiConfig().getSpiSpeedHz()) continue;
                    //获取频率在分段表中的位置
                    for (; spiIndex < 32 && s_wSpiSCKTab[i] != s_wSpiSCKTab_Hi[spiIndex]; spiIndex++)
                        ;
                    //所在分段(1 ~ 4)
                    byte segment = (byte) (spiIndex / 8 + 1);
                    //获取相对于最后一个定标值得系数
                    wDatFactor = (byte) (s_wSpiSCKTab_Hi[spiIndex] / s_wSpiSCKTab_Hi[segment * 8 - 1]);
                    //当处于第二段时硬件spi5起作用
                    spiIndex = segment == 2 ? 0x5 : segment;
                    // Each halving of the ratio lowers iClock by one from 7, so ratio 1 leaves 7
                    // and ratio 64 gives 1.
                    operPtr.setiClock((byte) 0x07);
                    //循环直至无法整除
                    while (wDatFactor / 2 != 0) {
                        operPtr.setiClock((byte) (operPtr.getiClock() - 1));
                        wDatFactor /= 2;
                    }
                    break;
                }
            } else {
                // Legacy path: the 8-entry table halves at each step, and the ratio of the first
                // entry not above the request to the last entry sets iClock. For example, 7.5 MHz
                // matches i = 3 with ratio 16, four halvings give iClock 3, and spiIndex stays 0.
                for (int i = 0; i < 8; i++) {
                    if (s_wSpiSCKTab_Legacy[i] <= manager.getSpiConfig().getSpiSpeedHz()) {
                        //获取当前时钟和最后一个时钟的倍率
                        wDatFactor = (byte) (s_wSpiSCKTab_Legacy[i] / s_wSpiSCKTab_Legacy[7]);
                        operPtr.setiClock((byte) 0x07);
                        while (wDatFactor / 2 != 0) {
                            operPtr.setiClock((byte) (operPtr.getiClock() - 1));
                            wDatFactor /= 2;
                        }
                        break;
                    }
                }
            }
        } else {
            // Without a requested speed, iClock keeps whatever the caller put in operPtr, and the
            // speed index defaults to 4.
            spiIndex = 4;
        }
        // The setup time stores the clock divisor times 8, and fromHwConfig divides by 8 to
        // recover iClock (iClock 3 becomes 24 and reads back as 3).
        bStream.getSpiInitTypeDef().setSetupTime((short) (operPtr.getiClock() * 8));
        // The default output byte, the interval and the chip-select polarity bits (0x80 for CS1,
        // 0x40 for CS2) are written into OtherCfg. Only those two bits change, so the rest of
        // OtherCfg as read from the hardware is kept.
        bStream.setSpiOutDefaultData(operPtr.getiSpiOutDefaultData()/*SPI默认输出数据*/);
        bStream.setSpiWriteReadInterval(operPtr.getiSpiWriteReadInterval()/*数据块间隔*/);
        /*偏移量0x15*/
        //设置CS1的有效电平：0 - 低电平，1 - 高电平
        bStream.setOtherCfg((byte) (operPtr.getCS1Polarity() != 0 ? (bStream.getOtherCfg() | 0x80) : (bStream.getOtherCfg() & (~0x80))));
        //设置CS2的有效电平：0 - 低电平，1 - 高电平
        bStream.setOtherCfg((byte) (operPtr.getCS2Polarity() != 0 ? (bStream.getOtherCfg() | 0x40) : (bStream.getOtherCfg() & (~0x40))));
        // The StreamHwConfig has been modified in place, and operPtr has had its byte order and
        // clock rewritten. The returned index is what configure sends separately on chips that
        // take a speed command.
        return (byte) spiIndex/*SPI控制速度*/;
    }

    /**
     * @param iBuffer 硬件流配置数据(不含3字节头)
     * @return 硬件流配置
     * @brief SPI的硬件流配置数据转换
     */
    @SuppressWarnings("SpellCheckingInspection")
    private StreamHwConfig parseHwConfig(byte[] iBuffer) {
        // Decodes the 26-byte body: ten little-endian 16-bit fields at offsets 0x00–0x13, the
        // default output byte at 0x14, OtherCfg at 0x15 and four reserved bytes at 0x16–0x19. The
        // offset comments count the same bytes including the 3-byte header, so iBuffer must hold
        // at least 26 bytes.
        StreamHwConfig outData = new StreamHwConfig();
        ChipTimingConfig control = outData.getSpiInitTypeDef();
        /*偏移量0x03*/
        control.setDirectionMask(bytesToShortLittleEndian(iBuffer, 0x00));
        control.setPullupMask(bytesToShortLittleEndian(iBuffer, 0x02));
        /*偏移量0x07*/
        control.setOutputLevel(bytesToShortLittleEndian(iBuffer, 0x04));
        /*偏移量0x09*/
        control.setInterruptMask(bytesToShortLittleEndian(iBuffer, 0x06));
        /*偏移量0x0B*/
        control.setDelayUs(bytesToShortLittleEndian(iBuffer, 0x08));
        /*偏移量0x0D*/
        control.setStrobeWidth(bytesToShortLittleEndian(iBuffer, 0x0A));
        /*偏移量0x0F*/
        control.setSetupTime(bytesToShortLittleEndian(iBuffer, 0x0C));
        /*偏移量0x11*/
        control.setHoldTime(bytesToShortLittleEndian(iBuffer, 0x0E));
        /*偏移量0x13*/
        control.setPulseWidth(bytesToShortLittleEndian(iBuffer, 0x10));
        /*偏移量0x15*/
        outData.setSpiWriteReadInterval(bytesToShortLittleEndian(iBuffer, 0x12));
        /*偏移量0x17*/
        outData.setSpiOutDefaultData(iBuffer[0x14]);// spi out data
        outData.setOtherCfg(iBuffer[0x15]);
        // The reserved bytes are kept so that toBytes writes them back as read when configure
        // resends the config.
        byte[] reserved = new byte[4];
        System.arraycopy(iBuffer, 0x16, reserved, 0, reserved.length);
        outData.setReserved(reserved);
        return outData;
    }

    /**
     * SPI的硬件流配置数据转换
     *
     * @param outData 硬件流配置
     */
    private void toLittleEndian(StreamHwConfig outData) {
        // Runs htole16 over each of the ten 16-bit fields in place. The two single-byte fields and
        // the reserved bytes have no byte order and are left alone.
        outData.setSpiWriteReadInterval(htole16(outData.getSpiWriteReadInterval()));
        outData.getSpiInitTypeDef().setDirectionMask(htole16(outData.getSpiInitTypeDef().getDirectionMask()));
        outData.getSpiInitTypeDef().setPullupMask(htole16(outData.getSpiInitTypeDef().getPullupMask()));
        outData.getSpiInitTypeDef().setOutputLevel(htole16(outData.getSpiInitTypeDef().getOutputLevel()));
        outData.getSpiInitTypeDef().setInterruptMask(htole16(outData.getSpiInitTypeDef().getInterruptMask()));
        outData.getSpiInitTypeDef().setDelayUs(htole16(outData.getSpiInitTypeDef().getDelayUs()));
        outData.getSpiInitTypeDef().setStrobeWidth(htole16(outData.getSpiInitTypeDef().getStrobeWidth()));
        outData.getSpiInitTypeDef().setSetupTime(htole16(outData.getSpiInitTypeDef().getSetupTime()));
        outData.getSpiInitTypeDef().setHoldTime(htole16(outData.getSpiInitTypeDef().getHoldTime()));
        outData.getSpiInitTypeDef().setPulseWidth(htole16(outData.getSpiInitTypeDef().getPulseWidth()));
    }


    /**
     * @return true - 成功，false - 失败
     * @brief SPI的硬件流配置数据转换
     */
    private boolean fromHwConfig(SPIConfig outData, StreamHwConfig stream) {
        // Byte order is the inverse of the hold-time encoding in applyConfig: bit 0x80 set means
        // order 0, and clear means order 1.
        outData.setiByteOrder((byte) ((stream.getSpiInitTypeDef().getHoldTime() & 0x80) != 0 ? 0 : 1));
        // Only the exact (DelayUs, InterruptMask) pairs that applyConfig writes give modes 0–2.
        // Any other pair, including unexpected values, falls to mode 3.
        if (stream.getSpiInitTypeDef().getDelayUs() == 0 && stream.getSpiInitTypeDef().getInterruptMask() == 0) {
            outData.setiMode((byte) 0x00);
        } else if (stream.getSpiInitTypeDef().getDelayUs() == 1 && stream.getSpiInitTypeDef().getInterruptMask() == 0) {
            outData.setiMode((byte) 0x01);
        } else if (stream.getSpiInitTypeDef().getDelayUs() == 0 && stream.getSpiInitTypeDef().getInterruptMask() == 2) {
            outData.setiMode((byte) 0x02);
        } else {
            outData.setiMode((byte) 0x03);
        }
        // A zero pull-up mask is flagged by bit 0x80 of the mode. applyConfig masks the mode with
        // 0x0f, so the flag does not change how the mode is written back.
        if (stream.getSpiInitTypeDef().getPullupMask() == 0x00) {
            outData.setiMode((byte) (outData.getiMode() | (byte) (0x80)));
        }

        //setUp*8是时钟周期
        outData.setiClock((byte) (stream.getSpiInitTypeDef().getSetupTime() / 8));

        // The default output byte, the interval and both chip-select polarities are copied back. A
        // polarity is 1 whenever its OtherCfg bit is set (0x80 for CS1, 0x40 for CS2).
        outData.setiSpiOutDefaultData(stream.getSpiOutDefaultData());
        outData.setiSpiWriteReadInterval(stream.getSpiWriteReadInterval());
        if ((stream.getOtherCfg() & 0x80) > 0) {
            outData.setCS1Polarity((byte) 1);
        } else {
            outData.setCS1Polarity((byte) 0);
        }
        if ((stream.getOtherCfg() & 0x40) > 0) {
            outData.setCS2Polarity((byte) 1);
        } else {
            outData.setCS2Polarity((byte) 0);
        }

        return true;
    }

    /**
     * Inverse of toLittleEndian: runs le16toh on the same ten 16-bit fields, in place.
     */
    private void fromLittleEndian(StreamHwConfig stream) {
        stream.setSpiWriteReadInterval(le16toh(stream.getSpiWriteReadInterval()));
        stream.getSpiInitTypeDef().setDirectionMask(le16toh(stream.getSpiInitTypeDef().getDirectionMask()));
        stream.getSpiInitTypeDef().setPullupMask(le16toh(stream.getSpiInitTypeDef().getPullupMask()));
        stream.getSpiInitTypeDef().setOutputLevel(le16toh(stream.getSpiInitTypeDef().getOutputLevel()));
        stream.getSpiInitTypeDef().setInterruptMask(le16toh(stream.getSpiInitTypeDef().getInterruptMask()));
        stream.getSpiInitTypeDef().setDelayUs(le16toh(stream.getSpiInitTypeDef().getDelayUs()));
        stream.getSpiInitTypeDef().setStrobeWidth(le16toh(stream.getSpiInitTypeDef().getStrobeWidth()));
        stream.getSpiInitTypeDef().setSetupTime(le16toh(stream.getSpiInitTypeDef().getSetupTime()));
        stream.getSpiInitTypeDef().setHoldTime(le16toh(stream.getSpiInitTypeDef().getHoldTime()));
        stream.getSpiInitTypeDef().setPulseWidth(le16toh(stream.getSpiInitTypeDef().getPulseWidth()));
    }

    /**
     * SPI的硬件流配置数据转换
     *
     * @param data 硬件流配置
     * @return 硬件流配置的字节数据
     */
    private byte[] toBytes(StreamHwConfig data) {
        // Serializes in the layout parseHwConfig reads: ten little-endian 16-bit fields (20
        // bytes), then the default output byte at 20, OtherCfg at 21 and the reserved bytes from
        // 22. With four reserved bytes, index ends at 26, matching the body that getHwStreamConfig
        // receives.
        byte[] stra = new byte[1024];
        byte[] directionMask = shortToBytesLittleEndian(data.getSpiInitTypeDef().getDirectionMask());
        int index = 0;
        byte[] directionMaskbyte = directionMask;
        System.arraycopy(directionMaskbyte, 0, stra,
                0, directionMaskbyte.length);
        index += directionMaskbyte.length;

        byte[] pull = shortToBytesLittleEndian(data.getSpiInitTypeDef().getPullupMask());
        System.arraycopy(pull, 0, stra, index, pull.length);
        index += pull.length;

        byte[] outputValue = shortToBytesLittleEndian(data.getSpiInitTypeDef().getOutputLevel());
        System.arraycopy(outputValue, 0, stra, index, outputValue.length);
        index += outputValue.length;

        byte[] interruptMask = shortToBytesLittleEndian(data.getSpiInitTypeDef().getInterruptMask());
        System.arraycopy(interruptMask, 0, stra, index, interruptMask.length);
        index += interruptMask.length;

        byte[] delayUs = shortToBytesLittleEndian(data.getSpiInitTypeDef().getDelayUs());
        System.arraycopy(delayUs, 0, stra, index, delayUs.length);
        index += delayUs.length;

        byte[] strobeWidth = shortToBytesLittleEndian(data.getSpiInitTypeDef().getStrobeWidth());
        System.arraycopy(strobeWidth, 0, stra, index, strobeWidth.length);
        index += strobeWidth.length;

        byte[] setupTime = shortToBytesLittleEndian(data.getSpiInitTypeDef().getSetupTime());
        System.arraycopy(setupTime, 0, stra, index, setupTime.length);
        index += setupTime.length;

        byte[] holdTime = shortToBytesLittleEndian(data.getSpiInitTypeDef().getHoldTime());
        System.arraycopy(holdTime, 0, stra, index, holdTime.length);
        index += holdTime.length;

        byte[] pulseWidth = shortToBytesLittleEndian(data.getSpiInitTypeDef().getPulseWidth());
        System.arraycopy(pulseWidth, 0, stra, index, pulseWidth.length);
        index += pulseWidth.length;

        byte[] spiWriteReadInterval = shortToBytesLittleEndian(data.getSpiWriteReadInterval());
        System.arraycopy(spiWriteReadInterval, 0, stra, index, spiWriteReadInterval.length);
        index += spiWriteReadInterval.length;

        // The pre-increments put OtherCfg at index + 1 and the reserved block at index + 2. index
        // is then advanced by the reserved length to give the total.
        stra[index] = data.getSpiOutDefaultData();
        stra[++index] = data.getOtherCfg();
        byte[] reserved = data.getReserved();
        System.arraycopy(reserved, 0, stra, ++index, reserved.length);
        index += reserved.length;
        // The 1024-byte scratch array is trimmed to exactly index bytes, which configure sends as
        // the body length.
        byte[] newStra = new byte[index];
        System.arraycopy(stra, 0, newStra, 0, index);
        return newStra;
    }


    /**
     * SPI读取数据
     *
     * @param iIsAutoDeativeCS true-不操作片选
     * @param chipSelect       片选
     * @param iActDelay        读时的命令长度
     * @param iDelayUs         读取数据长度
     * @param oBuffer          存放命令，并存储返回的数据
     * @return 读取的数据长度，-1-失败
     */
    public int read(boolean iIsAutoDeativeCS, int chipSelect,
                    int iActDelay, int iDelayUs, byte[] oBuffer)
            throws SPIException {
        int i;
        // One scratch packet serves both steps, so iActDelay plus its 3- or 4-byte header must fit
        // in 8192 bytes.
        byte[] mOutputBuffer = new byte[8192];
        boolean bPacketEnd;//写入结果
        // When true, every header grows from 3 to 4 bytes with a zero fourth byte, which shifts
        // payload offsets by one in both directions.
        boolean bPacketStart = false;//工作在双线模式下:0或1标识模式
        int dwRealLen;
        // With iIsAutoDeativeCS true, chip select is left to the caller and no deselect is sent on
        // exit. Otherwise a failed select lands in the else branch, which still sends the deselect
        // value and returns -1.
        if (iIsAutoDeativeCS || setChipSelect((byte) chipSelect)) {//设定Chip Select
            int mLastLen;
            // The 4-byte header applies only with high-speed mode on, and only for CH347F modes or
            // firmware version 833 or later.
            if ((chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2
                    || manager.getSpiConfig().getFirmwareVersion() >= 833)
                    && manager.getSpiConfig().getHighSpeedMode() != 0) {
                bPacketStart = true;
            }
            //第一步-写读取命令
            if (iActDelay != 0) {
                // Step one sends the first iActDelay bytes of oBuffer as a write packet: 0xC2, a
                // 16-bit little-endian length, an optional zero byte, then the payload. For
                // example, iActDelay 4 without the extra byte gives a 7-byte packet.
                mOutputBuffer[0] = (byte) 0xC2;//SPI命令
                mOutputBuffer[1] = (byte) (iActDelay & 0xFF);//数据包长度
                mOutputBuffer[2] = (byte) ((iActDelay >> 8) & 0xFF);
                if (bPacketStart) {
                    mOutputBuffer[3] = 0X00;
                    mLastLen = 4;
                } else mLastLen = 3;
                System.arraycopy(oBuffer, 0, mOutputBuffer, mLastLen, iActDelay);
                mLastLen += iActDelay;//实际数据长度
                bPacketEnd = UsbBulkTransfer.bulkWriteOk(chipType, connection, endpoints.getOutEndpoint(), mOutputBuffer, mLastLen);
                if (!bPacketEnd) {
                    // After a select, every exit path deselects first unless the caller owns chip
                    // select. The deselect value is chipSelect shifted right by 7.
                    if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                    throw new SPIException("CH347SPI read bulk out fail#1");
                }
                //第一步-写完成
                byte[] mInputBuffer = new byte[mLastLen];
                //返回数据长度
                dwRealLen = UsbBulkTransfer.bulkReadLength(chipType, connection, endpoints.getInEndpoint(), mInputBuffer, mLastLen);
                // The step-one reply is read into a buffer the size of the sent packet. Only a
                // negative length counts as failure, and only the echoed 0xC2 in byte 0 is
                // checked; its payload is discarded.
                if (dwRealLen < 0) {
                    if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                    throw new SPIException("CH347SPI read bulk in fail#1");
                }
                //验证ACK是否有效
                if (mInputBuffer[0] != (byte) 0xC2) {
                    if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                    return -1;//校验错误
                }
            }
            //第二步，发送读取命令
            if (iDelayUs < 1) //当读取长度为0时直接返回
            {
                // A zero or negative read length ends after step one and returns 0 bytes read.
                if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                return 0;
            }
            // Step two asks for iDelayUs bytes in a fixed 7-byte packet: 0xC3, payload length 4,
            // then the 32-bit little-endian count. For example, 1200 is sent as B0 04 00 00.
            mOutputBuffer[0] = (byte) 0xC3;
            mOutputBuffer[1] = 4;//数据包长度
            mOutputBuffer[2] = 0;
            mOutputBuffer[3] = (byte) (iDelayUs & 0xFF);
            mOutputBuffer[4] = (byte) ((iDelayUs >> 8) & 0xFF);
            mOutputBuffer[5] = (byte) ((iDelayUs >> 16) & 0xFF);
            mOutputBuffer[6] = (byte) ((iDelayUs >> 24) & 0xFF);
            bPacketEnd = UsbBulkTransfer.bulkWriteOk(chipType, connection, endpoints.getOutEndpoint(), mOutputBuffer, 7);
            if (!bPacketEnd) {
                if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                throw new SPIException("CH347SPI read bulk out fail#2");
            }
            //第二步，获取数据
            int n = 0;
            mLastLen = iDelayUs;
            // The number of packets expected is the ceiling of iDelayUs over the packet length
            // that configure stores (507). For example, 1200 bytes need (1200 + 506) / 507 = 3
            // packets.
            int mPackCount = (mLastLen + manager.getSpiConfig().getSpiState().getPacketLength() - 1) / manager.getSpiConfig().getSpiState().getPacketLength();//需要的数据包个数
            for (int i1 = 0; i1 < mPackCount; i1++) {
                //给数据缓冲区分配空间
                byte[] mInputBuffer = new byte[manager.getSpiConfig().getSpiState().getPacketLength() + 3];
                // Each reply buffer holds one packet length of payload plus a 3-byte header. The
                // device-reported length in bytes 1–2, not the buffer size, decides how much is
                // copied.
                i = UsbBulkTransfer.bulkReadLength(chipType, connection, endpoints.getInEndpoint(), mInputBuffer, mInputBuffer.length);
                if (i < 0) {
                    if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                    throw new SPIException("CH347SPI read bulk in fail#2");
                }
                // A reply shorter than its header, or one without 0xC3 echoed in byte 0, aborts
                // with -1 after deselecting.
                if (i < (bPacketStart ? 4 : 3)) {//校验出错
                    if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                    return -1;
                }
                //验证ACK是否有效
                if (mInputBuffer[0] != (byte) 0xC3) {
                    if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
                    return -1;
                }
                // Both length bytes are masked so that a byte with its top bit set is not
                // sign-extended; for example, 0xF8 0x01 gives 504.
                int wdSpiRecvLen = (mInputBuffer[1] & 0xFF) + ((mInputBuffer[2] << 8) & 0xFF00);
                // Received data overwrites oBuffer from index 0, including the command bytes sent
                // in step one.
                System.arraycopy(mInputBuffer, bPacketStart ? 4 : 3, oBuffer, n, wdSpiRecvLen);
                n += wdSpiRecvLen;
            }
            if (!iIsAutoDeativeCS) setChipSelect((byte) (chipSelect >> 7));
            // n sums the lengths reported per packet, not iDelayUs.
            return n;
        } else {
            setChipSelect((byte) (chipSelect >> 7));
            return -1;
        }
    }

    /**
     * 获取SPI配置信息
     *
     * @return SPI配置信息
     */
    @SuppressWarnings("SpellCheckingInspection")
    public SPIConfig getConfig() throws SPIException {
        // Queries the chip's stream config, translates it with fromHwConfig and stores the result
        // as the state config that setChipSelect and writeRead read later. Fields that
        // fromHwConfig does not set, such as iChipSelect and the select delays, keep whatever a
        // new SPIConfig holds.
        SPIConfig SPIConfig = new SPIConfig();//生成配置对象
        boolean frombConfig = fromHwConfig(SPIConfig, getHwStreamConfig());
        if (!frombConfig) {
            return null;
        }
        manager.getSpiConfig().getSpiState().setConfig(SPIConfig);
        return SPIConfig;
    }

    /**
     * 初始化
     *
     * @param chipEntity
     * @param connection
     * @param device
     * @param type
     */
    public void init(ChipEntity chipEntity, UsbDeviceConnection connection,
                     UsbDevice device, cn.zenmerel.ch347lib.chip.ChipType type) {
        // Must run before any other method, because every transfer dereferences manager,
        // connection and endpoints. The endpoints are fetched from the entity here, once.
        this.manager = chipEntity;
        this.connection = connection;
        this.device = device;
        this.chipType = type;
        endpoints = manager.getSpiEntry();
    }

    //设置当前的片选信号
    public boolean setChipSelect(byte chipSelect) {
        // The auto-deactivate flag and both delays come from the stored state config, so configure
        // or getConfig must have stored one first.
        int iIsAutoDeativeCS = manager.getSpiConfig().getSpiState().getConfig().getiIsAutoDeativeCS();
        int activeDelay = manager.getSpiConfig().getSpiState().getConfig().getiActiveDelay();
        int iDelayDeactive = manager.getSpiConfig().getSpiState().getConfig().getiDelayDeactive();
        // Only bit 0 of this value reaches writeConfigPacket as the polarity bit, or bit 8 after
        // the shift below. A byte of 0x80 or more is sign-extended by the short cast.
        short chipSelectValue = (short) chipSelect;
        int iLength;
        // Bit 0x8000 of the stored iChipSelect selects the high-byte chip-select channel, which
        // CH339W rejects here; configure refuses such configs for CH339W as well.
        if ((manager.getSpiConfig().getSpiState().getConfig().getiChipSelect() & 0x8000) != 0) {
            if (chipType == ChipType.CH339W)
                return false;
        }
        //设置片选有效,ENABLE
        if ((manager.getSpiConfig().getSpiState().getConfig().getiChipSelect() & 0x8000) != 0) {
            //配置移到高字节
            chipSelectValue = (short) (chipSelectValue << 8 & 0xFF00);
            // For the high-byte channel every value moves up: polarity and auto-deactivate go into
            // the high byte, the delays into bits 16–31, and iLength 0x100 enables only that
            // channel. For example, chipSelect 1 with activeDelay 5 becomes polarity 0x0100 and
            // delay 0x50000, which land in packet bytes 8 and 9–12 while bytes 4–7 stay zero.
            iIsAutoDeativeCS = iIsAutoDeativeCS << 8 & 0xFF00;
            activeDelay = activeDelay << 16 & ~0xFFFF;
            iDelayDeactive = iDelayDeactive << 16 & ~0xFFFF;
            iLength = 0x100;
        } else {
            // Low-byte channel: iLength 0x01 enables the low-byte fields, and the delays travel in
            // packet bytes 4–7.
            iLength = 0x01;
        }
        //写SPI片选配置
        return writeConfigPacket((short) iLength, chipSelectValue/*片选*/,
                iIsAutoDeativeCS/*片选使能*/, activeDelay/*激活延时*/, iDelayDeactive);
    }

    /**
     * @return true
     * @brief SPI设置速率
     */
    public boolean setSpeed(int iSpiSpeedHz) {
        //设置速度
        manager.getSpiConfig().setSpiSpeedHz(iSpiSpeedHz);
        // The speed is only stored. It reaches the chip when configure next runs applyConfig,
        // which rejects nonzero values outside 218750..60000000 Hz.
        return true;
    }


    public boolean configure(SPIConfig pConfig) throws SPIException {//打包传输配置
        // Steps in order: validate, fix the packet sizes, read the current hardware config as a
        // base, apply the caller's settings, send any separate mode or speed command, then write
        // the serialized config and check the reply.
        byte[] mOutputBuffer = new byte[512];
        //CH339W不支持高字节片选
        if (chipType == ChipType.CH339W) {
            if ((pConfig.getiChipSelect() & 0xFF00) != 0)
                return false;
        }
        //设置数据包长度
        manager.getSpiConfig().getSpiState().setPacketLength(507);
        // The packet length 507 set just above is what read and writeRead use as the per-packet
        // payload size, and write clamps its chunk size to the same 507.
        manager.getSpiConfig().getSpiState().setReadBufferLength((short) 512);
        manager.getSpiConfig().getSpiState().setWriteBufferLength((short) 512);
        //获取当前硬件配置信息
        StreamHwConfig hwConfig = getHwStreamConfig();
        //高速模式
        boolean csFlashType = false;
        // Chips with firmware 833 or later, and CH347F modes, use the segmented speed table and
        // take the speed index as a separate command.
        if (manager.getSpiConfig().getFirmwareVersion() >= 833 ||
                chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2) {
            csFlashType = true;
        }
        boolean tran = chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2;
        boolean res;
        // On CH347F modes, a chip select in the high byte first needs a mode command with argument
        // 0.
        if (tran && ((pConfig.getiChipSelect() & 0xFF00) != 0)) {
            res = ChipCommands.sendModeCommand(chipType, connection, endpoints.getOutEndpoint(), endpoints.getInEndpoint(), (byte) 0);
            if (!res)
                return false;
        }
        // applyConfig edits hwConfig, as read from the chip, in place. Fields it never sets
        // (direction mask, strobe width, pulse width, reserved bytes) are sent back unchanged, and
        // pConfig gets its byte order and clock rewritten.
        byte seep = applyConfig(pConfig, hwConfig, csFlashType);
        if (seep == (byte) -1)
            return false;
        if (csFlashType) {
            //高速模式下的SPI配置
            if (chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2) {
                // CH347F first loads its stored mode settings and writes the speed index only when
                // it differs from the one manager holds. The other qualifying chips always write
                // it.
                res = ChipCommands.loadModeSetting(manager, chipType, connection, endpoints.getOutEndpoint(), endpoints.getInEndpoint());
                if (res) {
                    if (manager.getSpiConfig().getSpeedIndex() == seep)
                        res = true;
                    else
                        res = ChipCommands.writeConfigValue(manager, chipType, connection, endpoints.getOutEndpoint(), endpoints.getInEndpoint(), seep);
                }
                if (!res)
                    return false;
            } else {
                res = ChipCommands.writeConfigValue(manager, chipType, connection, endpoints.getOutEndpoint(), endpoints.getInEndpoint(), seep);
                if (!res)
                    return false;
            }
        }
        //转换为小端模式
        byte[] stra = toBytes(hwConfig);
        //写入配置到底层
        int outLen = stra.length;
        // Config packet: 0xC0, a 16-bit little-endian length, then the body. With the usual
        // 26-byte body the transfer is 29 bytes.
        mOutputBuffer[0] = (byte) 0xC0;
        mOutputBuffer[1] = (byte) (outLen & 0xFF);
        mOutputBuffer[2] = (byte) ((outLen >> 8) & 0xFF);
        System.arraycopy(stra, 0, mOutputBuffer, 3, outLen);
        boolean bPacketEnd = UsbBulkTransfer.bulkWriteOk(chipType, connection, endpoints.getOutEndpoint(), mOutputBuffer, outLen + 3);
        if (!bPacketEnd)
            throw new SPIException("CH347SPI init bulk out fail#1");
        //read back
        byte[] mInputBuffer = new byte[4];
        // The reply must be exactly 4 bytes and must echo 0xC0 in byte 0; otherwise the method
        // throws or returns false.
        int dwRealLen = UsbBulkTransfer.bulkReadLength(chipType, connection, endpoints.getInEndpoint(), mInputBuffer, 4);
        if (dwRealLen != 4) {
            throw new SPIException("CH347SPI init bulk in fail#1");
        }
        if (mOutputBuffer[0] != mInputBuffer[0])
            return false;
        // Only a zero status in byte 3 stores pConfig as the state config. A nonzero status still
        // returns true and leaves the previous state config in place.
        if (mInputBuffer[3] == 0) {
            //更新配置
            manager.getSpiConfig().getSpiState().setConfig(pConfig);
        }
        return true;
    }

    /**
     * @param ioEnable       片选使能(低字节-CS1，高字节-CS2)
     * @param ioPolarity     片选电平
     * @param ioAutoOut      自动撤销片选
     * @param iActDelay      激活延时
     * @param iDelayDeactive 撤销延时
     * @return true - 成功，false - 失败
     * @brief 写SPI配置
     */
    public boolean writeConfigPacket(short ioEnable, short ioPolarity,
                                     int ioAutoOut, int iActDelay, int iDelayDeactive) {
        // Builds a 13-byte 0xC1 packet. Bytes 3 and 8 carry the enable (0x80), polarity (0x40) and
        // auto-deactivate (0x20) bits for the low-byte and high-byte channels. The delays use
        // bytes 4–7 for their low 16 bits and bytes 9–12 for their high 16 bits.
        byte[] mOutputBuffer = new byte[512];
        // At least one channel must be enabled through bit 0 or bit 8 of ioEnable; otherwise
        // nothing is sent.
        if ((ioEnable & 0x0101) == 0)
            return false;
        mOutputBuffer[0] = (byte) 0xC1;
        // The buffer starts zeroed, so the clearing branches only keep bits clear, and each bit is
        // decided on its own.
        if ((ioEnable & 0x00FF) != 0)
            mOutputBuffer[3] |= 0x80;   //片选控制使能
        else
            mOutputBuffer[3] &= (~0x80);//无CS配置
        if ((ioPolarity & 0x0001) == 0) {
            mOutputBuffer[3] &= (~0x40);//输出低电平有效
        } else {
            mOutputBuffer[3] |= 0x40;//输出高电平有效
        }
        if ((ioAutoOut & 0x00FF) != 0) {
            mOutputBuffer[3] |= 0x20;// 控制单步变低
        } else {
            mOutputBuffer[3] &= (~0x20);// 不控制单步变低
        }
        mOutputBuffer[4] = (byte) (iActDelay & 0xFF);/*偏移量04*/
        mOutputBuffer[5] = (byte) ((iActDelay >> 8) & 0xFF);
        mOutputBuffer[6] = (byte) (iDelayDeactive & 0xFF);
        mOutputBuffer[7] = (byte) ((iDelayDeactive >> 8) & 0xFF);/*偏移量08*/
        if ((ioEnable & 0xFF00) != 0)
            mOutputBuffer[8] |= 0x80;   //片选控制使能
        else
            mOutputBuffer[8] &= (~0x80);//无CS配置
        if ((ioPolarity & 0x0100) == 0)
            mOutputBuffer[8] &= (~0x40);//输出低电平有效
        else
            mOutputBuffer[8] |= 0x40;//输出高电平有效
        if ((ioAutoOut & 0xFF00) != 0)
            mOutputBuffer[8] |= 0x20;// 控制单步变低
        else
            mOutputBuffer[8] &= (~0x20);// 不控制单步变低
        mOutputBuffer[9] = (byte) ((iActDelay >> 16) & 0xFF);
        mOutputBuffer[10] = (byte) ((iActDelay >> 24) & 0xFF);
        mOutputBuffer[11] = (byte) ((iDelayDeactive >> 16) & 0xFF);
        mOutputBuffer[12] = (byte) ((iDelayDeactive >> 24) & 0xFF);
        // The length of 10 counts bytes 3–12, the body after the 3-byte header.
        mOutputBuffer[1] = (byte) (0x0A & 0xFF);//数据包长度
        mOutputBuffer[2] = (byte) ((0x0A >> 8) & 0xFF);
        return UsbBulkTransfer.bulkWriteOk(chipType, connection, endpoints.getOutEndpoint(), mOutputBuffer, 13);
    }

    public boolean setDeactivateCs(boolean enable) {
        // Only stores the flag in manager; nothing is sent to the chip.
        manager.getSpiConfig().setAutoDeactivateCs(enable);
        return true;
    }

    //在SPI上写入数据并进行读取
    public boolean writeRead(boolean chipEnable, int chipSelectIndex, int operateLen, byte[] receiveBuffer)
            throws SPIException {
        // Full duplex: receiveBuffer supplies the bytes to send and, on success, is zeroed and
        // refilled with the bytes clocked back. A length outside 1..4096 returns false without any
        // I/O.
        if (operateLen < 1 || operateLen > 4096) {
            return false;
        }
        byte[] mOutputBuffer = new byte[8192];
        byte[] mInputBuffer = new byte[8192];
        //高速模式
        boolean abnormal = false;
        // Firmware 833 or later and the CH347F modes enable the single-packet path (when packet
        // splitting is off) and, with high-speed mode, the extra header byte.
        if (manager.getSpiConfig().getFirmwareVersion() >= 833 ||
                chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2) {
            abnormal = true;
        }

        // num is 1 when packets carry a fourth header byte (high-speed mode on a qualifying chip),
        // and odd lengths are then refused. Reply payloads start at offset num + 3.
        int num = 0;
        //高速读写方式
        if (abnormal && manager.getSpiConfig().getHighSpeedMode() != 0) {
            //读取长度为奇数
            if ((operateLen % 2) != 0) {
                return false;
            }
            num = 1;
        }
        int len;
        int readCount, needCount;
        //单包读写，由设备控制片选
        if (abnormal & !manager.getSpiConfig().isPacketSplit()) {
            // Single-packet path: the whole transfer goes in one packet and the device drives chip
            // select. When chipEnable is false, flag bits are ORed into the length high byte, 0x30
            // for a high-byte chip select and 0xC0 otherwise; for example, 6 bytes with a low-byte
            // select send C2 06 C0.
            mOutputBuffer[0] = (byte) 0xC2;//SPI命令
            if (!chipEnable) {
                //长度高字节附带片选控制位
                if ((manager.getSpiConfig().getSpiState().getConfig().getiChipSelect() & 0x8000) != 0) {
                    mOutputBuffer[1] = (byte) (operateLen & 0xFF);//数据包长度
                    mOutputBuffer[2] = (byte) ((operateLen >> 8) & 0xFF | 0x30);
                } else {
                    mOutputBuffer[1] = (byte) (operateLen & 0xFF);//数据包长度
                    mOutputBuffer[2] = (byte) ((operateLen >> 8) & 0xFF | 0xC0);
                }
            } else {
                mOutputBuffer[1] = (byte) (operateLen & 0xFF);//数据包长度
                mOutputBuffer[2] = (byte) ((operateLen >> 8) & 0xFF);
            }
            if (num != 0) {
                mOutputBuffer[3] = 0X00;
                needCount = 4;
            } else {
                needCount = 3;
            }
            System.arraycopy(receiveBuffer, 0, mOutputBuffer, needCount, operateLen);
            needCount += operateLen;
            boolean bPacketEnd = UsbBulkTransfer.bulkWriteOk(chipType, connection,
                    endpoints.getOutEndpoint(), mOutputBuffer, needCount);
            if (!bPacketEnd) {
                throw new SPIException("CH347SPI write read bulk out fail#1");
            }
            //接收发送数据量的数据
            byte[] ackBuffer = new byte[needCount];
            // The reply must match the sent packet length exactly, and its bytes 1–2 give how many
            // data bytes follow the header.
            int dwRealLen = UsbBulkTransfer.bulkReadLength(chipType,
                    connection, endpoints.getInEndpoint(), ackBuffer, needCount);
            if (dwRealLen != needCount) {
                throw new SPIException("CH347SPI write read bulk in fail#1");
            }
            //Check ACK数据是否有效
            if (ackBuffer[0] != (byte) 0xC2) { //校验错误
                return false;
            }
            readCount = bytesToShortLittleEndian(ackBuffer, 1);
            // receiveBuffer is zeroed before the copy, so any bytes beyond readCount read as 0.
            Arrays.fill(receiveBuffer, (byte) 0);
            System.arraycopy(ackBuffer, num + 3, receiveBuffer, 0, readCount);
            return true;
        }
        // Split path: the host selects before the first chunk and deselects after the last, unless
        // chipEnable is true, which leaves chip select to the caller.
        if (!chipEnable && !setChipSelect((byte) chipSelectIndex)) {
            return false;
        }
        len = 0;
        int mDealDataLen = 0;
        //循环传输数据
        while (len < operateLen) {
            // Each packet carries at most the packet length minus num bytes. With packet length
            // 507, num 1 and 1200 bytes, the chunks are 506, 506 and 188.
            if (manager.getSpiConfig().getSpiState().getPacketLength() + len - num > operateLen) {
                readCount = operateLen - len;
            } else {
                readCount = manager.getSpiConfig().getSpiState().getPacketLength() - num;
            }

            mOutputBuffer[0] = (byte) 0xC2;//SPI命令
            mOutputBuffer[1] = (byte) (readCount & 0xFF);//数据包长度
            mOutputBuffer[2] = (byte) ((readCount >> 8) & 0xFF);

            if (num == 0) {
                needCount = 3;
            } else {
                mOutputBuffer[3] = 0X00;
                needCount = 4;
            }

            System.arraycopy(receiveBuffer, len, mOutputBuffer, needCount, readCount);
            needCount += readCount;

            boolean bPacketEnd = UsbBulkTransfer.bulkWriteOk(chipType, connection,
                    endpoints.getOutEndpoint(), mOutputBuffer, needCount);
            if (!bPacketEnd) {
                if (!chipEnable) setChipSelect((byte) (chipSelectIndex >> 7));
                throw new SPIException("CH347SPI write read bulk out fail#2");
            }

            byte[] ackBuffer = new byte[needCount];
            int dwRealLen = UsbBulkTransfer.bulkReadLength(chipType, connection,
                    endpoints.getInEndpoint(), ackBuffer, needCount);
            if (dwRealLen != needCount) {
                if (!chipEnable) setChipSelect((byte) (chipSelectIndex >> 7));
                throw new SPIException("CH347SPI write read bulk in fail#2");
            }

            //Check ACK数据是否有效
            if (ackBuffer[0] != (byte) 0xC2) { //校验错误
                if (!chipEnable) setChipSelect((byte) (chipSelectIndex >> 7));
                return false;
            }

            //设备返回的数据长度
            short recvLen = bytesToShortLittleEndian(ackBuffer, 1);

            // Replies are staged in mInputBuffer because later chunks are still read from
            // receiveBuffer. len advances by the device-reported count, not by the requested chunk
            // size.
            System.arraycopy(ackBuffer, num + 3, mInputBuffer, mDealDataLen, recvLen);

            mDealDataLen += recvLen;
            len += recvLen;
        }
        if (!chipEnable) setChipSelect((byte) (chipSelectIndex >> 7));
        // receiveBuffer is overwritten only after every chunk has been exchanged, and it is
        // zero-filled first so any tail beyond the received total reads as 0.
        Arrays.fill(receiveBuffer, (byte) 0);
        System.arraycopy(mInputBuffer, 0, receiveBuffer, 0, mDealDataLen);
        return true;
    }

    public StreamHwConfig getHwStreamConfig() throws SPIException {
        // Query packet: 0xCA, a 16-bit length of 1, and one payload byte 0x01.
        byte[] mOutputBuffer = new byte[]{
                (byte) 0xCA,
                (byte) 0x01,
                (byte) 0x00,
                (byte) 0x01,
        };
        boolean bPacketEnd = UsbBulkTransfer.bulkWriteOk(chipType, connection, endpoints.getOutEndpoint(), mOutputBuffer, mOutputBuffer.length);
        if (!bPacketEnd)
            throw new SPIException("CH347SPI getHwStreamCfg bulk out fail#1");
        byte[] mInputBuffer = new byte[29];//3字节头+26字节配置
        int dwRealLen = UsbBulkTransfer.bulkReadLength(chipType, connection, endpoints.getInEndpoint(), mInputBuffer, mInputBuffer.length);
        // Exactly 29 bytes must arrive (a 3-byte header plus the 26-byte body); a short reply
        // throws instead of being parsed.
        if (dwRealLen < 0 || dwRealLen != mInputBuffer.length) {
            throw new SPIException("CH347SPI getHwStreamCfg bulk in fail#1");
        }
        // Only the body after the header is passed to parseHwConfig, so its offsets start at 0.
        byte[] iBuffer = new byte[mInputBuffer.length - 3];//减去头长度
        System.arraycopy(mInputBuffer, 3, iBuffer, 0, iBuffer.length);
        return parseHwConfig(iBuffer);
    }

    //设置流模式为双线模式还是单线模式
    public boolean setStreamMode(byte iStreamMode) {
        // Rejected for CH339W. Otherwise the mode is only stored in manager and true is returned.
        if (chipType == ChipType.CH339W) return false;
        //保存当前的模式设置
        boolean mStatus;

        mStatus = true;
        manager.getSpiConfig().setStreamMode(iStreamMode);
        return mStatus;
    }

    public boolean write(boolean chipEnable, int chipSelectIndex, int operateLen, int timeout, byte[] sendBuffer)
            throws SPIException {
        // timeout serves as the per-packet byte count. It must be 1..1024 on CH339W or 1..4096
        // otherwise, and is then capped at 507, the packet length that configure sets.
        if (timeout < 1 || timeout > (chipType == ChipType.CH339W ? 1024 : 4096)) return false;

        if (timeout > 507) {
            timeout = 507;
        }
        // A failed select still sends the deselect value before returning false.
        if (!chipEnable && !setChipSelect((byte) chipSelectIndex)) {
            setChipSelect((byte) (chipSelectIndex >> 7));
            return false;//state error
        }
        boolean abnormal = chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2;

        int num;
        boolean highControlSpeed = manager.getSpiConfig().getHighSpeedMode() != 0;
        // The zero fourth header byte is added only on CH347F modes or firmware 833 or later, and
        // only with high-speed mode. Unlike writeRead, it neither shrinks the chunk size nor
        // requires an even length.
        if (abnormal || manager.getSpiConfig().getFirmwareVersion() >= 833) {
            num = highControlSpeed ? 1 : 0;
        } else {
            num = 0;
        }

        int needReaderCount;
        byte[] mOutputBuffer = new byte[8192];

        int len = 0;//循环发送

        while (len < operateLen) {
            //本包写入的字节数
            int packLen = len + timeout > operateLen ? operateLen - len : timeout;
            // temporary copies everything from len to the end of sendBuffer, of which only packLen
            // bytes are used. sendBuffer must therefore hold at least operateLen bytes.
            int tmpLen = sendBuffer.length - len;
            byte[] temporary = new byte[tmpLen];
            System.arraycopy(sendBuffer, len, temporary, 0, temporary.length);
            // Write packet: 0xC4, a 16-bit little-endian chunk length, an optional zero byte, then
            // the data.
            mOutputBuffer[0] = (byte) 0xC4;//命令码
            mOutputBuffer[1] = (byte) (packLen & 0xff);
            mOutputBuffer[2] = (byte) ((packLen >> 0x08) & 0xff);
            needReaderCount = 3;
            if (num != 0) {
                mOutputBuffer[needReaderCount] = 0x00;
                needReaderCount = 4;
            }
            System.arraycopy(temporary, 0, mOutputBuffer, needReaderCount, packLen);
            needReaderCount += packLen;
            boolean bPacketEnd = UsbBulkTransfer.bulkWriteOk(chipType, connection,
                    endpoints.getOutEndpoint(), mOutputBuffer, needReaderCount);
            if (!bPacketEnd) {
                if (!chipEnable) {
                    setChipSelect((byte) (chipSelectIndex >> 7));
                }
                throw new SPIException("CH347SPI write bulk out fail#1");
            }
            //仅接收应答数据
            byte[] mInputBuffer = new byte[64];
            // Each chunk waits for one reply of up to 64 bytes. Only a negative result counts as
            // failure; the reply content is not inspected.
            int i = UsbBulkTransfer.bulkRead(chipType, connection, endpoints.getInEndpoint(), mInputBuffer);
            if (i < 0) {
                if (!chipEnable) {
                    setChipSelect((byte) (chipSelectIndex >> 7));
                }
                throw new SPIException("CH347SPI write bulk in fail#1");
            }
            // len advances by the requested chunk size, since no count in the reply is checked.
            len += packLen;//累计写入字节数
        }
        //片选拉高
        if (!chipEnable) {
            setChipSelect((byte) (chipSelectIndex >> 7));
        }
        return true;
    }


}
