/*
 * Provides an on-screen keypad of eleven text keys and an erase key that edits whichever
 * registered EditText has focus. registerEditText adds a field and gives it a filter or text
 * watcher by input type. It also adds a touch listener that arms the field so its next key press
 * first clears it. The shared click listener finds the focused field and applies that flag. It
 * then erases, or appends the key's label, and passes the result through the two phone-number
 * formatters, which move dashes as the length changes.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CustomNumPad extends LinearLayout
{
    public static final int INPUT_TYPE_NORMAL = 0;
    public static final int INPUT_TYPE_AMOUNT = 1;
    public static final int INPUT_TYPE_DATE = 2;
    public static final int INPUT_TYPE_PHON = 3;
    int nDlgType = 0;
    Context context;
    Button[] btn;
    ImageButton ibtn; // 지우기 버튼

    View view;

    /**
     * Registered fields. arrFocused_Zero holds one flag per field at the same index, because
     * registerEditText adds to both lists together and the click listener reads the flag by the
     * field's position.
     */
    ArrayList<EditText> arrEl_temp;
    ArrayList<TextView> arrTX_temp;
    /**
     * A true flag means the field's next key press first clears its whole text, so a freshly
     * touched field is overwritten rather than appended to.
     */
    ArrayList<Boolean> arrFocused_Zero;

    Activity mHostActivity;
    TextView afterTV;

    int nTotalNumber = 0;
    int nTotalNumberTemp = 0;

    int nDiscount = 0;
    /**
     * Holds the type passed by the most recent registerEditText call; each registration overwrites
     * it.
     */
    int nInputType = INPUT_TYPE_NORMAL;
    int nButtonType = 0;

    public CustomNumPad(Context context)
    {
        super(context);
        this.context = context;

        init(context);
    }

    public CustomNumPad(Context context, int _nDlgType)
    {
        super(context);
        this.context = context;
        nDlgType = _nDlgType;

        init(context);
    }

    public CustomNumPad(Context context, AttributeSet attrs)
    {
        super(context ,attrs);
        this.context = context;

        init(context);
    }

    public CustomNumPad(Context context, TextView _afterTV, int _nDlgType)
    {
        super(context);
        this.context = context;
        this.afterTV = _afterTV;
        nDlgType = _nDlgType;

        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.custom_numpad, this);

        // The context must be an Activity; any other Context makes this cast throw, and the numpad
        // cannot be built.
        mHostActivity = (Activity)this.context;

        btn = new Button[11];

        btn[0] = (Button)view.findViewById(R.id.custom_numpad_btn1);
        btn[0].setOnClickListener(click);
        btn[1] = (Button)view.findViewById(R.id.custom_numpad_btn2);
        btn[1].setOnClickListener(click);
        btn[2] = (Button)view.findViewById(R.id.custom_numpad_btn3);
        btn[2].setOnClickListener(click);
        btn[3] = (Button)view.findViewById(R.id.custom_numpad_btn4);
        btn[3].setOnClickListener(click);
        btn[4] = (Button)view.findViewById(R.id.custom_numpad_btn5);
        btn[4].setOnClickListener(click);
        btn[5] = (Button)view.findViewById(R.id.custom_numpad_btn6);
        btn[5].setOnClickListener(click);
        btn[6] = (Button)view.findViewById(R.id.custom_numpad_btn7);
        btn[6].setOnClickListener(click);
        btn[7] = (Button)view.findViewById(R.id.custom_numpad_btn8);
        btn[7].setOnClickListener(click);
        btn[8] = (Button)view.findViewById(R.id.custom_numpad_btn9);
        btn[8].setOnClickListener(click);
        btn[9] = (Button)view.findViewById(R.id.custom_numpad_btn010);
        btn[9].setOnClickListener(click);
        btn[10] = (Button)view.findViewById(R.id.custom_numpad_btn0);
        btn[10].setOnClickListener(click);
        ibtn = (ImageButton)view.findViewById(R.id.custom_numpad_btn_erase);
        ibtn.setOnClickListener(click);

        arrEl_temp = new ArrayList<>();
        arrTX_temp = new ArrayList<>();
        arrFocused_Zero = new ArrayList<>();

        // Runs after every key is looked up, since setChangeHight dereferences each entry of btn
        // and ibtn; 130 dp is the default key height.
        setChangeHight(130);
    }

    public void setChangeHight(int nChangeHight)
    {
        for(int i = 0; i < 11; i++)
        {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btn[i].getLayoutParams();

            param.height = Utils.dpToPxJJH(context, nChangeHight);
            btn[i].setLayoutParams(param);
        }

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ibtn.getLayoutParams();

        param.height = Utils.dpToPxJJH(context, nChangeHight);
        ibtn.setLayoutParams(param);
    }

    /**
     * Writes sNumber into the field, inserting or moving dashes by its length so digits group as
     * 3-3-4 while typing and become 3-4-4 at the eleventh digit. sNumber must be non-empty,
     * because its last character is read first.
     */
    public void EditPhone_Custom_Put(String sNumber, EditText edPhone)
    {
        //숫자가 아니면 처리
        char lastCharacter = sNumber.charAt(sNumber.length()-1);

        // A last character that is neither a digit nor a dash is removed from the field's current
        // text, and nothing else is written.
        if(lastCharacter != '-' && !(sNumber.charAt(sNumber.length()-1)>='0' && sNumber.charAt(sNumber.length()-1)<='9'))
        {
            edPhone.getText().delete(sNumber.length()-1, sNumber.length());

            return;
        }

        int nSize = sNumber.length();

        // Example: typing a fourth digit into "010" gives "0101", length 4, which becomes "010-1".
        // Likewise "010-1234" (length 8) becomes "010-123-4".
        if(nSize == 4)
        {
            edPhone.setText(sNumber.subSequence(0,3)+"-"+sNumber.substring(3, sNumber.length()));
        }
        else if (nSize == 8)
        {
            edPhone.setText(sNumber.subSequence(0, 7) + "-" + sNumber.substring(7, sNumber.length()));
        }
        else if(nSize == 12)
        {
            edPhone.setText(sNumber.subSequence(0,7) + "-" + sNumber.substring(8, sNumber.length()));
        }
        else if(nSize == 13)
        {
            // Example: "010-123-45678" keeps "010-123", moves "4" before the dash and gives
            // "010-1234-5678".
            edPhone.setText(sNumber.subSequence(0,7) + sNumber.substring(8, 9) + "-" + sNumber.substring(9, sNumber.length()));
        }
        else
        {
            edPhone.setText(sNumber.subSequence(0,sNumber.length()));
        }

        edPhone.setSelection(edPhone.length());
    }

    /**
     * Counterpart of EditPhone_Custom_Put for the erase key. sNumber is the text after removal,
     * and dashes are moved back so an erased 3-4-4 number returns to 3-3-4 grouping.
     */
    public void EditPhone_CustomOut(String sNumber, EditText edPhone)
    {
        //숫자가 아니면 처리
        char lastCharacter = sNumber.charAt(sNumber.length()-1);

        if(lastCharacter != '-' && !(sNumber.charAt(sNumber.length()-1)>='0' && sNumber.charAt(sNumber.length()-1)<='9'))
        {
            edPhone.getText().delete(sNumber.length()-1, sNumber.length());

            return;
        }

        int nSize = sNumber.length();

        if(nSize == 5)
        {
            edPhone.setText(sNumber.subSequence(0,3) + "-" + sNumber.substring(4, sNumber.length()));
        }
        else if (nSize == 12)
        {
            // Example: erasing the last digit of "010-1234-5678" leaves "010-1234-567", length 12,
            // which becomes "010-123" + "-" + "4" + "567" = "010-123-4567".
            edPhone.setText(sNumber.subSequence(0, 7) + "-" + sNumber.substring(7, 8) + sNumber.substring(9, sNumber.length()));
        }
        else
        {
            edPhone.setText(sNumber.subSequence(0, sNumber.length()));
        }

        edPhone.setSelection(edPhone.length());
    }

    /**
     * Arms only the touched field: its flag becomes true and every other registered field's flag
     * becomes false, so one field at a time is cleared by its next key press.
     */
    public void Focused_Zero_Update(View focusedView)
    {
        for(int i = 0; i < arrEl_temp.size(); i++)
        {
            if(arrEl_temp.get(i) == focusedView)
                arrFocused_Zero.set(i, true);
            else
                arrFocused_Zero.set(i, false);
        }
    }

    public void registerTextView(TextView _tv)
    {
        arrTX_temp.add(_tv);
    }

    public void registerEditText(EditText et, int _nInputType, int _nMin, int _nMax, int _nLength)
    {
        arrEl_temp.add(et);

        // The first field registered starts armed, so the first key press in it replaces its text;
        // later ones start unarmed.
        if(arrFocused_Zero.size() <= 0)
            arrFocused_Zero.add(true);
        else
            arrFocused_Zero.add(false);

        et.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                EditText edittext = (EditText)v;
                int inType = edittext.getInputType();

                // The EditText handles the touch itself while its input type is briefly the phone
                // class. The earlier type is put back right after, and then the touched field is
                // armed.
                edittext.setInputType(InputType.TYPE_CLASS_PHONE);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);

                Focused_Zero_Update(v);

                return true;
            }
        });

        et.setCursorVisible(false);
        et.setInputType(et.getInputType() | InputType.TYPE_CLASS_PHONE);

        nInputType = _nInputType;

        switch(nInputType)
        {
            case INPUT_TYPE_AMOUNT:
                et.addTextChangedListener(new AmountTextWatcher(et));
                break;

            case INPUT_TYPE_NORMAL:
                // A max below 1 is replaced by 999999999, and a length below 1 by 20.
                if(_nMax < 1)
                    _nMax = 999999999;

                if(_nLength < 1)
                    _nLength = 20;

                et.setFilters(new InputFilter[]{new MinMaxFilter(_nMin, _nMax, _nLength)});
                break;

            case INPUT_TYPE_DATE:
                et.addTextChangedListener(new DateTextWatcher(et));
                break;
            case INPUT_TYPE_PHON:
                et.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                break;
        }
    }

    public void SetDiscountTotal(int _nTotalNumber)
    {
        nTotalNumber = _nTotalNumber;
    }

    public int GetDiscountTotal()
    {
        return nTotalNumber;
    }

    //숫자판의 버튼이 클릭되었을 때 호출되는 클릭 이벤트 리스너
    OnClickListener click = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int i = 0;
            boolean nFocused = false;
            EditText et_Temp = null;

            // Stops at the first focused field; i is left at that field's index for the flag
            // lookup below.
            for(; i < arrEl_temp.size(); i++)
            {
                if(arrEl_temp.get(i).isFocused())
                {
                    et_Temp = arrEl_temp.get(i);
                    nFocused = true;
                    break;
                }
            }

            if(nFocused == false)
                return;

            Editable editable = et_Temp.getText();

            // An armed field is disarmed and emptied before the key acts, so touching a field and
            // pressing 5 leaves just "5" before formatting.
            if(arrFocused_Zero.size() > 0 && arrFocused_Zero.get(i))
            {
                arrFocused_Zero.set(i, false);
                editable.clear();
            }

            if(v.getId() == R.id.custom_numpad_btn_erase)
            {
                ImageButton button = (ImageButton)v;
                if(button == null)
                    return;

                String sNumber = editable.toString();

                // With two or more characters, the second-to-last one decides how much to drop.
                // "010-1" loses both "1" and the dash, giving "010", while "010-12" loses one
                // digit and gives "010-1".
                if(sNumber.length() > 1)
                {
                    String s = sNumber.substring(sNumber.length() - 2, sNumber.length() - 1);

                    if(s.equals("-"))
                        EditPhone_CustomOut(sNumber.substring(0, sNumber.length() - 2), et_Temp);
                    else
                        EditPhone_CustomOut(sNumber.substring(0, sNumber.length() - 1), et_Temp);
                }
                else
                    et_Temp.setText("");
            }
            else
            {
                Button button = (Button) v;

                if (button == null)
                    return;

                String sNumber = button.getText().toString().replaceAll(" ", "");
                String editTemp = et_Temp.getText().toString() + sNumber;

                // Only numbers starting with "01" are accepted. When a second character would be
                // added, any other prefix shows a toast and the key press is dropped.
                if(editTemp.length() == 2 && !(editTemp.substring(0, 2).equals("01")))
                {
                    Toast.makeText(context, "핸드폰 번호를 적으세요", Toast.LENGTH_SHORT).show();
                    return;
                }

                EditPhone_Custom_Put(editTemp, et_Temp);
            }
        }
    };


}
