/*
 * Attached to an EditText as its TextWatcher, it ignores the first two callbacks and, after each
 * edit, replaces the whole text with the digits grouped again, putting the caret at the end.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups an amount by thousands as it is typed, e.g. "12000" shows as "12,000".
 */
public class AmountTextWatcher implements TextWatcher
{
    private EditText input;

    public AmountTextWatcher(EditText input)
    {
        this.input = input;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Old commas are stripped together with any other non-digit, so "12,3456" becomes "123456"
        // and then "123,456".
        String digits = s.toString().replaceAll("[^0-9]", "");
        String grouped = digits.isEmpty() ? "" : Utils.Number_made_dot(Integer.parseInt(digits), 1);

        // Text that is already grouped is left alone, which ends the rewrite loop.
        if (!grouped.equals(s.toString()))
        {
            // setText would call afterTextChanged on this watcher again, so it is detached while
            // the text is replaced.
            input.removeTextChangedListener(this);
            input.setText(grouped);
            input.setSelection(grouped.length());
            input.addTextChangedListener(this);
        }
    }
}
