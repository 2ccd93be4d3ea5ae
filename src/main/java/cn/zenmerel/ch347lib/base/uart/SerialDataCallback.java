package cn.zenmerel.ch347lib.base.uart;

//串口数据回调
public interface SerialDataCallback {
    void onData(int serialIndex, byte[] data, int length);
}
