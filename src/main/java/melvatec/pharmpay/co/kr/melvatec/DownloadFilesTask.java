/*
 * Downloads a list of advertising movies and then their images into the public Downloads
 * directory, showing progress in a ProgressDialog and a timed message dialog at the end.
 * onPreExecute takes a partial wake lock and shows the progress dialog. doInBackground then makes
 * two passes over the first nIndex list entries, movies first and images second, and sends a
 * percent and a text line through publishProgress to onProgressUpdate. doInBackground returns an
 * empty string on failure or cancel and a summary on success, and onPostExecute uses that to pick
 * the message and notify the host activity. The message dialog is built in the constructor and
 * closed by a handler three seconds after it is shown.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * The task takes a list of AdvertisingData as its input, publishes progress as string pairs
 * (integer percent, message text) and returns a string result.
 */
public class DownloadFilesTask extends AsyncTask<ArrayList<AdvertisingData>, String, String> {

    private Context context;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Number of list entries handled in each pass; the loops index the list directly, so a value
     * larger than the list size makes get throw, and the task ends as a failure.
     */
    int nIndex = 0;
    private ProgressDialog progressBar;
    /**
     * Both this field and path are overwritten for every file in doInBackground, so the values
     * passed to the constructor do not choose where files are written.
     */
    private File outputFile;
    private File path;

