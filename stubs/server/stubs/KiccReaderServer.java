// Plain stand-in for the KICC card-reader device service (Unix-domain socket /data/KICC/hkjt_buffer); not the real service.
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaks the framing of {@code kr.co.zendero.module.acheck.KiccPos}, in both directions:
 * <pre>
 *   "%04d" ASCII length (= 8 + payload length) | 4-byte source id | 4-byte command field | payload
 * </pre>
 * KiccPos always sends the command field "0000" and puts the command in the payload's first bytes:
 * "A" (id), "IT" (init), "VR" (version), "DV" (devices), "CD" (card status). Replies echo the
 * request's 8 header bytes; pushes use the last client source id (or "0000") and "0000".
 * <ul>
 *   <li>"VR" → "VR" + version          (KiccPos: GetVersion(text after "VR"))</li>
 *   <li>"DV" → "DV" + records joined by 0x1D, fields by 0x1C (KiccPos: GetDevice(list of String[]))</li>
 *   <li>"CD" → "CD" + card status       (KiccPos: GetCardStatus(1st char after "CD"))</li>
 *   <li>"A", "IT" → code + "00"; anything else → its first two bytes + "99" (KiccPos ignores these)</li>
 *   <li>{@link #pushCardDetect} → "DT" + state (KiccPos: CardDetect(1st char)),
 *       {@link #pushBarcode} → "BC" + code (KiccPos: ReceiveBarcode(text after "BC"))</li>
 * </ul>
 * Text is UTF-8. Each frame goes out in one write, because KiccPos drops a frame split across reads.
 */
public class KiccReaderServer implements Closeable {
    public static final String DEFAULT_PATH = "/data/KICC/hkjt_buffer";
    public static final char FS = 0x1C, GS = 0x1D;

    /** What the reader reports. Data file lines: version=..., card=..., device=model|serial (repeatable), # comments. */
    public static final class Device {
        public final String version;
        public final List<String[]> devices;
        public volatile String cardStatus;

        public Device(String version, String cardStatus, List<String[]> devices) {
            this.version = version;
            this.cardStatus = cardStatus;
            this.devices = Collections.unmodifiableList(new ArrayList<>(devices));
        }

        public static Device parse(List<String> lines) {
            String version = "", card = "0";
            List<String[]> devices = new ArrayList<>();
            for (String raw : lines) {
                String line = raw.strip();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
                String key = line.substring(0, eq).strip(), value = line.substring(eq + 1).strip();
                switch (key) {
                    case "version": version = value; break;
                    case "card": card = value; break;
                    case "device": devices.add(value.split("\\|", -1)); break;
                    default: throw new IllegalArgumentException("unknown key in device description: " + key);
                }
            }
            return new Device(version, card, devices);
        }

        public static Device load(Path file) throws IOException {
            return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
        }

        /** Loads {@code kicc-device.txt} from the classpath (stubs/data is a test resource directory). */
        public static Device fromClasspath() throws IOException {
            try (InputStream in = KiccReaderServer.class.getResourceAsStream("/kicc-device.txt")) {
                if (in == null) throw new IOException("kicc-device.txt not on the classpath");
                return parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList());
            }
        }

        String devicePayload() {
            StringBuilder sb = new StringBuilder();
            for (String[] record : devices) {
                if (sb.length() > 0) sb.append(GS);
                sb.append(String.join(String.valueOf(FS), record));
            }
            return sb.toString();
        }
    }

    /** One frame as received from the client. */
    public static final class Frame {
        public final String sourceId, command;
        public final byte[] payload;

        Frame(byte[] header, byte[] payload) {
            this.sourceId = new String(header, 0, 4, StandardCharsets.ISO_8859_1);
            this.command = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
            this.payload = payload;
        }

        /** Payload as text, e.g. "VR". */
        public String text() { return new String(payload, StandardCharsets.UTF_8); }
    }

    private final Path path;
    private final Device device;
    private final List<SocketChannel> clients = new CopyOnWriteArrayList<>();
    private final List<Frame> received = new ArrayList<>();
    private volatile String lastSourceId = "0000";
    private ServerSocketChannel server;
    private Thread acceptThread;

    public KiccReaderServer(Path socketPath, Device device) {
        this.path = socketPath;
        this.device = device;
    }

    /** Binds (creating parent directories, replacing a stale socket file) and starts accepting. */
    public synchronized KiccReaderServer start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        if (Files.exists(path)) {
            if (Files.isRegularFile(path) || Files.isDirectory(path)) throw new IOException("not a socket: " + path);
            Files.delete(path);
        }
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        acceptThread = new Thread(this::acceptLoop, "KiccReaderServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    private void acceptLoop() {
        try {
            while (true) {
                SocketChannel client = server.accept();
                clients.add(client);
                Thread t = new Thread(() -> serve(client), "KiccReaderServer-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // server channel closed
        }
    }

    private void serve(SocketChannel client) {
        try (client) {
            while (true) {
                byte[] len = readFully(client, 4);
                if (len == null) return;
                int length;
                try {
                    length = Integer.parseInt(new String(len, StandardCharsets.ISO_8859_1));
                } catch (NumberFormatException e) {
                    return; // not this framing: drop the connection
                }
                if (length < 8) return;
                byte[] body = readFully(client, length);
                if (body == null) return;
                byte[] header = Arrays.copyOfRange(body, 0, 8);
                Frame frame = new Frame(header, Arrays.copyOfRange(body, 8, length));
                lastSourceId = frame.sourceId;
                synchronized (received) {
                    received.add(frame);
                    received.notifyAll();
                }
                send(client, frame(header, reply(frame.payload)));
            }
        } catch (IOException e) {
            // client gone
        } finally {
            clients.remove(client);
        }
    }

    /** The reply payload for a request payload. */
    byte[] reply(byte[] payload) {
        String code = new String(payload, 0, Math.min(2, payload.length), StandardCharsets.ISO_8859_1);
        String text;
        switch (code) {
            case "VR": text = "VR" + device.version; break;
            case "DV": text = "DV" + device.devicePayload(); break;
            case "CD": text = "CD" + device.cardStatus; break;
            case "IT": text = "IT00"; break;
            case "A": text = "A00"; break;
            default: text = code + "99";
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readFully(SocketChannel ch, int n) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(n);
        while (buf.hasRemaining()) {
            if (ch.read(buf) < 0) return null;
        }
        return buf.array();
    }

    /** Builds one frame: "%04d" of 8 + payload length, then the 8 header bytes, then the payload. */
    public static byte[] frame(byte[] header8, byte[] payload) {
        if (header8.length != 8) throw new IllegalArgumentException("header must be 8 bytes");
        if (payload.length + 8 > 9999) throw new IllegalArgumentException("payload too long for a 4-digit length");
        byte[] out = new byte[4 + 8 + payload.length];
        System.arraycopy(String.format(Locale.ROOT, "%04d", 8 + payload.length).getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
        System.arraycopy(header8, 0, out, 4, 8);
        System.arraycopy(payload, 0, out, 12, payload.length);
        return out;
    }

    private static void send(SocketChannel ch, byte[] frame) throws IOException {
        synchronized (ch) {
            ByteBuffer buf = ByteBuffer.wrap(frame);
            while (buf.hasRemaining()) ch.write(buf);
        }
    }

    /** Sends payload to every connected client, framed as the reader frames it. */
    public void push(String payload) throws IOException {
        byte[] header = (lastSourceId + "0000").getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = frame(header, payload.getBytes(StandardCharsets.UTF_8));
        for (SocketChannel c : clients) {
            try {
                send(c, frame);
            } catch (ClosedChannelException gone) {
                // a client that is going: its serve thread removes it
            }
        }
    }

    /** Sends "DT" + state to every connected client; KiccPos passes only the first char of state. */
    public void pushCardDetect(String state) throws IOException { push("DT" + state); }

    /** Sends "BC" + code to every connected client. */
    public void pushBarcode(String code) throws IOException { push("BC" + code); }

    /** Changes what later "CD" requests are answered with. */
    public void setCardStatus(String status) { device.cardStatus = status; }

    /** Waits until at least count frames have been received; returns the snapshot (may be shorter on timeout). */
    public List<Frame> awaitReceived(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            long left;
            while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) received.wait(left);
            return new ArrayList<>(received);
        }
    }

    /** Stops accepting, closes client connections and deletes the socket file. */
    @Override
    public synchronized void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (SocketChannel c : clients) {
            try { c.close(); } catch (IOException ignored) { }
        }
        clients.clear();
        try {
            if (server != null) Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
        server = null;
    }

    /**
     * {@code main [socketPath [deviceFile]]}: serves until the process is stopped (the socket file is then deleted).
     * Without deviceFile, kicc-device.txt is read from the classpath.
     */
    public static void main(String[] args) throws Exception {
        Path socketPath = Path.of(args.length > 0 ? args[0] : DEFAULT_PATH);
        Device device = args.length > 1 ? Device.load(Path.of(args[1])) : Device.fromClasspath();
        KiccReaderServer srv = new KiccReaderServer(socketPath, device).start();
        Runtime.getRuntime().addShutdownHook(new Thread(srv::close));
        System.out.println("KiccReaderServer listening on " + socketPath);
        Thread.currentThread().join();
    }
}
