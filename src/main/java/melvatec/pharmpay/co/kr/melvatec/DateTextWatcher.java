package melvatec.pharmpay.co.kr.melvatec;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Checks a date as it is typed, one digit at a time. Characters 3-4 are the month and 5-6 the day,
 * and each check is picked by text length alone.
 */
public class DateTextWatcher implements TextWatcher
{
    private EditText input;

    public DateTextWatcher(EditText input)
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
        String sString = s.toString();
        int nAfter = sString.length();
        boolean bResult = true;

        if(nAfter == 3) // 월의 첫 자리는 0 또는 1
        {
            int nTemp = Integer.parseInt(String.format("%c", sString.charAt(2)));

            if(nTemp > 1)
                bResult = false;
        }
        else if(nAfter == 4) // 월 두 자리 입력 시 00 또는 12 초과 불가
        {
            if(sString.substring(2).equals("00") || Integer.parseInt(sString.substring(2)) > 12)
                bResult = false;
        }
        else if(nAfter == 5) // 일의 첫 자리는 3 이하
        {
            int nTempDay = Integer.parseInt(String.format("%c", sString.charAt(4)));

            if(nTempDay > 3)
                bResult = false;
        }
        else if(nAfter == 6) // 일 두 자리 입력 시 00 또는 31 초과 불가
        {
            if(sString.substring(4).equals("00") || Integer.parseInt(sString.substring(4)) > 31)
                bResult = false;
        }

        // A rejected digit is removed by resetting the text, which runs this method again with the
        // shorter string. For example, "2513" becomes "251". The cursor goes back to the end, so
        // the next digit follows it.
        if(bResult == false) {
            input.setText(sString.substring(0, sString.length() - 1));
            input.setSelection(input.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // do nothing
    }
}
