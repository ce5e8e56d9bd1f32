/*
 * Dialog base with no title bar and a transparent window background. It keeps the system bars
 * hidden the same way BaseActivity does, applying the fullscreen flags on create and on every
 * focus change.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialog extends Dialog {
    /**
     * A window feature has to be requested before content is set, so it is done in the
     * constructor; the transparent background lets subclass layouts draw their own shape.
     */
    public BaseDialog(@NonNull Context context){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setFullScreen();
    }

    protected void setFullScreen() {

        final Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Existing visibility bits are ORed in; if the fullscreen bit is cleared later, the
        // listener applies this same value again.
        final int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(flag);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flag);
                }
            }
        });

        // Keeps the soft keyboard hidden when the dialog's window gains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
