/*
 * Holds one medicine entry for display: two names, the day, dose and pill counts as strings, an
 * image URL, a Bitmap and a click listener.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.graphics.Bitmap;
import android.view.View;

public class TakeMedicineData {
    String s_name1; //약 이름
    String s_name2; //약 이름2
    String s_cnt1; //약 일수
    String s_cnt2; //복용 횟수
    String s_cnt3; //약 알 갯수
    String s_URL; //이미지 URL
    /**
     * Set_TakeMedicineData never assigns this field, so it stays null until code sets it directly.
     */
    Bitmap bitmap;

    public void Set_TakeMedicineData(String s_name1, String s_name2, String s_cnt1, String s_cnt2, String s_cnt3, String s_URL, View.OnClickListener clickListener) {
        this.s_name1 = s_name1;
        this.s_name2 = s_name2;
        this.s_cnt1 = s_cnt1;
        this.s_cnt2 = s_cnt2;
        this.s_cnt3 = s_cnt3;
        this.s_URL = s_URL;
        onClickListener = clickListener;
    }

    public View.OnClickListener onClickListener;
}