    BaseDialog dlgMessageDlg;
    TextView dlgmessage_show_txt;
    TextView dlgmessage_show_txt_message;
    ImageView dlgmessage_show_img;
    /**
     * Created in the constructor with no Looper argument, so it runs on the thread that built the
     * task.
     */
    Call_MessagePopup_Handler m_messagehandler;
    static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Builds the message dialog and its handler right away, so the task must be constructed on a
     * thread with a Looper; onPostExecute also casts the context to MainActivityScreen.
     */
    public DownloadFilesTask(Context context, ProgressDialog progressBar, File outputFile, File path, int nIndex) {
        this.context = context;
        this.progressBar = progressBar;
        this.outputFile = outputFile;
        this.path = path;
        this.nIndex = nIndex;
        MeesageDlg_setup(this.context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is released in the
        // finally block of doInBackground, which runs on every exit, including cancel and
        // exceptions.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        progressBar.show();
    }

    @Override
    protected String doInBackground(ArrayList<AdvertisingData>... arrAdvertisingData) {
        InputStream input = null;
        OutputStream output = null;


        // Only the first list argument passed to execute is used.
        ArrayList<AdvertisingData> AdvertisingData = arrAdvertisingData[0];
        int nMovieFile = 0;
        int nImageFile = 0;
        long fileLength;
        String strAllName = "";
        URL url;
        URLConnection conexion;

        int i=0;
        try {
            for(i=0; i<nIndex; i++)
            {
                // Counted before the transfer. A transfer stopped by an exception ends the task
                // with no summary, so the summary counts only finished files.
                nMovieFile++;
                url = new URL(AdvertisingData.get(i).movie_url);
                conexion = url.openConnection();
                conexion.connect();
                // getContentLength returns -1 when the server sends no length; the progress
                // updates below are then skipped, but the file is still written.
                fileLength = conexion.getContentLength();
                // openStream opens its own connection, so the length comes from the connection
                // above while the body is read from this one.
                input = new BufferedInputStream(url.openStream(), 8192);

                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // resolveInside throws if the name would land outside Downloads, and the catch
                // block turns that into a failed download.
                outputFile = resolveInside(path, AdvertisingData.get(i).movie_name);
                // Any earlier copy is deleted so the new download fully replaces it.
                if(outputFile.exists()){
                    outputFile.delete();
                }
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    // Checked once per 1024-byte chunk; returning an empty string skips all
                    // remaining files, and the finally block still closes the output and releases
                    // the wake lock.
                    if (isCancelled()) {
                        input.close();
                        return "";
                    }
                    total += count;

                    //쓰알때업뎃
                    if (fileLength > 0) {
                        // The float percent feeds only the text; the bar gets the integer percent
                        // computed at publishProgress.
                        float parcent = (float) total / (float) fileLength * 100 ;
                        String strTotalMBKB = "";
                        String strdownloadMBKB = "";
                        String strdownloadProgress = "";
                        if(fileLength > 1000 && fileLength <= 1000000)
                        {
                            strTotalMBKB = String.format("%d.%03dKB", fileLength/1000, (fileLength%1000));
                        }
                        else if(fileLength > 1000000 && fileLength <= 1000000000)
                        {
                            // Example: fileLength 2345678 gives 2345678/1000000 = 2 and
                            // (2345678/1000)%1000 = 345, so "2.345MB"; sizes up to 1000 bytes or
                            // above 1000000000 fall to the plain byte count.
                            strTotalMBKB = String.format("%d.%03dMB", fileLength/1000000, (fileLength/1000)%1000);
                        }
                        else
                        {
                            strTotalMBKB = String.format("%d", (fileLength));
                        }

                        if(total > 1000 && total<= 1000000)
                        {
                            // Example: total 512300 gives "512.300", followed by KB in the
                            // message.
                            strdownloadMBKB = String.format("%d.%03d", total/1000, (total%1000));
                            strdownloadProgress = "광고 다운로드(" + (i+1) + "/" + nIndex +")" + strdownloadMBKB + "KB / " + strTotalMBKB + " (" + (int) parcent + "%)";
                        }
                        else if( total > 1000000L && total <= 1000000000L)
                        {
                            strdownloadMBKB = String.format("%d.%03d", total/1000000, (total/1000)%1000);
                            strdownloadProgress = "광고 다운로드(" + (i+1) + "/" + nIndex +")" + strdownloadMBKB + "MB / " + strTotalMBKB + " (" + (int) parcent + "%)";
                        }
                        else
                        {
                            strdownloadProgress = "광고 다운로드(" + (i+1) + "/" + nIndex +")" + total + " / " + fileLength + " (" + (int) parcent + "%)";
                        }
                        // Integer percent: with total 512300 and fileLength 2345678,
                        // 51230000/2345678 = 21.
                        publishProgress("" + (int) (total * 100 / fileLength), strdownloadProgress);
                    }

                    output.write(data, 0, count);
                }

                // 완료시
                output.flush();
                output.close();
                input.close();
                // Short pause between files before the next connection.
                Thread.sleep(10);
            }

            // header shown above the image download progress
            strAllName = String.format("광고 다운로드 완료 (" + nMovieFile + "/" + AdvertisingData.size() + ")")
                    + "\n-----------------------------------------------\n";

            for(i=0; i<nIndex; i++)
            {
                // 이미지 다운로드
                nImageFile++;
                url = new URL(AdvertisingData.get(i).image_url);
                conexion = url.openConnection();
                conexion.connect();
                fileLength = conexion.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                outputFile = resolveInside(path, AdvertisingData.get(i).image_name);

                if(outputFile.exists()){
                    outputFile.delete();
                }
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return "";
                    }
                    total += count;
                    if (fileLength > 0) { // only if total length is known
                        float parcent = (float) total / (float) fileLength * 100 ;
                        String strTotalMBKB = "";
                        String strdownloadMBKB = "";
                        String strdownloadProgress = "";
                        if(fileLength > 1000 && fileLength <= 1000000)
                        {
                            strTotalMBKB = String.format("%d.%03dKB", fileLength/1000, (fileLength%1000));
                        }
                        else if(fileLength > 1000000 && fileLength <= 1000000000)
                        {
                            strTotalMBKB = String.format("%d.%03dMB", fileLength/1000000, (fileLength/1000)%1000);
                        }
                        else
                        {
                            strTotalMBKB = String.format("%d", (fileLength));
                        }

                        if(total > 1000 && total<= 1000000)
                        {
                            strdownloadMBKB = String.format("%d.%03d", total/1000, (total%1000));
                            // The movie summary header is prepended so that every image progress
                            // message still shows how many movies finished.
                            strdownloadProgress = strAllName + "이미지 다운로드(" + (i+1) + "/" + nIndex +")" + strdownloadMBKB + "KB / " + strTotalMBKB + " (" + (int) parcent + "%)";
                        }
                        else if( total > 1000000L && total <= 1000000000L)
                        {
                            strdownloadMBKB = String.format("%d.%03d", total/1000000, (total/1000)%1000);
                            strdownloadProgress = strAllName + "이미지 다운로드(" + (i+1) + "/" + nIndex +")" + strdownloadMBKB + "MB / " + strTotalMBKB + " (" + (int) parcent + "%)";
                        }
                        else
                        {
                            strdownloadProgress = strAllName + "이미지 다운로드(" + (i+1) + "/" + nIndex +")" + total + " / " + fileLength + " (" + (int) parcent + "%)";
                        }
                        publishProgress("" + (int) (total * 100 / fileLength), strdownloadProgress);

                    }

                    output.write(data, 0, count);
                }

                // 완료시
                output.flush();
                output.close();
                input.close();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception ends both loops, and the empty result makes onPostExecute report the
            // failure.
            Log.e("Error: ", e.getMessage());
            return "";
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            mWakeLock.release();
        }

