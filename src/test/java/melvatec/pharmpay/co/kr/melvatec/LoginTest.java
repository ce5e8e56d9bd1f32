/*
 * Exercises login against a local login server on a free port, which AppHost points the app at
 * before each test. Results are read from app-wide settings on CATPOSApplication, from the started
 * gateway service, and from the text of the latest alert dialog. The server's request count shows
 * whether a request went out. After each test, services are stopped before the server is closed.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.LoginServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class LoginTest {
    private LoginServer server;

    @Before
    public void startServer() throws Exception {
        server = new LoginServer(0).start();
        // Port 0 lets the system choose a free port, which getPort reads back.
        AppHost.loginServerAt(server.getPort());
    }

    @After
    public void stop() throws Exception {
        AppHost.stopServices();
        server.close();
    }

    /**
     * Fails the test if the latest alert is not showing; otherwise returns its message text.
     */
    private static String failureMessage() {
        AlertDialog dialog = AppHost.latestAlert();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rightPasswordOpensMainScreenAndStartsTheService() {
        LoginActivity login = AppHost.openLogin();
        ((android.widget.CheckBox) login.findViewById(R.id.chk_save_id)).setChecked(true);

        MainActivityScreen main = AppHost.loginToMain(login, "1234567890", "pass1234");

        assertNotNull(main.findViewById(R.id.custom_view_main_linear));
        assertNotNull(AppHost.gatewayService());
        // The save-id box checked before login is stored as a setting, together with the id that
        // was used.
        assertTrue(CATPOSApplication.getSaveID());
        assertEquals("1234567890", CATPOSApplication.getLogin_taxno());
    }

    @Test
    public void wrongPasswordShowsTheFailureDialog() {
        LoginActivity login = AppHost.openLogin();
        AppHost.pressLogin(login, "1234567890", "wrong");

        assertFalse(login.isFinishing());
        assertEquals("아이디 또는 패스워드 확인해주세요.", failureMessage());
        // One request reached the server, so the wrong password is judged by the server, not
        // caught locally.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void shortIdFailsWithoutTheNetwork() {
        LoginActivity login = AppHost.openLogin();
        AppHost.pressLogin(login, "12345", "pass1234");

        assertEquals("아이디 또는 패스워드 확인해주세요.", failureMessage());
        // A zero request count shows the five-digit id is refused before any request is made.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverDownShowsTheNetworkDialog() throws Exception {
        // Closing the server before login is pressed turns the request into a network failure,
        // which has its own message.
        server.close();
        LoginActivity login = AppHost.openLogin();
        AppHost.pressLogin(login, "1234567890", "pass1234");

        assertEquals("네트워크 환경을 확인해주세요.", failureMessage());
    }

    @Test
    public void autoLoginLogsInAtTheNextStart() {
        LoginActivity first = AppHost.openLogin();
        first.findViewById(R.id.chk_auto_login).performClick();
        AppHost.loginToMain(first, "1234567890", "pass1234");
        // Stopping services ends the first session. The stored auto-login setting carries over to
        // the next login screen, which logs in by itself.
        AppHost.stopServices();

        LoginActivity next = AppHost.openLogin();
        AppHost.idleUntil(10000, next::isFinishing);

        assertEquals("1234567890", ((TextView) next.findViewById(R.id.et_id)).getText().toString());
        assertNotNull(AppHost.next(next, MainActivityScreen.class));
        // Two requests were made, one per login; the second was made without pressing the button.
        assertEquals(2, server.getRequestCount());
    }
}
