/*
 * A LinearLayout row, inflated from product_data, that shows a sold item's name, unit price, count
 * and line total. Item_Set_Otc fills all four columns from string price and count, and
 * Item_Set_Etc turns the row into one summed entry that shows only a name and a total. Text_Select
 * switches the four texts between a blue bold selected style and a grey normal style. barcode,
 * ect_code and ect_num hold the row's identifiers and start empty.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProductData extends LinearLayout {

    Context context;
    TextView txt_name;
    TextView txt_sale_amt;
    TextView txt_cnt;
    TextView txt_sale_total;
    String barcode;
    String ect_code;
    String ect_num;
    public View myView;
    /**
     * 0 unless the two-argument constructor sets it; Item_Set_Etc always sets it to 1.
     */
    int nType = 0;
    public ProductData(Context context) {
        super(context);
        init(context);
    }
    public ProductData(Context context, int nType) {
        super(context);

        this.nType = nType;
        init(context);
        // A row built with a type starts in the selected style.
        Text_Select(true);
    }
    private void init(Context context) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because this view is the root, the layout is attached to it and inflate returns this
        // same view.
        myView = layoutInflater.inflate( R.layout.product_data, this);


        txt_name = (TextView)findViewById(R.id.product_name);
        txt_sale_amt = (TextView)findViewById(R.id.product_sale_amt);
        txt_cnt = (TextView)findViewById(R.id.product_cnt);
        txt_sale_total = (TextView)findViewById(R.id.product_sale_total);

        barcode = "";
        ect_code = "";
        ect_num = "";
    }
   /**
    * Commas are removed before parsing. For example, sale_amt "1,200" and cnt "3" show 1200
    * formatted by Number_made_dot and a total of 3 × 1200 = 3600. An empty sale_amt counts as 0,
    * but cnt must be an integer string or parseInt throws.
    */
   public void Item_Set_Otc( String barcode, String name, String sale_amt, String cnt){
        this.barcode = barcode;
        txt_name.setText(name);
        if(sale_amt.length() > 0) {
            int nSale_amt = Integer.parseInt(sale_amt.replaceAll(",", "") );
            txt_sale_amt.setText(Utils.Number_made_dot(nSale_amt, 1));
        }else{
            txt_sale_amt.setText("0" );
        }
        int nCnt = Integer.parseInt(cnt);
        int nAmt = 0;
        if(sale_amt.length() > 0)
            nAmt = Integer.parseInt(sale_amt.replaceAll(",", ""));
        txt_cnt.setText(cnt);
        txt_sale_total.setText(Utils.Number_made_dot(nCnt * nAmt, 1));
    }
    public void Item_Set_Etc( String ect_code, String name, String ect_num, String sale_total){
        nType = 1;
        this.ect_code = ect_code;
        this.ect_num = ect_num;
        // The label puts the name and ect_num in parentheses after a fixed prefix.
        String strName = " 조제합산  ( " + name + ",  " + ect_num + " )";
        txt_name.setText(strName);
        // Price and count are hidden, so only the name and the total remain.
        txt_sale_amt.setVisibility(GONE);
        txt_cnt.setVisibility(GONE);

        if(sale_total.length() > 0) {
            int nSale_total = Integer.parseInt(sale_total.replaceAll(",", "") );
            txt_sale_total.setText(Utils.Number_made_dot(nSale_total, 1));
        }else{
            txt_sale_total.setText("0" );
        }
        // A fixed size in pixels, not dp, replaces the name's layout parameters.
        LinearLayout.LayoutParams params = new LayoutParams(490, 68);
        txt_name.setLayoutParams(params);
   }

    public void Text_Select(boolean bSelect){

       // Each of the four TextViews gets both a colour and a typeface, so switching back and forth
       // leaves no field in the old style.
       if(bSelect == true) {
           txt_name.setTextColor(Color.parseColor("#0098f9"));
           txt_name.setTypeface(txt_name.getTypeface(), Typeface.BOLD);

           txt_sale_amt.setTextColor(Color.parseColor("#0098f9"));
           txt_sale_amt.setTypeface(txt_sale_amt.getTypeface(), Typeface.BOLD);

           txt_cnt.setTextColor(Color.parseColor("#0098f9"));
           txt_cnt.setTypeface(txt_cnt.getTypeface(), Typeface.BOLD);

           txt_sale_total.setTextColor(Color.parseColor("#0098f9"));
           txt_sale_total.setTypeface(txt_sale_total.getTypeface(), Typeface.BOLD);

       }else{
           txt_name.setTextColor(Color.parseColor("#555555"));
           txt_name.setTypeface(txt_name.getTypeface(), Typeface.NORMAL);

           txt_sale_amt.setTextColor(Color.parseColor("#555555"));
           txt_sale_amt.setTypeface(txt_sale_amt.getTypeface(), Typeface.NORMAL);

           txt_cnt.setTextColor(Color.parseColor("#555555"));
           txt_cnt.setTypeface(txt_cnt.getTypeface(), Typeface.NORMAL);

           txt_sale_total.setTextColor(Color.parseColor("#555555"));
           txt_sale_total.setTypeface(txt_sale_total.getTypeface(), Typeface.NORMAL);
       }
    }
}
