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
        // Add the new string in
        newVal += source.toString();


        if (newVal.length() > mLength) {
            return "";
        }

        try {
            Integer.parseInt(newVal);
            return null;

        } catch (NumberFormatException nfe) { }
        return "";

    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
