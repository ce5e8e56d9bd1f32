/*
 * Runs the app's login and main screen under Robolectric against a local LoginServer stub, then
 * acts as both the POS gateway and the CAT terminal over TCP to the gateway service, checking what
 * the main screen shows and what goes back on the socket. Setup starts the stub, picks a free
 * port, points the gateway and CAT addresses at loopback and records local broadcasts; teardown
 * closes peers and undoes each step. Each test first calls openMain. Then pos or cat sends a
 * telegram, counts five ACK bytes and idles the main looper until a broadcast other than STATE
 * shows that it was handled. reply polls a CAT connection until a framed answer with the given
 * command arrives with a valid length and LRC.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.LoginServer;
import stubs.PosPeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** POS gateway and CAT telegrams sent over a socket to the GatewayService the login started. */
@RunWith(AppTestRunner.class)
public class GatewayTest {
    /**
     * The byte array that stateAnswered looks for among everything the screen handed over for the
     * CAT.
     */
    private static final byte[] STATE_ANSWER = {0x15, 0x06, 0x15, 0x06, 0x15};
    /**
     * Background colours the dbevent test expects on the three bars, compared as ints read from
     * their ColorDrawable.
     */
    private static final int LIT = 0xffffffff, DARK = 0xff1e3d87;

    private LoginServer login;
    private int port;
    private MainActivityScreen main;
    /**
     * Connections that must outlive the call that made them, because a reply arrives on them
     * later; tearDown closes them.
     */
    private final List<PosPeer> peers = new ArrayList<>();
    /** What the service broadcast to the screen, and what the screen gave the service for the CAT. */
    private final List<HashMap<String, String>> toScreen = new CopyOnWriteArrayList<>();
    private final List<byte[]> toCat = new CopyOnWriteArrayList<>();
    /**
     * Service broadcasts are stored as maps whose "0" entry names the telegram kind, which
     * handledSince and stateSince read; of the br_ui broadcasts, only those with br_telegram_type
     * 1 are kept, as bytes for the CAT.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            if ("br_service".equals(intent.getAction()))
                toScreen.add((HashMap<String, String>) intent.getSerializableExtra("br_telegram"));
            else if (intent.getIntExtra("br_telegram_type", 0) == 1)
                toCat.add(intent.getByteArrayExtra("br_telegram"));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose, and AppHost is given the port actually bound.
        login = new LoginServer(0).start();
        AppHost.loginServerAt(login.getPort());
        // Binding port 0 and closing at once yields a port that is free at that moment, which the
        // gateway service is then told to listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CATPOSApplication.setGatewayIP("127.0.0.1");
        CATPOSApplication.setCatIP("127.0.0.2");
        CATPOSApplication.setGatewayPort(Integer.toString(port));
        IntentFilter filter = new IntentFilter("br_service");
        filter.addAction("br_ui");
        // The recorder is registered before login starts any service, so no broadcast from the
        // service is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        peers.forEach(PosPeer::close);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        AppHost.stopServices();
        login.close();
    }

    private MainActivityScreen openMain() {
        // These credentials are checked against the LoginServer stub started in setUp.
        main = AppHost.loginToMain(AppHost.openLogin(), "1234567890", "pass1234");
        return main;
    }

    /**
     * Only broadcasts after index before count, and STATE ones are skipped: the service also sends
     * STATE on its own, as the message test shows, so counting them could end the wait before the
     * telegram is handled.
     */
    private boolean handledSince(int before) {
        return toScreen.stream().skip(before).anyMatch(t -> !"STATE".equals(t.get("0")));
    }

    /** Sends a gateway telegram {"request":request,"parameters":[{key:value...}]}; waits for ACK and its handling. */
    private void pos(String request, String... keyValues) throws IOException {
        // Values are written without escaping and keyValues must come in pairs; for example
        // pos("total", "flag", "otc", "amt", "12000") sends
        // {"request":"total","parameters":[{"flag":"otc","amt":"12000"}]}.
        StringBuilder json = new StringBuilder("{\"request\":\"" + request + "\",\"parameters\":[{");
        for (int i = 0; i < keyValues.length; i += 2)
            json.append(i == 0 ? "" : ",").append('"').append(keyValues[i]).append("\":\"").append(keyValues[i + 1]).append('"');
        // The size is taken before sending, so only broadcasts caused by this telegram end the
        // wait.
        int before = toScreen.size();
        try (PosPeer gateway = new PosPeer("127.0.0.1", port)) {
            gateway.sendJson(json + "}]}");
            assertEquals(5, PosPeer.countAck(gateway.readFor(5000)));
            // The service closes the gateway connection after its ACK, so each gateway telegram
            // needs a new connection.
            assertTrue(gateway.isClosedByPeer());
        }
        assertTrue(AppHost.idleUntil(5000, () -> handledSince(before)));
    }

