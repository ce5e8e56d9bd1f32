/*
 * Puts three PrescriptionData rows into Prescription_ListAdapter inside a ListView on a
 * BaseActivity, then checks each row's name, age, amount and sex mark. It also checks that a row's
 * search button opens a detail dialog that still closes after the adapter changes mode and the
 * rows are rebuilt.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PrescriptionListAdapterTest {
    /**
     * Only the name, ID number and amount vary; every other field is fixed.
     */
    private static PrescriptionData prescription(String name, String joomin, String amt) {
        PrescriptionData data = new PrescriptionData();
        data.Set_Prescription_Data("", "0930", name, joomin, amt, "1", "R1", "http://medsvc1.example/IF/devicecheck.jsp?CRESA10/abc");
        return data;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Compares the sex mark by the drawable resource id its background was created from, read
     * through the Robolectric shadow, not by pixels.
     */
    private static int mark(View row) {
        return shadowOf(row.findViewById(R.id.prescription_data_sex).getBackground()).getCreatedFromResId();
    }

    @Test
    public void rowsShowThePrescriptionsAndTheSearchButtonOpensTheDetailDialog() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ArrayList<PrescriptionData> list = new ArrayList<>();
        list.add(prescription("김민수", "8003151234567", "12,300"));
        list.add(prescription("이지은", "0507204234567", "4,500"));
        list.add(prescription("박서준", "900101123456", "2,000")); // an ID number one digit short
        ListView listView = new ListView(activity);
        Prescription_ListAdapter adapter = new Prescription_ListAdapter(activity, list);
        listView.setAdapter(adapter);
        activity.setContentView(listView);
        // Robolectric builds the child rows without a real layout pass; without this call the
        // ListView would have no children to inspect.
        shadowOf(listView).populateItems();

        assertEquals(3, listView.getChildCount());
        View man = listView.getChildAt(0), woman = listView.getChildAt(1);
        assertEquals("김민수", text(man, R.id.prescription_data_name));
        // The ID number 800315... is expected to give a birth date of 1980-03-15, and the age is
        // counted in whole years up to today, so the assertion holds on any run date.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1980, 3, 15), LocalDate.now()).getYears()), text(man, R.id.prescription_data_age));
        assertEquals("12,300", text(man, R.id.prescription_data_amt));
        // A seventh digit of 1 is expected to give the man image, and 4, in the next row, the
        // woman image.
        assertEquals(R.drawable.prescription_data_man_img, mark(man));
        assertEquals("이지은", text(woman, R.id.prescription_data_name));
        assertEquals(String.valueOf(Period.between(LocalDate.of(2005, 7, 20), LocalDate.now()).getYears()), text(woman, R.id.prescription_data_age));
        assertEquals(R.drawable.prescription_data_woman_img, mark(woman));
        // The 12-digit ID number is still expected to get the woman image.
        assertEquals(R.drawable.prescription_data_woman_img, mark(listView.getChildAt(2)));

        woman.findViewById(R.id.prescription_data_search).performClick();
        Dialog detail = AppHost.latestDialog();
        assertTrue(detail instanceof BaseDialog);
        assertTrue(detail.isShowing());
        assertEquals("4,500", ((TextView) detail.findViewById(R.id.dlgprecriptiondetail_amt)).getText().toString());
        // The adapter changes mode and the rows are rebuilt while the dialog is open, so the close
        // button is tested after a refresh.
        adapter.ChangeMode_View();
        shadowOf(listView).populateItems();
        detail.findViewById(R.id.dlgprecriptiondetail_btn_end).performClick();
        assertFalse(detail.isShowing());
    }
}
