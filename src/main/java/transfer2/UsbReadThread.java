/*
 * Keeps several asynchronous USB reads queued on one endpoint and moves each completed read's
 * bytes into DataFifo. run queues the requests, then loops on requestWait, copying data and
 * re-queueing each request with its own buffer; stop, called from another thread, ends the loop
 * and cancels them. Both maps are keyed by the request's index as a string and guarded by this
 * object's monitor.
 */
package transfer2;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class UsbReadThread implements Runnable {

    /**
     * Up to 8 reads are queued at once, each with the 16 KiB buffer size set in the constructor.
     */
    private final int requestCount = 8;

    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    private HashMap<String, UsbRequest> requests;
    private HashMap<String, ByteBuffer> buffers;


    private int bufferSize;
    private volatile boolean running;


    public UsbReadThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connection = connection;
        this.bufferSize = 1024 * 16;
        this.running = true;
        this.buffers = new HashMap<>();
        this.requests = new HashMap<>();
    }

    /**
     * Interruption is swallowed, so an interrupt only shortens one pause and does not end the
     * thread; the loop exits only through running.
     */
    private void pause(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Once the maps are empty, any request that still completes fails the lookup in run and is
     * closed instead of re-queued.
     */
    public synchronized void stop() {
        running = false;
        Set<String> s = requests.keySet();
        for (String key : s) {
            UsbRequest request = requests.get(key);
            if (request != null) {
                request.cancel();
            }
        }
        s = buffers.keySet();
        for (String key : s) {
            ByteBuffer buffer = buffers.get(key);
            if (buffer != null) {
                ((Buffer) buffer).clear();
            }
        }
        buffers.clear();
        requests.clear();
    }

    /**
     * Unlike stop, this only flips the flag: queued requests are neither cancelled nor removed
     * from the maps.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        /*设置线程优先级*/
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        /*
         * 初始化各种USB请求，每个请求都有自己独立的缓冲区
         */
        for (int i = 0; i < requestCount; i++) {
            UsbRequest usbRequest = new UsbRequest();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            boolean status = usbRequest.initialize(connection, endpoint);
            if (status) {
                // The client data string is the key into both maps and is how a completed request
                // finds its buffer again.
                usbRequest.setClientData(String.valueOf(i));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    status = usbRequest.queue(buffer);
                } else {
                    status = usbRequest.queue(buffer, bufferSize);
                }
            }
            // A request that failed to initialize or queue is closed and never stored, so fewer
            // than requestCount reads may be active.
            if (status) {
                synchronized (this) {
                    buffers.put(String.valueOf(i), buffer);
                    requests.put(String.valueOf(i), usbRequest);
                }
            } else {
                usbRequest.close();
            }
        }
        while (running) {
            UsbRequest request;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A TimeoutException or BufferOverflowException, and before API 26 an
                    // IllegalArgumentException, leads to a 0.2 ms pause before waiting again.
                    request = connection.requestWait(0);
                } else {
                    try {
                        request = connection.requestWait();
                    } catch (IllegalArgumentException e) {
                        pause(0, 200000);
                        continue;
                    }
                }
            } catch (TimeoutException e) {
                pause(0, 200000);
                continue;
            } catch (BufferOverflowException e) {
                pause(0, 200000);
                continue;
            }
            if (request != null) {
                // hand the received bytes to the FIFO and queue the request again
                String requestInfo = (String) request.getClientData();
                ByteBuffer buffer;
                synchronized (this) {
                    // Comparing identity as well as the key rejects a request that is no longer
                    // the one stored under its key.
                    buffer = requests.get(requestInfo) == request ? buffers.get(requestInfo) : null;
                }
                if (buffer == null) {
                    // A request cancelled by stop() is released only now that it has come back.
                    request.close();
                    continue;
                }
                // The buffer's position is taken as the byte count received; an empty completion
                // writes nothing but is still re-queued.
                int len = buffer.position();
                if (len > 0) {
                    DataFifo.write(buffer.array(), len);
                }
                ((Buffer) buffer).clear();
                request.setClientData(requestInfo);
                request.queue(buffer, bufferSize);
                continue;
            }
            // A null result from requestWait leads to a 20 µs pause before the next wait.
            pause(0, 20000);
        }
    }
}
