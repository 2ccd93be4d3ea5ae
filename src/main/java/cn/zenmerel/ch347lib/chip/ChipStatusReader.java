/*
 * Queries mode 0 and stores the first two payload bytes of the reply as the chip's 16-bit status
 * word on the object returned by getSpiConfig.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.base.bean.ChipStatus;
import device.ChipEntity;
import device.SpiEntry;

public class ChipStatusReader {

	//读取设备基本信息
	public static boolean readChipStatus(ChipEntity chipEntity, UsbDeviceConnection usbDeviceConnection){
		SpiEntry spiEntry=chipEntity.getSpiEntry();
		byte[] data= ChipCommands.queryModeInfo(chipEntity.getChipType(),usbDeviceConnection,spiEntry.getOutEndpoint(),spiEntry.getInEndpoint(),(byte) 0);
	    if (data==null){
	    	return false;
		}
		ChipStatus chipStatus=chipEntity.getSpiConfig();
	    // The bytes are combined little-endian: data[0]=0x80 and data[1]=0x12 give 0x1280. Masking
	    // data[0] with 0xFF stops its sign extension (0xFFFFFF80) from overwriting the high byte.
	    int val=(data[1]<<8);
	    chipStatus.setStatus((short) (val|(data[0]&0xFF)));
		return true;
	}
}
