/*
 * Lists PrescriptionData rows with name, a sex icon, age and amount, plus one shared detail dialog
 * built in the constructor. Each row's search area carries its position as an Integer tag. Tapping
 * it fills the dialog with that row's time and amount and shows it, and the dialog's end button
 * closes it. Both clicks reach the same onClick, which tells them apart by view ID.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Prescription_ListAdapter extends BaseAdapter implements View.OnClickListener{
    private ArrayList<PrescriptionData> arrData = null;
    /**
     * Set by a row tap from its tag or by setSelectedIndex; a later tap overwrites it.
     */
    int selectIndex = 0;

    Context context;
    ImageButton btn_pre_deteil_end;
    BaseDialog dlgPrecriptionDetail;
    TextView pre_detail_productcnt;
    TextView pre_detail_productamt;

    public Prescription_ListAdapter(Context c, ArrayList<PrescriptionData> l) {
        context=c;
        arrData = l;
        Prescription_Detail_setup(context);
    }

    public int getCount() {
        return arrData.size();
    }


    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.prescription_data_search:
                // The one dialog shows the tapped row, whose position the row's tag holds.
                selectIndex = (Integer) v.getTag();
                // The values are copied in on every tap, so the dialog always shows the row tapped
                // last.
                pre_detail_productcnt.setText(arrData.get(selectIndex).s_time);
                pre_detail_productamt.setText(arrData.get(selectIndex).s_amt);
                dlgPrecriptionDetail.show();
                break;
            case R.id.dlgprecriptiondetail_btn_end:
                dlgPrecriptionDetail.dismiss();
                break;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.prescription_data, parent, false);
        }
        TextView txt_name       = (TextView)v.findViewById(R.id.prescription_data_name);
        TextView txt_sex        = (TextView)v.findViewById(R.id.prescription_data_sex);
        TextView txt_age        = (TextView)v.findViewById(R.id.prescription_data_age);
        TextView txt_amt        = (TextView)v.findViewById(R.id.prescription_data_amt);
        LinearLayout search_btn = (LinearLayout)v.findViewById(R.id.prescription_data_search);

        search_btn.setOnClickListener(this);
        // The position is boxed as an Integer here, which the cast in onClick relies on.
        search_btn.setTag(position);
        txt_name.setText(arrData.get(position).s_name);
        // The sex cell shows no text; only its background marks the value.
        txt_sex.setText("");
        txt_age.setText(arrData.get(position).s_age);
        txt_amt.setText(arrData.get(position).s_amt);

        // Sex digits "1" and "3" get the man image; every other value, including the empty string
        // left for IDs that are not 13 characters, gets the woman image.
        if (arrData.get(position).s_sex.equals("1") || arrData.get(position).s_sex.equals("3")) {
            txt_sex.setBackground(ContextCompat.getDrawable(context, R.drawable.prescription_data_man_img));
        } else {
            txt_sex.setBackground(ContextCompat.getDrawable(context, R.drawable.prescription_data_woman_img));
        }

        return v;
    }

    public void ChangeMode_View() {
        this.notifyDataSetChanged();
    }

    public void setSelectedIndex(int position) {
        selectIndex = position;
    }

    /**
     * Builds the dialog once from the constructor; it cannot be cancelled, so only the end button,
     * routed to onClick, dismisses it, and calling this again replaces the dialog.
     */
    public void Prescription_Detail_setup(Context c){
        context                     = c;
        this.dlgPrecriptionDetail   = new BaseDialog(context);
        this.dlgPrecriptionDetail.setContentView(R.layout.dlgprecriptiondetail_show);
        this.pre_detail_productcnt  = (TextView) this.dlgPrecriptionDetail.findViewById(R.id.dlgprecriptiondetail_cnt_time);
        this.pre_detail_productamt  = (TextView) this.dlgPrecriptionDetail.findViewById(R.id.dlgprecriptiondetail_amt);
        this.btn_pre_deteil_end     = (ImageButton) this.dlgPrecriptionDetail.findViewById(R.id.dlgprecriptiondetail_btn_end);

        this.btn_pre_deteil_end.setOnClickListener(this);
        this.dlgPrecriptionDetail.setCancelable(false);
    }
}
