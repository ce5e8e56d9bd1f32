package melvatec.pharmpay.co.kr.melvatec;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric, which records the activities and services
 * the app starts without starting them: it creates them from the app's own intents, and runs the
 * main looper while the app's worker threads answer.
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private AppHost() {
    }

    /**
     * Runs the main looper, its clock moving on with the real one so that the app's delayed posts
     * run, until done holds or ms pass; true when done held.
     */
    public static boolean idleUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Creates the activity that from asked for last, from its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity(); // a permission request, which the host answers
        }
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return started(Robolectric.buildActivity(type, intent).setup());
    }

    private static <T extends Activity> T started(ActivityController<T> activity) {
        activities.add(activity);
        return activity.get();
    }

    /** Stops and starts the services the app stopped and started, in that order. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> running = services.remove(stopped.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    services.put(name, Robolectric.buildService(type, started).create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static GatewayService gatewayService() {
        ServiceController<? extends Service> running = services.get(GatewayService.class.getName());
        return running == null ? null : (GatewayService) running.get();
    }

    /**
     * Destroys every service and activity still running, as Android does when the app ends; an
     * activity left on its window would keep taking its clock's ticks into the next test.
     */
    public static void stopServices() {
        for (ServiceController<? extends Service> running : services.values()) {
            running.destroy();
        }
        services.clear();
        activities.forEach(ActivityController::close);
        activities.clear();
    }

    /** Splash, as launched, then the login screen it opens a second later. */
    public static LoginActivity openLogin() {
        SplashActivity splash = started(Robolectric.buildActivity(SplashActivity.class).setup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next(splash, LoginActivity.class);
    }

    /** Points the login setting at a server on this machine. */
    public static void loginServerAt(int port) {
        CATPOSApplication.setSharedPrefString("cfg_login_ip", "127.0.0.1");
        CATPOSApplication.setSharedPrefInt("cfg_login_port", port);
    }

    /** Types ID and password and presses login, then waits for the reply's effect. */
    public static void pressLogin(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.et_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_pw)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(10000, () -> login.isFinishing() || latestAlert() != null);
    }

    /** Logs in and opens the main screen with the gateway service the login started. */
    public static MainActivityScreen loginToMain(LoginActivity login, String id, String password) {
        pressLogin(login, id, password);
        runServices();
        return next(login, MainActivityScreen.class);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The alert shown last, past the app's own dialogs shown after it. */
    public static android.support.v7.app.AlertDialog latestAlert() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof android.support.v7.app.AlertDialog) {
                return (android.support.v7.app.AlertDialog) shown.get(i);
            }
        }
        return null;
    }
}
