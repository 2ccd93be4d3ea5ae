/*
 * Stand-in for the login server (a sign-in and data service) that com.example.iichib.SocketClient
 * talks to: not the real service, just enough of it for the app's code to run.
 *
 * Plain TCP, one thread per connection. Every packet is tag u16 LE | len u16 LE | value, sub-TLVs
 * the same inside, integers LE, strings UTF-8 ended by a NUL; it never sends len 0 and keeps each
 * packet under 8192 bytes. Every answer is built from the files of a data folder:
 *   users.txt            one user a line, tab-separated: id (the adapter's epoch, seconds), name,
 *                        password, permissions (0 not activated .. 5 admin, 6 stopped), nickname,
 *                        remarks (int); lines starting with # are skipped
 *   templates/<folder>/<file>.bin   templates; the folder is the classified name
 *   passwords.txt        the password pack, one password a line; # lines are skipped
 *
 * Start: java -cp target/test-classes loginserver.LoginServer <host> <port> <data folder>
 * In tests: new LoginServer("127.0.0.1", 0, dataDir), then getPort(); close() stops it.
 */
package loginserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class LoginServer implements Closeable {
    private final ServerSocket server;
    private final Path data;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public LoginServer(String host, int port, Path data) throws IOException {
        this.data = data;
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread accept = new Thread(this::acceptLoop, "loginserver-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        LoginServer s = new LoginServer(args[0], Integer.parseInt(args[1]), Path.of(args[2]));
        System.out.println("Login server stand-in on " + args[0] + ":" + s.getPort() + ", data " + args[2]);
        Thread.currentThread().join();
    }

    /** The bound port (useful when started on port 0). */
    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket c : clients) c.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "loginserver-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket c) {
        clients.add(c);
        try (c) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            int userId = 0; // the signed-in user's row number, 0 before sign-in
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                int tag = (int) le(head, 0, 2);
                byte[] value = new byte[(int) le(head, 2, 2)];
                in.readFully(value);
                if (tag == 0x0100) userId = login(value, c, out);
                else if (tag == 0x0500) sendBins(userId, out);
                else if (tag == 0x2800) sendPasswords(userId, out);
                // 0x0800 heartbeat and anything else: no reply
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            clients.remove(c);
        }
    }

    /** 0x0100 -> one 0x0200 packet; returns the user's row number when signed in, else 0. */
    private int login(byte[] value, Socket c, OutputStream out) throws IOException {
        byte[] dev = find(value, 0x0101), pass = find(value, 0x0102);
        long epoch = dev == null || dev.length < 8 ? -1 : le(dev, 0, 8);
        String name = dev == null ? "" : cstr(dev, 8, Math.min(dev.length, 32));
        String password = pass == null ? "" : cstr(pass, 0, pass.length);
        int row = 0;
        String[] user = null;
        for (String line : lines("users.txt")) {
            String[] u = line.split("\t", -1);
            row++;
            if (Long.parseLong(u[0].trim()) == epoch && u[1].trim().equals(name)) {
                user = u;
                break;
            }
        }
        int permissions = user == null ? 0 : Integer.parseInt(user[3].trim());
        int state = user == null ? 0x0203 : !user[2].equals(password) ? 0x0202
                : permissions == 0 ? 0x0204 : permissions == 6 ? 0x0205 : 0x0201;
        // SocketClient reads the sub-TLVs by position; each is tagged with the state
        Tlv reply = new Tlv().add(state, le(state, 4));
        if (state == 0x0201) {
            reply.add(state, le(row, 4))                          // 1 user id
                 .add(state, le(epoch, 8))                        // 2 device epoch (unread)
                 .add(state, str(name))                           // 3 device name (unread)
                 .add(state, le(System.currentTimeMillis(), 8))   // 4 sign-in time (unread)
                 .add(state, le(permissions, 4))                  // 5 permissions
                 .add(state, str(user[4]))                        // 6 nickname
                 .add(state, le(epoch * 1000, 8))                 // 7 create time, ms: when the adapter was issued
                 .add(state, le(Integer.parseInt(user[5].trim()), 4)) // 8 remarks
                 .add(state, str(c.getInetAddress().getHostAddress())) // 9 client ip
                 .add(state, str(""));                            // 10 ip blacklist state: no blacklist here
        }
        out.write(reply.packet(0x0200));
        return state == 0x0201 ? row : 0;
    }

    /** 0x0500 -> one 0x0600 packet per template (14 fields, each a 0x0601), then 0x0602. */
    private void sendBins(int userId, OutputStream out) throws IOException {
        if (userId == 0) {
            out.write(new Tlv().add(0x0603, le(0, 4)).packet(0x0600));
            return;
        }
        int id = 0;
        for (Path folder : list(data.resolve("templates"))) {
            for (Path file : list(folder)) {
                if (!file.getFileName().toString().toLowerCase().endsWith(".bin")) continue;
                byte[] bin = Files.readAllBytes(file);
                if (bin.length == 0) continue;
                long time = Files.getLastModifiedTime(file).toMillis();
                Tlv t = new Tlv();
                t.add(0x0601, le(++id, 4)).add(0x0601, le(userId, 8)).add(0x0601, le(deviceType(bin[0]), 4))
                 .add(0x0601, str(folder.getFileName().toString())).add(0x0601, str(file.getFileName().toString()));
                for (int p = 0; p < 4; p++) t.add(0x0601, le(1, 4)); // edit, run, view, delete: from level 1
                t.add(0x0601, Arrays.copyOf(bin, Math.min(bin.length, 512))) // the app keeps 512 bytes
                 .add(0x0601, le(0, 4)).add(0x0601, le(time, 8)).add(0x0601, le(time, 8)).add(0x0601, le(0, 4));
                out.write(t.packet(0x0600));
            }
        }
        out.write(new Tlv().add(0x0602, le(id, 4)).packet(0x0600));
    }

    /** 0x2800 -> one 0x2900 packet per password (its length, then its text), then 0x2902. */
    private void sendPasswords(int userId, OutputStream out) throws IOException {
        if (userId == 0) {
            out.write(new Tlv().add(0x2903, le(0, 4)).packet(0x2900));
            return;
        }
        int n = 0;
        for (String p : lines("passwords.txt")) {
            byte[] text = p.getBytes(StandardCharsets.UTF_8);
            // NUL-ended and longer than 4 bytes, so that it is not taken for the length
            text = Arrays.copyOf(text, Math.max(text.length + 1, 5));
            out.write(new Tlv().add(0x2901, le(p.length(), 4)).add(0x2901, text).packet(0x2900));
            n++;
        }
        out.write(new Tlv().add(0x2902, le(n, 4)).packet(0x2900));
    }

    /** SFF-8024 identifier to the app's device type: 1 SFP, 2 XFP, 3 QSFP, 0 other. */
    private static int deviceType(byte identifier) {
        switch (identifier) {
            case 0x03: return 1;
            case 0x06: return 2;
            case 0x0C: case 0x0D: case 0x11: return 3;
            default: return 0;
        }
    }

    private List<String> lines(String name) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) rows.add(l);
        }
        return rows;
    }

    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }

    /** Value of the first sub-TLV with this tag, or null. */
    private static byte[] find(byte[] v, int tag) {
        for (int i = 0; i + 4 <= v.length; ) {
            int len = (int) le(v, i + 2, 2);
            if (le(v, i, 2) == tag && i + 4 + len <= v.length) return Arrays.copyOfRange(v, i + 4, i + 4 + len);
            i += 4 + len;
        }
        return null;
    }

    /** Text up to the first NUL; SocketClient sends its names and passwords in ISO-8859-1. */
    private static String cstr(byte[] b, int from, int to) {
        int end = from;
        while (end < to && b[end] != 0) end++;
        return new String(b, from, end - from, StandardCharsets.ISO_8859_1);
    }

    /** A NUL-ended UTF-8 string value (also used by tests that write the wire by hand). */
    public static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(b, b.length + 1);
    }

    public static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** A packet's value under construction: sub-TLVs one after another. */
    public static final class Tlv {
        private final ByteArrayOutputStream value = new ByteArrayOutputStream();

        public Tlv add(int tag, byte[] v) {
            value.writeBytes(le(tag, 2));
            value.writeBytes(le(v.length, 2));
            value.writeBytes(v);
            return this;
        }

        public byte[] packet(int tag) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.writeBytes(le(tag, 2));
            p.writeBytes(le(value.size(), 2));
            p.writeBytes(value.toByteArray());
            return p.toByteArray();
        }
    }
}
