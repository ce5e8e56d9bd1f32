/*
 * Accepts an edit only when the whole resulting text is at most a given length and parses as an
 * integer inside an inclusive range, with the bounds allowed in either order.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.text.InputFilter;
import android.text.Spanned;

public class MinMaxFilter implements InputFilter {

    private int mIntMin, mIntMax,mLength;

    public MinMaxFilter(int minValue, int maxValue, int length) {
        this.mIntMin = minValue;
        this.mIntMax = maxValue;
        this.mLength = length;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // Current text
        String newVal = dest.toString();
        // Put the new string in where it goes
        newVal = newVal.substring(0, dstart) + source.subSequence(start, end) + newVal.substring(dend);


        // Returning "" drops the typed text; with range 1 to 12 and length 2, "1" and "12" pass
        // while "13" and "123" are dropped.
        if (newVal.length() > mLength) {
            return "";
        }

        try {
            if (isInRange(mIntMin, mIntMax, Integer.parseInt(newVal)))
                return null;

        } catch (NumberFormatException nfe) { }
        return "";

    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
