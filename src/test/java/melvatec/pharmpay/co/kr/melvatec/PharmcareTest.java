/*
 * Each test logs in through a WebHost built in start and closed in stop, opens the pharmcare
 * dialog with check, and waits up to ten seconds for the main screen's message popup to show one
 * exact text.
 */
package melvatec.pharmpay.co.kr.melvatec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pharmcare membership from the customer view's button. */
@RunWith(AppTestRunner.class)
public class PharmcareTest {
    /**
     * Popup text expected when the number is already joined; two tests wait for it.
     */
    private static final String MEMBER = "현재 팜케어에 가입한 상태이십니다.";
    private WebHost host;

    @Before
    public void start() throws Exception {
        host = new WebHost();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * WebHost.typePhone presses the numpad key at index c - '0' after the 010 key, so digits may
     * hold only characters 0 to 9.
     */
    private static void check(MainActivityScreen main, String digits) {
        main.findViewById(R.id.screen_pharmcare_btn).performClick();
        WebHost.typePhone(main, digits);
        main.dlgPharmcare_help_ok_btn.performClick();
    }

    @Test
    public void memberIsToldSoAlsoWhileProductsShow() {
        MainActivityScreen main = host.main(true);
        main.Custom_Screen_Change_Check(); // as the first product from the POS does
        assertEquals(1, main.nType_Screen);
        check(main, "12345678");

        assertEquals("010-1234-5678", main.dlgPharmcare_help_edit.getText().toString());
        assertTrue(WebHost.messageShows(main, MEMBER));
    }

    @Test
    public void nonMemberIsJoinedAndToldItWasSent() {
        MainActivityScreen main = host.main(false);
        check(main, "99998888");

        assertTrue(WebHost.messageShows(main, "팜케어 도우미 전송 완료되었습니다. 고객님 핸드폰에서 확인 바랍니다."));
        assertFalse(main.dlgPharmcare_help.isShowing());

        // The same number now gets the member text, so the join has to be kept by the web service
        // between requests.
        check(main, "99998888");
        assertTrue(WebHost.messageShows(main, MEMBER));
    }

    @Test
    public void refusedJoiningShowsTheFailure() {
        // Logs in as a pharmacy the web services don't serve, so joining fails and the dialog is
        // expected to stay open.
        MainActivityScreen main = host.unservedMain();
        check(main, "99998888");

        assertTrue(WebHost.messageShows(main, "전송이 실패 되었습니다."));
        assertTrue(main.dlgPharmcare_help.isShowing());
    }
}
