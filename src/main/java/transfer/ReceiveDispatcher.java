/*
 * Consumer thread that takes packets from TransferQueue and passes each endpoint, buffer and
 * length to a callback. start must be called before run begins, since running starts false and run
 * would otherwise return at once. An empty queue costs a 10-microsecond sleep per poll.
 */
package transfer;

import android.hardware.usb.UsbEndpoint;

public class ReceiveDispatcher implements Runnable {

    private volatile boolean running = false;

    public interface DataCallback {
        void onData(UsbEndpoint endpoint, byte[] data, int length);
    }

    private DataCallback listener;

    public ReceiveDispatcher() {

    }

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

    /**
     * Only sets the listener and the flag; after stop has let run return, run must be started
     * again on a thread.
     */
    public void start(DataCallback listener) {
        this.listener = listener;
        running = true;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while(running) {

            TransferPacket packet = TransferQueue.dequeue();
            if (packet == null) {
                pause(0,10000);
            } else {
                // Without a listener, dequeued packets are discarded.
                if (listener != null) {
                    listener.onData(packet.getEndpoint(),packet.getBuffer(),packet.getLength());
                }
            }
        }
    }

}