        // Counts are shown against the list size, not nIndex; with three entries all downloaded
        // this reads (3 / 3) for both movies and images.
        return "광고 : (" + nMovieFile + " / " + AdvertisingData.size() + ")" + " 성공" + "\n\n" + "이미지 : (" + nImageFile + " / " + AdvertisingData.size() + ")" + " 성공";
    }

    /**
     * Resolves name under base and rejects any result that does not sit inside base once both
     * paths are canonicalized.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Adding the separator stops a sibling such as a directory whose name starts with the base
        // name from passing; a name like ../x canonicalizes outside base and throws.
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        // progress[0] is the integer percent string built in doInBackground, so parseInt does not
        // see a decimal.
        progressBar.setProgress(Integer.parseInt(progress[0]));
        progressBar.setMessage(progress[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressBar.dismiss();
        // An empty result means failure, because every error return in doInBackground gives an
        // empty string.
        if(result.length() > 0){
            MessageManager(0, "다운로드 완료되었습니다.",result);
            // The first success sets the flag and calls Advertis_SetUp; every later success calls
            // Advertis_Restart instead.
            if(((MainActivityScreen)context).bAD_Cheaking == false) {
                ((MainActivityScreen)context).bAD_Cheaking = true;
                ((MainActivityScreen)context).Advertis_SetUp();
            }
            else {
                ((MainActivityScreen)context).Advertis_Restart();
            }

        }
        else{
            MessageManager(0, "다운로드 실패", "담당자에게 문의하세요!");
        }
    }


    public void MeesageDlg_setup(Context mContext) {
        dlgMessageDlg = new BaseDialog(mContext);
        dlgMessageDlg.setContentView(R.layout.dlgmessage_show);
        dlgmessage_show_txt = (TextView) dlgMessageDlg.findViewById(R.id.dlgmessage_show_txt);
        dlgmessage_show_txt_message = (TextView) dlgMessageDlg.findViewById(R.id.dlgmessage_show_txt_message);
        dlgmessage_show_img = (ImageView)dlgMessageDlg.findViewById(R.id.dlgmessage_show_img);
        m_messagehandler = new Call_MessagePopup_Handler();
    }
    /**
     * Type 0 colors the title with one color resource and any other type uses the second; the
     * dialog is shown and then scheduled to close.
     */
    public void MessageManager(int type, String strTitle, String strMessage)
    {
        dlgmessage_show_txt.setText(strTitle);
        dlgmessage_show_txt_message.setText(strMessage);
        if(type == 0)
        {
            dlgmessage_show_txt.setBackgroundColor(context.getResources().getColor(R.color.color_1e3d87));
        }
        else
        {
            dlgmessage_show_txt.setBackgroundColor(context.getResources().getColor(R.color.color_be2e4b));
        }
        dlgMessageDlg.show();
        // The handler message schedules the dismissal, so each shown message closes itself.
        m_messagehandler.sendEmptyMessage(0);
    }
    class Call_MessagePopup_Handler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(dlgMessageDlg != null)
            {
                // This Handler uses the looper of the thread running handleMessage, and it
                // dismisses the dialog after 3000 ms whether or not it was already closed.
                Handler optionHander = new Handler();
                optionHander.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dlgMessageDlg.dismiss();
                    }
                },3000);
            }
        }
    }

}
