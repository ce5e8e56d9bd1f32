/*
 * Drives the main screen's menu, clocks and option dialog after a real login against a local login
 * server. Setup reserves a free port by opening and closing a server socket, then points both the
 * gateway and the CAT settings at that port on the loopback address, so the connect test can dial
 * the app at a known address. Settings live in static CATPOSApplication state, so tests assert on
 * it directly. After each test the services are stopped and the login server is closed.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.ServerSocket;

import stubs.LoginServer;
import stubs.PosPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class MainControlsTest {
    private LoginServer server;
    private MainActivityScreen main;
    private int gatewayPort;

    @Before
    public void openMainScreen() throws Exception {
        server = new LoginServer(0).start();
        AppHost.loginServerAt(server.getPort());
        // Opening on port 0 and closing at once yields a port number that is free at that moment,
        // for the gateway to use.
        try (ServerSocket free = new ServerSocket(0)) {
            gatewayPort = free.getLocalPort();
        }
        // Gateway and CAT are set to the same loopback port, and the connect test dials that port
        // as the CAT side.
        CATPOSApplication.setGatewayIP("127.0.0.1");
        CATPOSApplication.setGatewayPort(Integer.toString(gatewayPort));
        CATPOSApplication.setCatIP("127.0.0.1");
        CATPOSApplication.setCatPort(Integer.toString(gatewayPort));
        main = AppHost.loginToMain(AppHost.openLogin(), "1234567890", "pass1234");
    }

    @After
    public void stop() throws Exception {
        AppHost.stopServices();
        server.close();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void confirm() {
        AlertDialog dialog = AppHost.latestAlert();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper for 500 ms so work posted by the button click runs before the caller
        // asserts.
        AppHost.idleUntil(500, () -> false);
    }

    @Test
    public void bothClocksTickWithBlinkingColon() {
        // Waits for the first tick to fill in the hour before sampling the colon, so the change
        // detected next is a blink and not the initial fill.
        AppHost.idleUntil(5000, () -> !text(R.id.main_content_time_hour).isEmpty());
        String colon = text(R.id.main_content_time_colon);

        assertTrue(AppHost.idleUntil(5000, () -> !text(R.id.main_content_time_colon).equals(colon)));
        assertTrue(text(R.id.main_content_ampm).matches("오전|오후"));
        assertTrue(text(R.id.main_content_date).matches("[월화수목금토일]요일"));
        // Hours are shown on a 12-hour clock, 01 to 12, with the morning or afternoon word in its
        // own field.
        assertTrue(text(R.id.main_content_time_hour).matches("(0[1-9]|1[0-2])"));
        assertTrue(text(R.id.main_content_time_min).matches("[0-5][0-9]"));
        // The two clock displays must agree on the colon and on the day.
        assertEquals(text(R.id.main_content_time_colon), text(R.id.main_content_time_colon_2));
        assertEquals(text(R.id.main_content_date), text(R.id.main_content_date_2));
    }

    @Test
    public void optionsShowStoredValuesAndOkSwitchesViewBothWays() {
        main.findViewById(R.id.main_menu_option).performClick();
        Dialog options = AppHost.latestDialog();
        EditText catIp = options.findViewById(R.id.dlgotion_mode_cat_ip_edit);
        assertTrue(options.isShowing());
        assertEquals("127.0.0.1", catIp.getText().toString());
        assertEquals(Integer.toString(gatewayPort), ((EditText) options.findViewById(R.id.dlgotion_mode_gateway_port_edit)).getText().toString());
        // The dialog opens with the stored view mode selected; the custom view mode is stored as
        // 0.
        assertTrue(options.findViewById(R.id.dlgotion_mode_customview_mode).isSelected());

        options.findViewById(R.id.dlgotion_mode_pharmacistview_mode).performClick();
        ((EditText) options.findViewById(R.id.dlgotion_mode_db_ip_edit)).setText("127.0.0.9");
        // OK stores the edited fields and the mode and switches the visible layout at once: mode 1
        // shows the pharmacist layout and hides the custom one.
        options.findViewById(R.id.dlgotion_ok_btn).performClick();

        assertFalse(options.isShowing());
        assertEquals("127.0.0.9", CATPOSApplication.getDBIP());
        assertEquals(1, CATPOSApplication.getViewModeType());
        assertTrue(shown(R.id.pharmacist_view_main_linear));
        assertFalse(shown(R.id.custom_view_main_linear));

        // Reopening shows the same Dialog instance, so the views found earlier stay valid.
        main.findViewById(R.id.main_menu_option).performClick();
        options.findViewById(R.id.dlgotion_mode_customview_mode).performClick();
        options.findViewById(R.id.dlgotion_ok_btn).performClick();

        assertEquals(0, CATPOSApplication.getViewModeType());
        assertTrue(shown(R.id.custom_view_main_linear));
        assertFalse(shown(R.id.pharmacist_view_main_linear));
    }

    @Test
    public void optionsCancelKeepsStoredValues() {
        main.findViewById(R.id.main_menu_option).performClick();
        Dialog options = AppHost.latestDialog();
        ((EditText) options.findViewById(R.id.dlgotion_mode_cat_ip_edit)).setText("127.0.0.5");
        options.findViewById(R.id.dlgotion_mode_pharmacistview_mode).performClick();
        // Cancel discards both the typed CAT IP and the mode choice.
        options.findViewById(R.id.dlgotion_no_btn).performClick();

        assertFalse(options.isShowing());
        assertEquals("127.0.0.1", CATPOSApplication.getCatIP());
        assertTrue(shown(R.id.custom_view_main_linear));

        main.findViewById(R.id.main_menu_option).performClick();
        // On reopening, the selection is reset from the stored mode rather than kept from the
        // cancelled edit.
        assertTrue(options.findViewById(R.id.dlgotion_mode_customview_mode).isSelected());
        assertFalse(options.findViewById(R.id.dlgotion_mode_pharmacistview_mode).isSelected());
        options.findViewById(R.id.dlgotion_ok_btn).performClick();
        assertEquals(0, CATPOSApplication.getViewModeType());
        assertTrue(shown(R.id.custom_view_main_linear));
    }

    @Test
    public void logoutTurnsAutoLoginOffAndReturnsToLogin() {
        CATPOSApplication.setAutoLogin(true);
        main.findViewById(R.id.main_menu_logout).performClick();
        // Logout asks for confirmation first; confirming turns auto-login off and finishes the
        // screen in favour of the login screen.
        confirm();

        assertFalse(CATPOSApplication.getAutoLogin());
        assertTrue(main.isFinishing());
        AppHost.next(main, LoginActivity.class);
    }

    @Test
    public void connectRestartsTheServiceAndDisconnectSendsInit() throws Exception {
        GatewayService before = AppHost.gatewayService();
        main.findViewById(R.id.main_menu_connect).performClick();
        // runServices starts the restarted service, so a new instance replaces the one held
        // before.
        AppHost.runServices();
        assertNotSame(before, AppHost.gatewayService());

        try (PosPeer cat = new PosPeer("127.0.0.1", gatewayPort)) {
            // Sends a CAT frame with command NUMS, waits for at least 5 bytes back, then waits for
            // the custom dialog the screen shows.
            cat.sendCat("NUMS", "1");
            cat.readAtLeast(5, 5000);
            AppHost.idleUntil(2000, () -> main.isShowingCustomDialog());
            main.findViewById(R.id.main_menu_disconnect).performClick();

            // Each poll reads for 50 ms and re-parses everything received so far. The wait
            // succeeds once an INIT frame with a valid LRC has arrived; a read error only makes
            // that poll return false.
            assertTrue(AppHost.idleUntil(5000, () -> {
                try {
                    cat.readFor(50);
                } catch (java.io.IOException e) {
                    return false;
                }
                return PosPeer.catFrames(cat.received()).stream().anyMatch(f -> f.command.equals("INIT") && f.lrcOk);
            }));
        }
    }

    @Test
    public void actualExpenseShowsItsMessage() {
        main.findViewById(R.id.screen_actual_expense_btn).performClick();

        Dialog message = AppHost.latestDialog();
        assertTrue(message.isShowing());
        assertEquals("개발 진행중 입니다!", ((TextView) message.findViewById(R.id.dlgmessage_show_txt_message)).getText().toString());
    }
}
