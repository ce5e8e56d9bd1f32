/*
 * Performs the tab form POST on a plain Thread instead of an AsyncTask and returns the parsed JSON
 * through a Handler message. Callers construct it on a thread with a Looper, may set the tag and a
 * progress dialog, and then call start(). start() shows the dialog and runs run() on a new thread.
 * run() stores the reply in result and then sends message 0. ResultHandler dismisses the dialog
 * and passes result, possibly null, to the listener. Type 4 adds the API.TAB_ADVERTIS_DATA
 * template, filled from bizno alone.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class RequestThreadTab implements Runnable {
    private ProgressDialogCustom progressDialog;
    private Context context;
    /**
     * Every constructor creates this Handler on the constructing thread, and that thread's Looper
     * runs handleMessage. Constructing on a thread without a Looper throws.
     */
    private ResultHandler resultHandler;
    private ResultListener.Listener<JSONObject> mListener;
    private ResultListener.ErrorListener mErrorListener;
    private HashMap<String, String> params;
    private String tag;
    private int delayMillisecond = 0;
    private int type;
    private String phonenumber;
    private String bizno;
    private String strQR_Data;
    private String url_str;
    private String request;
    private String requestStr;
    /**
     * Written by the worker thread before the message is sent and read by ResultHandler
     * afterwards. It stays null on any caught failure.
     */
    private JSONObject result;

    public RequestThreadTab(Context context) {
        this.context = context;
        resultHandler = new ResultHandler();
    }

    /**
     * phonenumber always receives strQR_Data. strQR_Data is kept only for type 2, and bizno serves
     * types 1, 3 and 4.
     */
    public RequestThreadTab(Context context, String url, String request, String strQR_Data, String bizno, int type, ResultListener.Listener<JSONObject> listener, ResultListener.ErrorListener ErrorListener) {
        this.context = context;
        this.url_str = url;
        this.mListener = listener;
        this.mErrorListener = ErrorListener;
        this.phonenumber = strQR_Data;
        this.bizno = bizno;
        this.type = type;
        if (type == 2) {
            this.strQR_Data = strQR_Data;
        }
        this.request = request;
        resultHandler = new ResultHandler();
    }

    /**
     * Type 0 only, so the request is the phone template filled from strQR_Data.
     */
    public RequestThreadTab(Context context, String url, String request, String strQR_Data, ResultListener.Listener<JSONObject> listener, ResultListener.ErrorListener ErrorListener) {
        this.context = context;
        this.url_str = url;
        this.mListener = listener;
        this.mErrorListener = ErrorListener;
        this.phonenumber = strQR_Data;
        this.type = 0;
        this.request = request;
        resultHandler = new ResultHandler();
    }

    /**
     * OnResponse 리턴시 Tag로 구분하기 위함
     *
     * @param tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * ProgressBar 설정
     *
     * @param msg
     * @param time
     */
    public void setTextProgressBar(String msg, int time) {
        // Call this before start(). The text dialog keeps the default window background and
        // dimming.
        progressDialog = new ProgressDialogCustom(context, msg, false);
        this.delayMillisecond = time;
    }

    public void setProgressBar(int time) {
        progressDialog = new ProgressDialogCustom(context, "", true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.delayMillisecond = time;
    }

    /**
     * 배경에서 일어난다
     */
    @Override
    public void run() {

        HttpURLConnection con = null;
        InputStream is = null;
        try {
            String response;
            String param = "";

            // Types 0 to 4 each pick a template; any other type posts an empty body. For example,
            // type 4 with bizno b formats TAB_ADVERTIS_DATA with b as its only argument.
            if (type == 0) {
                param = String.format(API.TAB_MEMBERSHIP_PHONE, phonenumber);
            } else if (type == 1) {
                param = String.format(API.TAB_MEMBERSHIP_JOINING, phonenumber, bizno);
            } else if (type == 2) {
                param = String.format(API.TAB_MEMBERSHIP_MEDICINE_BAG_SEND, strQR_Data);
            } else if (type == 3) {
                param = String.format(API.TAB_MEMBERSHIP_NOT_TAKINGMEDICINE_SEND, phonenumber, bizno);
            } else if (type == 4) {
                param = String.format(API.TAB_ADVERTIS_DATA, bizno);
            }

            // Connect and read timeouts are 10 seconds each. A timeout throws into the catches
            // below and leaves result null.
            con = (HttpURLConnection) new URL(url_str).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoInput(true);
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(param.getBytes("UTF-8"));
            os.flush();
            os.close();

            is = con.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            int equalTimes = 0;

            // Reads until end of stream with a 20 ms pause after each 1 KB chunk, and stops after
            // 501 chunks.
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, bytesRead);
                equalTimes++;

                if (equalTimes > 500 || equalTimes < 0) break;

                Thread.sleep(20);
            }

            response = new String(baos.toByteArray(), "UTF-8");
            // This is a validation parse: invalid JSON throws here, so result is never assigned.
            new JSONObject(response);

            is.close();

            result = new JSONObject(response);
        } catch (ConnectException ex) {
            Log.i("ss", "1212");
        } catch (SocketTimeoutException ex) {
            Log.i("ss", "1313");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("ss", "1414");
            e.printStackTrace();
        }

        // Sent after success and after any caught exception, so the listener is called and the
        // dialog dismissal is scheduled in both cases.
        resultHandler.sendEmptyMessage(0);
    }

    /**
     * Shows the dialog on the calling thread before the worker starts, so call this from the UI
     * thread. The request itself runs on the new Thread.
     */
    public void start() {
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Runs on the Looper of the thread that built the task, and reads result only after run() has
     * finished assigning it.
     */
    class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressDialog != null) {
                Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, delayMillisecond);
            }

            try {
                // Unlike the AsyncTask classes, a null result is passed to mListener as is. Only
                // an exception thrown by the listener reaches mErrorListener.
                mListener.onResponse(result, tag, params);
            } catch (Exception e) {
                e.printStackTrace();
                mErrorListener.onErrorResponse(e.toString(), "");
            }
        }
    }
}
