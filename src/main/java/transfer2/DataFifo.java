/*
 * Keeps one process-wide 4 MiB byte queue behind static methods: producers append with write,
 * consumers drain with read, and one lock serializes access. The ByteBuffer stays in fill mode
 * between calls, so its position is the count of bytes waiting.
 */
package transfer2;

import cn.zenmerel.driver.slave.DataFifoListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class DataFifo {
    private static ReentrantLock lock = new ReentrantLock();
    private static ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024 * 4);
    private static DataFifoListener listener;

    public static int read(byte[] out, int max) {

        lock.lock();
        // Example: with 10 bytes stored and max 4, flip sets limit 10 and position 0, get takes 4,
        // and compact moves the other 6 to the front, leaving position 6.
        int available = Math.min(buffer.position(), max);
        ((Buffer) buffer).flip();
        buffer.get(out, 0, available);
        buffer.compact();
        lock.unlock();

        return available;
    }

    public static void clear() {
        lock.lock();
        ((Buffer) buffer).clear();
        lock.unlock();
    }

    public static void setListener(DataFifoListener listener) {
        DataFifo.listener = listener;
    }

    public static int getAvailable() {
        lock.lock();
        int available = buffer.position();
        lock.unlock();
        return available;
    }

    public static void write(byte[] data, int len) {
        lock.lock();
        // len equal to remaining also counts as full: the buffer is filled to capacity, the rest
        // of data is dropped, and the listener is notified only after the lock is released.
        if (buffer.remaining() <= len) {
            buffer.put(data, 0, buffer.remaining());
            lock.unlock();
            DataFifoListener current = listener;
            if (current != null) {
                current.onFifoOverFlow();
            }
            return;
        }
        buffer.put(data, 0, len);
        lock.unlock();
    }
}
