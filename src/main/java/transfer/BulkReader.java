/*
 * Polls one bulk IN endpoint on its own thread and hands each non-negative read to the static
 * TransferQueue, tagged with the endpoint; ReceiveDispatcher drains that queue. The constructor
 * already marks it running, so run loops until stop clears the volatile flag.
 */
package transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class BulkReader implements Runnable {

    private UsbDeviceConnection connection;

    private UsbEndpoint endpoint;

    private int packetSize;

    private volatile boolean running = false;

    /**
     * Chooses the back-off after a failed read: 100 microseconds when true, 100 milliseconds
     * otherwise.
     */
    private boolean shortRetry;

    public BulkReader(UsbDeviceConnection connection, UsbEndpoint endpoint, boolean shortRetry) {
        this.endpoint = endpoint;
        this.connection = connection;
        this.shortRetry = shortRetry;
        this.packetSize = endpoint.getMaxPacketSize();
        running = true;
    }

    /**
     * An interrupt is swallowed here and does not end the read loop; only stop does.
     */
    private void pause(long ms, int ns) {
        try {
            Thread.sleep(ms, ns);
        } catch (InterruptedException ex) {
            //so nothing
        }

    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (running) {
            //执行读取
            byte[] dataBuffer = new byte[packetSize];
            // The 200 ms timeout bounds how long a pending read can delay noticing stop; a
            // zero-length result is still enqueued.
            int status = connection.bulkTransfer(endpoint, dataBuffer, dataBuffer.length,200);
            if (status < 0) {
                if (shortRetry) {
                    pause(0,100000);
                } else {
                    pause(100,0);
                }
            } else {
                // Blocks while the queue holds 2000 packets, stalling this reader until the
                // dispatcher drains some.
                TransferQueue.enqueue(endpoint,dataBuffer,status);
            }

        }
    }

}
