/*
 * Shows the splash screen for one second, calling SoundUtils.getInstance with this activity first.
 * It then starts LoginActivity and calls finish(), so pressing Back from login leaves the app
 * instead of returning here.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

public class SplashActivity  extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoundUtils.getInstance(this);

        // The wait is posted, not slept, so the splash is drawn during it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);

    }
}
