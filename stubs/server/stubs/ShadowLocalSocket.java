package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow: android.net.LocalSocket (FILESYSTEM namespace, stream) over a Java 17 UNIX SocketChannel.
 * Enable with {@code @Config(shadows = ShadowLocalSocket.class)}. A daemon thread pumps the channel into a
 * buffer, so available() is real (KiccPos polls it) and a pending read never blocks a write.
 * Shadows only what KiccPos calls: new LocalSocket(), connect(addr), isConnected(), getInputStream(),
 * getOutputStream() and close().
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Test-only redirection, the one thing real Android lacks: when set, prefixed to every address name, so
     *  "/tmp/x" maps "/data/KICC/hkjt_buffer" to "/tmp/x/data/KICC/hkjt_buffer". */
    public static volatile String pathPrefix;

    public static Path resolve(String name) {
        String prefix = pathPrefix;
        return prefix == null || prefix.isEmpty() ? Path.of(name) : Path.of(prefix, name);
    }

    private volatile SocketChannel channel;
    private volatile boolean closed;
    private byte[] buf = new byte[8192];
    private int start, end;          // buffered bytes are buf[start..end), guarded by 'this'
    private boolean eof;
    private final InputStream in = new InputStream() {
        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            synchronized (ShadowLocalSocket.this) {
                while (start == end && !eof && !closed) {
                    try { ShadowLocalSocket.this.wait(); } catch (InterruptedException e) { throw new IOException(e); }
                }
                if (closed) throw new IOException("socket closed");
                if (start == end) return -1;
                int n = Math.min(len, end - start);
                System.arraycopy(buf, start, b, off, n);
                start += n;
                return n;
            }
        }
        @Override public int available() { synchronized (ShadowLocalSocket.this) { return end - start; } }
        @Override public void close() throws IOException { ShadowLocalSocket.this.close(); }
    };
    private final OutputStream out = new OutputStream() {
        @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
        @Override public void write(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("socket closed");
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);
            while (bb.hasRemaining()) channel.write(bb); // channel's own write lock only, not the read side
        }
        @Override public void close() throws IOException { ShadowLocalSocket.this.close(); }
    };

    @Implementation protected void __constructor__() {}

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (closed) throw new IOException("socket closed");
        if (channel != null) throw new IOException("already connected");
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) throw new IOException("ShadowLocalSocket: only FILESYSTEM addresses");
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try { ch.connect(UnixDomainSocketAddress.of(resolve(endpoint.getName()))); } catch (IOException e) { ch.close(); throw e; }
        channel = ch;
        Thread pump = new Thread(this::pump, "ShadowLocalSocket-pump " + endpoint.getName());
        pump.setDaemon(true);
        pump.start();
    }

    private void pump() {
        ByteBuffer chunk = ByteBuffer.allocate(16384); // > largest 4-digit-length frame, so one frame lands at once
        try {
            while (channel.read(chunk.clear()) >= 0) {
                synchronized (this) {
                    if (end + chunk.position() > buf.length) { // compact, then grow if still short
                        System.arraycopy(buf, start, buf, 0, end - start); end -= start; start = 0;
                        if (end + chunk.position() > buf.length) buf = Arrays.copyOf(buf, 2 * (end + chunk.position()));
                    }
                    System.arraycopy(chunk.array(), 0, buf, end, chunk.position());
                    end += chunk.position();
                    notifyAll();
                }
            }
        } catch (IOException closedOrReset) {
            // channel closed by close(), or peer reset: treated as end of stream
        }
        synchronized (this) { eof = true; notifyAll(); }
    }

    private void requireConnected() throws IOException {
        if (closed) throw new IOException("socket closed");
        if (channel == null) throw new IOException("socket not connected");
    }

    @Implementation protected InputStream getInputStream() throws IOException { requireConnected(); return in; }
    @Implementation protected OutputStream getOutputStream() throws IOException { requireConnected(); return out; }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        synchronized (this) { notifyAll(); }
        if (channel != null) channel.close();
    }

    /** Like the real LocalSocket, stays true after close() once connected. */
    @Implementation protected boolean isConnected() { return channel != null; }
}