    /** Connects as the CAT, sends a telegram, waits for ACK and its handling. */
    private PosPeer cat(String command, String... fields) throws IOException {
        // A new CAT connection for each call, kept in peers because the app's reply comes later on
        // it.
        PosPeer peer = new PosPeer("127.0.0.1", port, "127.0.0.2");
        peers.add(peer);
        int before = toScreen.size();
        peer.sendCat(command, fields);
        // The CAT connection stays open, so the read stops after five bytes instead of waiting for
        // the peer to close.
        assertEquals(5, PosPeer.countAck(peer.readAtLeast(5, 5000)));
        assertTrue(AppHost.idleUntil(5000, () -> handledSince(before)));
        return peer;
    }

    /**
     * A 10 ms read pulls any waiting bytes into received() and reports whether the service has
     * closed, so it can serve as an idleUntil condition.
     */
    private static boolean read(PosPeer peer) {
        try {
            peer.readFor(10);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return peer.isClosedByPeer();
    }

    /** Runs the screen until the CAT has the app's reply. */
    private static PosPeer.CatFrame reply(PosPeer peer, String command) {
        // A one-element array lets the lambda keep the frame it finds.
        PosPeer.CatFrame[] found = new PosPeer.CatFrame[1];
        AppHost.idleUntil(10000, () -> {
            read(peer);
            // All bytes received so far are parsed again on each poll, and the first frame with
            // the wanted command is taken.
            PosPeer.catFrames(peer.received()).stream().filter(f -> f.command.equals(command)).findFirst().ifPresent(f -> found[0] = f);
            return found[0] != null;
        });
        assertNotNull(command + " in " + PosPeer.show(peer.received()), found[0]);
        assertTrue(found[0].toString(), found[0].lengthOk && found[0].lrcOk);
        return found[0];
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String rowText(ProductData row) {
        return text(row.txt_name) + "|" + text(row.txt_cnt) + "|" + text(row.txt_sale_total);
    }

    @Test
    public void otcRowsAreAddedUpdatedAndDeleted() throws Exception {
        // Code 8801 is sent twice; the second add updates its row to 3 × 1500 = 4,500 instead of
        // adding a row, so two rows remain and the totals are 4,500 + 3,000 = 7,500.
        openMain();
        pos("list", "cate", "otc", "flag", "add", "code", "8801", "name", "비타민", "cnt", "2", "amt", "1500");
        pos("list", "cate", "otc", "flag", "add", "code", "8802", "name", "마스크", "cnt", "1", "amt", "3000");
        pos("list", "cate", "otc", "flag", "add", "code", "8801", "name", "비타민", "cnt", "3", "amt", "1500");

        assertEquals(View.VISIBLE, main.screen_product_view.getVisibility());
        assertEquals(2, main.screen_product_item_scrollview.getChildCount());
        assertEquals("비타민|3|4,500", rowText(main.m_arryItem_ProductData.get(0)));
        assertEquals("마스크|1|3,000", rowText(main.m_arryItem_ProductData.get(1)));
        assertEquals("2", text(main.product_cnt_txt));
        assertEquals("7,500", text(main.product_otc_txt));
        assertEquals("7,500", text(main.product_total_txt));

        // Delete needs only the code; the other row moves to index 0.
        pos("list", "cate", "otc", "flag", "delete", "code", "8801");
        assertEquals(1, main.screen_product_item_scrollview.getChildCount());
        assertEquals("8802", main.m_arryItem_ProductData.get(0).barcode);
        assertEquals("1", text(main.product_cnt_txt));
    }

    @Test
    public void prescriptionSumRowsAreAddedAndClearedWithoutTheProducts() throws Exception {
        openMain();
        pos("list", "cate", "otc", "flag", "add", "code", "8801", "name", "비타민", "cnt", "1", "amt", "1500");
        // An etc row becomes a sum row naming the patient and num; its 12,000 goes to the etc
        // total, so the overall total is 1,500 + 12,000 = 13,500.
        pos("list", "cate", "etc", "flag", "add", "code", "R01", "name", "홍길동", "num", "3", "amt", "12000");

        ProductData sum = main.m_arryItem_ProductData.get(1);
        assertEquals(" 조제합산  ( 홍길동,  3 )", text(sum.txt_name));
        assertEquals("12,000", text(sum.txt_sale_total));
        assertEquals("1건", text(main.product_etc_cnt_txt));
        assertEquals("12,000", text(main.product_etc_txt));
        assertEquals("13,500", text(main.product_total_txt));

        // Clearing etc removes only the sum row, and the otc row stays.
        pos("clear", "flag", "etc");
        assertEquals(1, main.screen_product_item_scrollview.getChildCount());
        assertEquals("8801", main.m_arryItem_ProductData.get(0).barcode);
    }

    @Test
    public void totalSetsTheAmountsAndTheTotal() throws Exception {
        openMain();
        // The total adds otc, etc and extra and subtracts disc: 12,000 + 3,000 + 500 − 1,000 =
        // 14,500.
        pos("total", "flag", "otc", "amt", "12000");
        pos("total", "flag", "etc", "amt", "3000");
        pos("total", "flag", "extra", "amt", "500");
        pos("total", "flag", "disc", "amt", "1000");

        assertEquals(View.VISIBLE, main.screen_product_view.getVisibility());
        assertEquals("12,000", text(main.product_otc_txt));
        assertEquals("3,000", text(main.product_etc_txt));
        assertEquals("500", text(main.product_add_txt));
        assertEquals("1,000", text(main.product_dis_txt));
        assertEquals("14,500", text(main.product_total_txt));
    }

    @Test
    public void clearAllAndTheConfirmedTotalTapReturnToStandby() throws Exception {
        openMain();
        pos("list", "cate", "otc", "flag", "add", "code", "8801", "name", "비타민", "cnt", "1", "amt", "1500");
        assertEquals(View.GONE, main.screen_standby_view.getVisibility());

        // Clearing all returns to screen type 0, the standby view, with no rows left.
        pos("clear", "flag", "all");
        assertEquals(0, main.nType_Screen);
        assertEquals(View.VISIBLE, main.screen_standby_view.getVisibility());
        assertEquals(View.GONE, main.screen_product_view.getVisibility());
        assertEquals(0, main.screen_product_item_scrollview.getChildCount());

        pos("list", "cate", "otc", "flag", "add", "code", "8802", "name", "마스크", "cnt", "1", "amt", "3000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tapping the total opens a confirmation dialog, and its positive button returns to
        // standby and empties the product list.
        main.product_total_txt.performClick();
        ((AlertDialog) AppHost.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(1000, () -> main.nType_Screen == 0);
        assertEquals(View.VISIBLE, main.screen_standby_view.getVisibility());
        assertEquals(0, main.m_arryItem_ProductData.size());
    }

    @Test
    public void aTelegramHandledWhileAnotherPeerIsConnectedLeavesTheServiceAnswering() throws Exception {
        openMain();
        // Handling the telegram closes the peer accepted last too. The selector gives out the keys
        // in no set order, so some rounds come to that peer's key after the handled one.
        for (int round = 0; round < 10; round++) {
            try (PosPeer gateway = new PosPeer("127.0.0.1", port)) {
                // The pauses let the service accept the gateway first, so the CAT connection is
                // the one accepted last.
                Thread.sleep(50);
                peers.add(new PosPeer("127.0.0.1", port, "127.0.0.2"));
                Thread.sleep(50);
                int before = toScreen.size();
                // Each round sends a different amount, from "0000" up to "9000".
                gateway.sendJson("{\"request\":\"total\",\"parameters\":[{\"flag\":\"otc\",\"amt\":\"" + round + "000\"}]}");
                assertEquals("round " + round, 5, PosPeer.countAck(gateway.readFor(5000)));
                assertTrue(AppHost.idleUntil(5000, () -> handledSince(before)));
            }
        }
    }

    @Test
    public void cashReceiptNumberTypedOnTheNumpadGoesBackAsNumrAndCancelAsInit() throws Exception {
        openMain();
        new PosPeer("127.0.0.1", port, "127.0.0.2").close(); // a terminal that leaves without a telegram
        // The number sent with NUMS fills the dialog's field.
        PosPeer terminal = cat("NUMS", "01012345678");
        assertTrue(main.dlgPharmcare_help.isShowing());
        assertEquals("현금영수증 식별번호를 확인/입력해주세요!", text(main.dlgPharmcare_help_txt_titlename));
        assertEquals("01012345678", text(main.dlgPharmcare_help_edit));

        // Digits 1 to 9 are buttons 0 to 8, and 0 is button 10; for example '9' clicks btn[8].
        for (char digit : "01098765432".toCharArray())
            main.dlgPharmcare_help_key.btn[digit == '0' ? 10 : digit - '1'].performClick();
        assertEquals("010-9876-5432", text(main.dlgPharmcare_help_edit));
        main.dlgPharmcare_help_ok_btn.performClick();

        // The reply carries only the digits, without the dashes the field shows.
        assertEquals(Arrays.asList("01098765432"), reply(terminal, "NUMR").fields());
        assertFalse(main.dlgPharmcare_help.isShowing());
        // The service closes the connection about 2 s after its reply (and with it any newer one).
        assertTrue("closed after the reply", AppHost.idleUntil(10000, () -> read(terminal)));

        PosPeer again = cat("NUMS", "01012345678");
        main.dlgPharmcare_help_no_btn.performClick();
        // Cancelling answers with INIT and one empty field.
        assertEquals(Arrays.asList(""), reply(again, "INIT").fields());
        assertFalse(main.dlgPharmcare_help.isShowing());
    }

    /**
     * Draws a line from (50, y) to (420, y + 105), with moves every 20 px whose y grows by a
     * quarter of x, then idles half a second.
     */
    private void stroke(View pad, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int x = 60; x <= 400; x += 20)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y + x / 4f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 420, y + 105, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private boolean sentToCat(String command) {
        // ISO-8859-1 maps each byte to one char, so a command's ASCII text can be found in the raw
        // bytes.
        return toCat.stream().anyMatch(b -> new String(b, StandardCharsets.ISO_8859_1).contains(command));
    }

    @Test
    public void signatureGoesBackAsSinrWithTheBmpAndItsSignData() throws Exception {
        // The file and its folder are deleted first, so the bitmap read later is the one written
        // in this run.
        File bmpFile = new File("/sdcard/melvatec/sign.bmp");
        bmpFile.delete();
        bmpFile.getParentFile().delete();
        openMain();
        // granted after startup, so the app has not made its folder
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Fields are a number, the amount 15000 shown as 15,000, and installment "00", which shows
        // the lump-sum label.
        PosPeer first = cat("SINS", "1234567", "15000", "00");
        assertTrue(main.dlgSignDlg.isShowing());
        assertEquals("15,000", text(main.dlgSign_show_amount_txt));
        assertEquals("(일시불)", text(main.dlgsign_show_installment_txt));
        stroke(main.dlgSign_main_pad, 40);
        main.dlgsign_show_txt_cancel.performClick();
        reply(first, "INIT");
        assertFalse(main.dlgSignDlg.isShowing());
        assertTrue(AppHost.idleUntil(10000, () -> read(first)));
        // Three idle seconds after the cancel pass with no SINR, so the stroke drawn before the
        // cancel is never sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("no signature after cancel", sentToCat("SINR"));

        PosPeer terminal = cat("SINS", "7654321", "30000", "03");
        assertEquals(" (03개월)", text(main.dlgsign_show_installment_txt));
        stroke(main.dlgSign_main_pad, 40);
        // After clearing, the pad is empty and the dialog is still open three seconds later, so an
        // empty pad is not sent.
        main.dlgSign_show_clear_txt.performClick();
        assertTrue(main.dlgSign_main_pad.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("an erased pad is not sent", main.dlgSignDlg.isShowing());
        stroke(main.dlgSign_main_pad, 120);
        assertFalse(main.dlgSign_main_pad.isEmpty());
        // With no button pressed, the new stroke is sent after three idle seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The body is "1086", the 1086 bitmap bytes at 4 to 1089, FS at 1090, "2048" at 1091, then
        // hex from 1095 on.
        byte[] body = reply(terminal, "SINR").body;
        assertFalse(main.dlgSignDlg.isShowing());
        byte[] bmp = Files.readAllBytes(bmpFile.toPath());
        // 1086 = 62 bytes before the pixels + 64 rows × 16 bytes.
        assertEquals(1086, bmp.length);
        assertEquals("1086", new String(body, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(bmp, Arrays.copyOfRange(body, 4, 1090));
        assertEquals(PosPeer.FS, body[1090]);
        assertEquals("2048", new String(body, 1091, 4, StandardCharsets.US_ASCII));
        StringBuilder ink = new StringBuilder();
        // BMP rows are stored bottom-up, so reading row 63 down to 0 gives top-first order; each
        // byte is inverted and written as two hex digits, so 1024 bytes give the 2048 characters.
        for (int row = 63; row >= 0; row--)
            for (int i = 0; i < 16; i++)
                ink.append(String.format("%02X", ~bmp[62 + row * 16 + i] & 0xFF));
        assertEquals(ink.toString(), new String(body, 1095, body.length - 1095, StandardCharsets.US_ASCII));
    }

    private boolean stateSince(int before) {
        return toScreen.stream().skip(before).anyMatch(t -> "STATE".equals(t.get("0")));
    }

    private boolean stateAnswered() {
        return toCat.stream().anyMatch(b -> Arrays.equals(STATE_ANSWER, b));
    }

    @Test
    public void terminalMessageIsShownInitClosesInputAndStateIsAnsweredOnlyWithoutIt() throws Exception {
        openMain();
        // The number dialog is opened first, so STATE arrives while it is showing.
        cat("NUMS", "01012345678");

        int before = toScreen.size();
        PosPeer message = cat("DSP", "01", "카드를 넣어주세요", "IC 우선", "거래중");
        assertTrue(main.dlgMessageDlg.isShowing());
        assertEquals("단말기 메세지", text(main.dlgmessage_show_txt));
        // The three message fields are joined by newlines.
        assertEquals("카드를 넣어주세요\nIC 우선\n거래중", text(main.dlgmessage_show_txt_message));
        // The service closes the DSP connection on its own.
        assertTrue(AppHost.idleUntil(2000, () -> read(message)));
        assertTrue(AppHost.idleUntil(5000, () -> stateSince(before)));
        // STATE is broadcast but not answered while the number dialog is open.
        assertFalse("no answer while the number dialog is open", stateAnswered());

        int beforeInit = toScreen.size();
        // INIT closes the number dialog, and after that the next STATE is answered.
        PosPeer init = cat("INIT");
        assertFalse(main.dlgPharmcare_help.isShowing());
        assertTrue(AppHost.idleUntil(2000, () -> read(init)));
        assertTrue(AppHost.idleUntil(5000, () -> stateSince(beforeInit)));
        assertTrue(stateAnswered());
    }

    @Test
    public void dbeventLightsTheBarsAndEndTReloadsTheList() throws Exception {
        // A local listener stands in as the database on the port the app is given.
        try (ServerSocket db = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            CATPOSApplication.setDBIP("127.0.0.1");
            CATPOSApplication.setDBPort(Integer.toString(db.getLocalPort()));
            CATPOSApplication.setViewModeType("1");
            // A database that never answers keeps each load waiting, so the bars stay as lit.
            db.setSoTimeout(10000);
            openMain();
            // The main screen connects to the database once at startup; accepting and holding that
            // connection keeps the load waiting.
            try (Socket startupLoad = db.accept()) {
                View[] bars = {main.pharmacist_new_data_check1, main.pharmacist_new_data_check2, main.pharmacist_new_data_check3};
                String[] flags = {"start", "run", "end_f", "end_t"};
                // start lights the first bar, run the first two, end_f darkens all three, and
                // end_t lights all three.
                int[][] colours = {{LIT, DARK, DARK}, {LIT, LIT, DARK}, {DARK, DARK, DARK}, {LIT, LIT, LIT}};
                for (int i = 0; i < flags.length; i++) {
                    pos("dbevent", "flag", flags[i]);
                    for (int b = 0; b < 3; b++)
                        assertEquals(flags[i] + " bar " + b, colours[i][b], ((ColorDrawable) bars[b].getBackground()).getColor());
                }
                // end_t reloads the list: the screen connects to the database again.
                db.accept().close();
            }
        }
    }

    @Test
    public void wrongLrcIsAnsweredWithNakAndUnknownAddressesAreRefused() throws Exception {
        openMain();
        byte[] telegram = PosPeer.catTelegram("NUMS", "01012345678");
        // Flipping the lowest bit of the last byte makes the frame's check fail.
        telegram[telegram.length - 1] ^= 0x01;
        PosPeer terminal = new PosPeer("127.0.0.1", port, "127.0.0.2");
        peers.add(terminal);
        terminal.send(telegram);
        // The frame that fails the check is answered with five 0x15 bytes instead of the ACK.
        assertArrayEquals(new byte[] {0x15, 0x15, 0x15, 0x15, 0x15}, terminal.readAtLeast(5, 5000));

        PosPeer stranger = new PosPeer("127.0.0.1", port, "127.0.0.3");
        peers.add(stranger);
        stranger.sendCat("NUMS", "01012345678");
        // An address other than the gateway's or the CAT's gets no bytes and is disconnected.
        assertEquals(0, stranger.readFor(5000).length);
        assertTrue(stranger.isClosedByPeer());

        // The main looper runs whatever is pending, and neither telegram has reached the screen or
        // caused any service broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.dlgPharmcare_help.isShowing());
        assertTrue(toScreen.isEmpty());
    }
}
