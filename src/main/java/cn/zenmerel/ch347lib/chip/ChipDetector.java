/*
 * Matches a USB device's vendor and product IDs against the ChipType table.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDevice;

// 芯片设备检测类
public class ChipDetector {



	// 在支持的芯片类型中查找匹配的芯片设备，并返回其类型
	public static ChipType findChipType(UsbDevice device) {
		// Scans the constants in declaration order and returns the first match, so a device
		// reporting the ID pair shared by CH341_A and CH341_F resolves to CH341_A. A null result
		// means no constant matched.
		for (ChipType chipType : ChipType.values()) {
			if (device.getVendorId() == chipType.getVid() && device.getProductId() == chipType.getPid()) {
				return chipType; // 找到匹配的设备，返回相应的芯片类型
			}
		}
		return null; // 未找到匹配的设备
	}

	//判断是否为支持的设备（不含CH347F_MODE_2）
	public static boolean isSupportedDevice(UsbDevice device){
		for (ChipType chipType : ChipType.values()) {
			// CH347F_MODE_2 is the only type skipped, so devices with CH341 IDs still count as
			// supported.
			if (chipType==ChipType.CH347F_MODE_2){
				continue;
			}
			if (device.getVendorId() == chipType.getVid() && device.getProductId() == chipType.getPid()) {
				return true;
			}
		}
		return false;
	}

	//判断是否为CH341设备
	public static boolean isCh341Device(UsbDevice device){
		for (ChipType chipType : ChipType.values()) {
			if (device.getVendorId() == ChipType.CH341_A.getVid() && device.getProductId() == ChipType.CH341_A.getPid() ||
					  device.getVendorId() == ChipType.CH341_B.getVid() && device.getProductId() == ChipType.CH341_B.getPid() ||
					  device.getVendorId() == ChipType.CH341_F.getVid() && device.getProductId() == ChipType.CH341_F.getPid() ) {
				return true;
			}
		}
		return false;
	}


}
