/*
 * Shows a list of TakeMedicineData rows, each with an image, two name lines and three count lines.
 * getView fills a recycled or newly inflated row from the item at that position and attaches the
 * item's own click listener. ChangeMode_View asks the list to redraw after the shared list
 * changes.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class  Precriptiondetail_ListAdapter extends BaseAdapter {
    private ArrayList<TakeMedicineData> arrData = null;
    Bitmap [] bitmap;
    ImageView img_view;
    int selectIndex = 0;

    Context context;

    /**
     * The list is kept by reference, so changes the caller makes to it appear after
     * ChangeMode_View.
     */
    public Precriptiondetail_ListAdapter(Context c, ArrayList<TakeMedicineData> l) {
        context=c;
        arrData = l;
        bitmap = new Bitmap[30];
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

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.takemedicine_data, parent, false);
        }

        LinearLayout item_linear = (LinearLayout) v.findViewById(R.id.medicine_listitem_linear);
        // The tag holds the position as a String, so a click listener must parse it to find the
        // row.
        item_linear.setOnClickListener(arrData.get(position).onClickListener);
        item_linear.setTag((Integer.toString(position)));

        img_view    = (ImageView)v.findViewById(R.id.medicine_imge);
        Glide.with(context).load(arrData.get(position).s_URL);
        // A non-empty URL is loaded and scaled to fit 120 by 66 dp, with the placeholder shown on
        // error; an empty URL shows the placeholder directly, and s_URL must not be null.
        if (arrData.get(position).s_URL.length() > 0) {
            Glide.with(context).load(arrData.get(position).s_URL)
                    .error(R.drawable.medicine_no_img)
                    .fitCenter()
                    .override(Utils.dpToPx(context, 120), Utils.dpToPx(context, 66))
                    .into(img_view);
        } else {
            Glide.with(context).load(R.drawable.medicine_no_img).into(img_view);
        }

        TextView name1    = (TextView)v.findViewById(R.id.medicine_name1);
        TextView name2    = (TextView)v.findViewById(R.id.medicine_name2);
        TextView cnt1     = (TextView)v.findViewById(R.id.medicine_cnt1);
        TextView cnt2     = (TextView)v.findViewById(R.id.medicine_cnt2);
        TextView cnt3     = (TextView)v.findViewById(R.id.medicine_cnt3);

        // Every text is set on each call because a recycled row still holds the previous item's
        // values.
        name1.setText(arrData.get(position).s_name1);
        name2.setText(arrData.get(position).s_name2);

        cnt1.setText(arrData.get(position).s_cnt1);
        cnt2.setText(arrData.get(position).s_cnt2);

        cnt3.setText(arrData.get(position).s_cnt3);

        return v;
    }

    public void ChangeMode_View() {
        this.notifyDataSetChanged();
    }
}
