/*
 * Runs a TCP listener on a selector thread that takes telegrams from a gateway host and a CAT
 * terminal, answers each with a five-byte ACK or NAK, and turns parsed ones into "br_service"
 * local broadcasts whose HashMap carries a tag under key "0" and values under "1" onward. Outgoing
 * telegrams arrive as "br_ui" broadcasts: type 0 goes as hex text over a fresh socket to the
 * gateway address, and type 1 is written to the channel that last delivered data. The main thread,
 * its short-lived sender threads and the selector thread share sendBuffer, socketChannel,
 * gatewayChannel and the nInit and nTimeOut flags. closeConnect is the common way any of them
 * drops the current peer. The selector loop also counts passes to time a delayed STATE broadcast
 * after a handled telegram, a periodic STATE broadcast, and a forced disconnect after certain CAT
 * sends.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * A started service whose own run method is the selector loop, executed on recvThread.
 */
public class GatewayService extends Service implements Runnable {
    /**
     * Serves both the listening channel and every accepted peer; closing it ends the selector
     * thread.
     */
    Selector selector;
    ServerSocketChannel serverSocketChannel;

    Thread recvThread;
    String gwip = "";
    int gwport = 0;
    String catip = "";
    int catport = 0;
    /**
     * Set only by a "br_ui" broadcast that asks for a restart; onDestroy then starts the service
     * again.
     */
    boolean restart;
    /**
     * Byte count of the last read, handed to both parsers as the telegram length.
     */
    int nTotalLen;
    /**
     * Taken from each "br_ui" broadcast; 0 routes sendBuffer to the gateway, 1 to the CAT channel,
     * and any other value sends nothing.
     */
    int nTypeSend = 0;
    /**
     * Connect timeout for the gateway socket, in seconds.
     */
    int timeout = 10;
    int nR = 0;
    int nW = 0;
    ByteArrayOutputStream baos;
    String currentActivityName;
    /**
     * Outgoing telegram shared by the receiver and the worker threads; the receiver joins each
     * worker before returning, so one send finishes before the next broadcast can replace it.
     */
    byte[] sendBuffer;
    /**
     * Read target; its capacity is 8192, but each read limits it to the first 2048 bytes.
     */
    ByteBuffer recvBuffer;
    /**
     * Five-byte replies: ACK after an accepted telegram, NAK after one neither parser accepts.
     */
    byte[] ackBuffer = {Val.COMM_ACK,Val.COMM_ACK,Val.COMM_ACK,Val.COMM_ACK,Val.COMM_ACK};
    byte[] nakBuffer = {Val.COMM_NAK,Val.COMM_NAK,Val.COMM_NAK,Val.COMM_NAK,Val.COMM_NAK};
    byte[] busyBuffer;
    Integer[] separatedLength;
    /**
     * Channel of the most recent read; send_cat_temp writes here, so outgoing CAT data goes to
     * whichever peer spoke last.
     */
    SocketChannel socketChannel;
    /**
     * Most recently accepted channel; closeConnect closes it together with socketChannel.
     */
    SocketChannel gatewayChannel = null;

    ArrayList<HashMap<String, String>> m_arry_data;
    ArrayList<byte[]> m_data;
    /**
     * Set to 1 by sendCatRunnable; the selector loop clears it on its next pass, resetting nInit
     * and closing the connection.
     */
    int nTimeOut = 0;
    /**
     * 0 means idle. Once set to 1, the loop increments it every pass and closes the connection
     * when it reaches 200, about 199 passes or at least 1.99 s of sleep later. INIT, DSP and a
     * STATE broadcast reset it.
     */
    int nInit = 0;

