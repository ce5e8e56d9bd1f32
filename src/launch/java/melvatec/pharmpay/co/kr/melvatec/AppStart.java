package melvatec.pharmpay.co.kr.melvatec;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.LoginServer;
import stubs.TdsServer;
import stubs.WebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the stand-ins it talks to, then SplashActivity and each
 * activity and service the app itself starts, saving a picture of each screen to target/screens.
 * Not a test: it asserts nothing. Settings (system properties): app.id and app.pw (the login),
 * app.view (customer or pharmacist), app.gateway.port, app.hold (seconds to keep the app running
 * for telegrams from stubs.PosPeer). The pictures show what was drawn with
 * -Drobolectric.graphicsMode=NATIVE.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1200dp-h1920dp-port-mdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        try (LoginServer login = new LoginServer(0).start();
             TdsServer db = new TdsServer(0, "DB_USER", "DB_PASSWORD").start();
             WebServer web = new WebServer(0)) {
            web.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(web.getPort()));
            AppHost.loginServerAt(login.getPort());
            CATPOSApplication.setDBIP("127.0.0.1");
            CATPOSApplication.setDBPort(Integer.toString(db.getPort()));
            CATPOSApplication.setGatewayIP("127.0.0.1");
            CATPOSApplication.setCatIP("127.0.0.1");
            String port = System.getProperty("app.gateway.port", "19988");
            CATPOSApplication.setGatewayPort(port);
            CATPOSApplication.setCatPort(port);
            CATPOSApplication.setViewModeType("pharmacist".equals(System.getProperty("app.view")) ? "1" : "0");
            hostStorage();

            LoginActivity loginScreen = AppHost.openLogin();
            snap(loginScreen, "1-login");
            MainActivityScreen main = AppHost.loginToMain(loginScreen,
                    System.getProperty("app.id", "1234567890"), System.getProperty("app.pw", "pass1234"));
            AppHost.idleUntil(5000, () -> false);
            snap(main, "2-main");
            System.out.println("app started: gateway/CAT port " + port + ", service " + AppHost.gatewayService());

            long hold = Long.parseLong(System.getProperty("app.hold", "0"));
            int shot = 3;
            for (long end = System.currentTimeMillis() + hold * 1000; System.currentTimeMillis() < end; ) {
                AppHost.idleUntil(5000, () -> false);
                snap(main, shot++ + "-main");
            }
            AppHost.stopServices();
        }
    }

    /** The device's storage: permissions granted, external storage where the app's paths lie. */
    private static void hostStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = new File("/storage/emulated/0");
        new File(storage, "Download").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    }

    /** Saves the activity's window, and the dialog shown on top of it, as PNG files. */
    private static void snap(Activity activity, String name) throws IOException {
        SCREENS.mkdirs();
        save(activity.getWindow().getDecorView(), name);
        Dialog dialog = AppHost.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void save(View view, String name) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
