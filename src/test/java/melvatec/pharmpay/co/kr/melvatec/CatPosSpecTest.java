package melvatec.pharmpay.co.kr.melvatec;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import stubs.PosPeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CatPosSpecTest {
    private ServiceController<GatewayService> service;
    private Process peer;
    private String namespace;

    @After
    public void stop() throws Exception {
        if (service != null)
            service.destroy();
        if (peer != null)
            peer.destroyForcibly().waitFor();
        if (namespace != null)
            ip("netns del " + namespace);
    }

    private static String cat(byte[] telegram) throws IOException {
        return CatPosSpec.Parse_cat(telegram.length, telegram, new StringBuffer());
    }

    @Test
    public void builtTelegramsAreFramedAndParsedAndABadLrcIsRefused() throws Exception {
        assertArrayEquals(new byte[] {6, 6, 6, 6, 6, 6, 0}, Arrays.copyOf(CatPosSpec.makeResACK("001"), 7));
        assertArrayEquals(new byte[] {0x15, 0x15, 0x15, 0x15, 0x15, 0x15, 0}, Arrays.copyOf(CatPosSpec.makeResNAK(), 7));

        byte[] init = CatPosSpec.makeResINIT();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        replies.writeBytes(init);
        replies.writeBytes(CatPosSpec.makeResNUMR("01012345678"));
        replies.writeBytes(CatPosSpec.makeResSINR("0005", "BMP01".getBytes(), "0003", new byte[] {1, 2, 3}));
        List<PosPeer.CatFrame> frames = PosPeer.catFrames(replies.toByteArray());
        for (PosPeer.CatFrame frame : frames)
            assertTrue(frame.toString(), frame.lengthOk && frame.lrcOk);
        assertEquals(List.of("INIT", "NUMR", "SINR"), frames.stream().map(f -> f.command).toList());
        assertEquals(List.of("01012345678"), frames.get(1).fields());
        assertArrayEquals("0005BMP01\u001c0003\u0001\u0002\u0003".getBytes(), frames.get(2).body);

        byte[] nums = PosPeer.catTelegram("NUMS", "01012345678");
        byte[][] telegrams = {init, nums, PosPeer.catTelegram("SINS", "1234567", "15000", "00"), PosPeer.catTelegram("DSP", "01", "CARD OK")};
        String[] commands = {"INIT", "NUMS", "SINS", "DSP"};
        for (int i = 0; i < telegrams.length; i++) {
            assertEquals(commands[i], cat(telegrams[i]));
            byte[] bad = telegrams[i].clone();
            bad[bad.length - 1] ^= 0x40;
            assertEquals("", cat(bad));
        }
        assertEquals("", cat(Arrays.copyOf(nums, nums.length - 2)));
    }

    private static String gateway(String json, StringBuffer parameters) throws IOException {
        return CatPosSpec.Parse(json.length(), json.getBytes(StandardCharsets.US_ASCII), parameters);
    }

    @Test
    public void gatewayRequestsAreParsed() throws Exception {
        String[][] requests = {{"clear", "001"}, {"list", "003"}, {"total", "006"}, {"dbevent", "011"}};
        for (String[] request : requests) {
            StringBuffer parameters = new StringBuffer();
            assertEquals(request[1], gateway("{\"request\":\"" + request[0] + "\",\"parameters\":[{\"flag\":\"all\"}]}", parameters));
            assertEquals("[{\"flag\":\"all\"}]", parameters.toString());
        }
        for (String refused : new String[] {"{\"request\":\"print\"}", "{\"request\":", "\u0002{\"request\":\"list\"}"})
            assertEquals(refused, "", gateway(refused, new StringBuffer()));
    }

    private static byte[] special(String head, Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
        for (Object part : parts)
            out.writeBytes(part instanceof byte[] ? (byte[]) part : part.toString().getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    @Test
    public void specialTelegramsSaveTheirImages() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "CatposPlus/Img");
        byte[] image = "BM-one-image".getBytes(StandardCharsets.US_ASCII);
        byte[] bmps = special("BMPS", "01", String.format("%06d", image.length), image, "\u0003\u0007");
        assertFalse(CatPosSpec.CheckSpecialTelegram(10, bmps));
        assertFalse("the image's last byte is missing", CatPosSpec.CheckSpecialTelegram(bmps.length - 3, bmps));
        assertTrue(CatPosSpec.CheckSpecialTelegram(bmps.length, bmps));
        assertEquals(bmps.length, CatPosSpec.ProcSpecialTelegram(bmps.length, bmps));
        assertArrayEquals(image, Files.readAllBytes(new File(dir, "01.bmp").toPath()));
        assertFalse(new File(dir, "01.tmp").exists());

        byte[] first = "0123456789".getBytes(), second = "abcde".getBytes();
        byte[] obmp = special("OBMP", "02", "03000010", first, "04000005", second, "\u0003\u0007", "NEXT");
        byte[] buffer = Arrays.copyOf(obmp, 2048);
        assertFalse(CatPosSpec.CheckSpecialTelegram(obmp.length - 6, buffer));
        assertTrue(CatPosSpec.CheckSpecialTelegram(obmp.length, buffer));
        assertEquals(4, CatPosSpec.ProcSpecialTelegram(obmp.length, buffer));
        assertEquals("NEXT", new String(buffer, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(first, Files.readAllBytes(new File(dir, "03.bmp").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(dir, "04.bmp").toPath()));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void startService(String gatewayIp, int port) {
        CATPOSApplication.setGatewayIP(gatewayIp);
        CATPOSApplication.setGatewayPort(String.valueOf(port));
        service = Robolectric.buildService(GatewayService.class).create();
    }

    @Test
    public void restartServiceStopsAndStartsTheGatewayService() throws Exception {
        startService("127.0.0.1", freePort());
        CatPosSpec.restartService(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(GatewayService.class.getName(), stopped.getComponent().getClassName());

        service.destroy(); // as Android ends the stopped service
        service = null;
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GatewayService.class.getName(), started.getComponent().getClassName());
    }

    private static void ip(String args) throws Exception {
        Process process = new ProcessBuilder(("ip " + args).split(" ")).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals("ip " + args + ": " + output, 0, process.waitFor());
    }

    /**
     * The gateway program, run in its own network namespace: prints what each connection sends as
     * one line. Two connections of its own fill its accept queue, so a connect from outside waits
     * for its SYN to be sent again, a second later, and the queue empties when a line comes in.
     */
    public static final class GatewayPeer {
        public static void main(String[] args) throws IOException {
            try (ServerSocket server = new ServerSocket()) {
                InetSocketAddress address = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
                server.bind(address, 1);
                Socket queued = new Socket(args[0], address.getPort()), queuedToo = new Socket(args[0], address.getPort());
                System.out.println("ready");
                new BufferedReader(new InputStreamReader(System.in)).readLine();
                server.accept().close();
                server.accept().close();
                while (true) {
                    try (Socket socket = server.accept()) {
                        String got = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
                        if (!got.isEmpty())
                            System.out.println(got);
                    }
                }
            }
        }
    }

    @Test
    public void send2GatewaySendsTheTelegramAsHexToTheGateway() throws Exception {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int subnet = random.nextInt(256), base = 4 * random.nextInt(64);
        String host = "10.231." + subnet + "." + (base + 1), gateway = "10.231." + subnet + "." + (base + 2);
        String id = Integer.toHexString(random.nextInt(0x1000000)), outside = "cph" + id, inside = "cpn" + id;
        ip("netns add " + (namespace = "catpos" + id));
        ip("link add " + outside + " type veth peer name " + inside + " netns " + namespace);
        ip("addr add " + host + "/30 dev " + outside);
        ip("link set " + outside + " up");
        ip("-n " + namespace + " addr add " + gateway + "/30 dev " + inside);
        ip("-n " + namespace + " link set " + inside + " up");
        ip("-n " + namespace + " link set lo up");

        int port = freePort();
        peer = new ProcessBuilder("ip", "netns", "exec", namespace, System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), GatewayPeer.class.getName(), gateway, String.valueOf(port))
                .redirectErrorStream(true).start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(peer.getInputStream())).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        assertEquals("ready", lines.poll(20, TimeUnit.SECONDS));

        startService(gateway, port);
        byte[] telegram = CatPosSpec.makeResNUMR("01012345678");
        Thread empty = new Thread(() -> {
            try {
                Thread.sleep(500); // the service's connect is waiting by then
                peer.getOutputStream().write('\n');
                peer.getOutputStream().flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        empty.start();
        CatPosSpec.send2Gateway(RuntimeEnvironment.getApplication(), telegram);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HexFormat.of().withUpperCase().formatHex(telegram), lines.poll(10, TimeUnit.SECONDS));
    }
}
