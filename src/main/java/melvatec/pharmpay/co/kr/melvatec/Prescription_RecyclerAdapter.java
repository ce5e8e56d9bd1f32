/*
 * Binds a list of prescription records to RecyclerView rows, highlights one selected row, and owns
 * one detail dialog that is built once in the constructor and refilled for each record. Tapping a
 * row's search button stores that row as selected, shows a progress dialog and queues a message to
 * the inner handler. The handler fills the dialog from the record and, after a fixed delay, swaps
 * the progress dialog for the detail dialog. The adapter is the click listener for row buttons,
 * dialog buttons and each medicine entry, and one onClick switch routes them by view id.
 * selectedPosition is the shared state: it picks the highlighted row, the record whose medicines
 * fill the dialog, and the row Delete_SelectView removes.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class Prescription_RecyclerAdapter extends  RecyclerView.Adapter<ViewHolder> implements  View.OnClickListener {

    /**
     * Holds the caller's list itself, not a copy, so the Delete_* methods change the caller's list
     * too.
     */
    private ArrayList<PrescriptionData> myDataList = null;
    private Context context;
    /**
     * Index into myDataList of the highlighted row. It starts at 0, so the first row is
     * highlighted before any tap. Only setSelectIndex and row taps change it; removals leave it as
     * is.
     */
    private int selectedPosition = 0;

    /**
     * The dialog and the views below are looked up once in Prescription_Detail_setup and reused
     * for every record shown.
     */
    BaseDialog           dlgPrecriptionDetail;
    LinearLayout         pre_detail_product_linear;
    LinearLayout         pre_detail_product_linear_big;
    TextView             pre_detail_product_day;
    TextView             pre_detail_product_time;
    TextView             pre_detail_product_amt;
    TextView             pre_detail_product_name;
    TextView             pre_detail_product_birthday;
    TextView             pre_detail_product_number;
    TextView             pre_detail_product_div;
    ImageButton          btn_pre_deteil_end;
    ImageButton          btn_pre_deteil_back;
    ListView             tm_list;
    /**
     * Backing list of tm_adapter; it is cleared and refilled in place so the adapter keeps the
     * same list object.
     */
    ArrayList<TakeMedicineData> array_tm_data;
    Precriptiondetail_ListAdapter tm_adapter;
    /**
     * The left pair animates the switch to the big-image panel and the right pair animates the
     * switch back.
     */
    Animation  mdetail_bigimage_anim_left;
    Animation  mdetail_bigimage_anim_left2;
    Animation  mdetail_bigimage_anim_right;
    Animation  mdetail_bigimage_anim_right2;

    ImageView pre_deteil_bigsize_imageview;
    TextView pre_deteil_bigsize_txt1;
    TextView pre_deteil_bigsize_txt2;
    TextView pre_detail_product_dlgNumberShow;

    Call_DrugCode_Handler m_drugcode_h;
    ProgressDialogCustom progressDialog;
    /**
     * Wait in milliseconds between filling the detail dialog and showing it; the constructor sets
     * it to 500.
     */
    int delayMillisecond;
    //--------------------------------------------------------------------------------------
    class Call_DrugCode_Handler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The bundle carries the tapped row index under "DrugCode_View". The dialog is filled
            // at once, but it is shown only after delayMillisecond, while the progress dialog
            // stays up.
            int nPosition = msg.getData().getInt("DrugCode_View");
            Prescription_Detail_Show( myDataList.get(nPosition));
            // The constructor always creates progressDialog, so this branch runs, and the detail
            // dialog is shown only from inside it.
            if(progressDialog != null){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        dlgPrecriptionDetail.show();
                        Window window = dlgPrecriptionDetail.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.windowAnimations = R.style.AnimationDialogEx;
                    }
                }, delayMillisecond);
            }
        }
    }
    //--------------------------------------------------------------------------------------
    Prescription_RecyclerAdapter(ArrayList<PrescriptionData> list, Context context) {
        // onClick casts this context to MainActivityScreen for the end and phone-number buttons,
        // so the context must be that activity. The dialog is built here, before any row is bound.
        this.myDataList = list;
        this.context = context;
        Prescription_Detail_setup(this.context);

        m_drugcode_h = new Call_DrugCode_Handler();
        // Progress-only mode (the empty text is not shown), with a transparent background and no
        // dimming behind it.
        progressDialog = new ProgressDialogCustom(context, "", true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        delayMillisecond = 500;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.prescription_data, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // s_name, s_age and s_amt are shown as stored; the sex column shows only an image, so its
        // text is cleared.
        viewHolder.txt_name.setText(myDataList.get(position).s_name);
        viewHolder.txt_sex.setText("");
        viewHolder.txt_age.setText(myDataList.get(position).s_age);
        viewHolder.txt_amt.setText(myDataList.get(position).s_amt);
        // Every row's search button shares this adapter as its listener; onClick parses the row
        // index back from the string tag.
        viewHolder.search_btn.setOnClickListener(this);
        viewHolder.search_btn.setTag(Integer.toString(position));

        // s_sex "1" or "3" picks the male image, and any other value, empty included, picks the
        // female one. A null s_sex would throw here.
        if(myDataList.get(position).s_sex.equals("1") || myDataList.get(position).s_sex.equals("3"))
            viewHolder.txt_sex.setBackground(ContextCompat.getDrawable(this.context, R.drawable.prescription_data_man_img));
        else
            viewHolder.txt_sex.setBackground(ContextCompat.getDrawable(this.context, R.drawable.prescription_data_woman_img));


        // Both branches set a colour because row views are recycled, so a reused view must lose an
        // old highlight.
        if( selectedPosition == position){

            viewHolder.main_linear.setBackgroundColor(Color.rgb(225, 225, 255)) ;    // 선택 정보 칼라값

        }else {

            viewHolder.main_linear.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        viewHolder.main_linear.setTag(Integer.toString(position));
        viewHolder.main_linear.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if (v.getTag() != null) {

                            // A row tap only moves the highlight; notifyDataSetChanged rebinds
                            // every row, so the old row turns white again.
                            selectedPosition = Integer.valueOf(v.getTag().toString());
                            notifyDataSetChanged();

                        }
                    }
                }
        );



    }

    @Override
    public int getItemCount() {
        return myDataList.size();
    }

    public void Update_View(){
        notifyDataSetChanged();
    }
    /**
     * notifyItemRemoved animates the removal, and notifyItemRangeChanged rebinds the rows that
     * shifted up so their position tags match their new indexes. For example, removing index 2 of
     * 5 rebinds the former rows 3 and 4 with tags "2" and "3".
     */
    public void Delete_View(int nYpos){
        myDataList.remove(nYpos);
        notifyItemRemoved(nYpos);
        notifyItemRangeChanged(nYpos, myDataList.size());
    }

    /**
     * selectedPosition stays the same, so the highlight passes to the record that moves into the
     * removed slot.
     */
    public void Delete_SelectView(){
        myDataList.remove(selectedPosition);
        notifyItemRemoved(selectedPosition);
        notifyItemRangeChanged(selectedPosition, myDataList.size());
    }

    public  void Delete_AllView(){

        myDataList.clear();
        notifyDataSetChanged();
    }

    public void setSelectIndex(int yPos){
        this.selectedPosition = yPos;
    }

    public int getSelectIndex(){
        return this.selectedPosition;
    }

    /**
     * Replaces the stored context, builds the dialog and looks up its views, and registers this
     * adapter as the listener for the end, back and phone-number views.
     */
    public void Prescription_Detail_setup(Context context){
        this.context = context;

        dlgPrecriptionDetail =  new BaseDialog(this.context);
        dlgPrecriptionDetail.setContentView(R.layout.dlgprecriptiondetail_show);

        pre_detail_product_linear      =  (LinearLayout)dlgPrecriptionDetail.findViewById(R.id.prescription_detail_list_main_linear);
        pre_detail_product_linear_big  =  (LinearLayout)dlgPrecriptionDetail.findViewById(R.id.prescription_detail_imge_bigsize_linear);
        pre_detail_product_day         =  (TextView)dlgPrecriptionDetail.findViewById(R.id.dlgprecriptiondetail_cnt_day);
        pre_detail_product_time        =  (TextView)dlgPrecriptionDetail.findViewById(R.id.dlgprecriptiondetail_cnt_time);
        pre_detail_product_amt         =  (TextView)dlgPrecriptionDetail.findViewById(R.id.dlgprecriptiondetail_amt);
        pre_detail_product_name        =  (TextView)dlgPrecriptionDetail.findViewById(R.id.prescription_detail_name);
        pre_detail_product_birthday    =  (TextView)dlgPrecriptionDetail.findViewById(R.id.prescription_detail_birthday);
        pre_detail_product_number      =  (TextView)dlgPrecriptionDetail.findViewById(R.id.prescription_detail_phonnumber);
        pre_detail_product_div         =  (TextView)dlgPrecriptionDetail.findViewById(R.id.prescription_detail_name_div);
        pre_detail_product_div.setBackground(ContextCompat.getDrawable(this.context, R.drawable.prescription_data_man_img));

        btn_pre_deteil_end            =  (ImageButton)dlgPrecriptionDetail.findViewById(R.id.dlgprecriptiondetail_btn_end);
        btn_pre_deteil_end.setOnClickListener(this);
        btn_pre_deteil_back = (ImageButton) dlgPrecriptionDetail.findViewById(R.id.prescription_detail_imge_bigsize_back);
        btn_pre_deteil_back.setOnClickListener(this);

        pre_deteil_bigsize_imageview = (ImageView) dlgPrecriptionDetail.findViewById(R.id.prescription_detail_imge_bigsize);
        pre_deteil_bigsize_txt1      = (TextView) dlgPrecriptionDetail.findViewById(R.id.prescription_detail_imge_bigsize_name1);
        pre_deteil_bigsize_txt2      = (TextView) dlgPrecriptionDetail.findViewById(R.id.prescription_detail_imge_bigsize_name2);

        mdetail_bigimage_anim_left       = AnimationUtils.loadAnimation(this.context, R.anim.vertical_slide_left_to_right);
        mdetail_bigimage_anim_right      = AnimationUtils.loadAnimation(this.context, R.anim.vertical_slide_right_to_left);

        mdetail_bigimage_anim_left2      = AnimationUtils.loadAnimation(this.context, R.anim.vertical_slide_left_to_right_2);
        mdetail_bigimage_anim_right2     = AnimationUtils.loadAnimation(this.context, R.anim.vertical_slide_right_to_left_2);

        pre_detail_product_dlgNumberShow = (TextView) dlgPrecriptionDetail.findViewById(R.id.prescription_detail_dlgnumber_show);
        pre_detail_product_dlgNumberShow.setOnClickListener(this);

        tm_list         = dlgPrecriptionDetail.findViewById(R.id.prescription_detail_listview);
        array_tm_data   = new ArrayList<TakeMedicineData>();
        // The medicine ListView reads array_tm_data through tm_adapter, so
        // Prescription_Detail_Show only needs to refill that list.
        tm_adapter      = new Precriptiondetail_ListAdapter(this.context, array_tm_data);
        tm_list.setAdapter(tm_adapter);

        // The back key cannot close the dialog; only the end button and the phone-number text
        // dismiss it.
        dlgPrecriptionDetail.setCancelable(false);
    }

    /**
     * The header fields come from the data argument, but the medicine list comes from
     * myDataList.get(selectedPosition). The search path sets selectedPosition to the same row
     * before posting, so both describe one record.
     */
    public void Prescription_Detail_Show(PrescriptionData data){
        pre_detail_product_time.setText(data.s_time);

        pre_detail_product_amt.setText(data.s_amt);

        pre_detail_product_name.setText(data.s_name);

        pre_detail_product_birthday.setText(data.s_birthday + " (" + data.s_age + ")");
        // An empty s_number is shown as "-"; s_number must not be null.
        if(data.s_number.length() > 0){
            pre_detail_product_number.setText(data.s_number);
        }else{
            pre_detail_product_number.setText("-");
        }

        if(data.s_sex.equals("1") || data.s_sex.equals("3"))
            pre_detail_product_div.setBackground(ContextCompat.getDrawable(context, R.drawable.prescription_data_man_img));
        else
            pre_detail_product_div.setBackground(ContextCompat.getDrawable(context, R.drawable.prescription_data_woman_img));


        // Each medicine entry gets this adapter as its onClickListener before the list is copied,
        // so that entry can route taps to the medicine_listitem_linear case below.
        if(array_tm_data != null) {
            array_tm_data.clear();
            for (int pos = 0; pos < myDataList.get(selectedPosition).tm_main_data.size(); pos++) {
                myDataList.get(selectedPosition).tm_main_data.get(pos).onClickListener = this;
            }
            array_tm_data.addAll(myDataList.get(selectedPosition).tm_main_data);
            tm_adapter.ChangeMode_View();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.dlgprecriptiondetail_btn_end:

                dlgPrecriptionDetail.dismiss();
                // After closing, the activity reloads its data through DB_Select_ only when its
                // nUpdateType is 1.
                if(((MainActivityScreen)context).nUpdateType == 1)
                    ((MainActivityScreen)context).DB_Select_();
                break;
            case R.id.medicine_listitem_linear:
                if (v.getTag() != null) {
                    // The tag is an index into the selected record's tm_main_data, not into
                    // myDataList.
                    int YPos = Integer.valueOf(v.getTag().toString());
                    // With an empty s_URL the placeholder image is loaded directly. Otherwise
                    // Glide loads the URL, falls back to the same placeholder on error, and scales
                    // the image into 120 by 66 dp.
                    if (myDataList.get(selectedPosition).tm_main_data.get(YPos).s_URL.length() > 0) {
                        Glide.with(context).load(myDataList.get(selectedPosition).tm_main_data.get(YPos).s_URL)
                                .error(R.drawable.medicine_no_img)
                                .fitCenter()
                                .override(Utils.dpToPx(context, 120), Utils.dpToPx(context, 66))
                                .into(pre_deteil_bigsize_imageview);
                    } else {

                        Glide.with(context).load(R.drawable.medicine_no_img).into(pre_deteil_bigsize_imageview);
                    }

                    pre_deteil_bigsize_txt1.setText(myDataList.get(selectedPosition).tm_main_data.get(YPos).s_name2);
                    pre_deteil_bigsize_txt2.setText(myDataList.get(selectedPosition).tm_main_data.get(YPos).s_name1);

                    // The list panel slides out and is hidden, then the big-image panel is shown
                    // and slides in; the back case reverses this with the right pair.
                    pre_detail_product_linear.startAnimation(mdetail_bigimage_anim_left2);
                    pre_detail_product_linear.setVisibility(View.GONE);

                    pre_detail_product_linear_big.setVisibility(View.VISIBLE);
                    pre_detail_product_linear_big.startAnimation(mdetail_bigimage_anim_left);
                }
                break;
            case R.id.prescription_data_search:
                if(v.getTag() != null){
                    int nPosition = Integer.valueOf(v.getTag().toString());

                    // notifyDataSetChanged only schedules the rebind, and by then setSelectIndex
                    // has run, so the highlight lands on the tapped row.
                    Update_View();
                    setSelectIndex(nPosition);

                    if(progressDialog != null){
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    Message m = m_drugcode_h.obtainMessage();
                    Bundle b = new Bundle();
                    m.setData(b);
                    b.putInt("DrugCode_View", nPosition);
                    // sendMessage queues the message instead of running it now, so the progress
                    // dialog appears before the detail dialog is filled.
                    m_drugcode_h.sendMessage(m);
                }
                break;

            case R.id.prescription_detail_dlgnumber_show:
                // The detail dialog closes before the activity opens its phone-number dialog.
                dlgPrecriptionDetail.dismiss();
                ((MainActivityScreen)context).PhoneNumberDlgShow();
                break;

            case R.id.prescription_detail_imge_bigsize_back:

                pre_detail_product_linear_big.startAnimation(mdetail_bigimage_anim_right2);
                pre_detail_product_linear_big.setVisibility(View.GONE);

                pre_detail_product_linear.setVisibility(View.VISIBLE);
                pre_detail_product_linear.startAnimation(mdetail_bigimage_anim_right);

                break;
        }
    }






}
