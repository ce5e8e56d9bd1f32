/*
 * Posts one encoded form request over HTTP on a background thread and hands the parsed JSON reply
 * to a listener on the UI thread. The caller builds it with the full constructor, may call setTag
 * and one of the progress setters, then calls execute(). onPreExecute shows the dialog,
 * doInBackground builds the body and talks to the server, and onPostExecute dismisses the dialog
 * and calls back. The base URL decides key casing: API.CATPOS_URL_0 gives lower-case keys and
 * "request", and any other URL gives upper-case keys and "REQUEST". A failed request yields a null
 * result, which ends in the error listener.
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

public class RequestTaskMelvaTec extends AsyncTask<Void, Void, JSONObject> {
    private ProgressDialogCustom progressDialog;
    private Context context;
    private ResultListener.Listener<JSONObject> mListener;
    private ResultListener.ErrorListener mErrorListener;
    private HashMap<String, String> params;
    private String tag;
    /**
     * Time the dialog stays up after the reply arrives before it is dismissed. It is 0 unless a
     * progress setter supplies a value.
     */
    private int delayMillisecond = 0;
    private String request;
    private String url_str;
    private String folder;
    private String page;
    private String requestStr;
    private boolean isLowerCase = false;

    public RequestTaskMelvaTec(Context context) {
        this.context = context;
    }

    public RequestTaskMelvaTec(Context context, String url_str, String folder, String page, String request, HashMap<String, String> params, ResultListener.Listener<JSONObject> listener, ResultListener.ErrorListener ErrorListener) {
        this.context = context;
        this.url_str = url_str;
        this.params = params;
        this.mListener = listener;
        this.mErrorListener = ErrorListener;
        this.request = request;
        this.folder = folder;
        this.page = page;

        // Compares the base URL exactly, so a URL that differs from API.CATPOS_URL_0 in any
        // character gets the upper-case "REQUEST" name.
        if (url_str.equals(API.CATPOS_URL_0)) {
            requestStr = "request";
        } else {
            requestStr = "REQUEST";
        }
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
        // Must be called before execute(), because onPreExecute only shows a dialog that already
        // exists. This text dialog keeps its default window background and dimming.
        progressDialog = new ProgressDialogCustom(context, msg, false);
        this.delayMillisecond = time;
    }

    public void setProgressBar(int time) {
        progressDialog = new ProgressDialogCustom(context, "", true);
        // The window is transparent and the dim flag is cleared, so only the dialog's content
        // shows and the screen behind is not darkened.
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
        if (progressDialog != null) {
            // The dialog cannot be cancelled, so back presses do nothing; only the delayed dismiss
            // in onPostExecute closes it.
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
        try {
            // The body starts with the request name encoded with API.ENC_KEY, and each parameter
            // pair follows after an '&'.
            String param = requestStr + "=" + CresotyHexa.encode(API.ENC_KEY, request);

            String encryptedStr = requestStr + "=" + request + "(" + CresotyHexa.encode(API.ENC_KEY, request) + ")" + "\n";

            // HashMap order is unspecified, so the pairs may appear in a different order from
            // insertion. For example, with a non-CATPOS URL and params {"id":"7"}, the body is
            // REQUEST=enc(request)&ID=enc(7).
            for (String key : this.params.keySet()) {
                String value = this.params.get(key);

                String str_key = "";

                if (url_str.equals(API.CATPOS_URL_0)) {
                    str_key = key.toLowerCase();
                } else {
                    str_key = key.toUpperCase();
                }

                // json 값은 암호화하지 않고 그대로 보낸다
                String enc_str;
                // The key is compared in either case, as upper-casing makes "json" "JSON".
                if (str_key.equalsIgnoreCase("json")) {
                    enc_str = value;
                } else {
                    enc_str = CresotyHexa.encode(API.ENC_KEY, value);
                }

                encryptedStr = encryptedStr + str_key + "=" + value + "(" + enc_str + ")" + "\n";

                // Entries with a null value are left out of the body entirely.
                if (value != null) {
                    param = param + "&" + str_key + "=" + enc_str;
                }
            }
            // Appends folder and page to the field itself, so from here on url_str holds the full
            // endpoint rather than the base URL.
            url_str += folder;
            url_str += page;

            Log.i("ss", param);
            HttpURLConnection con = null;
            con = (HttpURLConnection) new URL(url_str).openConnection();
            // Sets 10-second limits for connecting and for each read. Exceeding either throws
            // SocketTimeoutException, which is caught below and leaves the result null.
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

            String response = "";
            InputStream is = null;

            is = con.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            int equalTimes = 0;

            // Reads 1 KB chunks until end of stream and pauses 20 ms after each one. It breaks
            // after the 501st chunk, so at most 501 × 1024 = 513,024 bytes are kept.
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, bytesRead);
                equalTimes++;

                if (equalTimes > 500 || equalTimes < 0) break;

                Thread.sleep(20);
            }

            response = new String(baos.toByteArray(), "UTF-8");
            // Throws JSONException if the body is not a JSON object; the final catch turns that
            // into a null result.
            JSONObject responseObject = new JSONObject(response);

            if (url_str.equals(API.CATPOS_URL_0)) {
                responseObject.optString("CODE").equals("0000");
            } else {
                responseObject.optString("rescode").equals("0000");
            }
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

        // The Handler is created here on the UI thread, so the delayed dismiss also runs there
        // after delayMillisecond.
        if (progressDialog != null) {
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            }, delayMillisecond);
        }

        try {
            // With a null result, toString throws NullPointerException, so failures reach
            // mErrorListener with the exception text and an empty tag. An exception thrown inside
            // mListener goes to mErrorListener too.
            Log.e("11111", jsonObject.toString());
            mListener.onResponse(jsonObject, tag, params);
        } catch (Exception e) {
            e.printStackTrace();
            mErrorListener.onErrorResponse(e.toString(), "");
        }
        System.out.println("TASK END!");
    }
}
