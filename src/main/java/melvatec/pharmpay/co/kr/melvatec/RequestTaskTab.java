/*
 * Sends one of four fixed form requests to a given URL on a background thread and passes the
 * parsed JSON reply to a listener on the UI thread. The integer type picks the API body template
 * and decides which stored strings fill it. setTag and the progress setters must be called before
 * execute(). onPreExecute shows the dialog, doInBackground posts the body and reads the reply, and
 * onPostExecute dismisses the dialog and calls back. A null result is routed to the error
 * listener.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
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

public class RequestTaskTab extends AsyncTask<Void, Void, JSONObject> {
    private ProgressDialogCustom progressDialog;
    private Context context;
    private ResultListener.Listener<JSONObject> mListener;
    private ResultListener.ErrorListener mErrorListener;
    private HashMap<String, String> params;
    private String tag;
    private int delayMillisecond = 0;
    /**
     * Values 0 to 3 choose among the four API templates in doInBackground. Any other value sends
     * an empty body.
     */
    private int type;
    private String url_str;
    private String phonenumber;
    private String request;
    private String bizno;
    private String strQR_Data;
    private String requestStr;

    public RequestTaskTab(Context context) {
        this.context = context;
    }

    /**
     * The strQR_Data argument is always stored as phonenumber. It is also kept as strQR_Data only
     * for type 2, the one template that reads that field. bizno fills types 1 and 3.
     */
    public RequestTaskTab(Context context, String url_str, String request, String strQR_Data, String bizno, int type, ResultListener.Listener<JSONObject> listener, ResultListener.ErrorListener ErrorListener) {
        this.context = context;
        this.url_str = url_str;
        this.mListener = listener;
        this.mErrorListener = ErrorListener;
        this.phonenumber = strQR_Data;
        this.bizno = bizno;
        this.type = type;
        if (type == 2) {
            this.strQR_Data = strQR_Data;
        }
        this.request = request;
    }

    /**
     * Fixed to type 0, so only TAB_MEMBERSHIP_PHONE is sent, filled from strQR_Data. bizno stays
     * null.
     */
    public RequestTaskTab(Context context, String url_str, String request, String strQR_Data, ResultListener.Listener<JSONObject> listener, ResultListener.ErrorListener ErrorListener) {
        this.context = context;
        this.url_str = url_str;
        this.mListener = listener;
        this.mErrorListener = ErrorListener;
        this.phonenumber = strQR_Data;
        this.type = 0;
        this.request = request;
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
        progressDialog = new ProgressDialogCustom(context, msg, false);
        // Unlike the MelvaTec task, this text dialog also gets a transparent window background,
        // but the dimming behind it is kept.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.delayMillisecond = time;
    }

    public void setProgressBar(int time) {
        progressDialog = new ProgressDialogCustom(context, "", true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.delayMillisecond = time;

    }


    /**
     * Progress
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog exists only if a progress setter ran before execute(). It is made
        // non-cancelable so that only onPostExecute closes it.
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
        System.out.println("TASK START!");
    }

    /**
     * 배경에서 일어난다
     *
     * @param params
     * @return
     */
    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject jsonObject = null;

        HttpURLConnection con = null;
        InputStream is = null;
        try {
            String response;
            String param="";
            // For example, type 1 with phone p and bizno b formats TAB_MEMBERSHIP_JOINING with p
            // and then b. Type 2 uses only strQR_Data.
            if (type == 0) {
                param = String.format(API.TAB_MEMBERSHIP_PHONE, phonenumber);
            }else  if (type == 1) {
                param = String.format(API.TAB_MEMBERSHIP_JOINING, phonenumber,bizno);
            } else if(type==2){
                param = String.format(API.TAB_MEMBERSHIP_MEDICINE_BAG_SEND,strQR_Data);
            }else if(type==3){
                param = String.format(API.TAB_MEMBERSHIP_NOT_TAKINGMEDICINE_SEND,phonenumber,bizno);
            }

            // Uses 10-second connect and read timeouts. The body is written as UTF-8 bytes and the
            // stream is closed before the reply is read.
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

            // Reads 1 KB chunks with a 20 ms pause after each. The loop ends at end of stream or
            // after 501 chunks, which is 513,024 bytes.
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, bytesRead);
                equalTimes++;

                if (equalTimes > 500 || equalTimes < 0) break;

                Thread.sleep(20);
            }

            response = new String(baos.toByteArray(), "UTF-8");
            // This parse acts as validation: invalid JSON throws here, skips the assignment below,
            // and leaves the result null.
            new JSONObject(response);

            is.close();

            jsonObject = new JSONObject(response);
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

        return jsonObject;
    }

    /**
     * UI 메인쓰래드에서 일어난다(UI 변경 작업시)
     *
     * @param jsonObject
     */
    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        // The dismiss is posted with the configured delay on a Handler bound to the UI thread.
        if (progressDialog != null) {
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            }, delayMillisecond);
        }

        try {
            // A null result makes toString throw, so network and parse failures end in
            // mErrorListener with the exception text and an empty tag.
            Log.e("11111", jsonObject.toString());
            mListener.onResponse(jsonObject, tag, params);
        } catch (Exception e) {
            e.printStackTrace();
            mErrorListener.onErrorResponse(e.toString(), "");
        }
        System.out.println("TASK END!");
    }
}
