// Stand-in for the POS gateway program and the CAT card terminal (programs on other machines that
// can't be had here): a TCP peer that connects to the app's GatewayService on the gateway port,
// sends one telegram given to it, keeps the connection open for a while and returns / prints
// everything that comes back.
//
// GatewayService keeps a connection only when the peer's address, as InetAddress.getHostAddress()
// prints it, equals the configured gateway IP or CAT IP string exactly ("127.0.0.1", not
// "localhost"; IPv6 as "0:0:0:0:0:0:0:1", not "::1"). The constructor takes a local address to
// bind to (e.g. "127.0.0.2" for a CAT and "127.0.0.1" for the gateway: all of 127.0.0.0/8 is
// loopback on Linux) when the configured IP is not what the socket would get by itself.
//
// The service reads each telegram in one read of at most 2048 bytes and forgets what it read
// before, so a telegram is written in one write; send one telegram, then wait for the answer.
//
// Gateway telegrams are JSON text in EUC-KR, e.g.
//   {"request":"list","parameters":[{"cate":"otc","flag":"add","code":"8801","name":"A","cnt":"1","amt":"3000"}]}
// ("request" list / clear / total / dbevent; the service drops the first and last character of
// "parameters" before parsing it, so it is given as a one-element array). The service answers
// five ACK bytes (0x06) and closes.
//
// CAT telegrams, exactly as CatPosSpec.Parse_cat checks them and makeResHeader/makeTelegramLRC
// build them (offsets from the STX, which must be the first byte):
//   0      STX 0x02
//   1..4   length, 4 decimal digits = number of bytes from the STX up to and including the ETX
//          (that is, the offset of the LRC byte)
//   5      FS 0x1C
//   6..    command (NUMS, SINS, INIT: 4 letters; DSP: 3)
//          FS 0x1C
//          fields separated by FS (none for INIT)
//          ETX 0x03
//          LRC = XOR of every byte after the STX up to and including the ETX
// The service answers five ACK bytes for a telegram it accepts (five NAK bytes, 0x15, instead
// for one it rejects), closes the connection after INIT and DSP, and later writes the app's
// replies NUMR, SINR and INIT (each framed as above) on the same connection, closing it about 2 s
// after such a reply or when the peer sends five ACKs. STATE is the service's own timer broadcast;
// the app's answer to it (15 06 15 06 15) is not written to the CAT: the service closes the
// connection instead.
// Fields the service reads: NUMS <number> (the only field: the service drops its last 2 bytes,
// taking them for ETX and LRC); SINS <TID, 7+ chars> <amount> <installment, 2 digits>;
// DSP <code, 2 chars> <line1> [<line2> <line3>]; INIT none.
//
// Run:
//   java stubs.PosPeer HOST PORT json '<text>'
//   java stubs.PosPeer HOST PORT cat CMD [FIELD ...]
// It prints what it sent and what came back, control bytes shown as <STX>, <ETX>, <FS>, <ACK>,
// <NAK>, <NUL> ..., other bytes that are not text as <xNN>, and each CAT telegram found in the
// answer with its command, fields and whether its length and LRC are right. It reads for 5 s, or
// until the service closes the connection.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PosPeer implements AutoCloseable {
    public static final Charset EUC_KR = Charset.forName("EUC-KR");
    public static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, FS = 0x1C;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean closedByPeer;

    /** Connects to host:port from whatever local address the system picks. */
    public PosPeer(String host, int port) throws IOException {
        this(host, port, null);
    }

    /** Connects to host:port from localAddress (null: the system's choice), with a 5 s connect timeout. */
    public PosPeer(String host, int port, String localAddress) throws IOException {
        Socket s = new Socket();
        try {
            if (localAddress != null && !localAddress.isEmpty())
                s.bind(new InetSocketAddress(InetAddress.getByName(localAddress), 0));
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
        in = s.getInputStream();
        out = s.getOutputStream();
    }

    /** Writes the bytes in one write. */
    public PosPeer send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
        return this;
    }

    /** Sends JSON text for the gateway, EUC-KR encoded. */
    public PosPeer sendJson(String json) throws IOException {
        return send(json.getBytes(EUC_KR));
    }

    /** Sends catTelegram(command, fields). */
    public PosPeer sendCat(String command, String... fields) throws IOException {
        return send(catTelegram(command, fields));
    }

    /**
     * Reads whatever arrives within millis, returning early when the service closes the
     * connection. Returns the bytes read by this call (they are also added to received()).
     */
    public byte[] readFor(long millis) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.nanoTime() + millis * 1_000_000L;
        byte[] buf = new byte[8192];
        while (!closedByPeer) {
            long left = (end - System.nanoTime()) / 1_000_000L;
            if (left <= 0)
                break;
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(1, left)));
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                break;
            } catch (IOException e) {
                // a reset counts as the end of the connection
                closedByPeer = true;
                break;
            }
            if (n < 0) {
                closedByPeer = true;
                break;
            }
            got.write(buf, 0, n);
            synchronized (received) {
                received.write(buf, 0, n);
            }
        }
        return got.toByteArray();
    }

    /**
     * Reads until at least count bytes came in by this call, the service closed the connection,
     * or millis passed. Returns the bytes read by this call.
     */
    public byte[] readAtLeast(int count, long millis) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.nanoTime() + millis * 1_000_000L;
        while (got.size() < count && !closedByPeer) {
            long left = (end - System.nanoTime()) / 1_000_000L;
            if (left <= 0)
                break;
            got.writeBytes(readSome(left));
        }
        return got.toByteArray();
    }

    private byte[] readSome(long millis) throws IOException {
        byte[] buf = new byte[8192];
        socket.setSoTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, millis)));
        int n;
        try {
            n = in.read(buf);
        } catch (SocketTimeoutException e) {
            return new byte[0];
        } catch (IOException e) {
            closedByPeer = true;
            return new byte[0];
        }
        if (n < 0) {
            closedByPeer = true;
            return new byte[0];
        }
        synchronized (received) {
            received.write(buf, 0, n);
        }
        return Arrays.copyOf(buf, n);
    }

    /** Everything received on this connection so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Whether the service has closed (or reset) the connection. */
    public boolean isClosedByPeer() {
        return closedByPeer;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- CAT telegrams

    /**
     * STX, 4-digit length, FS, command, FS, the fields joined by FS, ETX, LRC (fields EUC-KR).
     * The length counts the bytes from the STX up to and including the ETX; the LRC is the XOR
     * of the bytes after the STX up to and including the ETX.
     */
    public static byte[] catTelegram(String command, String... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(STX);
        b.writeBytes(new byte[4]); // length, filled in below
        b.write(FS);
        b.writeBytes(command.getBytes(EUC_KR));
        b.write(FS);
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                b.write(FS);
            b.writeBytes(fields[i].getBytes(EUC_KR));
        }
        b.write(ETX);
        b.write(0); // LRC, filled in below
        byte[] t = b.toByteArray();
        int lrcAt = t.length - 1;
        if (lrcAt > 9999)
            throw new IllegalArgumentException("CAT telegram longer than 9999 bytes: " + lrcAt);
        System.arraycopy(String.format("%04d", lrcAt).getBytes(StandardCharsets.US_ASCII), 0, t, 1, 4);
        t[lrcAt] = lrc(t, 1, lrcAt);
        return t;
    }

    /** XOR of buf[from..to). */
    public static byte lrc(byte[] buf, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++)
            x ^= buf[i];
        return x;
    }

    /**
     * Things in a CAT telegram built here that make GatewayService drop it although it is well
     * framed, or null. Parse_cat turns the bytes into text with Utils.byte2String (which stops at
     * the first NUL, EUC-KR) and back with String.getBytes() before checking NUMS, SINS and INIT,
     * so an LRC of 0x00 cuts the LRC off, and non-ASCII bytes may move the offsets. DSP is checked
     * on the raw bytes.
     */
    public static String catWarning(byte[] telegram) {
        if (telegram.length < 11)
            return null;
        String cmd = new String(telegram, 6, 4, StandardCharsets.ISO_8859_1);
        boolean dsp = cmd.startsWith("DSP");
        if (dsp)
            return null;
        if (telegram[telegram.length - 1] == 0)
            return "LRC is 0x00: the service cuts the telegram at the NUL and drops it";
        for (int i = 0; i < telegram.length - 1; i++) {
            if ((telegram[i] & 0xFF) >= 0x80)
                return "non-ASCII bytes: the service re-encodes the text (default charset) before checking";
        }
        return null;
    }

    /** One CAT telegram found in received bytes. */
    public static final class CatFrame {
        /** The whole telegram, STX to LRC (to the end of the data when it is cut short). */
        public final byte[] bytes;
        /** The command: bytes 6 up to the next FS (at most 4). */
        public final String command;
        /** The bytes between the FS after the command and the ETX (fields, FS-separated). */
        public final byte[] body;
        public final boolean lengthOk, lrcOk;

        CatFrame(byte[] bytes, String command, byte[] body, boolean lengthOk, boolean lrcOk) {
            this.bytes = bytes;
            this.command = command;
            this.body = body;
            this.lengthOk = lengthOk;
            this.lrcOk = lrcOk;
        }

        /**
         * The body split on FS, each as EUC-KR text. SINR carries a BMP file and binary sign data,
         * whose bytes may include FS: read those from body by their length fields.
         */
        public List<String> fields() {
            List<String> list = new ArrayList<>();
            int start = 0;
            for (int i = 0; i <= body.length; i++) {
                if (i == body.length || body[i] == FS) {
                    list.add(new String(body, start, i - start, EUC_KR));
                    start = i + 1;
                }
            }
            return list;
        }

        @Override
        public String toString() {
            return command + " " + (lengthOk ? "length ok" : "LENGTH WRONG") + ", " + (lrcOk ? "LRC ok" : "LRC WRONG")
                    + ", " + bytes.length + " bytes, body " + show(body);
        }
    }

    /**
     * The CAT telegrams in data, framed by their length fields: an STX, 4 digits L, an FS at +5,
     * an ETX at +L-1 and the LRC at +L. Bytes between telegrams (ACKs, STATE's 15 06 15 06 15)
     * are skipped.
     */
    public static List<CatFrame> catFrames(byte[] data) {
        List<CatFrame> frames = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (data[i] != STX || i + 10 >= data.length || data[i + 5] != FS) {
                i++;
                continue;
            }
            int len = digits(data, i + 1, 4);
            if (len < 10) {
                i++;
                continue;
            }
            int end = Math.min(data.length, i + len + 1);
            byte[] t = Arrays.copyOfRange(data, i, end);
            boolean lengthOk = t.length == len + 1 && t[len - 1] == ETX;
            boolean lrcOk = lengthOk && lrc(t, 1, len) == t[len];
            int c = 6;
            while (c < t.length && c < 10 && t[c] != FS)
                c++;
            String command = new String(t, 6, c - 6, StandardCharsets.ISO_8859_1);
            int bodyStart = Math.min(c + 1, t.length);
            int bodyEnd = lengthOk ? len - 1 : t.length;
            byte[] body = Arrays.copyOfRange(t, bodyStart, Math.max(bodyStart, bodyEnd));
            frames.add(new CatFrame(t, command, body, lengthOk, lrcOk));
            i = end;
        }
        return Collections.unmodifiableList(frames);
    }

    private static int digits(byte[] b, int off, int n) {
        int v = 0;
        for (int i = off; i < off + n; i++) {
            if (b[i] < '0' || b[i] > '9')
                return -1;
            v = v * 10 + (b[i] - '0');
        }
        return v;
    }

    /** Number of ACK bytes (0x06) in data. */
    public static int countAck(byte[] data) {
        int n = 0;
        for (byte b : data)
            if (b == ACK)
                n++;
        return n;
    }

    // ---------------------------------------------------------------- showing bytes

    private static final String[] CONTROL = {
            "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI",
            "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US" };

    /**
     * The bytes as text: printable ASCII as is, control bytes as <STX>, <FS>, <ACK> ..., EUC-KR
     * two-byte characters (both bytes 0xA1..0xFE) as text, anything else as <xNN>.
     */
    public static String show(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (b < 0x20) {
                sb.append('<').append(CONTROL[b]).append('>');
            } else if (b == 0x7F) {
                sb.append("<DEL>");
            } else if (b < 0x7F) {
                sb.append((char) b);
            } else if (b >= 0xA1 && b <= 0xFE && i + 1 < data.length
                    && (data[i + 1] & 0xFF) >= 0xA1 && (data[i + 1] & 0xFF) <= 0xFE) {
                sb.append(new String(data, i, 2, EUC_KR));
                i++;
            } else {
                sb.append(String.format("<x%02X>", b));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- command line

    private static void usage() {
        System.err.println("usage: java stubs.PosPeer HOST PORT json '<text>'");
        System.err.println("       java stubs.PosPeer HOST PORT cat CMD [FIELD ...]");
        System.exit(2);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4)
            usage();
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        String mode = args[2];
        byte[] telegram;
        switch (mode) {
            case "json":
                if (args.length > 4)
                    usage();
                telegram = args[3].getBytes(EUC_KR);
                break;
            case "cat":
                telegram = catTelegram(args[3], Arrays.copyOfRange(args, 4, args.length));
                String warning = catWarning(telegram);
                if (warning != null)
                    System.err.println("warning: " + warning);
                break;
            default:
                usage();
                return;
        }
        try (PosPeer peer = new PosPeer(host, port)) {
            System.out.println("from " + peer.socket.getLocalAddress().getHostAddress() + " to " + host + ":" + port);
            peer.send(telegram);
            System.out.println("sent (" + telegram.length + " bytes): " + show(telegram));
            long start = System.nanoTime();
            byte[] got = peer.readFor(5000);
            long ms = (System.nanoTime() - start) / 1_000_000L;
            System.out.println("received (" + got.length + " bytes): " + show(got));
            for (CatFrame f : catFrames(got))
                System.out.println("  CAT " + f);
            System.out.println(peer.isClosedByPeer() ? "closed by the service after " + ms + " ms" : "still open after " + ms + " ms");
        }
    }
}
