package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static loginserver.LoginServer.le;
import static loginserver.LoginServer.str;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import loginserver.LoginServer;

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
        LoginServer.Tlv record = new LoginServer.Tlv();
        for (byte[] field : Arrays.asList(le(1, 4), le(1, 8), le(1, 4), str("Generic"), str("big.bin"),
                le(1, 4), le(1, 4), le(1, 4), le(1, 4), image, le(0, 4), le(0, 8), le(0, 8), le(0, 4))) {
            record.add(0x0601, field);
        }
        OutputStream out = server.getOutputStream();
        out.write(new LoginServer.Tlv().packet(0x0800));
        out.write(record.packet(0x0600));
        out.write(new LoginServer.Tlv().add(0x0602, le(1, 4)).packet(0x0600));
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
        AppTestSupport.waitFor(() -> !client.isConnected());
    }

    /** Connects and logs in; the peer answers "wrong password", and the receive thread starts all the same. */
    private Socket connectAndLogIn() throws IOException {
        assertTrue(client.connect("127.0.0.1", peer.getLocalPort()));
        Socket server = peer.accept();
        server.getOutputStream().write(new LoginServer.Tlv().add(0x0202, le(0x0202, 4)).packet(0x0200));
        client.login(1, "user", "password");
        return server;
    }
}
