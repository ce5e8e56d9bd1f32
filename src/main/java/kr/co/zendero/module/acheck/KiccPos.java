/*
 * Talks to a local reader service over a Unix domain socket bound to a filesystem path, sending
 * framed commands and splitting the replies into frames that are handed to a callback on a Looper
 * thread. OpenCom connects the socket, starts a receive loop (recvHandler and MyRecvAsyncTask
 * reschedule each other), resends a frame whose earlier write failed, and sends an initial 'A'
 * command. The public K* methods build command bytes and pass them to MySendAsyncTask, which adds
 * the header. Each frame is a four-digit ASCII decimal length, a four-byte source id, a four-byte
 * command field and the payload; the length counts the eight header bytes plus the payload.
 * recvData hex-encodes each payload and posts it to UIHandler with a code chosen from its first
 * two bytes, so setOnRcvDataCb must run before replies can be delivered.
 */
package kr.co.zendero.module.acheck;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class KiccPos {
    final String TAG = "KiccPos";
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread constructing KiccPos;
     * the send tasks post SendError back through it from their background threads.
     */
    private Handler mHandler = new Handler();


    /**
     * Set by OpenCom and written into bytes 4 to 7 of every frame. Exactly four bytes are copied,
     * so an id shorter than four bytes makes System.arraycopy throw in the send task before any
     * write happens.
     */
    private String mSourceId;
    private KiccPos mKiccPos = null;
    private int i = 0;

    /**
     * Copy of the last frame built by MySendAsyncTask. A successful write sets it back to null, so
     * it stays non-null only while a write is in progress or after one failed; OpenCom then
     * resends it.
     */
    private byte[] lastsenddata;

    /**
     * setClearString
     *	- 메모리 Dump 방지
     */
    private static void setClearString(byte[] s) {
        // Overwrites a buffer in place so received bytes do not stay in memory. Callers' arrays
        // end up all zero after this returns; a null array is ignored.
        if (s == null) {
            return;
        }

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());

        // Two random bytes per output byte. The int built from a pair is cut back to a byte by the
        // cast, so only the second byte survives; for the pair 0x12, 0x34 the sum 0x1234 is stored
        // as 0x34.
        byte[] tmp = new byte[s.length * 2];
        random.nextBytes(tmp);

        for (int i = 0; i < s.length; i++)
            s[i] = (byte) (( (tmp[i * 2] & 0xFF) << 8) + (tmp[i * 2 + 1] & 0xFF));

        Arrays.fill(s, (byte) 0xFF);
        Arrays.fill(s, (byte) 0x00);
    }


    private LocalSocket mLocalSocket = null;
    private LocalSocketAddress mLocalSocketAddress = null;
    /**
     * Makes a new, unconnected KiccPos on every call and remembers it in this object's own field.
     * The result shares no socket, handler or callback with the object it was called on.
     */
    public KiccPos getInstance()
    {
        mKiccPos = null;
        mKiccPos = new KiccPos();
        return mKiccPos;
    }
    /**
     * 로컬 소켓 개방
     * @return 항상 true
     */
    private boolean openLocalSocket()
    {
        if(mLocalSocket == null)
        {
            mLocalSocketAddress = new LocalSocketAddress(SOCKET_ADDRESS,
                    LocalSocketAddress.Namespace.FILESYSTEM);
            mLocalSocket = new LocalSocket();
            return true;
        } else {
            mLocalSocketAddress = new LocalSocketAddress(SOCKET_ADDRESS,
                    LocalSocketAddress.Namespace.FILESYSTEM);
            // The socket left by a failed connect is closed before it is replaced.
            try {
                mLocalSocket.close();
            } catch (IOException e) {}
            mLocalSocket = null;
            mLocalSocket = new LocalSocket();
            return true;
        }
    }

    /**
     * 소켓연결
     * @param localSocketAddress
     * @return
     */
    private boolean connectLocalSocket(LocalSocketAddress localSocketAddress)
    {
        // A connect failure is printed and reported as false, which makes setup and OpenCom return
        // false. The unconnected socket stays in the field until the next openLocalSocket replaces
        // it.
        if(!mLocalSocket.isConnected()) {
            try {
                mLocalSocket.connect(localSocketAddress);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 초기 연결 정의
     * @return
     */
    private boolean setup()
    {
        if (openLocalSocket())
        {
            if (connectLocalSocket(mLocalSocketAddress))
            {
                // The receive loop starts only when no recvHandler exists, that is on the first
                // successful setup or after CloseCom cleared it; otherwise the loop already
                // running keeps polling the new socket.
                if(rhandler == null) {
                    rhandler = new recvHandler();
                    if(myRecvAsyncTask == null) {
                        // Message 0 makes recvHandler start the first MyRecvAsyncTask. The handler
                        // binds to the calling thread's Looper, so setup must run on a thread that
                        // has one.
                        rhandler.sendEmptyMessage(0);
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only while a socket object exists and reports itself connected; every send method
     * checks this before queuing work.
     */
    public boolean isOpen() {
        if(mLocalSocket == null) {
            return false;
        } else {
            if (mLocalSocket.isConnected()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean OpenCom()
    {
        // Uses the four-character source id "1001", which fills the four id bytes of each frame
        // exactly.
        return OpenCom("1001");
    }
    /**
     * When already connected, only the source id changes and true is returned; no resend and no
     * 'A' command happen. Otherwise it returns the result of setup, and false means the connect
     * failed.
     */
    public boolean OpenCom(String packageName)
    {
        boolean rtn = false;
        mSourceId = packageName;
        if(!isOpen())
        {
            rtn = setup();
            if(rtn)
            {
                // A leftover frame is resent as it was framed, before the 'A' command is queued.
                // Both run as separate tasks on the thread pool, so their write order is not
                // fixed.
                if(lastsenddata != null && lastsenddata.length > 0) {
                    myLastSendAsyncTask = new MyLastSendAsyncTask();
                    myLastSendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastsenddata);
                }
                KSendMessageID();
            }
        }
        else {
            if(mLocalSocket.isConnected()) {
                rtn = true;
            }
        }
        // Cleared on every call, connected or not.
        iv_sign = null;
        return rtn;
    }

    /**
     * Closes the socket and stops the receive and send tasks, then drops UI messages with codes 0
     * to 5. If close throws IOException, the socket field and tasks are left unchanged. The UI
     * handler itself is kept, so a later OpenCom delivers to the same callback.
     */
    public void CloseCom()
    {
        if(isOpen())
        {
            try {
                mLocalSocket.close();
                mLocalSocket = null;
                if(myRecvAsyncTask != null) {
                    // cancel(false) does not interrupt a pass already in recvData; that pass works
                    // on its own copy of the socket reference. Nulling the field is what stops the
                    // loop, because onPostExecute only reschedules while it is non-null.
                    myRecvAsyncTask.cancel(false);
                    myRecvAsyncTask = null;
                    rhandler.removeMessages(0);
                    rhandler = null;
                }
                if(mySendAsyncTask != null) {
                    mySendAsyncTask.cancel(false);
                    mySendAsyncTask = null;
                }
            } catch (IOException e) {}
        }
        if(uihandler != null) {
            uihandler.removeMessages(0);
            uihandler.removeMessages(1);
            uihandler.removeMessages(2);
            uihandler.removeMessages(3);
            uihandler.removeMessages(4);
            uihandler.removeMessages(5);
        }
    }

    /**
     * Resolved in the FILESYSTEM namespace, so this names a socket file on disk and not an
     * abstract-namespace name.
     */
    private String SOCKET_ADDRESS = "/data/KICC/hkjt_buffer";

@SuppressLint("HandlerLeak")
    class recvHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(myRecvAsyncTask != null) {
                myRecvAsyncTask.cancel(false);
                myRecvAsyncTask = null;
            }
            myRecvAsyncTask = new MyRecvAsyncTask();
            myRecvAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private recvHandler rhandler = null;
    /**
     * Called on the Looper thread of the current UIHandler; SendError instead arrives on the
     * thread bound to mHandler.
     */
    public interface OnRcvDataCb {
        void SendError(Exception e);
        void GetVersion(String s);
        void ReceiveBarcode(String s);
        void GetCardStatus(String s);
        void CardDetect(String check);
        void GetDevice(ArrayList<String[]> val);
    }

    private OnRcvDataCb rcvDataCb;

    /**
     * Each call throws away the old UIHandler with its pending messages of codes 0 to 5 and makes
     * a new one bound to the calling thread's Looper. recvData posts nothing while no UIHandler
     * exists, so frames read before the first call are wiped unseen.
     */
    public void setOnRcvDataCb(OnRcvDataCb onRcvDataCb) {
        rcvDataCb = onRcvDataCb;
        if(uihandler != null) {
            uihandler.removeMessages(0);
            uihandler.removeMessages(1);
            uihandler.removeMessages(2);
            uihandler.removeMessages(3);
            uihandler.removeMessages(4);
            uihandler.removeMessages(5);
            uihandler = null;
        }
        uihandler = new UIHandler();
    }

@SuppressLint("HandlerLeak")
class UIHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            if(rcvDataCb== null) return;
            switch (msg.what)
            {
                case 0:
                    String data = msg.obj.toString();
                    String[] data_split = null;
                    // A code-0 payload whose first byte is 0x53 is split at the hex text "1c". The
                    // first part, minus that leading byte, is decoded into guid, and the second
                    // part becomes the bytes to wipe. Any other payload is decoded whole.
                    if(data.length() > 2 && "53".equals(data.substring(0, 2))) {
                        data_split = data.split("1c");
                    }
                    byte[] data_all = null;
                    if(data_split != null && data_split.length > 1) {
                        String guid = new String(hexToByteArray(data_split[0].substring(2)));

                        data_all = hexToByteArray(data_split[1]);
                    } else {
                        data_all = hexToByteArray(data);
                    }
                    // Code 0 reaches no callback; the message text and decoded bytes are dropped
                    // and the bytes wiped.
                    msg.obj = null;
                    setClearString(data_all);
                    data = null;
                    break;
                case 1:
                    data = msg.obj.toString();
                    byte[] data_all1 = hexToByteArray(data);
                    break;
                case 3: //카드 확인
                    data = msg.obj.toString();
                    byte[] data_all3 = hexToByteArray(data);
                    String data_str3 = new String(data_all3);
                    // At least three characters are needed because substring(2, 3) takes the one
                    // character after the tag; tag plus "1" passes "1" to CardDetect.
                    if(data_str3.length() > 2 && rcvDataCb != null) {
                        rcvDataCb.CardDetect(data_str3.substring(2, 3));
                    }
                    break;
                case 4: //버전
                    data = msg.obj.toString();
                    byte[] data_all4 = hexToByteArray(data);
                    String data_str4 = new String(data_all4);
                    // Everything after the tag goes to GetVersion; a payload of only the tag
                    // produces no call.
                    if(data_str4.length() > 2) {
                        if(rcvDataCb != null) {
                            rcvDataCb.GetVersion(data_str4.substring(2));
                        }
                    }
                    break;
                case 5: //모델명, 시리얼번호
                    data = msg.obj.toString();
                    byte[] data_all5 = hexToByteArray(data);
                    String data_str5 = new String(data_all5);
                    ArrayList<String[]> array = new ArrayList<String[]>();
                    if(data_str5.length() > 2) {
                        // Records are separated by 0x1D and fields inside a record by 0x1C. After
                        // the tag, text "A", 0x1C, "B", 0x1D, "C" yields records [A, B] and [C].
                        String[] data_str5_sp = data_str5.substring(2).split("\u001d");
                        if(data_str5_sp != null && data_str5_sp.length > 0) {
                            for(String str : data_str5_sp) {
                                String[] fields = str.split("\u001c");
                                if(fields != null && fields.length > 0) {
                                    array.add(fields);
                                }
                            }
                            if(rcvDataCb != null) {
                                rcvDataCb.GetDevice(array);
                            }
                        }
                    } else {
                        // A payload of only the tag returns without calling GetDevice.
                        return;
                    }
                    break;
                case 6: //카드 상태
                    data = msg.obj.toString();
                    byte[] data_all6 = hexToByteArray(data);
                    String data_str6 = new String(data_all6);
                    // Same one-character rule as code 3, passed to GetCardStatus.
                    if(data_str6.length() > 2 && rcvDataCb != null) {
                        rcvDataCb.GetCardStatus(data_str6.substring(2, 3));
                    }
                    break;
                case 7: //바코드 데이터
                    data = msg.obj.toString();
                    byte[] data_all7 = hexToByteArray(data);
                    String data_str7 = new String(data_all7);
                    // Everything after the tag, possibly empty, goes to ReceiveBarcode.
                    if(data_str7.length() > 2 && rcvDataCb != null) {
                        rcvDataCb.ReceiveBarcode(data_str7.substring(2));
                    }
                    break;
                default:
                    break;

            }
        }
    };

private UIHandler uihandler = null;

    private MyRecvAsyncTask myRecvAsyncTask;
    threadUDS thread;
    /**
     * One receive pass per instance. onPostExecute runs on the main thread and, unless CloseCom
     * nulled myRecvAsyncTask, asks rhandler to start the next pass after 1 ms.
     */
    private class MyRecvAsyncTask extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            recvData();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(myRecvAsyncTask != null) {
                rhandler.sendEmptyMessageDelayed(0, 1);
            }
        }
    }

    /**
     * Alternative poll loop that calls recvData every 10 ms until stopForever clears isRun; the
     * flag is checked once per cycle, so a pass in progress finishes first.
     */
    private class threadUDS extends Thread {
        boolean isRun = true;
        public threadUDS(){
        }

        public void stopForever(){
            synchronized (this) {
                this.isRun = false;
            }
        }
        public void run(){
            while(isRun){
                // 데이터 수신
                recvData();
                try {
                    Thread.sleep(10);
                } catch (Exception e) {}

            }
        }
    };

    /**
     * 초기연결 명령어
     */
    private int KSendMessageID()
    {
        int rlt = 0;
        if(isOpen()) {
            byte[] KMessageID = new byte[]{'A'};
            // cancel(false) does not stop a write already under way; it only keeps a task that has
            // not started from running. The same applies in every send method below.
            if(mySendAsyncTask != null) {
                mySendAsyncTask.cancel(false);
                mySendAsyncTask = null;
            }
            mySendAsyncTask = new MySendAsyncTask();
            // params[0] becomes the four-byte command field and params[1] the payload.
            mySendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "".getBytes(), KMessageID);
        } else {
            rlt = -1;
        }
        return rlt;
    }

    /**
     * 초기화 명령어
     */
    public int KReqInit()
    {
        int rlt = 0;
        if(isOpen()) {
            byte[] KMessageID = new byte[]{'I', 'T'};
            if(mySendAsyncTask != null) {
                mySendAsyncTask.cancel(false);
                mySendAsyncTask = null;
            }
            mySendAsyncTask = new MySendAsyncTask();
            mySendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "".getBytes(), KMessageID);
        } else {
            rlt = -1;
        }
        return rlt;
    }

    /**
     * 기기 상태 명령어
     */
    public int KGetDevice()
    {
        int rlt = 0;
        if(isOpen()) {
            byte[] KMessageID = new byte[]{'D', 'V'};
            if(mySendAsyncTask != null) {
                mySendAsyncTask.cancel(false);
                mySendAsyncTask = null;
            }
            mySendAsyncTask = new MySendAsyncTask();
            mySendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "".getBytes(), KMessageID);
        } else {
            rlt = -1;
        }
        return rlt;
    }

    /**
     * 버전 요청 명령어
     * @return
     */
    public int KGetVersion()
    {
        int rlt = 0;
        if(isOpen()) {
            byte[] KMessageID = new byte[]{'V', 'R'};
            if(mySendAsyncTask != null) {
                mySendAsyncTask.cancel(false);
                mySendAsyncTask = null;
            }
            mySendAsyncTask = new MySendAsyncTask();
            mySendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "".getBytes(), KMessageID);
        } else {
            rlt = -1;
        }
        return rlt;
    }

    /**
     * 카드 상태 요청 명령어
     * @return
     */
    public int KGetCardStatus()
    {
        int rlt = 0;
        if(isOpen()) {
            // The reply to this request starts with 0x43 0x44 and reaches UIHandler as code 6.
            byte[] KMessageID = new byte[]{'C', 'D'};
            if(mySendAsyncTask != null) {
                mySendAsyncTask.cancel(false);
                mySendAsyncTask = null;
            }
            mySendAsyncTask = new MySendAsyncTask();
            mySendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "".getBytes(), KMessageID);
        } else {
            rlt = -1;
        }
        return rlt;
    }

    /**
     * 통신 명령어 전송 요청하고자 하는 명령만 입력한다
     * 0x[범위 00~FF]를 사용하고
     * 그 외에는 문자열 배열로 받는다.
     * @param b
     * @param b1
     * @param b2
     * @param data
     * @return
     */
    private int KReqCMD(byte b, byte b1, byte b2, byte[] data)
    {
        int rlt = 0;
        if(isOpen()) {
            final int cmd_len = 2;
            final int type_len = 2;
            int data_len = 0;
            if(data != null) {
                data_len = data.length;
            }
            byte[] KMessageID;
            // The cast is needed because byte is signed: b holds -5 for 0xFB, while the int
            // literal 0xFB is 251 and would never match.
            if(b == (byte) 0xFB) {
                KMessageID = new byte[cmd_len + type_len + data_len];
            } else {
                KMessageID = new byte[cmd_len + data_len];
            }
            KMessageID[0] = 'K';
            KMessageID[1] = b;
            int copy_point = cmd_len;
            if (b == (byte) 0xFB) {
                KMessageID[2] = b1;
                KMessageID[3] = b2;
                copy_point += type_len;
            }
            if(data_len > 0) {
                System.arraycopy(data, 0, KMessageID, copy_point, data_len);
                copy_point += data.length;
            }
            if(mySendAsyncTask != null) {
                mySendAsyncTask.cancel(false);
                mySendAsyncTask = null;
            }
            mySendAsyncTask = new MySendAsyncTask();
            mySendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "".getBytes(), KMessageID);
        } else {
            rlt = -1;
        }
        return rlt;
    }

    /**
     * Reads whatever is waiting, up to 10000 bytes, and splits it into frames. When the bytes run
     * out in the middle of a frame, or a length field is bad, parsing of this buffer stops and the
     * rest is wiped, not carried into the next pass.
     */
    private void recvData() {
        // CloseCom may null the field on the main thread while this pass runs.
        LocalSocket socket = mLocalSocket;
        if (socket != null && socket.isConnected())
        {
            try
            {
                InputStream is = socket.getInputStream();
                int bytesRead;
                int availableLength = 0;
                // available() lets the pass end at once when nothing is waiting, so the task
                // finishes and is rescheduled without blocking in read.
                availableLength = is.available();
                if (availableLength > 0)
                {
                    byte[] readBuf = new byte[10000];
                    bytesRead = is.read(readBuf);
                    if(bytesRead < 0) {
                        return;
                    }
                    if (bytesRead > 0) {
                        // 길이(4) + 헤더(8) + 데이터 단위로 분리
                        for (int offset = 0; offset < bytesRead; )
                        {
                            byte[] data_gettxt;
                            String data_length = "";
                            int lenHead = 0;
                            if (bytesRead - offset < 4)
                            {
                                break;
                            }

                            // The length field is four ASCII decimal digits. "0012" gives 12:
                            // eight header bytes plus a four-byte payload, so the frame takes 16
                            // bytes of the buffer.
                            data_length = new String(readBuf, offset, 4);
                            try {
                                lenHead = Integer.parseInt(data_length);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            // A length under 8 cannot cover the header, and non-digit text fails
                            // the parse above; both end parsing of this buffer.
                            if (lenHead < 8) {
                                break;
                            }
                            if (bytesRead - offset < lenHead + 4) {
                                break;
                            }
                            // Lengths 8 and 9 carry fewer than two payload bytes, and the dispatch
                            // below reads two tag bytes, so such frames are skipped whole.
                            if (lenHead < 10) {
                                offset = offset + lenHead + 4;
                                continue;
                            }

                            // Payload starts after the four length bytes and eight header bytes;
                            // for "0012" four bytes are copied from offset + 12.
                            data_gettxt = new byte[lenHead - 8];//Length
                            System.arraycopy(readBuf, offset + 4 + 8, data_gettxt, 0, data_gettxt.length);

                            if (uihandler != null)
                            {
                                Message message = uihandler.obtainMessage();
                                int cardnum = 0;
                                // Takes hex characters 4 to 11, which are payload bytes 2 to 5,
                                // and parses them as decimal. Hex letters or spaces inside fail
                                // the parse and leave 0.
                                if (data_gettxt.length >= 12)
                                {
                                    try
                                    {
                                        cardnum = Integer.parseInt(byteArrayToHex(data_gettxt).substring(4, 12)
                                                .trim());
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                // The two-byte tags are tested before the single 0x43 check, so a
                                // 0x43 0x44 payload goes to code 6 and not code 1. Untagged
                                // payloads fall to code 0.
                                if((data_gettxt[0] == 0x44 && data_gettxt[1] == 0x54)) {
                                    message.what = 3;
                                    message.arg1 = data_gettxt.length;
                                    message.obj = byteArrayToHex(data_gettxt);
                                    uihandler.sendMessage(message);
                                }
                                else if (data_gettxt[0] == 0x56 && data_gettxt[1] == 0x52)
                                {
                                    message.what = 4;
                                    message.arg1 = data_gettxt.length;
                                    message.obj = byteArrayToHex(data_gettxt);
                                    uihandler.sendMessage(message);
                                }
                                else if (data_gettxt[0] == 0x44 && data_gettxt[1] == 0x56)
                                {
                                    message.what = 5;
                                    message.arg1 = data_gettxt.length;
                                    message.obj = byteArrayToHex(data_gettxt);
                                    uihandler.sendMessage(message);
                                }
                                else if (data_gettxt[0] == 0x43 && data_gettxt[1] == 0x44)
                                {
                                    message.what = 6;
                                    message.arg1 = data_gettxt.length;
                                    message.obj = byteArrayToHex(data_gettxt);
                                    uihandler.sendMessage(message);
                                }
                                else if (data_gettxt[0] == 0x42 && data_gettxt[1] == 0x43)
                                {
                                    message.what = 7;
                                    message.arg1 = data_gettxt.length;
                                    message.obj = byteArrayToHex(data_gettxt);
                                    uihandler.sendMessage(message);
                                }
                                else if(data_gettxt[0] == 0x43) {
                                    message.what = 1;
                                    message.arg1 = data_gettxt.length;
                                    message.obj = byteArrayToHex(data_gettxt);
                                    uihandler.sendMessage(message);
                                }
                                else
                                {
                                    message.what = 0;
                                    message.arg1 = data_gettxt.length;
                                    message.obj = byteArrayToHex(data_gettxt);
                                    uihandler.sendMessage(message);
                                }
                            }
                            // Only the byte copy is wiped; the hex string built from it stays in
                            // the posted message until UIHandler handles it.
                            setClearString(data_gettxt);

                            // Moves past the four length digits and lenHead bytes to the next
                            // frame.
                            offset = offset + lenHead + 4;
                        }
                    }
                    setClearString(readBuf);
                }
            } catch (IOException e) {
                // Read errors are dropped; the pass ends normally and the loop schedules the next
                // one.
                e.getMessage();
            }
        }
    }

    /**
     * byte array를 hex string로 변환
     *
     * @param array
     * @return
     */
    private String byteArrayToHex(byte[] array) {
        if (array == null || array.length == 0) {
            return null;
        }

        StringBuffer buf = new StringBuffer(2 * array.length);

        for (int i = 0; i < array.length; i++) {
            String hex = "0"
                    + Integer.toHexString((0x000000FF & array[i]));
            buf.append(hex.substring(hex.length() - 2));
        }
        return buf.toString();
    }

    /**
     * hex string를 byte array로 변환
     *
     * @param hex
     * @return
     */
    private byte[] hexToByteArray(String hex) {
        // Null input gives null and empty input an empty array. An odd trailing character is
        // ignored, and non-hex text throws NumberFormatException.
        if (hex == null) {
            return null;
        }
        byte[] array = new byte[hex.length() / 2];
        for (int i = 0; i < array.length; i++) {
            // Parsed in radix 16 and narrowed, so "ff" becomes 255 and is stored as the byte -1.
            array[i] = (byte) Integer.parseInt(
                    hex.substring(i * 2, i * 2 + 2), 16);
        }
        return array;
    }

    private Paint signPaint;
    private ImageView iv_sign;
    private Canvas signCanvas;
    private Bitmap signBitmap;

    private MySendAsyncTask mySendAsyncTask;
    /**
     * Wraps a payload in the frame header and writes it on a pool thread. For payload {'V','R'}
     * the length is 10, so the frame is "0010", the source id, "0000" and "VR": 14 bytes.
     */
    private class MySendAsyncTask extends AsyncTask<byte[], String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(byte[]... params) {
            int rlt = 1;
            byte[] translateBuf = params[1];
            byte[] _envBuf = new byte[translateBuf.length + 8 + 4];
            // %04d gives four digits up to 9999. For payloads of 9992 bytes or more the length has
            // five digits and only the first four are copied.
            byte[] copy_dst = String.format("%04d", (translateBuf.length + 8)).getBytes();
            System.arraycopy(copy_dst, 0, _envBuf, 0, 4);

            String str = new String(params[0]);
            // The command text is padded with '0' and cut to four characters: an empty array gives
            // "0000" and "AB" gives "AB00".
            String KCommand = params.length > 0 ? (str + "0000").substring(0, 4) : "0000";
            copy_dst = mSourceId.getBytes();
            System.arraycopy(copy_dst, 0, _envBuf, 4, 4);
            copy_dst = KCommand.getBytes();
            System.arraycopy(copy_dst, 0, _envBuf, 8, 4);
            if(translateBuf.length > 0) {
                System.arraycopy(translateBuf, 0, _envBuf, 12, translateBuf.length);
            }
            // The frame is saved before writing so a failed write leaves it for the next OpenCom
            // to resend; a successful write clears it again.
            lastsenddata = new byte[_envBuf.length];
            if(_envBuf.length > 0) {
                System.arraycopy(_envBuf, 0, lastsenddata, 0, _envBuf.length);
            }
            try {
                mLocalSocket.getOutputStream().write(_envBuf, 0, _envBuf.length);
                mLocalSocket.getOutputStream().flush();
                lastsenddata = null;
            } catch (Exception ie) {
                rlt = 0;
                if(rcvDataCb != null) {
                    // The exception is posted to mHandler's thread so SendError does not run on
                    // the pool thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            rcvDataCb.SendError(ie);
                        }
                    });
                }
            }
            return rlt;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    private MyLastSendAsyncTask myLastSendAsyncTask;
    /**
     * Writes a frame that already has its header, exactly as saved. It clears lastsenddata on
     * success and reports failure through SendError, like the normal send.
     */
    private class MyLastSendAsyncTask extends AsyncTask<byte[], String, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(byte[]... params) {
            byte[] sendbyte = params[0];
            try {
                mLocalSocket.getOutputStream().write(sendbyte, 0, sendbyte.length);
                mLocalSocket.getOutputStream().flush();
                lastsenddata = null;
            } catch (Exception ie) {
                if(rcvDataCb != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            rcvDataCb.SendError(ie);
                        }
                    });
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    private MyPrintAsyncTask myPrintAsyncTask;
    /**
     * Uses params[0] both as the payload and as the source of the command field, so payload "AB"
     * produces command "AB00". complete is false from onPreExecute until onPostExecute.
     */
    private class MyPrintAsyncTask extends AsyncTask<byte[], String, Integer> {
        boolean complete = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            complete = false;
        }

        @Override
        protected Integer doInBackground(byte[]... params) {
            byte[] translateBuf = params[0];
            byte[] _envBuf = new byte[translateBuf.length + 8 + 4];
            byte[] copy_dst = String.format("%04d", (translateBuf.length + 8)).getBytes();
            System.arraycopy(copy_dst, 0, _envBuf, 0, 4);

            String KCommand = params.length > 0 ? (new String(params[0]) + "0000").substring(0, 4) : "0000";
            copy_dst = mSourceId.getBytes();
            System.arraycopy(copy_dst, 0, _envBuf, 4, 4);
            copy_dst = KCommand.getBytes();
            System.arraycopy(copy_dst, 0, _envBuf, 8, 4);
            if(translateBuf.length > 0) {
                System.arraycopy(translateBuf, 0, _envBuf, 12, translateBuf.length);
            }
            try {
                mLocalSocket.getOutputStream().write(_envBuf, 0, _envBuf.length);
                mLocalSocket.getOutputStream().flush();
            } catch (Exception ie) {
                if(rcvDataCb != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            rcvDataCb.SendError(ie);
                        }
                    });
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Set back on the main thread after the write attempt, whether or not it succeeded.
            complete = true;
        }
    }

}
