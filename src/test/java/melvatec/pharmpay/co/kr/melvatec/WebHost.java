package melvatec.pharmpay.co.kr.melvatec;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Map;

import stubs.LoginServer;
import stubs.WebServer;

/**
 * The login server and the web stand-in for tests that reach the web services from the main
 * screen. The JVM's proxy settings point the app's *.example URLs at the stand-in.
 */
final class WebHost implements AutoCloseable {
    final LoginServer login;
    final WebServer web;

    /** A pharmacy that may log in but that the web services don't serve. */
    static final String UNSERVED = "1111111111";

    WebHost() throws Exception {
        Map<String, String> accounts = LoginServer.defaultAccounts();
        accounts.put(UNSERVED, "pass1111");
        login = new LoginServer(0, accounts).start();
        AppHost.loginServerAt(login.getPort());
        web = new WebServer(0);
        web.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
    }

    /** Logs in as the pharmacy served, ticking "save ID" as chosen, and opens the main screen. */
    MainActivityScreen main(boolean saveId) {
        LoginActivity screen = AppHost.openLogin();
        ((CheckBox) screen.findViewById(R.id.chk_save_id)).setChecked(saveId);
        return AppHost.loginToMain(screen, "1234567890", "pass1234");
    }

    /** Logs in as the pharmacy the web services don't serve and opens the main screen. */
    MainActivityScreen unservedMain() {
        return AppHost.loginToMain(AppHost.openLogin(), UNSERVED, "pass1111");
    }

    /** Taps the phone field, then types "010" and the digits on the dialog's numpad. */
    static void typePhone(MainActivityScreen main, String digits) {
        EditText edit = main.dlgPharmcare_help_edit;
        long t = SystemClock.uptimeMillis();
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        main.dlgPharmcare_help.findViewById(R.id.custom_numpad_btn010).performClick();
        int[] keys = {R.id.custom_numpad_btn0, R.id.custom_numpad_btn1, R.id.custom_numpad_btn2, R.id.custom_numpad_btn3,
                R.id.custom_numpad_btn4, R.id.custom_numpad_btn5, R.id.custom_numpad_btn6, R.id.custom_numpad_btn7,
                R.id.custom_numpad_btn8, R.id.custom_numpad_btn9};
        for (char c : digits.toCharArray()) {
            main.dlgPharmcare_help.findViewById(keys[c - '0']).performClick();
        }
    }

    /** Waits for the main screen's message popup to show text. */
    static boolean messageShows(MainActivityScreen main, String text) {
        return AppHost.idleUntil(10000, () -> main.dlgMessageDlg.isShowing()
                && text.equals(main.dlgmessage_show_txt_message.getText().toString()));
    }

    @Override
    public void close() throws Exception {
        AppHost.stopServices();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        web.close();
        login.close();
    }
}