    /**
     * On any message, waits 3 seconds on the current looper before closing the listening channel
     * and the selector, which ends the selector thread; close errors are ignored.
     */
    class closeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (serverSocketChannel != null)
                            serverSocketChannel.close();
                        if(selector != null)
                            selector.close();
                    } catch (Exception e) {

                    }
                }
            }, 3000L);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Listens on the gateway port number on all local interfaces, so gateway and CAT peers
        // both reach this one port. An IOException here is only printed, and the rest of setup
        // still runs.
        try {
            gwip = CATPOSApplication.getGatewayIP();
            gwport = CATPOSApplication.getGatewayPort();
            catip = CATPOSApplication.getCatIP();
            catport = CATPOSApplication.getCatPort();

            selector = Selector.open();
            serverSocketChannel = ServerSocketChannel.open();
            SocketAddress serverAddress = new InetSocketAddress(gwport);
            serverSocketChannel.socket().bind(serverAddress);
            serverSocketChannel.socket().setReuseAddress(true);
            // A channel must be non-blocking before it can be registered with a selector; the
            // selector thread then wakes for each incoming connection.
            serverSocketChannel.configureBlocking(false);
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        }catch (IOException e) {
            e.printStackTrace();
        }

        nTotalLen = 0;
        busyBuffer = CatPosSpec.makeResACK("001");
        recvBuffer = ByteBuffer.allocate(8192);
        sendBuffer = null;
        baos = new ByteArrayOutputStream();
        separatedLength = new Integer[1];
        restart = false;
        // recvThread executes this.run(), the selector loop.
        recvThread = new Thread(this);
        recvThread.start();

        // The receiver is registered without a handler, so it runs on the main thread.
        IntentFilter callInfoIntentFilter = new IntentFilter("br_ui");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, callInfoIntentFilter);

        m_arry_data= new ArrayList<HashMap<String, String>>();
        m_data= new ArrayList<byte[]>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        try {
            // Interrupting the thread wakes a blocked select, and the loop's next Thread.sleep
            // then throws InterruptedException, ending run. The 2 second pause gives it time to
            // finish before the channels are closed.
            recvThread.interrupt();
            Thread.sleep(2000);
            if (serverSocketChannel != null)
                serverSocketChannel.close();
            if(selector != null)
                selector.close();
        } catch (Exception e) {

        }
        // Only when a restart was requested; the listener is closed first, which frees the port
        // that the new instance's onCreate binds.
        if (restart)
            startService(new Intent(getApplicationContext(), GatewayService.class));
    }

    /**
     * Binding is not supported; the service runs only when started, and a bind attempt gets this
     * exception.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Removing the app's task stops the service; onDestroy restarts it only if a restart had
        // been requested.
        stopSelf();
    }

    /**
     * Runs on the main thread for each "br_ui" broadcast. It stores the telegram and its type,
     * handles a restart request and the activity name, and then runs the matching sender on a
     * worker thread and joins it. The worker keeps socket work off the main thread, and the join
     * keeps the shared sendBuffer from changing mid-send.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBuffer = null;
            sendBuffer = intent.getByteArrayExtra("br_telegram");
            nTypeSend = intent.getIntExtra("br_telegram_type", 0);

            String activityName = intent.getStringExtra("br_current_activity");
            Boolean restartRequested = intent.getBooleanExtra("br_service_restart", false);
            // stopService leads to onDestroy, which sees restart set and starts a fresh instance;
            // this broadcast's telegram is still handled below.
            if (restartRequested == true) {
                restart = true;

                // Service 중지
                Intent serviceIntent = new Intent(GatewayService.this, GatewayService.class);
                stopService(serviceIntent);
            }

            if (activityName != null)
                currentActivityName = activityName;

            if (nTypeSend == 0) {
                // A missing telegram, an empty address or a zero port drops the request without
                // any notice.
                if (sendBuffer != null && !gwip.isEmpty() && gwport != 0) {
                    Thread thread = new Thread(sendGatwayRunnable);
                    thread.start();
                    try {
                        //메인스레드에서 별도의 작업스레드가 종료될때까지 대기하게함
                        thread.join();
                    } catch (InterruptedException e) {
                        // The main thread was interrupted while waiting, so the current peer is
                        // dropped.
                        closeConnect();
                        e.printStackTrace();
                    }
                }
            } else if (nTypeSend == 1) {
                if (sendBuffer != null && !catip.isEmpty() && catport != 0) {
                    Thread thread = new Thread(sendCatRunnable);
                    thread.start();
                    try {
                        //메인스레드에서 별도의 작업스레드가 종료될때까지 대기하게함
                        thread.join();
                    } catch (InterruptedException e) {
                        closeConnect();
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Sends sendBuffer to the gateway on a new socket, one connection per telegram, and then
     * clears sendBuffer.
     */
    Runnable sendGatwayRunnable = new Runnable() {
        public void run() {
            Socket socket = null;
            byte[] lengthField = new byte[4];
            System.arraycopy(sendBuffer, 1, lengthField, 0, 4);
            // len is the value of the four-byte length field at offsets 1 to 4, plus one. It only
            // decides whether anything is written: the whole buffer goes out, not len bytes.
            int len = Utils.parseInt(Utils.byte2String(lengthField)) + 1;

            Utils.byte2String(sendBuffer);
            String hexText = Utils.byteArrayToHex(sendBuffer);
            // The gateway receives this hex text, not the raw telegram bytes.
            byte[] hexBytes = hexText.getBytes();
            try {
                socket = new Socket();
                if (nTypeSend == 0) {//gateway
                    // timeout is in seconds; a gateway that has not accepted by then makes the
                    // catch run closeConnect().
                    socket.connect(new InetSocketAddress(gwip, gwport), timeout * 1000);
                }

                if (len > 0)
                    socket.getOutputStream().write(hexBytes, 0, hexText.length());
                socket.close();
            } catch (Exception e) {
                try {
                    // A failed connect or write also drops the current selector-side peer before
                    // this socket is closed; errors from either close are ignored.
                    closeConnect();
                    socket.close();
                } catch (Exception e1) {}
            }
            // Cleared after success or failure alike.
            sendBuffer = null;
        }
    };

    /**
     * Writes sendBuffer to the peer that last sent data, except for two five-byte control
     * patterns, which only act on the timers and the connection.
     */
    Runnable sendCatRunnable = new Runnable() {
        public void run() {
            try {
                if (sendBuffer.length > 4) {
                    // Five 0x15 bytes are not forwarded; the connection closes at once, and
                    // nTimeOut makes the loop also clear nInit.
                    if (sendBuffer[0] == (byte) 0x15 && sendBuffer[1] == (byte) 0x15 && sendBuffer[2] == (byte) 0x15 && sendBuffer[3] == (byte) 0x15 && sendBuffer[4] == (byte) 0x15) {
                        nTimeOut = 1;
                        closeConnect();
                    } else if (sendBuffer[0] == (byte) 0x15 && sendBuffer[1] == (byte) 0x06 && sendBuffer[2] == (byte) 0x15 && sendBuffer[3] == (byte) 0x06 && sendBuffer[4] == (byte) 0x15) {
                        // The alternating 0x15/0x06 pattern is not forwarded either; the
                        // connection stays open until the loop's next pass sees nTimeOut and
                        // closes it.
                        nTimeOut = 1;
                    } else {
                        // A telegram over 9 bytes whose bytes 6 to 9 match one of three four-byte
                        // codes starts the nInit countdown. The loop then force-closes the
                        // connection about 199 passes later unless an INIT or DSP telegram has
                        // reset nInit by then.
                        if ((sendBuffer.length > 9)
                                && ((sendBuffer[6 ] == (byte) 0x49 && sendBuffer[7] == (byte) 0x4E && sendBuffer[8] == (byte) 0x49 && sendBuffer[9] == (byte) 0x54)
                                    || (sendBuffer[6] == (byte) 0x4E && sendBuffer[7] == (byte) 0x55 && sendBuffer[8] == (byte) 0x4D && sendBuffer[9] == (byte) 0x52)
                                    || (sendBuffer[6] == (byte) 0x53 && sendBuffer[7] == (byte) 0x49 && sendBuffer[8] == (byte) 0x4E && sendBuffer[9] == (byte) 0x52))) {
                            nInit = 1;
                        }
                        send_cat_temp(sendBuffer);
                        sendBuffer = null;
                    }
                } else {
                    // Telegrams of five bytes or fewer are forwarded without any pattern check.
                    send_cat_temp(sendBuffer);
                    sendBuffer = null;
                }
            } catch (Exception e) {
                closeConnect();
            }
        }
    };

    /**
     * Each pass blocks in select, handles accepts and reads, then sleeps 10 ms and checks the pass
     * counters. Accepted channels are also registered for OP_WRITE, so select returns at once
     * while a peer is connected, and passes then come about every 10 ms. The loop ends on an I/O
     * error, an interrupt or a closed selector.
     */
    public void run() {
        gatewayChannel = null;
        try {
            // cnt counts passes since the last positive read or STATE broadcast; stateDue marks
            // that a STATE broadcast is pending.
            int cnt = 0;
            int stateDue = 0;
            while (true) {
                if (selector.isOpen()) {
                    selector.select();
                } else {
                    break;
                }

                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // The selector never clears its selected-key set itself, so a key left in it
                    // would be reported again on the next select.
                    keyIterator.remove();
                    // A telegram handled earlier in this pass may have closed this key's channel.
                    if (!key.isValid())
                        continue;
                    SelectableChannel channel = key.channel();

                    if (key.isAcceptable()) {
                        // accept on a non-blocking server channel returns null when no connection
                        // is pending.
                        gatewayChannel = ((ServerSocketChannel) channel).accept();
                        if (gatewayChannel != null) {
                            SocketAddress remoteSocketAddress = gatewayChannel.socket().getRemoteSocketAddress();

                            // Only the configured gateway or CAT address may stay connected; any
                            // other peer is closed straight away.
                            if (isKnownPeer(remoteSocketAddress)) {
                                // Per-connection receive state is reset here, before the new
                                // channel's first read.
                                baos.reset();
                                separatedLength[0] = 0;
                                nTotalLen = 0;
                                recvBuffer.clear();
                                recvBuffer.put(new byte[2048]);
                                recvBuffer.flip();
                                gatewayChannel.configureBlocking(false);
                                // A connected channel is writable nearly all the time, so OP_WRITE
                                // stops select from blocking while this peer stays connected, and
                                // the pass counters keep advancing.
                                gatewayChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT);
                            } else {
                                if(gatewayChannel != null) {
                                    gatewayChannel.close();
                                    gatewayChannel = null;
                                }
                                Thread.sleep(10);
                                continue;
                            }
                        } else {
                            // No connection was pending after all, so this key is skipped.
                            Thread.sleep(10);
                            continue;
                        }
                    }
                    if (key.isReadable()) {
                        try {
                            baos.reset();
                            socketChannel = null;
                            socketChannel = (SocketChannel) channel;
                            // clear, a put of 2048 zeros and flip leave position 0 and limit 2048.
                            // The bytes read therefore land from index 0 of the backing array,
                            // which the copy into baos below relies on.
                            recvBuffer.clear();
                            recvBuffer.put(new byte[2048]);
                            recvBuffer.flip();
                            // Only positive reads are handled; 0 skips the telegram, and -1, the
                            // peer's close, closes the channel. Since baos is reset on every read,
                            // a telegram must arrive whole in one read of at most 2048 bytes.
                            int bytesEaten = socketChannel.read(recvBuffer); //새로 도착한 바이트들를 read한다.
                            if (bytesEaten < 0)
                                channel.close();
                            if (bytesEaten > 0) {
                                //하나의 패킷을 바이트배열로 만든다.
                                nTotalLen = bytesEaten;
                                baos.write(recvBuffer.array(), 0, nTotalLen);

                                cnt = 0;
                                String result = "";
                                StringBuffer temp = new StringBuffer();
                                byte[] tempData = baos.toByteArray();
                                String cmd;
                                // result is the gateway command that data_recive_cmd_gateway
                                // matches, and temp is later read as its JSON payload. A result
                                // under two characters means the bytes are not a gateway telegram,
                                // and the CAT parser is tried next.
                                result = CatPosSpec.Parse(nTotalLen, tempData, temp);

                                if (result.length() < 2) {
                                    cmd = CatPosSpec.Parse_cat(nTotalLen, tempData, temp);

                                    ByteBuffer ackBuffer = ByteBuffer.allocate(5);
                                    ackBuffer.clear();
                                    // Neither parser accepted the bytes. Five leading 0x06 bytes
                                    // drop the connection with no reply; anything else gets the
                                    // NAK, and no broadcast follows.
                                    if (cmd.length() < 2){
                                        if(tempData.length > 4){
                                            if (tempData[0] == (byte) 0x06 && tempData[1] == (byte) 0x06 && tempData[2] == (byte) 0x06 && tempData[3] == (byte) 0x06 && tempData[4] == (byte) 0x06) {
                                                closeConnect();
                                                continue;
                                            }
                                        }
                                        ackBuffer.put(nakBuffer);
                                        ackBuffer.flip();
                                        socketChannel.write(ackBuffer);
                                        continue;
                                    } else {
                                        // this. is needed because the local ByteBuffer of the same
                                        // name shadows the field.
                                        ackBuffer.put(this.ackBuffer);
                                    }

                                    // CAT단말기에 write
                                    ackBuffer.flip();
                                    // A non-blocking write may take only part of the buffer, so it
                                    // repeats until all five bytes are out.
                                    while (ackBuffer.hasRemaining()) {
                                        socketChannel.write(ackBuffer);
                                    }
                                    ackBuffer.clear();

                                    // INIT or DSP from the CAT cancels the nInit countdown, closes
                                    // the connection and sets stateDue, so a STATE broadcast follows
                                    // about 50 passes later.
                                    switch (cmd) {
                                        case "INIT":
                                            nInit = 0;
                                            closeConnect();
                                            stateDue = 1;
                                            break;
                                        case "DSP":
                                            nInit = 0;
                                            closeConnect();
                                            stateDue = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    // For INIT and DSP the connection is already closed here, so
                                    // their broadcasts follow the disconnect.
                                    data_recive_cmd_cat(cmd, tempData);
                                } else {
                                    // Gateway telegram. In this branch result has at least two
                                    // characters, so the reply is ACK. The connection is closed
                                    // before the payload is broadcast, so the gateway must
                                    // reconnect for each telegram.
                                    ByteBuffer ackBuffer = ByteBuffer.allocate(5);
                                    ackBuffer.clear();

                                    if (result.length() < 2)
                                        ackBuffer.put(nakBuffer);
                                    else
                                        ackBuffer.put(this.ackBuffer);

                                    // gateway에 write
                                    ackBuffer.flip();
                                    socketChannel.write(ackBuffer);

                                    closeConnect();
                                    data_recive_cmd_gateway(temp, result);
                                    stateDue = 1;
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while parsing, replying or broadcasting drops the peer,
                            // including a non-numeric DSP length field, which is parsed outside
                            // that method's try; the loop keeps running.
                            closeConnect();
                            e.printStackTrace();
                        }
                    }
                }
                // 메인UI전달 Sleep시간
                Thread.sleep(10);
                cnt++;
                // nTimeOut is set on another thread and acted on here, once per pass.
                if (nTimeOut == 1) {
                    nTimeOut = 0;
                    nInit = 0;
                    closeConnect();
                }
                if(nInit > 0) {
                    nInit++;
                }
                if (nInit == 200) {
                    nInit = 0;
                    closeConnect();
                }
                // stateDue is set after INIT, DSP or a gateway telegram. 50 passes, at least 500 ms of
                // sleep, later the UI gets one STATE broadcast.
                if (cnt >= 50 && stateDue == 1) {
                    nInit = 0;
                    cnt = 0;

                    // 어플 상태 전송
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("0", "STATE");
                    Intent i = new Intent("br_service");
                    i.putExtra("br_telegram", data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    stateDue = 0;
                }
                // Regardless of stateDue, after 3000 passes with no read or STATE broadcast, at
                // least 30 s of sleep, the UI gets another STATE broadcast.
                if (cnt >= 3000) {
                    nInit = 0;
                    cnt = 0;
                    // 어플 상태 전송
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("0", "STATE");
                    Intent i = new Intent("br_service");
                    i.putExtra("br_telegram", data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
            }
        } catch (IOException e) {
            // An I/O error or an interrupt ends the selector thread; only onCreate starts one, so
            // nothing restarts it within this instance.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the peer's numeric address text with the trimmed gateway and CAT settings. An empty
     * setting never matches, and since no name lookup happens, a setting must be written the way
     * getHostAddress prints it. Non-IP addresses are refused.
     */
    private boolean isKnownPeer(SocketAddress address) {
        if (!(address instanceof InetSocketAddress))
            return false;
        InetAddress inet = ((InetSocketAddress) address).getAddress();
        if (inet == null)
            return false;
        String host = inet.getHostAddress();
        String gw = gwip == null ? "" : gwip.trim();
        String cat = catip == null ? "" : catip.trim();
        return (!gw.isEmpty() && host.equals(gw)) || (!cat.isEmpty() && host.equals(cat));
    }

    private void data_recive_cmd_cat_init() {
        HashMap<String, String> data = new HashMap<String, String>();
        try {
            data.put("0", "INIT");
            Intent i = new Intent("br_service");
            i.putExtra("br_telegram", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } catch (Exception e) {
            closeConnect();
            e.printStackTrace();
        }

        data = new HashMap<String, String>();
        data.put("0", "DSP");//화면 값을 위해
        try {
            data.put("1", "  = 통신 문제 =");//화면 값을 위해
            data.put("2", "다시 시도해 주세요");//화면 값을 위해
            data.put("3", "");//화면 값을 위해
            data.put("4", "");//화면 값을 위해

            Intent in = new Intent("br_service");
            in.putExtra("br_telegram", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
        } catch (Exception e) {
            closeConnect();
            e.printStackTrace();
        }
    }

    /**
     * Turns a CAT telegram accepted by Parse_cat into one "br_service" broadcast tagged with cmd.
     * SINS and NUMS read the converted text in temp, while DSP reads the raw bytes; commands other
     * than SINS, NUMS, DSP and INIT broadcast nothing. A field error closes the peer instead of
     * broadcasting.
     */
    private void data_recive_cmd_cat(String cmd, byte[] data) {
        byte[] temp = Utils.byte2String(data).getBytes();
        if(cmd.isEmpty())
            return;

        final HashMap<String, String> hash_map = new HashMap<>();
        if ("SINS".equals(cmd)) {
            try {
                // Fields are split on FS. SINS takes the first 7 bytes of field 2, all of
                // field 3 and the first 2 bytes of field 4. A shorter field throws and closes the
                // connection.
                ArrayList<byte[]> _data = Utils.split(temp, Val.COMM_FS);
                hash_map.put("0", "SINS");
                byte[] b1 = new byte[7];
                System.arraycopy(_data.get(2), 0, b1, 0, b1.length);
                hash_map.put("1", new String(b1));
                hash_map.put("2", new String(_data.get(3)));
                byte[] reply = new byte[2];
                System.arraycopy(_data.get(4), 0, reply, 0, reply.length);
                hash_map.put("3", new String(reply));

                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
                e.printStackTrace();
            }
        } else if ("NUMS".equals(cmd)) {
            try {
                ArrayList<byte[]> _data = Utils.split(temp, Val.COMM_FS);
                hash_map.put("0", "NUMS");
                // cardNum is two bytes shorter than field 2, so an 18-byte field gives 16 bytes.
                // The copy stops at ETX; if none of the first 16 bytes is ETX, the copy runs past
                // cardNum and the peer is dropped.
                byte[] cardNum = new byte[_data.get(2).length - 2];
                // 0x03 이전까지만 복사
                for (int i = 0; i < _data.get(2).length; i++) {
                    if (_data.get(2)[i] == Val.COMM_ETX)
                        break;
                    else
                        cardNum[i] = _data.get(2)[i];
                }
                hash_map.put("1", new String(cardNum));
                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
                e.printStackTrace();
            }
        } else if ("DSP".equals(cmd)) {
            hash_map.put("0", "DSP");//화면 값
            // The fields end before the ETX, which stands just before the LRC offset that the
            // length field gives, so the last line leaves out the ETX and LRC.
            ArrayList<byte[]> _data = Utils.split(Arrays.copyOf(data, Integer.parseInt(new String(data, 1, 4)) - 1), Val.COMM_FS);
            try {
                byte[] line1 = new byte[2];
                System.arraycopy(_data.get(2), 0, line1, 0, line1.length);
                hash_map.put("1", Utils.byte2String(line1));//화면 값

                byte[] line2 = new byte[_data.get(3).length];
                System.arraycopy(_data.get(3), 0, line2, 0, line2.length);
                hash_map.put("2", Utils.byte2String(line2));//화면 값
                if (_data.size() > 5) {
                    byte[] line3 = new byte[_data.get(4).length];
                    System.arraycopy(_data.get(4), 0, line3, 0, line3.length);

                    hash_map.put("3", Utils.byte2String(line3));//화면 값
                    byte[] line4 = new byte[_data.get(5).length];
                    System.arraycopy(_data.get(5), 0, line4, 0, line4.length);
                    hash_map.put("4", Utils.byte2String(line4));//화면 값

                }

                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
                e.printStackTrace();
            }
        } else if ("INIT".equals(cmd)) {
            try {
                // INIT carries no fields, so only the tag is broadcast.
                hash_map.put("0", "INIT");//화면 값을 위해
                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a gateway command and its JSON payload to a UI broadcast: 003 becomes 004 or 005 by its
     * cate value, 001 becomes 002 or 007 by its flag, 006 keeps its code, and 011 becomes 012.
     * Other codes send nothing. A JSON or number error drops the peer and sends nothing.
     */
    private void data_recive_cmd_gateway(StringBuffer temp, String cmd) {
        if(cmd.isEmpty())
            return;

        int nValue = 0;
        final HashMap<String, String> hash_map = new HashMap<>();
        if ("003".equals(cmd)) {
            try {
                // The payload's first and last characters are cut off before parsing; a temp of
                // length 20 gives characters 1 to 18.
                JSONObject jsonObj = new JSONObject(temp.substring(1, temp.length() - 1));
                if (jsonObj.optString("cate").equals("otc")) {
                    hash_map.put("0", "004");
                    hash_map.put("1", jsonObj.optString("flag"));//CATPOS POS화면 값
                    hash_map.put("2", jsonObj.optString("cate"));
                    hash_map.put("3", jsonObj.optString("code"));//CATPOS POS화면 값
                    hash_map.put("4", jsonObj.optString("name"));//CATPOS POS화면 값
                    String cnt = "";
                    cnt = jsonObj.optString("cnt");//CATPOS POS화면 값
                    // cnt and amt pass through int, so "007" is sent as "7" and an empty value as
                    // "0"; a non-numeric value throws, and nothing is sent.
                    nValue = (cnt.length() > 0) ? Integer.parseInt(cnt) : 0;
                    hash_map.put("5", Integer.toString(nValue));//CATPOS POS화면 값
                    cnt = jsonObj.optString("amt");//CATPOS POS화면 값
                    nValue = (cnt.length() > 0) ? Integer.parseInt(cnt) : 0;
                    hash_map.put("6", Integer.toString(nValue));//CATPOS POS화면 값
                } else if (jsonObj.optString("cate").equals("etc")) {
                    hash_map.put("0", "005");
                    hash_map.put("1", jsonObj.optString("flag"));//CATPOS POS화면 값
                    hash_map.put("2", jsonObj.optString("cate"));
                    hash_map.put("3", jsonObj.optString("code"));//CATPOS POS화면 값
                    hash_map.put("4", jsonObj.optString("name"));//CATPOS POS화면 값
                    String cnt = "";
                    // For etc, the count comes from num and is passed on as text, unlike the otc
                    // branch.
                    cnt = jsonObj.optString("num");//CATPOS POS화면 값
                    hash_map.put("5", cnt);//CATPOS POS화면 값
                    cnt = jsonObj.optString("amt");//CATPOS POS화면 값
                    nValue = (cnt.length() > 0) ? Integer.parseInt(cnt) : 0;
                    hash_map.put("6", Integer.toString(nValue));//CATPOS POS화면 값
                }
                // A cate other than otc or etc leaves the map empty, and the empty map is still
                // broadcast.
                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
            }
        } else if ("001".equals(cmd)) {
            try {
                JSONObject jsonObj = new JSONObject(temp.substring(1, temp.length() - 1));
                // Any flag other than all, including a missing one, maps to 007.
                if (jsonObj.optString("flag").equals("all"))
                    hash_map.put("0", "002");
                else
                    hash_map.put("0", "007");
                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
            }
        } else if ("006".equals(cmd)) {
            try {
                JSONObject jsonObj = new JSONObject(temp.substring(1, temp.length() - 1));
                hash_map.put("0", "006");
                hash_map.put("1", jsonObj.optString("flag"));//CATPOS POS화면 값
                hash_map.put("2", jsonObj.optString("amt"));//금액
                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
            }
        } else if ("011".equals(cmd)) {
            try {
                JSONObject jsonObj = new JSONObject(temp.substring(1, temp.length() - 1));
                hash_map.put("0", "012");
                hash_map.put("1", jsonObj.optString("flag"));//CATPOS POS화면 값
                Intent i = new Intent("br_service");
                i.putExtra("br_telegram", hash_map);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e) {
                closeConnect();
            }
        }
    }

    /*******************************
     * 단말기와의 통신을 위한 Method. *
     ******************************/
    public void send_cat_temp(byte[] data) {
        // Copies data into a buffer of exactly its length and writes all of it to the last-read
        // channel, looping because a non-blocking write may be partial. A null channel or a write
        // error is swallowed, so the caller never learns that the send failed.
        try {
            ByteBuffer sendBuffer = ByteBuffer.allocate(data.length);
            sendBuffer.clear();
            sendBuffer.put(data);

            // CAT에 write
            sendBuffer.flip();
            while (sendBuffer.hasRemaining()) {
                socketChannel.write(sendBuffer);
            }
        } catch (Exception e) {}
    }

    /**
     * Closes and forgets both the last-read and the last-accepted channel; closing a channel also
     * cancels its selector key. It is called from the selector thread and from the sender threads
     * alike.
     */
    public void closeConnect() {
        try {
            if (socketChannel != null)
                socketChannel.close();
            socketChannel = null;
            if (gatewayChannel != null)
                gatewayChannel.close();
            gatewayChannel = null;
        } catch (Exception e) {

        }
    }
}
