/*
 * Tests the pharmacist view of the main screen against a local TdsServer database and a local
 * WebServer, which plain HTTP requests reach through JVM proxy properties. The screen loads
 * today's prescriptions asynchronously into a recycler, and the tests inspect its rows and detail
 * dialog, waiting up to 20 s on the looper. The header naming the newest patient signals that a
 * load has finished. Tests also write straight to the backing H2 database to add or check rows,
 * and call DB_DATA_Manager directly. Teardown clears the proxy properties and closes both servers.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubs.TdsServer;
import stubs.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PharmacistViewTest {
    /**
     * Background colour of a selected row; selected compares a row's ColorDrawable against it.
     */
    private static final int SELECTED = android.graphics.Color.rgb(225, 225, 255);

    private TdsServer db;
    private WebServer web;
    private MainActivityScreen main;

    @Before
    public void start() throws Exception {
        db = new TdsServer(0, "DB_USER", "DB_PASSWORD").start();
        web = new WebServer(0);
        web.start();
        // http.proxyHost and http.proxyPort send the app's plain HTTP requests, such as the
        // medicine image loaded in the detail view, to the local web server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(web.getPort()));
        CATPOSApplication.setDBIP("127.0.0.1");
        CATPOSApplication.setDBPort(Integer.toString(db.getPort()));
        CATPOSApplication.setViewModeType("1");
    }

    @After
    public void stop() {
        AppHost.stopServices();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        web.close();
        db.close();
    }

    private MainActivityScreen openLoaded() {
        main = Robolectric.buildActivity(MainActivityScreen.class).setup().get();
        // The header names the newest of today's rows, so a header starting with that name means
        // the list has finished loading.
        assertTrue(AppHost.idleUntil(20000, () -> header().startsWith("박지훈")));
        assertFalse(AppHost.latestDialog().isShowing()); // neither progress nor failure dialog
        return main;
    }

    private String header() {
        return main.pharmacist_update.getText().toString();
    }

    private ViewHolder row(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // callers use this only for rows the layout has created.
        return (ViewHolder) main.pharmacist_view_main_recycler.findViewHolderForAdapterPosition(position);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < main.adapter_recycler.getItemCount(); i++) {
            names.add(row(i).txt_name.getText().toString());
        }
        return names;
    }

    private boolean selected(int position) {
        // The row background must be a ColorDrawable for the cast to work.
        return ((ColorDrawable) row(position).main_linear.getBackground()).getColor() == SELECTED;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int age(int year, int month, int day) {
        // Whole years between the birth date and today, computed at run time so the expected ages
        // do not depend on the date the test runs.
        return Period.between(LocalDate.of(year, month, day), LocalDate.now()).getYears();
    }

    /** The failure dialog of a load that cannot reach the database, with its reason. */
    private String failureOfLoad() {
        main = Robolectric.buildActivity(MainActivityScreen.class).setup().get();
        // Waits for a dialog that has the title view, which tells the failure dialog apart from
        // any progress dialog showing earlier.
        assertTrue(AppHost.idleUntil(20000, () -> AppHost.latestDialog().isShowing() && AppHost.latestDialog().findViewById(R.id.dlgmessage_show_txt) != null));
        Dialog failure = AppHost.latestDialog();
        assertEquals("실패", text(failure.getWindow().getDecorView(), R.id.dlgmessage_show_txt));
        // A failed load leaves the list empty.
        assertEquals(0, main.adapter_recycler.getItemCount());
        return text(failure.getWindow().getDecorView(), R.id.dlgmessage_show_txt_message);
    }

    @Test
    public void listsTodaysPrescriptionsOldestFirstWithTheirMedicines() {
        openLoaded();

        assertEquals(List.of("김민수", "이영희", "박지훈"), names()); // yesterday's 최수진 is not listed
        int[] sexMark = {R.drawable.prescription_data_man_img, R.drawable.prescription_data_woman_img, R.drawable.prescription_data_man_img};
        String[] ages = {"" + age(1985, 3, 15), "" + age(1992, 7, 22), "" + age(2005, 11, 8)};
        String[] amounts = {"4500", "12300", "3200"};
        int[] medicines = {3, 2, 2};
        for (int i = 0; i < 3; i++) {
            // The sex icon is identified by the drawable resource it was created from; the first
            // and third rows use the man image.
            assertEquals(sexMark[i], shadowOf(row(i).txt_sex.getBackground()).getCreatedFromResId());
            assertEquals(ages[i], row(i).txt_age.getText().toString());
            assertEquals(amounts[i], row(i).txt_amt.getText().toString());
            assertEquals(medicines[i], main.m_arryItem_PrescriptionData.get(i).tm_main_data.size());
        }
        assertEquals("레바미피드정 100mg", main.m_arryItem_PrescriptionData.get(0).tm_main_data.get(2).s_name1);
        // The header shows the name, then a line with sex and age in parentheses.
        assertTrue(header().startsWith("박지훈\n( 남 / "));
    }

    @Test
    public void searchOpensTheDetailWithMedicinesAndTheEnlargedImage() {
        openLoaded();
        row(1).main_linear.performClick();
        // Selection is applied asynchronously, so the test waits for the colour; selecting row 1
        // must also clear row 0.
        assertTrue(AppHost.idleUntil(20000, () -> selected(1)));
        assertFalse(selected(0));

        row(1).search_btn.performClick();
        Prescription_RecyclerAdapter detail = main.adapter_recycler;
        // The detail dialog fills in its medicine list after it is shown, so the test waits for
        // both the dialog and its two medicine rows.
        assertTrue(AppHost.idleUntil(20000, () -> detail.dlgPrecriptionDetail.isShowing() && detail.tm_list.getChildCount() == 2));
        View dialog = detail.dlgPrecriptionDetail.getWindow().getDecorView();
        assertEquals("10:40:00", text(dialog, R.id.dlgprecriptiondetail_cnt_time));
        assertEquals("12300", text(dialog, R.id.dlgprecriptiondetail_amt));
        assertEquals("이영희", text(dialog, R.id.prescription_detail_name));
        assertEquals("1992.07.22 (" + age(1992, 7, 22) + ")", text(dialog, R.id.prescription_detail_birthday));
        // A missing phone number is shown as a dash.
        assertEquals("-", text(dialog, R.id.prescription_detail_phonnumber));
        View medicine = detail.tm_list.getChildAt(0);
        assertEquals("세티리진정 10mg", text(medicine, R.id.medicine_name1));
        assertEquals("항히스타민제", text(medicine, R.id.medicine_name2));
        assertEquals(List.of("1", "1", "7"), List.of(text(medicine, R.id.medicine_cnt1), text(medicine, R.id.medicine_cnt2), text(medicine, R.id.medicine_cnt3)));
        assertEquals("아세트아미노펜정 500mg", text(detail.tm_list.getChildAt(1), R.id.medicine_name1));

        medicine.findViewById(R.id.medicine_listitem_linear).performClick();
        // Tapping a medicine loads its image through Glide from the proxied web server; the big
        // view counts as loaded once it holds a GlideBitmapDrawable.
        assertTrue(AppHost.idleUntil(20000, () -> detail.pre_deteil_bigsize_imageview.getDrawable() instanceof GlideBitmapDrawable));
        assertEquals(View.VISIBLE, detail.pre_detail_product_linear_big.getVisibility());
        // The enlarged panel replaces the list panel, and the back button restores the list.
        assertEquals(View.GONE, detail.pre_detail_product_linear.getVisibility());
        assertEquals("항히스타민제", detail.pre_deteil_bigsize_txt1.getText().toString());
        assertEquals("세티리진정 10mg", detail.pre_deteil_bigsize_txt2.getText().toString());

        detail.btn_pre_deteil_back.performClick();
        assertEquals(View.GONE, detail.pre_detail_product_linear_big.getVisibility());
        assertEquals(View.VISIBLE, detail.pre_detail_product_linear.getVisibility());

        detail.btn_pre_deteil_end.performClick();
        assertFalse(detail.dlgPrecriptionDetail.isShowing());
    }

    @Test
    public void latestHeaderSelectsTheNewestRow() {
        openLoaded();

        main.pharmacist_new_data.performClick();
        // The header's latest button selects the last row, index 2, which is the newest of the
        // three.
        assertTrue(AppHost.idleUntil(20000, () -> selected(2)));
        assertFalse(selected(0));
        assertEquals(2, main.adapter_recycler.getSelectIndex());
    }

    @Test
    public void deleteRemovesTheSelectedRowAndDeleteAllEmptiesTheList() {
        openLoaded();
        row(1).main_linear.performClick();

        main.pharmacist_delete_btn.performClick();
        // Deleting the selected middle row moves the selection to index 0, while the header still
        // names the newest patient.
        assertTrue(AppHost.idleUntil(20000, () -> names().equals(List.of("김민수", "박지훈"))));
        assertEquals(0, main.adapter_recycler.getSelectIndex());
        assertTrue(header().startsWith("박지훈\n"));

        main.pharmacist_delete_all_btn.performClick();
        assertTrue(AppHost.idleUntil(20000, () -> main.pharmacist_view_main_recycler.getChildCount() == 0));
        assertEquals(0, main.adapter_recycler.getItemCount());
        // With no rows, the header falls back to its default title with dashes for sex and age.
        assertEquals("최신목록\n( - / -)", header());
    }

    @Test
    public void reloadWaitsUntilTheOpenDialogCloses() throws Exception {
        openLoaded();
        row(0).search_btn.performClick();
        Prescription_RecyclerAdapter detail = main.adapter_recycler;
        assertTrue(AppHost.idleUntil(20000, detail.dlgPrecriptionDetail::isShowing));
        // The H2 connection writes straight into the table the TdsServer serves, adding a fourth
        // row dated today at 23:59, later than all the others.
        try (Connection h2 = DriverManager.getConnection(db.getH2Url(), "sa", "");
             PreparedStatement insert = h2.prepareStatement("INSERT INTO CUSTOMER_INFO (MAININDEX, CUSTOMERNAME, JOOMINNUM, RECEIPTNUM,"
                     + " TOTALPRICE, UPDATEDATE, UPDATETIME, ENCODEDATA) VALUES (5, ?, '9901012000005', '1005', 5000, ?, '23:59:00', ?)")) {
            insert.setString(1, "정하나");
            insert.setString(2, LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
            insert.setString(3, "http://medsvc1.example/IF/devicecheck.jsp?CRESA10/RX1005");
            insert.executeUpdate();
        }

        // A reload while the detail dialog is open is deferred: nUpdateType becomes 1 and the list
        // keeps its three rows.
        main.DB_Select_();
        assertEquals(1, main.nUpdateType);
        assertEquals(3, main.adapter_recycler.getItemCount());

        // Closing the dialog runs the deferred reload, which adds the new row last and resets
        // nUpdateType to 0.
        detail.btn_pre_deteil_end.performClick();
        assertTrue(AppHost.idleUntil(20000, () -> header().startsWith("정하나")));
        assertEquals(List.of("김민수", "이영희", "박지훈", "정하나"), names());
        assertEquals(0, main.nUpdateType);
    }

    @Test
    public void unreachableDatabaseShowsTheFailureWithItsReason() throws Exception {
        // An empty DB address fails before any connection attempt, with the message asking to
        // check the IP.
        CATPOSApplication.setDBIP("");
        assertEquals("IP를 확인해 주세요", failureOfLoad());

        CATPOSApplication.setDBIP("127.0.0.1");
        // A server that expects another password rejects the login, and the driver's message is
        // shown unchanged.
        try (TdsServer other = new TdsServer(0, "DB_USER", "OTHER_PASSWORD").start()) {
            CATPOSApplication.setDBPort(Integer.toString(other.getPort()));
            assertEquals("Login failed for user 'DB_USER'.", failureOfLoad());
        }
        // After the try block closes that server, nothing listens on its port, so the third load
        // fails with a refused connection.
        assertTrue(failureOfLoad().contains("Connection refused")); // nothing listens there any more
    }

    @Test
    public void executeQueryUReturnsTheCountOrTheError() throws Exception {
        openLoaded();
        // The manager is built on the loaded screen with an empty list; executeQueryU returns an
        // error text and an update count.
        DB_DATA_Manager manager = new DB_DATA_Manager(main, main, new ArrayList<>());

        // On success the text is empty and the count is the number of rows changed, 2 for the two
        // receipts.
        Pair<String, Integer> updated = manager.executeQueryU("UPDATE CUSTOMER_INFO SET SENDFLAG = 'Y' WHERE RECEIPTNUM IN ('1001', '1002')");
        assertEquals("", updated.first);
        assertEquals(2, (int) updated.second);
        // Reading the H2 table directly shows the update was actually written, not only counted.
        try (Connection h2 = DriverManager.getConnection(db.getH2Url(), "sa", "");
             ResultSet sent = h2.createStatement().executeQuery("SELECT COUNT(*) FROM CUSTOMER_INFO WHERE SENDFLAG = 'Y'")) {
            sent.next();
            assertEquals(2, sent.getInt(1));
        }

        Pair<String, Integer> failed = manager.executeQueryU("UPDATE NO_SUCH_TABLE SET SENDFLAG = 'Y'");
        // On failure the text starts with the failure prefix and carries the database error naming
        // the table, and the count is 0.
        assertTrue(failed.first, failed.first.startsWith("실패 : ") && failed.first.contains("NO_SUCH_TABLE"));
        assertEquals(0, (int) failed.second);
    }
}
