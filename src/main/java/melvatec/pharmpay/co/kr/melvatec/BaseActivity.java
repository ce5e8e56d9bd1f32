/*
 * Base activity for the app's screens: it hides the system bars and the support action bar, puts a
 * custom toolbar layout with a title view in the bar, and keeps one shared AlertDialog slot for
 * message and single-choice dialogs. While started it listens for the local "br_service" broadcast
 * and passes each received telegram map to CatPosSpec.executeSpec. On each resume it reports its
 * simple class name through CatPosSpec.send2ServiceCurActivity. Both show methods use
 * angelMessageDialog: they return early while it is set, and dismissal or closeDialog clears it.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class BaseActivity extends AppCompatActivity implements ResultListener.ErrorListener, View.OnClickListener{
    // Forwards telegrams broadcast by the service to CatPosSpec
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "br_telegram" extra is read as a Serializable and cast to a raw HashMap;
            // myContext is set in onCreate, which runs before onStart registers this receiver.
            HashMap telegram = (HashMap) intent.getSerializableExtra("br_telegram");
            CatPosSpec.executeSpec(myContext, telegram);
        }
    };
    /**
     * Matches only the "br_service" action; it is built in onCreate and used by onStart.
     */
    IntentFilter intentFilter;
    String  activityName;
    /**
     * Keeps onStart from registering the receiver twice; onStop resets it after unregistering.
     */
    boolean isRegisteredReceiver;

    TextView tv_title;
    /**
     * Holds this activity so the anonymous receiver can hand it to CatPosSpec.
     */
    Context myContext;

    /**
     * The single dialog slot shared by both show methods; while it is non-null, further show calls
     * are ignored.
     */
    AlertDialog         angelMessageDialog;
    /**
     * Reused for every dialog, so initCustomDialog must clear the previous buttons, view and items
     * before each build.
     */
    AlertDialog.Builder dialogBuilder;

    String      printPath;
    boolean     printStatus;

    /**
     * Set only through setSackData; the defaults are 0, 0 and "1".
     */
    int  nSackAmt = 0;
    int  nRadioSelect = 0;
    String strSack_Print = "1";
    boolean isInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setActionBar needs the support action bar, so it runs after super.onCreate; the bar is
        // then hidden until a subclass calls setVisibleActionBar(true).
        setFullScreen();
        setActionBar();
        setVisibleActionBar(false);
        intentFilter = new IntentFilter("br_service");
        myContext    = this;
        // The simple class name, e.g. "MainActivity" for a subclass of that name, which is sent to
        // the service on each resume.
        activityName = getClass().getSimpleName().trim();
        isRegisteredReceiver = false;

        printPath    = "";
        printStatus  = false;

        isInit = false;

        dialogBuilder = new AlertDialog.Builder(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen flags are applied again because the system bars can come back while the
        // activity is paused.
        setFullScreen();

        CatPosSpec.send2ServiceCurActivity(this, activityName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRegisteredReceiver) {
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
            isRegisteredReceiver = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so telegrams broadcast while the activity is
        // stopped are not handled here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        isRegisteredReceiver = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setFullScreen();
    }

    @Override
    public void onErrorResponse(String code, String msg){
        // Every error code and message gets the same short retry toast; neither argument is read.
        Toast.makeText(this, "다시 시도해 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View view) {}

    /**
     * Stores the sack count, radio choice and print value as given, with no range checks.
     */
    public void setSackData(int nSackCnt, int nRadioSelect, String strPrint) {
        nSackAmt = nSackCnt;
        this.nRadioSelect = nRadioSelect;
        strSack_Print = strPrint;
    }

    private void setActionBar() {
        // Inflated with a null root, so the layout has no parent until setCustomView places it in
        // the action bar's toolbar.
        View actionBarLayout = getLayoutInflater().inflate(R.layout.toolbar, null);

        ActionBar actionBar = getSupportActionBar();
        // FILL_PARENT in both directions makes the custom view span the whole bar.
        actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setElevation(0);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The parent exists only after setCustomView; zeroing its padding and content insets
        // removes the default start gap so the layout reaches both edges.
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0,0);

        // setTitle and getCustomTitle read and write this view, so they only work after onCreate
        // has run.
        tv_title = (TextView) actionBarLayout.findViewById(R.id.toolbar_title);
    }

    protected void setVisibleActionBar(boolean visible) {
        if(visible) getSupportActionBar().show();
        else        getSupportActionBar().hide();
    }

    /**
     * This overload takes a String, so calls with a String argument resolve here and change the
     * toolbar text rather than the window title.
     */
    protected void setTitle(String title){
        tv_title.setText(title);
    }

    protected String getCustomTitle(){
        return tv_title.getText().toString();
    }


    protected void setFullScreen() {

        final Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The current visibility bits are ORed in, so flags that are already set are kept;
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        final int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(flag);
        // Each call replaces the listener; whenever the fullscreen bit drops out, the same
        // combined flag value is applied again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flag);
                }
            }
        });

        // Keeps the soft keyboard hidden when the window gains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Clears what the previous dialog left on the shared builder: empty button labels with null
     * listeners, a null view and null items. Both show methods call this first.
     */
    protected void initCustomDialog(){
        dialogBuilder.setPositiveButton("", null);
        dialogBuilder.setNegativeButton("", null);
        dialogBuilder.setView(null);
        dialogBuilder.setSingleChoiceItems((CharSequence[]) null, 0, (DialogInterface.OnClickListener) null);
    }

    /**
     * dismiss_delay is in seconds, and 0 or less means no timer. When ok_listener is null no
     * buttons are set, so the dialog closes only by cancel (if cancelable), the timer or
     * closeDialog.
     */
    public void showMessageDialog(String msg, boolean cancelable, int dismiss_delay, DialogInterface.OnClickListener ok_listener){
        if(angelMessageDialog != null)  return;

        initCustomDialog();

        if(ok_listener != null) {
            dialogBuilder.setPositiveButton("확인", ok_listener);
            dialogBuilder.setNegativeButton("취소", null);
        }

        View alert_body = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
        TextView tv_alert_body = (TextView) alert_body.findViewById(R.id.dialog_message_msg);
        tv_alert_body.setText(msg);

        dialogBuilder.setView(alert_body);

        // The dismiss listener clears the slot however the dialog closes, including back press or
        // either button.
        angelMessageDialog = dialogBuilder.create();
        angelMessageDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        angelMessageDialog = null;
                    }
                }
        );

        ColorDrawable white_background = new ColorDrawable(Color.WHITE);
        // The 20-pixel inset on each side leaves a transparent margin around the white background.
        InsetDrawable inset = new InsetDrawable(white_background, 20);
        angelMessageDialog.getWindow().setBackgroundDrawable(inset);

        angelMessageDialog.setCancelable(cancelable);
        angelMessageDialog.show();

        // Layouts that take out the unused message view give null here.
        TextView messageTV = (TextView) angelMessageDialog.findViewById(android.R.id.message);
        if(messageTV != null)
            messageTV.setGravity(Gravity.CENTER);

        // The delayed close acts only on the dialog it was set for, not on a later one.
        if(dismiss_delay > 0){
            final AlertDialog shown = angelMessageDialog;
            final Handler handler = new Handler();
            // postDelayed takes milliseconds, so a dismiss_delay of 3 gives 3000 ms. new Handler()
            // binds to the calling thread's looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(angelMessageDialog == shown)
                        closeDialog();
                }
            }, dismiss_delay * 1000);
        }
    }

    public void setTranData(String TranNo, String nFcCashAmt, String nCardSupplyAmt, String nPointChangeAmt, String nPntAccrualAmt, String nWalletUseAmt, String nWalletAccrualAmt
                            , String nCardAmt, String nCardFee, String nCardAccrualAmt, String nCashAccrualAmt, String ePcStlProc, String eWriteOdcYn){
        // Returns without doing anything when TranNo is null.
        if(TranNo == null)  {

            return;
        }

        // The intent carries two extras: TRAN_TYPE from TranNo and TRAN_NO from
        // Utils.getDateTime(). The result comes back to onActivityResult with request code 0.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("TRAN_NO",Utils.getDateTime());
        intent.putExtra("TRAN_TYPE",TranNo);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivityForResult(intent, 0);
    }

    /**
     * Follows the same slot, builder reset and seconds-based delay rules as showMessageDialog; the
     * listener receives the index of the tapped row.
     */
    public void showSingleChoiceDialog(String[] items, int defaultIndex, boolean cancelable, int dismiss_delay, DialogInterface.OnClickListener listener){
        if(angelMessageDialog != null)  return;

        initCustomDialog();

        dialogBuilder.setSingleChoiceItems(items, defaultIndex, listener);

        angelMessageDialog = dialogBuilder.create();
        angelMessageDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        angelMessageDialog = null;
                    }
                }
        );

        // The list view is only available once the dialog is shown, so the adapter is swapped in
        // onShow.
        angelMessageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ListView li_list = ((AlertDialog)dialog).getListView();
                final ListAdapter originalAdapter = li_list.getAdapter();

                // This wrapper passes every call through to the builder's adapter except getView,
                // which also sets each row's size.
                li_list.setAdapter(new ListAdapter() {
                    @Override
                    public int getCount() {
                        return originalAdapter.getCount();
                    }

                    @Override
                    public Object getItem(int i) {
                        return originalAdapter.getItem(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return originalAdapter.getItemId(i);
                    }

                    @Override
                    public int getItemViewType(int i) {
                        return originalAdapter.getItemViewType(i);
                    }

                    @Override
                    public View getView(int i, View convertView, ViewGroup viewGroup) {
                        // Casts each row to a TextView and gives it full width and a fixed height
                        // of 80 pixels.
                        convertView = originalAdapter.getView(i, convertView, viewGroup);
                        TextView tv = (TextView)convertView;
                        ListView.LayoutParams params = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 80);
                        tv.setLayoutParams(params);
                        return convertView;
                    }

                    @Override
                    public int getViewTypeCount() {
                        return originalAdapter.getViewTypeCount();
                    }

                    @Override
                    public boolean hasStableIds() {
                        return originalAdapter.hasStableIds();
                    }

                    @Override
                    public boolean isEmpty() {
                        return originalAdapter.isEmpty();
                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver observer) {
                        originalAdapter.registerDataSetObserver(observer);
                    }

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver observer) {
                        originalAdapter.unregisterDataSetObserver(observer);
                    }

                    @Override
                    public boolean areAllItemsEnabled() {
                        return originalAdapter.areAllItemsEnabled();
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return originalAdapter.isEnabled(position);
                    }
                });

                // Marks the default row as checked again in the list that now uses the wrapped
                // adapter.
                li_list.setItemChecked(defaultIndex, true);
            }
        });

        angelMessageDialog.setCancelable(cancelable);
        angelMessageDialog.show();

        if(dismiss_delay > 0){
            final AlertDialog shown = angelMessageDialog;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(angelMessageDialog == shown)
                        closeDialog();
                }
            }, dismiss_delay * 1000);
        }
    }

    /**
     * Does nothing when no dialog is open; dismiss also fires the dismiss listener, which clears
     * the same slot.
     */
    public void closeDialog(){
        if(angelMessageDialog == null)  return;
        angelMessageDialog.dismiss();
        angelMessageDialog = null;
    }

    /**
     * True only while the slot holds a dialog that is on screen.
     */
    public boolean isShowingCustomDialog(){
        if(angelMessageDialog == null)  return false;

        return angelMessageDialog.isShowing();
    }

    /**
     * Saves the view's drawing cache as a PNG to Pictures/screenshot.png on external storage,
     * overwriting the file each time, and returns that file. It returns null on an IOException.
     */
    public File ScreenShot(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap screenBitmap = view.getDrawingCache();
        File  imgFile       = new  File(Environment.getExternalStorageDirectory()+"/Pictures", "screenshot.png");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imgFile);
            screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        view.setDrawingCacheEnabled(false);
        return imgFile;
    }
}
