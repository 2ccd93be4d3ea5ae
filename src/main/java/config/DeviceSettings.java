/*
 * Holds one set of serial-port parameters as plain mutable fields behind getters and setters;
 * nothing here validates or converts values, so whatever a caller sets is read back unchanged.
 */
package config;

public class DeviceSettings {
    /**
     * Both timeouts default to 1000, while every other field starts at zero until its setter is
     * called.
     */
    private int readTimeout = 1000;
    private int writeTimeout = 1000;
    /**
     * Kept as a code in a short, not as a rate; this class never converts it.
     */
    private short baudRateCode;
    private byte dataBits;
    private byte flowControl;
    private byte stopBits;
    private byte parity;
    /**
     * Like the byte fields above, stored as given with no range check.
     */
    private byte mode;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setBaudRateCode(short baudRateCode) {
        this.baudRateCode = baudRateCode;
    }

    public short getBaudRateCode() {
        return baudRateCode;
    }

    public void setDataBits(byte dataBits) {
        this.dataBits = dataBits;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public byte getDataBits() {
        return dataBits;
    }

    public void setFlowControl(byte flowControl) {
        this.flowControl = flowControl;
    }

    public byte getFlowControl() {
        return flowControl;
    }

    public void setStopBits(byte stopBits) {
        this.stopBits = stopBits;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setParity(byte parity) {
        this.parity = parity;
    }

    public byte getStopBits() {
        return stopBits;
    }

    public byte getParity() {
        return parity;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }
}
