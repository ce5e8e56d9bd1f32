/*
 * Caches the views of one prescription row, so a RecyclerView adapter can bind name, sex, age and
 * amount text and a search button without looking them up again.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder extends RecyclerView.ViewHolder {

    LinearLayout main_linear;
    TextView txt_name;
    TextView txt_sex;
    TextView txt_age;
    TextView txt_amt;
    LinearLayout search_btn;

    /**
     * Each findViewById runs only once, here. If itemView's layout lacks one of these ids, that
     * field stays null for the holder's whole life.
     */
    public ViewHolder(@NonNull View itemView) {
        super(itemView);

        main_linear = itemView.findViewById(R.id.prescription_data_main_linear);

        txt_name = itemView.findViewById(R.id.prescription_data_name);
        txt_sex = itemView.findViewById(R.id.prescription_data_sex);
        txt_age = itemView.findViewById(R.id.prescription_data_age);
        txt_amt = itemView.findViewById(R.id.prescription_data_amt);
        search_btn = itemView.findViewById(R.id.prescription_data_search);
    }
}
