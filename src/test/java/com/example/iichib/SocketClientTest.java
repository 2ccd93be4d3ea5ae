package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** SocketClient's receive thread, against a peer that writes the server's side of the wire. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
    private final SocketClient client = SocketClient.getInstance();
    private ServerSocket peer;

    @Before
    public void setUp() throws IOException {
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws IOException {
        client.disconnect();
        peer.close();
    }

    @Test
    public void aHeaderOnlyPacketAndARecordOverEightKilobytesAreBothTaken() throws Exception {
        Socket server = connectAndLogIn();
        List<BinBean> bins = new CopyOnWriteArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        client.setBinCallback(new SocketClient.BinCallback() {
            @Override
            public void onBinReceived(BinBean bin) {
                bins.add(bin);
            }

            @Override
            public void onBinFinish() {
                finished.countDown();
            }

            @Override
            public void onBinError(String error) {
            }
        });
        client.GetBins();
        byte[] image = new byte[9000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (byte[] field : Arrays.asList(le(1, 4), le(1, 8), le(1, 4), text("Generic"), text("big.bin"),
                le(1, 4), le(1, 4), le(1, 4), le(1, 4), image, le(0, 4), le(0, 8), le(0, 8), le(0, 4))) {
            record.write(tlv(0x0601, field));
        }
        OutputStream out = server.getOutputStream();
        out.write(tlv(0x0800, new byte[0]));
        out.write(tlv(0x0600, record.toByteArray()));
        out.write(tlv(0x0600, tlv(0x0602, le(1, 4))));
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, bins.size());
        assertEquals("big.bin", bins.get(0).BinName);
        assertArrayEquals(Arrays.copyOf(image, 512), bins.get(0).BinData);
    }

    @Test
    public void aConnectionResetByThePeerIsSeenAsClosed() throws Exception {
        Socket server = connectAndLogIn();
        server.setSoLinger(true, 0);
        server.close();
        for (int i = 0; i < 100 && client.isConnected(); i++) Thread.sleep(50);
        assertTrue(!client.isConnected());
    }

    /** Connects and logs in; the peer answers "wrong password", and the receive thread starts all the same. */
    private Socket connectAndLogIn() throws IOException {
        assertTrue(client.connect("127.0.0.1", peer.getLocalPort()));
        Socket server = peer.accept();
        server.getOutputStream().write(tlv(0x0200, tlv(0x0202, le(0x0202, 4))));
        client.login(1, "user", "password");
        return server;
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] packet = Arrays.copyOf(le(tag, 2), 4 + value.length);
        packet[2] = (byte) value.length;
        packet[3] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, packet, 4, value.length);
        return packet;
    }

    private static byte[] le(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (value >> (8 * i));
        return bytes;
    }

    private static byte[] text(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }
}
