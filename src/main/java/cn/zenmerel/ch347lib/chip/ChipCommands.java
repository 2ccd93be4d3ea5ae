/*
 * Builds small command packets, writes them to a bulk OUT endpoint and checks the reply read from
 * the IN endpoint. queryModeInfo is the shared read path: loadModeSetting and ChipStatusReader
 * call it and pick fields out of its trimmed reply. Every method signals failure by returning
 * false or null rather than throwing.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import device.ChipEntity;

public class ChipCommands {
    /**
     * Sends an 11-byte command taken from a zeroed 512-byte buffer. It succeeds only when exactly
     * 4 reply bytes arrive, the first of which echoes byte 0 of the command and the fourth of
     * which is zero.
     */
    public static boolean sendModeCommand(ChipType chipType, UsbDeviceConnection usbDeviceConnection,UsbEndpoint outEndpoint,UsbEndpoint inEndpoint, byte iMode) {

        int iLen=512;
        byte[] curByte = new byte[iLen];

        curByte[0] = -30;
        curByte[1] = 8;
        curByte[2] = 0;

        // Each known mode sets one or two of bytes 3 to 7. Any other value sends the 3-byte header
        // with every later byte left zero.
        switch (iMode) {
            case 0:
                curByte[3] = -127;
                break;
            case 1:
                curByte[4] = -127;
                break;
            case 2:
                curByte[4] = -126;
                break;
            case 3:
                curByte[5] = -127;
                curByte[6] = -127;
                break;
            case 4:
                curByte[7] = -127;
                break;
            default:
                break;
        }

        //1.写入数据
        if (!UsbBulkTransfer.bulkWriteOk(chipType,usbDeviceConnection,outEndpoint,curByte,11)){
            return false;
        }

        byte [] data=new byte[4];
        int ret= UsbBulkTransfer.bulkReadLength(chipType,usbDeviceConnection,inEndpoint,data,4);
        if (ret<0 || ret!=4 ||data[0]!=-30 ||data[3]!=0){
            return false;
        }
        return true;
    }


    //1.加载查询模式
    public static boolean loadModeSetting(ChipEntity chipEntity,ChipType chipType, UsbDeviceConnection usbDeviceConnection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        // Mode 2 reads 9 bytes and drops the 3-byte header, so data[2] is byte 5 of the raw reply.
        // That byte is stored through setClockMode on the object returned by getSpiConfig.
        byte[] data= queryModeInfo(chipType,usbDeviceConnection,outEndpoint,inEndpoint,(byte) 2);
        if (data!=null){
            chipEntity.getSpiConfig().setClockMode(data[2]);
            return true;
        }
        return false;
    }

    //2.写入配置的接口
    public static boolean writeConfigValue(ChipEntity chipEntity,ChipType chipType,UsbDeviceConnection usbDeviceConnection,UsbEndpoint outEndpoint,UsbEndpoint inEndpoint,int iMode) {
        int count = 512;
        byte[] buffer = new byte[count];

        buffer[0] = -31;
        buffer[1] = 1;
        buffer[2] = (byte) (0 | 0);
        // iMode is narrowed to a byte, so only its low 8 bits are sent; for example, 258 goes out
        // as 2.
        buffer[3] = (byte) iMode;
        int iLen = 4;
        //1.写入数据
        if (!UsbBulkTransfer.bulkWriteOk(chipType,usbDeviceConnection,outEndpoint,buffer,iLen)){
            return false;
        }
        //2.读取返回的数据
        int ret=UsbBulkTransfer.bulkReadLength(chipType,usbDeviceConnection,inEndpoint,buffer,iLen);
        // The reply was read into the same buffer, overwriting the command, so buffer[3] here is
        // byte 3 of the reply.
        if (ret<0||ret!=iLen||buffer[3]!=0){
            return false;
        }
        return true;
    }




    //发送查看模式的命令
    public static byte[] queryModeInfo( ChipType chipType,UsbDeviceConnection usbDeviceConnection,UsbEndpoint outEndpoint,UsbEndpoint inEndPoint, byte iMode) {
        int count = 4;
        byte[] buffer = new byte[count];

        buffer[0] = -54;
        buffer[1] = 1;
        buffer[2] = 0;
        buffer[3] = iMode;

        //1.写入数据
        if (!UsbBulkTransfer.bulkWriteOk(chipType,usbDeviceConnection,outEndpoint,buffer,4)){
            return null;
        }

        // The reply length depends on the mode: 0 reads 7 bytes, 1 reads 29, 2 reads 9, and 3 and
        // 4 read 11. An unknown mode returns null, but only after the command has already been
        // written.
        long lLength = 0;
        switch (iMode) {
            case 0:

                lLength = 7;
                break;
            case 1:
                lLength = 29;
                break;
            case 2:
                lLength = 9;
                break;
            case 3:
                lLength = 11;
                break;
            case 4:
                lLength = 11;
                break;
            default:
                return null;
        }
        int iReadLen=(int) lLength;
        int idLen = 3;

        byte[] buffer3 = new byte[iReadLen];
        int ret= UsbBulkTransfer.bulkReadLength(chipType,usbDeviceConnection,inEndPoint,buffer3,iReadLen);
        if (ret<0||ret!=iReadLen){
            return null;
        }
        // Strips the 3 header bytes, so mode 0 yields 4 bytes and mode 1 yields 26.
        byte[] buffer4 = new byte[iReadLen-idLen];
        System.arraycopy(buffer3, idLen, buffer4, 0, buffer4.length);
        return buffer4;
    }

}
