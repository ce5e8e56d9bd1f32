/*
 * Drives KiccPos against a simulated reader server, reached through a shadowed local socket whose
 * paths live under a per-test temporary folder. The server is started before each test and closed
 * after it. The callbacks record every reader event as a short string in calls, so assertions run
 * the main looper until an expected string appears. The first test walks through open, version,
 * device list, card status, init, unsolicited pushes and close; the second checks that nothing
 * opens once the server is gone.
 */
package melvatec.pharmpay.co.kr.melvatec;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kr.co.zendero.module.acheck.KiccPos;
import stubs.KiccReaderServer;
import stubs.ShadowLocalSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@Config(shadows = ShadowLocalSocket.class)
public class KiccPosTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private KiccReaderServer server;
    private final List<String> calls = new ArrayList<>();
    private final List<String[]> devices = new ArrayList<>();

    /**
     * Each callback appends a tagged string to calls. GetDevice also copies its pairs into
     * devices, so that list grows across calls and is read by index in order of arrival.
     */
    private final KiccPos.OnRcvDataCb callbacks = new KiccPos.OnRcvDataCb() {
        @Override public void SendError(Exception e) { calls.add("error " + e); }
        @Override public void GetVersion(String s) { calls.add("version " + s); }
        @Override public void ReceiveBarcode(String s) { calls.add("barcode " + s); }
        @Override public void GetCardStatus(String s) { calls.add("card " + s); }
        @Override public void CardDetect(String check) { calls.add("detect " + check); }
        @Override public void GetDevice(ArrayList<String[]> val) { calls.add("devices " + val.size()); devices.addAll(val); }
    };

    @Before
    public void startReader() throws Exception {
        // The prefix is set before resolve so the socket file lands inside the temporary folder;
        // stopReader sets it back to null so no stale prefix outlives the test.
        ShadowLocalSocket.pathPrefix = dir.getRoot().getPath();
        server = new KiccReaderServer(ShadowLocalSocket.resolve(KiccReaderServer.DEFAULT_PATH),
                KiccReaderServer.Device.fromClasspath()).start();
    }

    @After
    public void stopReader() {
        server.close();
        ShadowLocalSocket.pathPrefix = null;
    }

    /** Sends a command once the reader has taken the one before, then waits for the callback it brings. */
    private void command(Runnable send, int framesBefore, String expected) throws Exception {
        // framesBefore is the number of frames the server must already hold, so each command waits
        // for the one before it and the frame order stays fixed. For example, the device query
        // waits for 2 frames: the open frame and the version request.
        server.awaitReceived(framesBefore, 5000);
        send.run();
        // The failure message includes every recorded call, so a timeout shows what did arrive.
        assertTrue("no " + expected + " in " + calls, AppHost.idleUntil(5000, () -> calls.contains(expected)));
    }

    @Test
    public void talksToTheReaderAndCloses() throws Exception {
        KiccPos pos = new KiccPos();
        pos.setOnRcvDataCb(callbacks);
        assertTrue(pos.OpenCom());
        assertTrue(pos.isOpen());

        command(pos::KGetVersion, 1, "version SIM-1.00");
        command(pos::KGetDevice, 2, "devices 2");
        assertArrayEquals(new String[] {"SIM-READER", "SN0000001"}, devices.get(0));
        assertArrayEquals(new String[] {"SIM-PAD", "SN0000002"}, devices.get(1));
        server.setCardStatus("1");
        command(pos::KGetCardStatus, 3, "card 1");
        // KReqInit is checked synchronously for 0, so wait first for the card-status frame; IT is
        // then the fifth frame.
        server.awaitReceived(4, 5000);
        assertEquals(0, pos.KReqInit());
        List<KiccReaderServer.Frame> frames = server.awaitReceived(5, 5000);

        // Each frame is rendered as source id, command and text: the open frame first, then one
        // frame per command in the order sent.
        assertEquals(List.of("1001 0000 A", "1001 0000 VR", "1001 0000 DV", "1001 0000 CD", "1001 0000 IT"),
                frames.stream().map(f -> f.sourceId + " " + f.command + " " + f.text()).toList());

        server.pushCardDetect("1");
        assertTrue(AppHost.idleUntil(5000, () -> calls.contains("detect 1")));
        // No callback is expected from this payload; the error check below catches it if handling
        // it raised one.
        server.push("S" + KiccReaderServer.FS + "1234"); // a type-0 payload with an empty first piece
        server.pushBarcode("8801234567890");
        assertTrue(AppHost.idleUntil(5000, () -> calls.contains("barcode 8801234567890")));
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("error")));

        pos.CloseCom();
        assertFalse(pos.isOpen());
        // Once closed, commands report -1, and the barcode pushed next must add no entry to calls.
        assertEquals(-1, pos.KGetVersion());
        int before = calls.size();
        server.pushBarcode("999");
        // A condition that never holds makes idleUntil run the looper for the full 300 ms, which
        // gives a stray callback time to arrive.
        AppHost.idleUntil(300, () -> false);
        assertEquals(before, calls.size());
    }

    @Test
    public void openFailsWithoutTheReader() {
        // Closing the server first leaves nothing to connect to, so OpenCom fails and KReqInit
        // returns -1, as it does on a closed instance.
        server.close();
        KiccPos pos = new KiccPos();
        assertFalse(pos.OpenCom());
        assertFalse(pos.isOpen());
        assertEquals(-1, pos.KReqInit());
    }
}
