// Stand-in for the pharmacy's SQL Server (database creEMF): speaks just enough TDS 7.1 for jTDS 1.3.1 and runs the SQL in an in-process H2 database (MODE=MSSQLServer).
package stubs;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TCP server that jTDS 1.3.1 ({@code jdbc:jtds:sqlserver://127.0.0.1:PORT/creEMF}) logs in to with SQL
 * Server credentials. Every statement runs in one H2 in-memory database per server instance, shared by all
 * its connections (one H2 connection per client), loaded at {@link #start()} from a SQL script: a given
 * file, or else the class path resource {@code /pharmacy.sql}. Rows go back with every column declared
 * NVARCHAR. See shared/TDS-NOTES.md for the protocol facts this follows.
 *
 * <pre>
 *   try (TdsServer db = new TdsServer(0, "DB_USER", "DB_PASSWORD").start()) {
 *       ConnectionDB.getConnection("DB_USER", "DB_PASSWORD", "creEMF", "127.0.0.1:" + db.getPort()) ...
 *   }
 *   java -cp h2.jar:. stubs.TdsServer PORT USER PASSWORD [SCRIPT.sql]
 * </pre>
 */
public final class TdsServer implements AutoCloseable {
    public static final String DEFAULT_DATABASE = "creEMF";

    private static final AtomicInteger INSTANCES = new AtomicInteger();
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}; // Latin1_General_CI_AS
    private static final Charset UCS2 = StandardCharsets.UTF_16LE;
    private static final int PACKET_SIZE = 4096;
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;
    private static final int SP_EXECUTESQL = 10, SP_PREPARE = 11, SP_EXECUTE = 12, SP_PREPEXEC = 13, SP_UNPREPARE = 15;

    private static final Pattern PARAM_MARKER = Pattern.compile("@P(\\d+)\\b");
    private static final Pattern UNPREPARE = Pattern.compile("(?i)EXEC\\s+sp_unprepare\\s+(\\d+)\\s*;?");
    private static final Pattern TRANSACTION_END = Pattern.compile("(?i)IF\\s+@@TRANCOUNT\\s*>\\s*0\\s+(COMMIT|ROLLBACK)\\s+TRAN\\w*\\s*;?");
    private static final Pattern IMPLICIT_TRANSACTIONS = Pattern.compile("(?i)SET\\s+IMPLICIT_TRANSACTIONS\\s+(ON|OFF)\\s*;?");
    /** Session options H2 has no use for; SET lines of an UPDATE ("SET A = 1") do not match. */
    private static final Pattern SET_OPTION = Pattern.compile("(?i)SET\\s+(ANSI_\\w+|QUOTED_IDENTIFIER|TEXTSIZE|"
            + "TRANSACTION\\s+ISOLATION|NOCOUNT|CONCAT_NULL_YIELDS_NULL|ARITHABORT|NUMERIC_ROUNDABORT|DATEFORMAT|"
            + "DATEFIRST|LANGUAGE|LOCK_TIMEOUT|XACT_ABORT|ROWCOUNT|CURSOR_CLOSE_ON_COMMIT)\\b.*");

    private final int requestedPort;
    private final String user, password, database = DEFAULT_DATABASE;
    private final Path script;
    private final String h2Url = "jdbc:h2:mem:tds" + INSTANCES.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket listener;

    /** Database creEMF, data from the class path resource /pharmacy.sql. Port 0 picks any free port. */
    public TdsServer(int port, String user, String password) {
        this(port, user, password, null);
    }

    /** @param script SQL file run at start, or null for the class path resource /pharmacy.sql */
    public TdsServer(int port, String user, String password, Path script) {
        this.requestedPort = port;
        this.user = Objects.requireNonNull(user);
        this.password = Objects.requireNonNull(password);
        this.script = script;
    }

    /** Creates and fills the H2 database, then listens on 127.0.0.1. Returns this, for chaining. */
    public synchronized TdsServer start() throws IOException, SQLException {
        if (listener != null) throw new IllegalStateException("already started");
        try (Connection h2 = h2(); Reader sql = openScript()) {
            org.h2.tools.RunScript.execute(h2, sql);
            listener = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException | SQLException e) {
            shutdownH2();
            throw e;
        }
        Thread acceptor = new Thread(this::acceptLoop, "tds-accept-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** The port actually bound (useful when constructed with port 0). */
    public int getPort() {
        return listener.getLocalPort();
    }

    /** The H2 URL behind this server, for tests that want to look at or change the data directly. */
    public String getH2Url() {
        return h2Url;
    }

    /** Stops listening, drops every client connection and discards the H2 database. */
    @Override
    public synchronized void close() {
        if (listener == null || listener.isClosed()) return;
        try { listener.close(); } catch (IOException ignored) { }
        for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
        shutdownH2();
    }

    private void shutdownH2() {
        try (Connection h2 = h2(); Statement st = h2.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) { }
    }

    /** Arguments: PORT USER PASSWORD [SCRIPT.sql]. Prints the bound port on stdout and runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: java stubs.TdsServer PORT USER PASSWORD [SCRIPT.sql]   (PORT 0 = any free port)");
            System.exit(2);
        }
        TdsServer server = new TdsServer(Integer.parseInt(args[0]), args[1], args[2],
                args.length == 4 ? Path.of(args[3]) : null).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println(server.getPort());
        System.out.flush();
        System.err.println("TdsServer: database " + server.database + " on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private Connection h2() throws SQLException {
        return DriverManager.getConnection(h2Url, "sa", "");
    }

    private Reader openScript() throws IOException {
        if (script != null) return Files.newBufferedReader(script, StandardCharsets.UTF_8);
        InputStream in = TdsServer.class.getResourceAsStream("/pharmacy.sql");
        if (in == null) throw new FileNotFoundException("class path resource /pharmacy.sql (add stubs/data to the class path)");
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                clients.add(socket);
                Thread t = new Thread(new Session(socket), "tds-client-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) e.printStackTrace();
            }
        }
    }

    /** One client connection: reads TDS messages, answers each with one reply message. */
    private final class Session implements Runnable {
        private final Socket socket;
        private final Map<Integer, String> prepared = new HashMap<>();
        private int nextHandle = 1;
        private Connection h2;
        private DataInputStream in;
        private OutputStream out;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (socket) {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                for (byte[] msg; (msg = readMessage()) != null; ) {
                    ByteBuffer body = ByteBuffer.wrap(msg, 1, msg.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
                    Tokens reply = new Tokens();
                    int type = msg[0] & 0xFF;
                    boolean keepOpen = true;
                    if (h2 == null && type != 0x10) {
                        reply.error(4064, 16, "Login required before any request.");
                        reply.done(DONE, ERROR, 0);
                        keepOpen = false;
                    } else if (type == 0x10) keepOpen = login(body, reply);
                    else if (type == 0x01) batch(UCS2.decode(body).toString(), reply);
                    else if (type == 0x03) rpcs(body, reply);
                    else if (type == 0x06) reply.done(DONE, ATTN, 0);
                    else {
                        reply.error(50000, 16, "Unsupported TDS packet type 0x" + Integer.toHexString(type));
                        reply.done(DONE, ERROR, 0);
                    }
                    send(reply.toByteArray());
                    if (!keepOpen) return;
                }
            } catch (IOException | SQLException e) {
                if (!socket.isClosed()) e.printStackTrace();
            } finally {
                clients.remove(socket);
                if (h2 != null) try { h2.close(); } catch (SQLException ignored) { }
            }
        }

        /** Returns the message as its type byte followed by the joined packet bodies, or null at end of stream. */
        private byte[] readMessage() throws IOException {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return null;
                }
                if (msg.size() == 0) msg.write(header[0]);
                int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                byte[] body = new byte[length - 8];
                in.readFully(body);
                msg.write(body);
                if ((header[1] & 0x01) != 0) return msg.toByteArray();
            }
        }

        private void send(byte[] reply) throws IOException {
            int chunk = PACKET_SIZE - 8, id = 1;
            for (int off = 0; off == 0 || off < reply.length; off += chunk, id++) {
                int n = Math.min(chunk, reply.length - off);
                boolean last = off + n >= reply.length;
                out.write(new byte[]{0x04, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id, 0});
                out.write(reply, off, n);
            }
            out.flush();
        }

        // ---- LOGIN7 ----

        private boolean login(ByteBuffer b, Tokens reply) throws SQLException {
            String loginUser = loginString(b, 40, false), loginPassword = loginString(b, 44, true);
            String db = loginString(b, 68, false);
            if (db.isEmpty()) db = database;
            if (!db.equalsIgnoreCase(database) || !loginUser.equalsIgnoreCase(user) || !loginPassword.equals(password)) {
                if (!db.equalsIgnoreCase(database))
                    reply.error(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
                reply.error(18456, 14, "Login failed for user '" + loginUser + "'.");
                reply.done(DONE, ERROR, 0);
                return false;
            }
            h2 = h2();
            reply.envChange(1, database, "master");
            reply.u8(0xE3).u16(3 + COLLATION.length).u8(7).u8(COLLATION.length).raw(COLLATION).u8(0);
            String program = "Microsoft SQL Server";
            reply.u8(0xAD).u16(1 + 4 + 1 + 2 * program.length() + 4).u8(1).raw(new byte[]{0x71, 0, 0, 1})
                    .bVarchar(program).raw(new byte[]{8, 0, 0x07, (byte) 0xF7});
            reply.done(DONE, 0, 0);
            return true;
        }

        /** A UCS-2 string whose (offset, character count) pair sits at the given position of the LOGIN7 body. */
        private String loginString(ByteBuffer b, int pairAt, boolean password) {
            int offset = b.getShort(pairAt) & 0xFFFF, chars = b.getShort(pairAt + 2) & 0xFFFF;
            byte[] bytes = new byte[chars * 2];
            b.get(offset, bytes);
            if (password)
                for (int i = 0; i < bytes.length; i++) {
                    int x = (bytes[i] ^ 0xA5) & 0xFF;
                    bytes[i] = (byte) ((x << 4) | (x >> 4));
                }
            return new String(bytes, UCS2);
        }

        // ---- SQL batches ----

        /** Runs a batch line by line: jTDS's own housekeeping lines are handled here, the rest goes to H2. */
        private void batch(String text, Tokens reply) {
            boolean ok = true;
            StringBuilder sql = new StringBuilder();
            for (String line : text.split("\r?\n")) {
                String t = line.trim();
                Matcher unprepare = UNPREPARE.matcher(t), end = TRANSACTION_END.matcher(t), implicit = IMPLICIT_TRANSACTIONS.matcher(t);
                if (!unprepare.matches() && !end.matches() && !implicit.matches() && !SET_OPTION.matcher(t).matches()) {
                    sql.append(line).append('\n');
                    continue;
                }
                ok &= flush(sql, reply); // what came before this line runs first
                if (unprepare.matches()) prepared.remove(Integer.valueOf(unprepare.group(1)));
                else ok &= transaction(end.matches() ? end : implicit.matches() ? implicit : null, reply);
            }
            ok &= flush(sql, reply);
            reply.done(DONE, ok ? 0 : ERROR, 0);
        }

        private boolean flush(StringBuilder sql, Tokens reply) {
            String text = sql.toString().replaceAll("(?i)@@MAX_PRECISION", "38").trim();
            sql.setLength(0);
            return text.isEmpty() || execute(text, List.of(), reply, DONE);
        }

        /** Maps jTDS's transaction lines onto the H2 connection; other session options are ignored. */
        private boolean transaction(Matcher m, Tokens reply) {
            if (m == null) return true;
            try {
                if (m.pattern() == IMPLICIT_TRANSACTIONS) h2.setAutoCommit(m.group(1).equalsIgnoreCase("OFF"));
                else if (m.pattern() == TRANSACTION_END && !h2.getAutoCommit()) {
                    if (m.group(1).equalsIgnoreCase("COMMIT")) h2.commit(); else h2.rollback();
                }
                return true;
            } catch (SQLException e) {
                reply.error(e);
                return false;
            }
        }

        // ---- RPC ----

        /** One or more RPC calls (jTDS separates batched calls with a 0x80 byte). */
        private void rpcs(ByteBuffer b, Tokens reply) {
            while (b.hasRemaining()) {
                int nameLength = b.getShort() & 0xFFFF;
                int proc = nameLength == 0xFFFF ? b.getShort() & 0xFFFF : procId(string(b, nameLength * 2));
                b.getShort(); // option flags
                List<Object> params = new ArrayList<>();
                String badParam = null;
                while (b.hasRemaining() && (b.get(b.position()) & 0xFF) != 0x80) {
                    try {
                        params.add(param(b));
                    } catch (IllegalArgumentException e) {
                        badParam = e.getMessage();
                        b.position(b.limit());
                    }
                }
                if (b.hasRemaining()) b.get(); // the 0x80 separator
                boolean ok;
                try {
                    ok = badParam == null ? call(proc, params, reply) : reply.error(50000, 16, badParam);
                } catch (RuntimeException e) { // missing or mistyped arguments
                    ok = reply.error(50000, 16, "Bad RPC call " + proc + ": " + e);
                }
                reply.done(DONEPROC, (b.hasRemaining() ? MORE : 0) | (ok ? 0 : ERROR), 0);
            }
        }

        private int procId(String name) {
            return switch (name.toLowerCase(Locale.ROOT)) {
                case "sp_executesql" -> SP_EXECUTESQL;
                case "sp_prepare" -> SP_PREPARE;
                case "sp_execute" -> SP_EXECUTE;
                case "sp_prepexec" -> SP_PREPEXEC;
                case "sp_unprepare" -> SP_UNPREPARE;
                default -> -1;
            };
        }

        private boolean call(int proc, List<Object> p, Tokens reply) {
            switch (proc) {
                case SP_PREPARE -> reply.returnHandle(prepare(p.get(2)));
                case SP_PREPEXEC -> {
                    int handle = prepare(p.get(2));
                    boolean ok = execute((String) p.get(2), p.subList(3, p.size()), reply, DONEINPROC);
                    reply.returnHandle(handle);
                    return ok;
                }
                case SP_EXECUTE -> {
                    String sql = prepared.get(((Number) p.get(0)).intValue());
                    if (sql == null) return reply.error(8179, 16, "Could not find prepared statement with handle " + p.get(0) + ".");
                    return execute(sql, p.subList(1, p.size()), reply, DONEINPROC);
                }
                case SP_EXECUTESQL -> {
                    return execute((String) p.get(0), p.subList(Math.min(2, p.size()), p.size()), reply, DONEINPROC);
                }
                case SP_UNPREPARE -> prepared.remove(((Number) p.get(0)).intValue());
                default -> {
                    return reply.error(2812, 16, "Could not find stored procedure (RPC id " + proc + ").");
                }
            }
            return true;
        }

        /** Keeps the SQL under a new handle; like SQL Server's sp_prepare here, it is only checked when run. */
        private int prepare(Object sql) {
            prepared.put(nextHandle, (String) sql);
            return nextHandle++;
        }

        /** One RPC parameter: name, status, TYPE_INFO and value, as jTDS 1.3.1 writes them for TDS 7.1. */
        private Object param(ByteBuffer b) {
            int nameLength = b.get() & 0xFF;
            b.position(b.position() + 2 * nameLength + 1); // name, status
            int type = b.get() & 0xFF;
            switch (type) {
                case 0x26, 0x68, 0x6D, 0x6F -> { // INTN, BITN, FLTN, DATETIMN
                    b.get(); // max length
                    int n = b.get() & 0xFF;
                    if (n == 0) return null;
                    if (type == 0x68) return b.get() != 0;
                    if (type == 0x6D) return n == 4 ? (Object) b.getFloat() : (Object) b.getDouble();
                    if (type == 0x6F) return n == 4
                            ? LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(b.getShort() & 0xFFFF).plusMinutes(b.getShort() & 0xFFFF)
                            : LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(b.getInt()).plusNanos(b.getInt() * 10_000_000L / 3);
                    return n == 1 ? (Object) (b.get() & 0xFF) : n == 2 ? (Object) (int) b.getShort() : n == 4 ? (Object) b.getInt() : (Object) b.getLong();
                }
                case 0x6A, 0x6C -> { // DECIMALN, NUMERICN
                    b.get(); b.get();
                    int scale = b.get(), n = b.get() & 0xFF;
                    if (n == 0) return null;
                    boolean positive = b.get() == 1;
                    byte[] magnitude = new byte[n - 1];
                    b.get(magnitude);
                    for (int i = 0; i < magnitude.length / 2; i++) {
                        byte t = magnitude[i]; magnitude[i] = magnitude[magnitude.length - 1 - i]; magnitude[magnitude.length - 1 - i] = t;
                    }
                    BigDecimal d = new BigDecimal(new BigInteger(1, magnitude), scale);
                    return positive ? d : d.negate();
                }
                case 0xE7, 0xEF, 0xA7, 0xAF, 0xA5, 0xAD -> { // NVARCHAR, NCHAR, VARCHAR, CHAR, VARBINARY, BINARY
                    b.getShort();
                    if (type != 0xA5 && type != 0xAD) b.position(b.position() + COLLATION.length);
                    int n = b.getShort() & 0xFFFF;
                    return n == 0xFFFF ? null : value(b, type, n);
                }
                case 0x63, 0x23, 0x22 -> { // NTEXT, TEXT, IMAGE
                    b.getInt();
                    if (type != 0x22) b.position(b.position() + COLLATION.length);
                    int n = b.getInt();
                    return n < 0 ? null : value(b, type, n);
                }
                default -> throw new IllegalArgumentException("Unsupported RPC parameter type 0x" + Integer.toHexString(type));
            }
        }

        private Object value(ByteBuffer b, int type, int n) {
            byte[] bytes = new byte[n];
            b.get(bytes);
            return switch (type) {
                case 0xE7, 0xEF, 0x63 -> new String(bytes, UCS2);
                case 0xA7, 0xAF, 0x23 -> new String(bytes, Charset.forName("windows-1252"));
                default -> bytes;
            };
        }

        private String string(ByteBuffer b, int bytes) {
            byte[] a = new byte[bytes];
            b.get(a);
            return new String(a, UCS2);
        }

        // ---- H2 ----

        /**
         * Runs one statement in H2 with jTDS's " @P0 " markers as H2's ?1 parameters, then writes its rows
         * or update count followed by a DONE-kind token (status MORE|COUNT), or an ERROR token.
         */
        private boolean execute(String sql, List<Object> params, Tokens reply, int doneToken) {
            Matcher m = PARAM_MARKER.matcher(sql);
            String h2Sql = m.replaceAll(r -> "?" + (Integer.parseInt(r.group(1)) + 1));
            try (PreparedStatement st = h2.prepareStatement(h2Sql)) {
                int count = st.getParameterMetaData().getParameterCount();
                for (int i = 0; i < count && i < params.size(); i++) st.setObject(i + 1, params.get(i));
                if (st.execute()) {
                    try (ResultSet rs = st.getResultSet()) {
                        reply.done(doneToken, MORE | COUNT, reply.rows(rs));
                    }
                } else {
                    reply.done(doneToken, MORE | COUNT, Math.max(0, st.getUpdateCount()));
                }
                return true;
            } catch (SQLException e) {
                reply.error(e);
                return false;
            }
        }
    }

    /** A reply message under construction: TDS tokens, little-endian. */
    private static final class Tokens extends ByteArrayOutputStream {
        Tokens u8(int v) { write(v); return this; }
        Tokens u16(int v) { write(v); write(v >> 8); return this; }
        Tokens i32(int v) { u16(v); return u16(v >> 16); }
        Tokens raw(byte[] b) { write(b, 0, b.length); return this; }
        Tokens ucs2(String s) { return raw(s.getBytes(UCS2)); }
        Tokens bVarchar(String s) { return u8(s.length()).ucs2(s); }
        Tokens usVarchar(String s) { return u16(s.length()).ucs2(s); }

        void done(int token, int status, long count) {
            u8(token).u16(status).u16(0).i32((int) count); // status, current command, count
        }

        void envChange(int type, String newValue, String oldValue) {
            u8(0xE3).u16(1 + 1 + 2 * newValue.length() + 1 + 2 * oldValue.length()).u8(type).bVarchar(newValue).bVarchar(oldValue);
        }

        /** RETURNVALUE with the prepared handle as an INTN output parameter. */
        void returnHandle(int handle) {
            u8(0xAC).u16(0).bVarchar("").u8(1).u16(0).u16(0).u8(0x26).u8(4).u8(4).i32(handle);
        }

        /** Always returns false, so a failing path can "return reply.error(...)". */
        boolean error(int number, int severity, String message) {
            String server = "TdsServer";
            u8(0xAA).u16(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 2 * server.length() + 1 + 2)
                    .i32(number).u8(1).u8(severity).usVarchar(message).bVarchar(server).bVarchar("").u16(1);
            return false;
        }

        /** An H2 failure as the SQL Server error number jTDS turns into the matching SQLState. */
        void error(SQLException e) {
            int number = switch (e.getErrorCode()) {
                case 42102, 42103, 42104 -> 208;  // table or view not found -> S0002
                case 42122 -> 207;                // column not found -> 42S22
                case 42000, 42001 -> 102;         // syntax error -> 42000
                case 23505 -> 2627;               // duplicate key
                case 23502 -> 515;                // NULL not allowed
                case 22001 -> 8152;               // value too long
                default -> 50000;
            };
            String message = String.valueOf(e.getMessage());
            error(number, 16, message.length() > 4000 ? message.substring(0, 4000) : message);
        }

        /** COLMETADATA and one ROW per row, every column as NVARCHAR (NTEXT when a value exceeds 4000 characters). */
        long rows(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            boolean[] text = new boolean[n];
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                String[] row = new String[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getString(i + 1);
                    text[i] |= row[i] != null && row[i].length() > 4000;
                }
                rows.add(row);
            }
            u8(0x81).u16(n);
            for (int i = 0; i < n; i++) {
                String name = md.getColumnLabel(i + 1);
                u16(0).u16(0x01); // user type, flags: nullable
                if (text[i]) u8(0x63).i32(0x3FFFFFFF).raw(COLLATION).usVarchar(md.getTableName(i + 1));
                else u8(0xE7).u16(8000).raw(COLLATION);
                bVarchar(name.length() > 255 ? name.substring(0, 255) : name);
            }
            for (String[] row : rows) {
                u8(0xD1);
                for (int i = 0; i < n; i++) {
                    byte[] v = row[i] == null ? null : row[i].getBytes(UCS2);
                    if (text[i]) {
                        if (v == null) u8(0);
                        else u8(16).raw(new byte[16 + 8]).i32(v.length).raw(v);
                    } else if (v == null) u16(0xFFFF);
                    else u16(v.length).raw(v);
                }
            }
            return rows.size();
        }
    }
}
