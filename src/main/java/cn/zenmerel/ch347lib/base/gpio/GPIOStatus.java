package cn.zenmerel.ch347lib.base.gpio;

//GPIO状态: bit i 对应 GPIO i
public class GPIOStatus {
    private final byte dir;   //方向: 1 输出
    private final byte value; //电平: 1 高

    public GPIOStatus(byte dir, byte value) {
        this.dir = dir;
        this.value = value;
    }

    public byte getDir() {
        return dir;
    }

    public byte getValue() {
        return value;
    }
}
