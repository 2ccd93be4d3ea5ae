/*
 * Stores nine timing and pin-configuration values as independent 16-bit fields with plain
 * accessors. Nothing here relates one field to another or validates any of them, and every field
 * stays zero until it is set.
 */
package cn.zenmerel.ch347lib.base.bean;

//时序配置
public class ChipTimingConfig {
    /**
     * setupTime, holdTime, delayUs, strobeWidth and pulseWidth are signed shorts, so they top out
     * at 32767 and cannot hold larger values.
     */
    private short setupTime;
    private short holdTime;
    private short delayUs;
    private short strobeWidth;
    private short pulseWidth;
    /**
     * The masks and outputLevel are Java shorts, so a value with the top bit set, such as 0x8000,
     * reads back negative. Apply & 0xFFFF before treating it as unsigned.
     */
    private short directionMask; //方向掩码
    private short outputLevel;//输出水平
    private short pullupMask;  //上拉掩码
    private short interruptMask; //中断掩码

    public short getSetupTime() {
        return setupTime;
    }

    public void setSetupTime(short setupTime) {
        this.setupTime = setupTime;
    }

    public short getDelayUs() {
        return delayUs;
    }

    public void setDelayUs(short delayUs) {
        this.delayUs = delayUs;
    }

    public short getInterruptMask() {
        return interruptMask;
    }

    public void setInterruptMask(short interruptMask) {
        this.interruptMask = interruptMask;
    }

    public short getPulseWidth() {
        return pulseWidth;
    }

    public void setPulseWidth(short pulseWidth) {
        this.pulseWidth = pulseWidth;
    }

    public short getOutputLevel() {
        return outputLevel;
    }

    public void setOutputLevel(short outputLevel) {
        this.outputLevel = outputLevel;
    }

    public short getDirectionMask() {
        return directionMask;
    }

    public void setDirectionMask(short directionMask) {
        this.directionMask = directionMask;
    }

    public short getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(short holdTime) {
        this.holdTime = holdTime;
    }

    public short getPullupMask() {
        return pullupMask;
    }

    public void setPullupMask(short pullupMask) {
        this.pullupMask = pullupMask;
    }

    public short getStrobeWidth() {
        return strobeWidth;
    }

    public void setStrobeWidth(short strobeWidth) {
        this.strobeWidth = strobeWidth;
    }
}
