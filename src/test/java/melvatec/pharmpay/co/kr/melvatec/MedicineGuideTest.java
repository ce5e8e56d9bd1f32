/*
 * Tests sending a medicine guide from the pharmacist view. WebHost supplies the app and the web
 * side that records sent guides. A local TdsServer with fixed credentials serves today's three
 * prescriptions, and before each test the settings point the DB address at it and select view mode
 * 1. Each case selects or keeps a prescription, types a phone number into the guide dialog, then
 * checks the message shown, the guide ids recorded by the web side, and which rows remain.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.TdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Medicine-guide send from the pharmacist view, whose list comes from the pharmacy DB stand-in. */
@RunWith(AppTestRunner.class)
public class MedicineGuideTest {
    private WebHost host;
    private TdsServer db;

    @Before
    public void start() throws Exception {
        host = new WebHost();
        db = new TdsServer(0, "DB_USER", "DB_PASSWORD").start();
        CATPOSApplication.setDBIP("127.0.0.1");
        CATPOSApplication.setDBPort(String.valueOf(db.getPort()));
        CATPOSApplication.setViewModeType("1");
    }

    @After
    public void stop() throws Exception {
        host.close();
        db.close();
    }

    /** The pharmacist view with today's three prescriptions loaded. */
    private MainActivityScreen pharmacistView() {
        MainActivityScreen main = host.main(true);
        // Loading is asynchronous; the header showing the newest patient's name marks the end of
        // the load.
        assertTrue(AppHost.idleUntil(10000, () -> main.pharmacist_update.getText().toString().startsWith("박지훈")));
        return main;
    }

    private static List<String> names(MainActivityScreen main) {
        List<String> names = new ArrayList<>();
        for (PrescriptionData p : main.m_arryItem_PrescriptionData) {
            names.add(p.s_name);
        }
        return names;
    }

    private static void send(MainActivityScreen main, String digits) {
        main.findViewById(R.id.pharmacist_view_main_take_medicine_send_btn).performClick();
        assertTrue(main.dlgPharmcare_help.isShowing());
        // Only the digits after the prefix are typed; the confirmation shows them after 010, so
        // 12345678 becomes 01012345678.
        WebHost.typePhone(main, digits);
        main.dlgPharmcare_help_ok_btn.performClick();
    }

    @Test
    public void memberGetsTheSelectedPrescriptionAndItLeavesTheList() {
        MainActivityScreen main = pharmacistView();
        main.findViewById(R.id.pharmacist_view_new_data_update).performClick();   // selects the newest
        send(main, "12345678");

        // The newest row, the third, is the one sent and removed, which leaves the other two in
        // their order.
        assertTrue(WebHost.messageShows(main, "Medicine guide sent to 01012345678"));
        assertEquals(List.of("RX1003"), host.web.medicineGuides());
        assertEquals(List.of("김민수", "이영희"), names(main));
        assertFalse(main.dlgPharmcare_help.isShowing());
    }

    @Test
    public void nonMemberGetsAlimtalkThenTheGuide() {
        MainActivityScreen main = pharmacistView();
        // With no row chosen the first row is sent, so the oldest prescription goes out and the
        // others move up.
        send(main, "99998888");

        assertTrue(WebHost.messageShows(main, "Medicine guide sent to 01099998888"));
        assertEquals(List.of("RX1001"), host.web.medicineGuides());
        assertEquals(List.of("이영희", "박지훈"), names(main));
    }

    @Test
    public void shortNumberIsRefusedWithAnAlert() {
        MainActivityScreen main = pharmacistView();
        send(main, "123456");   // 9 digits

        AlertDialog alert = (AlertDialog) AppHost.latestDialog();
        assertTrue(alert.isShowing());
        assertEquals("전화번호를 잘못 입력하셨습니다!", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The rejection leaves all three rows in place.
        assertEquals(3, main.m_arryItem_PrescriptionData.size());
    }

    @Test
    public void emptyListShowsItsMessage() {
        MainActivityScreen main = pharmacistView();
        // After all rows are deleted, the send button shows a no-patient message and does not
        // leave the guide dialog open.
        main.findViewById(R.id.pharmacist_view_main_list_delete_all_btn).performClick();
        main.findViewById(R.id.pharmacist_view_main_take_medicine_send_btn).performClick();

        assertTrue(WebHost.messageShows(main, "환자 정보가 없습니다.!!"));
        assertFalse(main.dlgPharmcare_help.isShowing());
    }
}
