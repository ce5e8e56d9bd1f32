/*
 * Checks the launch path. The splash screen waits one second on the main looper, then starts the
 * login screen and finishes itself. The login screen built from that intent must show its id
 * field, password field, both check boxes and the login button.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensLoginWithItsForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull("the splash shows for a second first", shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
        // Advancing the paused looper by one second runs the delayed start; before that, no
        // activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // isShown also requires every parent to be visible, so each control must actually be on
        // screen, not merely inflated.
        for (int id : new int[] {R.id.et_id, R.id.et_pw, R.id.chk_save_id, R.id.chk_auto_login, R.id.btn_login}) {
            View view = login.findViewById(id);
            assertNotNull(view);
            assertTrue(view.isShown());
        }
    }
}
