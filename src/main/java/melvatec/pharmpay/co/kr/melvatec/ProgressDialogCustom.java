/*
 * A BaseDialog that shows a loading indicator, either alone or beside a message, chosen by the
 * constructor flag. The constructor only stores the flag and text; onCreate inflates
 * dlgnewprogressbar, shows one of its two layouts and starts that layout's indicator. The window
 * is then made fullscreen and immersive, and the immersive flags are applied again whenever the
 * status bar reappears.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

public class ProgressDialogCustom extends BaseDialog {
    Call_MessagePopup_Handler m_messagehandler;
    private boolean mIsOnlyPrg = false;
    private String mVisibleStr;
    /**
     * str is displayed only when bOnlyPrg is false.
     */
    public ProgressDialogCustom(@NonNull Context context, String str, boolean bOnlyPrg) {
        // Views are built in onCreate, so the mode and text must be set here, before the dialog
        // first shows.
        super(context);
        mVisibleStr = str;
        mIsOnlyPrg = bOnlyPrg;

    }
    TextView   dlgmessage_show_txt;
    TextView   dlgmessage_show_txt_message;
    BaseDialog dlgMessageDlg;
    ImageView dlgmessage_show_img;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlgnewprogressbar);

        LinearLayout objText = findViewById(R.id.prg_dialog_text_layout_new);
        LinearLayout objOnly = findViewById(R.id.prg_dialog_only_prg_layout_new);
        AVLoadingIndicatorView objPrgOnly = findViewById(R.id.prg_dialog_only_prg_new);
        AVLoadingIndicatorView objPrgtext = findViewById(R.id.prg_dialog_text_prg_new);

        // In progress-only mode the text layout is removed, and only the standalone indicator is
        // shown and started.
        if(mIsOnlyPrg) {
            objText.setVisibility(View.GONE);
            objOnly.setVisibility(View.VISIBLE);

            objPrgOnly.show();
        }else{
            objText.setVisibility(View.VISIBLE);
            objOnly.setVisibility(View.GONE);


            // The message goes into the text layout, whose own indicator is started beside it.
            TextView msg = findViewById(R.id.prg_dialog_text_new);
            msg.setText(mVisibleStr);
            objPrgtext.show();
        }
        // Runs after setContentView so it sets up the window that now holds the layout.
        setFullScreen();
    }

    @Override
    protected void setFullScreen(){
        Window win = getWindow();

        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The new flags are added to the decor view's current ones, so flags it already has are
        // kept.
        int newUiOptions = win.getDecorView().getSystemUiVisibility();

        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // In sticky immersive mode a swipe shows the bars for a while without clearing the hide
        // flags.
        newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // Copied to a final local so the listener below can reapply exactly this set.
        final int flag = newUiOptions;

        final View decorView = win.getDecorView();
        decorView.setSystemUiVisibility(newUiOptions);
        // Re-apply the immersive flags whenever the status bar comes back
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Only the FULLSCREEN bit is checked; when it has been cleared, the whole
                        // saved set is reapplied.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(flag);
                        }
                    }
                });
        // Keeps the soft keyboard hidden while the dialog shows.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }



    private void startAnim(View v){
    }

    class Call_MessagePopup_Handler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(dlgMessageDlg != null){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dlgMessageDlg.dismiss();
                    }
                }, 3000);
            }
        }
    }
}
