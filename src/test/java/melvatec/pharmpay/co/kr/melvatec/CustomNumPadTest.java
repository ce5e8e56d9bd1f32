/*
 * Drives a CustomNumPad bound to an EditText under Robolectric and checks how each input type
 * formats, groups or refuses what is entered. The setup places the field above the pad in one
 * vertical layout of a started BaseActivity. register binds the field with a type and length and
 * focuses it. press clicks the pad's own buttons. type inserts characters straight into the
 * field's text, so what the field itself refuses is tested apart from the buttons.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class CustomNumPadTest {
    /**
     * The index of each id equals its digit, so KEYS[key - '0'] finds the button for '0' to '9'.
     */
    private static final int[] KEYS = {R.id.custom_numpad_btn0, R.id.custom_numpad_btn1, R.id.custom_numpad_btn2,
            R.id.custom_numpad_btn3, R.id.custom_numpad_btn4, R.id.custom_numpad_btn5, R.id.custom_numpad_btn6,
            R.id.custom_numpad_btn7, R.id.custom_numpad_btn8, R.id.custom_numpad_btn9};
    private CustomNumPad pad;
    private EditText field;

    @Before
    public void open() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        pad = new CustomNumPad(activity);
        field = new EditText(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field);
        root.addView(pad);
        activity.setContentView(root);
    }

    private void register(int type, int length) {
        // Both middle arguments are 0 here; the range test passes 0 and 500 in these places to cap
        // the value.
        pad.registerEditText(field, type, 0, 0, length);
        field.requestFocus();
    }

    /** Presses the pad's keys, "*" for 010 and "<" for erase; returns the field's text. */
    private String press(String keys) {
        for (char key : keys.toCharArray()) {
            // Any character other than '<' or '*' must be a digit, or the KEYS index falls outside
            // the array.
            int id = key == '<' ? R.id.custom_numpad_btn_erase : key == '*' ? R.id.custom_numpad_btn010 : KEYS[key - '0'];
            pad.findViewById(id).performClick();
        }
        return field.getText().toString();
    }

    /** Sets the text, then types each character at the cursor as a keyboard would; returns the field's text. */
    private String type(String start, String typed) {
        field.setText(start);
        // The cursor starts at the end, and insert reads the selection again for every character,
        // so accepted characters append in order.
        field.setSelection(field.length());
        for (char c : typed.toCharArray())
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        return field.getText().toString();
    }

    @Test
    public void phoneNumbersStartWith01AndGetTheirDashes() {
        register(CustomNumPad.INPUT_TYPE_PHON, 13);
        // After "0" the '2' is refused and a toast is shown, because the number must begin with
        // 01.
        assertEquals("0", press("02"));
        assertEquals("핸드폰 번호를 적으세요", ShadowToast.getTextOfLatestToast());
        // "0" then "101" gives 010 and then 0101, shown as "010-1": a dash follows the first three
        // digits as soon as a fourth is typed.
        assertEquals("010-1", press("101"));
        assertEquals("010-123-4567", press("234567"));
        // Eleven digits regroup as 3-4-4, which with two dashes fills the length of 13.
        assertEquals("010-1234-5678", press("8"));
        assertEquals("010-123-4567", press("<"));
        // Four erases remove 7, 6, 5 and 4, leaving 010123; the second dash goes because nothing
        // follows it.
        assertEquals("010-123", press("<<<<"));
        assertEquals("010", press("<<<"));
        // Three erases empty "010", and the fourth, on an empty field, changes nothing.
        assertEquals("", press("<<<<"));
    }

    @Test
    public void amountsAreGroupedByThousands() {
        register(CustomNumPad.INPUT_TYPE_AMOUNT, 0);
        // The 010 key on an amount gives "10", not "010": the leading zero is dropped.
        assertEquals("10", press("*"));
        assertEquals("1,050", press("50"));
        assertEquals("105,000", press("00"));
    }

    @Test
    public void datesRefuseAnImpossibleMonthOrDay() {
        register(CustomNumPad.INPUT_TYPE_DATE, 0);
        // The first two digits are the year; '3' is refused as the month's tens digit, so "01"
        // stays.
        assertEquals("01", press("013"));
        assertEquals("011", press("1"));

        // Digits trace as YYMMDD: 2 and 5 are kept; month tens 2 is refused and 1 kept; 3 is
        // refused for month 13 and 2 kept; day tens 4 is refused and 3 kept; 2 is refused for day
        // 32 and 1 kept.
        assertEquals("251231", type("", "2521324321"));
        // Month 00 and day 00 are refused, so the second zero of each pair is dropped.
        assertEquals("250101", type("", "25001001"));
    }

    @Test
    public void plainNumbersRefuseOtherCharactersAndLongerText() {
        register(CustomNumPad.INPUT_TYPE_NORMAL, 4);
        // A plain number keeps its leading zero, unlike an amount.
        assertEquals("012", press("012"));
        assertEquals("012", type("012", "-"));
        // With length 4, "3" fits but the "4" after it is refused.
        assertEquals("0123", type("012", "34"));
    }

    @Test
    public void plainNumbersStayWithinTheirRange() {
        pad.registerEditText(field, CustomNumPad.INPUT_TYPE_NORMAL, 0, 500, 3);
        // 501 is above 500 and is refused, while 500 itself is accepted, so the upper bound is
        // inclusive.
        assertEquals("50", type("50", "1"));
        assertEquals("500", type("50", "0"));
    }
}
