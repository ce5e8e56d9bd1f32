/*
 * Sends a byte array over a TCP socket on a background thread and delivers the reply, converted by
 * Utils.byte2String, to a listener on the UI thread. The socket connects to the host held in
 * dstAddress on dstPort. Progress setters must run before execute(). response is left null when
 * the exchange fails, and the listener is still called with that null.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketTask extends AsyncTask {
    ProgressDialogCustom progressDialog;
    Context context;
    private ResultListener.Listener<String> mListener;
    private ResultListener.ErrorListener mErrorListener;
    int delayMillisecond;
    byte[] sendData;
    String dstAddress;
    int dstPort;

    /**
     * Public, so callers can also read the reply after the task completes. It is null until a
     * reply has been read.
     */
    public String response;

    public SocketTask(Context context, String dstAddress, String url_str, ResultListener.Listener<String> listener, ResultListener.ErrorListener ErrorListener, byte[] sendData, String dstName, int dstPort) {
        this.context = context;
        this.mListener = listener;
        this.mErrorListener = ErrorListener;
        this.sendData = sendData;
        // The field holds the dstName argument, and that is the host the socket connects to.
        this.dstAddress = dstName;
        this.dstPort = dstPort;
    }

    public void setTextProgressBar(String msg, int time) {
        progressDialog = new ProgressDialogCustom(context, msg, false);
        this.delayMillisecond = time;
    }

    public void setProgressBar(int time) {
        progressDialog = new ProgressDialogCustom(context, "", true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.delayMillisecond = time;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // try-with-resources closes the socket on every path, including exceptions. No timeout is
        // set, so reads block until data arrives, the stream ends, or an error occurs.
        try (Socket dstSocket = new Socket(dstAddress, dstPort)) {
            InputStream is = dstSocket.getInputStream();
            OutputStream out = dstSocket.getOutputStream();
            out.write(sendData);

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int bytesRead = -1;
            int equalTimes = 0;
            // Collects the reply until the peer closes the stream or 501 chunks (513,024 bytes)
            // have arrived, pausing 20 ms after each chunk.
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, bytesRead);
                equalTimes++;
                if (equalTimes > 500 || equalTimes < 0) break;
                Thread.sleep(20);
            }
            response=Utils.byte2String(baos.toByteArray());
            dstSocket.close();

        } catch (ConnectException e) {
            Log.i("ss", "ConnectException!!!!!!!");
        } catch (SocketTimeoutException e) {
            Log.i("ss", "SocketTimeoutException!!!!!!!");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        if (progressDialog != null) {
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            }, delayMillisecond);
        }
        try {
            mListener.onResponse(response, "", null);
        } catch (Exception e) {
            e.printStackTrace();
            mErrorListener.onErrorResponse(e.toString(), "");
        }
    }
}
