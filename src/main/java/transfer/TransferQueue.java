/*
 * Process-wide FIFO shared by every BulkReader and the dispatcher, with capacity 2000 and fair
 * ordering. enqueue blocks while the queue is full and drops the packet if interrupted. dequeue
 * returns null when the queue is empty.
 */
package transfer;

import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.ArrayBlockingQueue;

public class TransferQueue {
    private static ArrayBlockingQueue<TransferPacket> buffer = new ArrayBlockingQueue<TransferPacket>(2000,true);

    public static void clear() {
        buffer.clear();
    }

    public static void enqueue(UsbEndpoint endpoint,byte[] data,int length) {
        TransferPacket transferPacket = new TransferPacket(endpoint,data,length);
        try {
            buffer.put(transferPacket);
        } catch (InterruptedException ex) {
            //so nothing
        }
    }

    public static TransferPacket dequeue() {
        return buffer.poll();
    }

    public static int size() {
        return buffer.size();
    }
}
