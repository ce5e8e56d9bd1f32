/*
 * Logs a user in by sending one framed request over a socket and, when the reply reports success,
 * starting the gateway service and opening the main screen. onCreate restores the saved ID and the
 * auto-login choice. With auto-login on, it fills the stored password and calls login() at once.
 * The login button saves the checkbox choices and the ID before calling login(). login() checks
 * the fields, builds the frame and hands it to SocketTask, and onResponse chooses between the main
 * screen and a failure dialog.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class LoginActivity extends BaseActivity implements ResultListener.Listener<String> {
    /**
     * Both endpoint values are read from shared preferences when the activity object is
     * constructed, before onCreate runs; the literals apply only when nothing is stored.
     */
    private String ip           = CATPOSApplication.getSharedPrefString("cfg_login_ip", "203.0.113.10");
    private int port            = CATPOSApplication.getSharedPrefInt("cfg_login_port", 16370);
    CheckBox chk_save_id, chk_auto_login;
    EditText et_id, et_pw;
    Button btn_login;
    /**
     * Kept so onBackPressed can cancel a request still in flight; each login() call replaces it.
     */
    SocketTask socketTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_id                   = (EditText)findViewById(R.id.et_id);
        et_pw                   = (EditText)findViewById(R.id.et_pw);
        chk_save_id             = (CheckBox)findViewById(R.id.chk_save_id);
        chk_auto_login          = (CheckBox)findViewById(R.id.chk_auto_login);
        btn_login               = (Button)findViewById(R.id.btn_login);

        // The activity is the click listener for both views, and onClick tells them apart by view
        // ID.
        btn_login.setOnClickListener(this);
        chk_auto_login.setOnClickListener(this);

        boolean autoLogin       = CATPOSApplication.getAutoLogin();
        boolean saveId          = CATPOSApplication.getSaveID();
        chk_save_id.setChecked(saveId);
        chk_auto_login.setChecked(autoLogin);

        if (saveId) {
            et_id.setText(CATPOSApplication.getLogin_taxno());
        }
        // Auto-login sends the request as soon as the screen is created, using whatever the ID
        // field holds after the block above.
        if (autoLogin) {
            et_pw.setText(CATPOSApplication.getLogin_pw());
            login();
        }
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for any view; the switch only adds handling for these two IDs.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.chk_auto_login:
                // Turning auto-login on also ticks save-ID so the ID is restored on the next
                // launch; turning it off leaves save-ID unchanged.
                if (chk_auto_login.isChecked() == true)	{
                    chk_save_id.setChecked(true);
                }
                break;
            case R.id.btn_login:
                boolean saveIdChecked = chk_save_id.isChecked();
                boolean autoLoginChecked = chk_auto_login.isChecked();


                // The choices and the typed ID are stored before login() runs, so they persist
                // even if the login then fails.
                CATPOSApplication.setSaveID(saveIdChecked);
                CATPOSApplication.setAutoLogin(autoLoginChecked);

                CATPOSApplication.setLogin_taxno(et_id.getText().toString());

                // The password is stored only when auto-login is on; otherwise the stored password
                // is left as it was.
                if (autoLoginChecked) {
                    CATPOSApplication.setLogin_pw(et_pw.getText().toString());
                }
                login();
                break;
        }
    }


    @Override
    public void onResponse(String response, String url, Map<String, String> params) {
        // A null response is treated as a network failure, which gets a different message from a
        // rejected login below.
        if (response == null) {
            SoundUtils.getInstance(LoginActivity.this).playFailSound();
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle("로그인 실패")
                    .setMessage("네트워크 환경을 확인해주세요.")
                    .setCancelable(false)
                    .setPositiveButton("확인",null);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The reply is split on byte 0x1C, the same separator login() puts before the
            // password; only the first field is checked, and one ending in "0000" counts as
            // success.
            String[] t = response.split(Character.toString((char)0x1C));

            if (t[0].endsWith("0000")) {
                startGatewayService();
                SoundUtils.getInstance(LoginActivity.this).playLoginSound();
                Intent intent = new Intent(LoginActivity.this, MainActivityScreen.class);
                startActivity(intent);
                // finish() removes the login screen so Back from the main screen does not return
                // here.
                finish();
            } else {
                SoundUtils.getInstance(LoginActivity.this).playFailSound();
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("로그인 실패")
                        .setMessage("아이디 또는 패스워드 확인해주세요.")
                        .setCancelable(false)
                        .setPositiveButton("확인", null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Checks the fields, then builds the request frame in a 1024-byte buffer and hands it to
     * SocketTask; invalid input only shows the failure dialog and sends nothing.
     */
    protected void login() {
        boolean result = true;
        String id = et_id.getText().toString();
        String pw = et_pw.getText().toString();

        CATPOSApplication.showKeyboard(et_id, false);
        CATPOSApplication.showKeyboard(et_pw, false);
        // The ID needs at least 10 characters because exactly 10 of its encoded bytes are copied
        // into the frame; a longer ID is cut to its first 10 bytes.
        if (id.length() < 10 || pw.isEmpty()) {
            result = false;
        }

        if (result) {
            byte[] buffer = new byte[1024];
            int index = 0;
            buffer[index++] = 0x02;
            buffer[index++] = (byte)'X';
            buffer[index++] = (byte)'X';
            // Offsets 3 to 8 are skipped here and receive the six-digit total length once the end
            // of the frame is known.
            index += 6; //length field, filled in below
            try {
                System.arraycopy("TRM".getBytes("EUC-KR"), 0, buffer, index, 3);
                index += 3;
                System.arraycopy("147".getBytes("EUC-KR"), 0, buffer, index, 3);
                index += 3;
                System.arraycopy(id.getBytes("EUC-KR"), 0, buffer, index, 10);
                index += 10;
                System.arraycopy("0000".getBytes("EUC-KR"), 0, buffer, index, 4);
                index += 4;

                // Byte 0x1C separates the fixed-width header fields from the variable-length
                // password.
                buffer[index++] = 0x1C;
                byte[] b = pw.getBytes("EUC-KR");
                System.arraycopy(b, 0, buffer, index, b.length);
                index += b.length;

                buffer[index++] = 0x03;
                // The length counts every byte from offset 0 through the 0x03 byte; a 4-byte
                // password gives 3 + 6 + 3 + 3 + 10 + 4 + 1 + 4 + 1 = 35, written as "000035".
                String length = String.format("%06d", index);
                System.arraycopy(length.getBytes("EUC-KR"), 0, buffer, 3, 6);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The check byte from Utils.getLRC goes right after the 0x03 byte, outside the counted
            // length, and a 0x00 byte follows it; in the example they land at offsets 35 and 36.
            buffer[index++] = Utils.getLRC(buffer, 1, index);
            buffer[index] = 0x00;

            // The request runs in the background through SocketTask with a progress message, and
            // the reply is handled in onResponse.
            socketTask = new SocketTask(this,"CATPOSPlus", "로그인 중...", this, this, buffer, ip, port);
            socketTask.setProgressBar(0);
            socketTask.execute();
        } else {
            SoundUtils.getInstance(LoginActivity.this).playFailSound();
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle("로그인 실패")
                    .setMessage("아이디 또는 패스워드 확인해주세요.")
                    .setCancelable(false)
                    .setPositiveButton("확인",null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first, then a request still running is cancelled; passing true
        // lets the cancel interrupt it.
        if (socketTask != null && socketTask.getStatus() == AsyncTask.Status.RUNNING) {
            socketTask.cancel(true);
        }

    }
    /**
     * Starts GatewayService only when the running-services list has no entry with its class name,
     * so repeated logins do not start it twice.
     */
    protected void startGatewayService() {
        boolean serviceStarted = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GatewayService.class.getName().equals(service.service.getClassName())) {
                serviceStarted = true;
                break;
            }
        }
        if (!serviceStarted) {
            Intent intent = new Intent(getApplicationContext(), GatewayService.class);
            startService(intent);
        }
    }

}
