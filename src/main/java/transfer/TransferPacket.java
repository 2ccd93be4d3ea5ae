package transfer;

import android.hardware.usb.UsbEndpoint;

//一个端点上收到的数据包
public class TransferPacket {
    private final UsbEndpoint endpoint;
    private final byte[] buffer;
    private final int length;

    public TransferPacket(UsbEndpoint endpoint, byte[] buffer, int length) {
        this.endpoint = endpoint;
        this.buffer = buffer;
        this.length = length;
    }

    public UsbEndpoint getEndpoint() {
        return endpoint;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }
}
