// Stand-in for the login server (a sign-in service that can't be had here): a plain TCP server that
// reads the login telegram LoginActivity.login() builds, checks its LRC and the ID and password
// against the accounts it was given, answers one telegram and closes the connection.
//
// Request (EUC-KR, as LoginActivity builds it; offsets from the STX):
//   0      STX 0x02
//   1..2   "XX"
//   3..8   length, 6 decimal digits = number of bytes from the STX up to and including the ETX
//   9..11  "TRM"
//   12..14 "147"
//   15..24 ID, 10 bytes
//   25..28 "0000"
//   29     FS 0x1C
//   30..   password
//          ETX 0x03
//          LRC = XOR of every byte after the STX up to and including the ETX
// The app writes its whole 1024-byte buffer, so NUL bytes follow the LRC; they are read and dropped.
// Framing: the telegram ends at the first ETX after the 30-byte head, plus the one LRC byte.
//
// Reply: the same head with the result code in the "0000" slot, then FS, a short ASCII message,
// ETX and LRC, built the same way (length and LRC as above):
//   STX "XX" len6 "TRM" "147" <the 10 ID bytes received> CODE FS MESSAGE ETX LRC
// so the reply's first FS-separated field ends with CODE, which is what LoginActivity.onResponse
// tests (endsWith("0000")). Codes:
//   0000  ID and password match an account            message "OK"
//   9999  unknown ID or wrong password                message "INVALID ID OR PASSWORD"
//   8000  LRC does not match                          message "LRC ERROR"
//   8001  malformed telegram (head, length field, FS)  message "FORMAT ERROR"
// After the reply the server shuts its output down (the app reads until end of stream), drains
// what the app still sends, and closes.
//
// Accounts: a text file of lines "id password" (UTF-8; blank lines and lines starting with '#' are
// skipped; the password is the rest of the line, trimmed). The default file is
// stubs/data/login-accounts.txt, also on the test class path as /login-accounts.txt.
//
// Run: java stubs.LoginServer PORT [ACCOUNTS_FILE]   (port 0 = a free port; prints the port).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginServer implements AutoCloseable {
    public static final Charset EUC_KR = Charset.forName("EUC-KR");
    public static final byte STX = 0x02, ETX = 0x03, FS = 0x1C;

    public static final String CODE_OK = "0000";
    public static final String CODE_DENIED = "9999";
    public static final String CODE_BAD_LRC = "8000";
    public static final String CODE_BAD_FORMAT = "8001";

    /** The head before the password: STX, "XX", length, "TRM", "147", ID, "0000", FS. */
    static final int HEAD = 30;
    static final int ID_OFFSET = 15, ID_LENGTH = 10, CODE_OFFSET = 25;
    /** Longest telegram accepted; the app's buffer is 1024 bytes. */
    static final int MAX_TELEGRAM = 4096;

    private final int requestedPort;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile ServerSocket serverSocket;
    private volatile Thread acceptThread;

    /** Serves the accounts of the default file (class path /login-accounts.txt, else stubs/data/login-accounts.txt). */
    public LoginServer(int port) throws IOException {
        this(port, defaultAccounts());
    }

    /** Serves the given accounts (ID to password) on the loopback address. */
    public LoginServer(int port, Map<String, String> accounts) {
        this.requestedPort = port;
        this.accounts.putAll(accounts);
    }

    /** Number of telegrams answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    public synchronized LoginServer start() throws IOException {
        if (serverSocket != null)
            return this;
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        serverSocket = ss;
        Thread t = new Thread(this::acceptLoop, "LoginServer-" + ss.getLocalPort());
        t.setDaemon(true);
        acceptThread = t;
        t.start();
        return this;
    }

    /** The port listened on (the chosen one when 0 was asked), or -1 before start(). */
    public int getPort() {
        ServerSocket ss = serverSocket;
        return ss == null ? -1 : ss.getLocalPort();
    }

    @Override
    public synchronized void close() {
        ServerSocket ss = serverSocket;
        serverSocket = null;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        Thread t = acceptThread;
        acceptThread = null;
        if (t != null) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (ss != null && !ss.isClosed()) {
            try {
                Socket s = ss.accept();
                Thread h = new Thread(() -> handle(s), "LoginServer-conn");
                h.setDaemon(true);
                h.start();
            } catch (IOException e) {
                if (ss.isClosed())
                    break;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            byte[] telegram = readTelegram(in);
            if (telegram == null)
                return;
            byte[] reply = answer(telegram);
            OutputStream out = socket.getOutputStream();
            out.write(reply);
            out.flush();
            requests.incrementAndGet();
            // The app reads until end of stream: end our side, then drain what is left of its
            // 1024-byte write so the close does not reset the connection before it has read.
            socket.shutdownOutput();
            drain(in, socket);
        } catch (SocketTimeoutException | SocketException e) {
            // silent peer or reset: just drop the connection
        } catch (IOException e) {
            System.err.println("LoginServer: " + e);
        }
    }

    private static void drain(InputStream in, Socket socket) throws IOException {
        socket.setSoTimeout(2000);
        byte[] buf = new byte[1024];
        try {
            while (in.read(buf) != -1) {
                // discard
            }
        } catch (SocketTimeoutException ignored) {
        }
    }

    /**
     * Reads one telegram: skips bytes before the STX, then reads up to the first ETX after the
     * 30-byte head and one more byte (the LRC). Returns null when the peer closes first.
     */
    static byte[] readTelegram(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != STX) {
            // skip leading noise
        }
        if (b == -1)
            return null;
        buf.write(b);
        boolean sawEtx = false;
        while ((b = in.read()) != -1) {
            buf.write(b);
            if (sawEtx)
                return buf.toByteArray();
            if (b == ETX && buf.size() > HEAD)
                sawEtx = true;
            if (buf.size() > MAX_TELEGRAM)
                return buf.toByteArray();
        }
        return sawEtx || buf.size() > 0 ? buf.toByteArray() : null;
    }

    /** The reply to one telegram (STX..LRC as read). */
    byte[] answer(byte[] t) {
        byte[] id = new byte[ID_LENGTH];
        if (t.length >= ID_OFFSET + ID_LENGTH)
            System.arraycopy(t, ID_OFFSET, id, 0, ID_LENGTH);
        String code = check(t, id);
        return reply(id, code, message(code));
    }

    private String check(byte[] t, byte[] id) {
        int etx = t.length - 2;
        if (t.length < HEAD + 2 || t[0] != STX || t[etx] != ETX)
            return CODE_BAD_FORMAT;
        if (lrc(t, 1, etx + 1) != t[etx + 1])
            return CODE_BAD_LRC;
        String head = new String(t, 9, 6, StandardCharsets.US_ASCII);
        if (!"TRM147".equals(head) || t[HEAD - 1] != FS)
            return CODE_BAD_FORMAT;
        int declared = parseDigits(t, 3, 6);
        if (declared != etx + 1)
            return CODE_BAD_FORMAT;
        String idText = new String(id, EUC_KR);
        String password = new String(t, HEAD, etx - HEAD, EUC_KR);
        String expected = accounts.get(idText);
        if (expected == null || !expected.equals(password))
            return CODE_DENIED;
        return CODE_OK;
    }

    static String message(String code) {
        switch (code) {
            case CODE_OK: return "OK";
            case CODE_DENIED: return "INVALID ID OR PASSWORD";
            case CODE_BAD_LRC: return "LRC ERROR";
            default: return "FORMAT ERROR";
        }
    }

    /** STX "XX" len6 "TRM" "147" id(10) code(4) FS message ETX LRC. */
    public static byte[] reply(byte[] id10, String code, String message) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(STX);
        b.write('X');
        b.write('X');
        b.writeBytes(new byte[6]); // length, filled in below
        b.writeBytes("TRM147".getBytes(StandardCharsets.US_ASCII));
        byte[] id = new byte[ID_LENGTH];
        System.arraycopy(id10, 0, id, 0, Math.min(ID_LENGTH, id10.length));
        b.writeBytes(id);
        b.writeBytes(code.getBytes(StandardCharsets.US_ASCII));
        b.write(FS);
        b.writeBytes(message.getBytes(EUC_KR));
        b.write(ETX);
        b.write(0); // LRC, filled in below
        byte[] r = b.toByteArray();
        int etx = r.length - 2;
        System.arraycopy(String.format("%06d", etx + 1).getBytes(StandardCharsets.US_ASCII), 0, r, 3, 6);
        r[etx + 1] = lrc(r, 1, etx + 1);
        return r;
    }

    /** XOR of buf[from..to). */
    public static byte lrc(byte[] buf, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++)
            x ^= buf[i];
        return x;
    }

    private static int parseDigits(byte[] b, int off, int len) {
        int v = 0;
        for (int i = off; i < off + len; i++) {
            if (b[i] < '0' || b[i] > '9')
                return -1;
            v = v * 10 + (b[i] - '0');
        }
        return v;
    }

    /** Reads lines "id password"; blank lines and '#' comments are skipped. */
    public static Map<String, String> readAccounts(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return readAccounts(r);
        }
    }

    public static Map<String, String> readAccounts(Reader reader) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#"))
                continue;
            String[] parts = s.split("\\s+", 2);
            map.put(parts[0], parts.length > 1 ? parts[1].trim() : "");
        }
        return map;
    }

    /** The accounts of /login-accounts.txt on the class path, else of stubs/data/login-accounts.txt. */
    public static Map<String, String> defaultAccounts() throws IOException {
        InputStream res = LoginServer.class.getResourceAsStream("/login-accounts.txt");
        if (res != null) {
            try (Reader r = new InputStreamReader(res, StandardCharsets.UTF_8)) {
                return readAccounts(r);
            }
        }
        Path file = Paths.get("stubs", "data", "login-accounts.txt");
        if (Files.isRegularFile(file))
            return readAccounts(file);
        return new LinkedHashMap<>();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs.LoginServer PORT [ACCOUNTS_FILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Map<String, String> accounts = args.length > 1 ? readAccounts(Paths.get(args[1])) : defaultAccounts();
        LoginServer server = new LoginServer(port, accounts);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println(server.getPort());
        System.out.flush();
        Thread.currentThread().join();
    }
}
