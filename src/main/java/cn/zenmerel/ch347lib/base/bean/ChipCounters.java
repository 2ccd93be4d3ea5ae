/*
 * Keeps a buffer size and three running counts for a chip as plain values. There are no increment
 * methods, so a caller updates a count by reading it and writing back the new total.
 */
package cn.zenmerel.ch347lib.base.bean;

//芯片计数器配置
public class ChipCounters {
    /**
     * Defaults to 32, while the three counts start at zero.
     */
    private int bufferSize = 32;
    private int errorCount = 0;
    private int readCount = 0;
    private int writeCount = 0;

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getWriteCount() {
        return writeCount;
    }

    public void setWriteCount(int writeCount) {
        this.writeCount = writeCount;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
