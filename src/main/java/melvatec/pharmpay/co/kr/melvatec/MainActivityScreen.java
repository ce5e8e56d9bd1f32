package melvatec.pharmpay.co.kr.melvatec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kicc.module.KiccSignModule;

import kr.co.zendero.KiccSaveBmp.KiccSaveBmp;

import org.json.JSONObject;

public class MainActivityScreen extends BaseActivity implements ResultListener.Listener<JSONObject> {

    /**
     * Flipped on every clock tick by TimeHandler, so the colon is drawn on one second and blanked
     * on the next.
     */
    boolean colonExist;

    /**
     * Chosen by Pharmcare_type and read by the help dialog's OK branch. 0 runs a membership check,
     * 2 sends the selected prescription, 3 passes a cash-receipt number to the CAT, and 1 does
     * nothing. It is static, so every instance of the activity shares it.
     */
    static int m_pharmcare_type;

    /**
     * Tapping this header selects the last, newest prescription and scrolls the list to it.
     */
    RelativeLayout pharmacist_new_data;

    /**
     * Shows the newest prescription's name, sex and age, as written by NewPrescriptionData_Update.
     */
    TextView pharmacist_update;

    /**
     * Visible only in standby (nType_Screen 0). Custom_Screen_Change_Check hides it when the first
     * product arrives.
     */
    LinearLayout screen_standby_view;

    //대기화면 videoview
    LinearLayout screen_videoview_linear;

    /**
     * Plays ad movies from strDownloadPath. completionListener moves it to the next ad, and
     * ViewHandler resumes it on return to standby.
     */
    VideoView videoView_one;

    /**
     * Shows the image of the ad whose movie is playing. It is hidden while the product list is on
     * screen.
     */
    ImageView screen_image_two;

    /**
     * At any time exactly one of these two panels is visible: custom for mode 0, pharmacist for
     * mode 1.
     */
    LinearLayout main_custom_linear, main_pharmacist_linear;

    /**
     * The six menu entries below all report to this activity's onClick, which tells them apart by
     * view id.
     */
    TextView main_menu_option;

    TextView main_menu_logout;

    TextView main_menu_connect;

    TextView main_menu_disconnect;

    TextView main_menu_advertising;

    TextView main_menu_advertising_download;

    //시간 시계 관련
    TextView ampm;
    TextView date;
    TextView timeHour;
    TextView timeColon;
    TextView timeMin;

    /**
     * Receives one message per second from the timer thread and redraws both clocks on the main
     * thread.
     */
    TimeHandler timeHandler;
    /**
     * Created in runTimer and cancelled in onDestroy. Both clock tasks share its single background
     * thread.
     */
    Timer timer;
    /**
     * Written on the timer thread just before each message is sent, and split on ';' by
     * TimeHandler.
     */
    String strTime;

    /**
     * Bound to the main looper because onCreate creates it. viewHandler() posts to it to resume
     * the ad video.
     */
    ViewHandler viewHandler;

    /**
     * Counts finished movies. The ad shown is nIndex modulo the ad count, so playback wraps, and
     * Advertis_Restart sets it back to 0.
     */
    int nIndex = 0;

    int nIndexImage = 0;

    String str1 = "http://clips.vorwaerts-gmbh.de/VfE_html5.mp4";
    String str2 = "http://media-host.example/tmp/test02.mp4";

    /**
     * The position ViewHandler seeks to before restarting the video.
     */
    int nViewStop = 0;

    /**더블 클릭 방지용*/
    long mLastClickTime = 0;

    /**커스텀 화면, 약사화면 전환*/
    int nType_Screen = 0;
    /**
     * The mode picked in the option dialog: 0 for the custom view, 1 for the pharmacist view.
     * mode_Click sets it, and the OK button saves it and applies it at once.
     */
    int nMode_Type = 0;

    /**전자서명 TimerHandler*/
    int nSignTimerCheck = 0;
    /**
     * Raised on every finished stroke. A pending 3-second countdown completes the signature only
     * if its captured value still equals this one, so only the last stroke's countdown can fire.
     */
    int nSIgnTimerIndex = 0;

    /**
     * The login tax number, the same value strBizno holds.
     */
    String m_strBizno;
    /**
     * The last phone number entered. onResponse uses it to build the follow-up joining and QR
     * requests after the server answers.
     */
    String m_strPhone_Number;
    /**
     * The Base64 form of the selected prescription's encoded data. It is the first part of every
     * QR string sent.
     */
    String m_strPharmcare;

    /**
     * Holds only entries whose movie and image names resolve to files inside strDownloadPath, as
     * isInDownloadFolder checks.
     */
    ArrayList<AdvertisingData> m_arry_AD_data;

    //메시지 팝업 핸들러
    Call_MessagePopup_Handler m_messagehandler;

    /**고정식 테마 활용시*/
    ScrollView scrollview_main;

    /**
     * The item container's child views must match m_arryItem_ProductData index for index, because
     * deletes call removeViewAt with the list index.
     */
    LinearLayout screen_product_view, screen_product_item_scrollview;

    /**
     * Amount fields hold formatted numbers. Custom_Screen_Amt reads them back after removing
     * commas, so they must stay digits and commas only.
     */
    TextView product_cnt_txt, product_etc_txt, product_otc_txt, product_add_txt, product_dis_txt, product_total_txt, product_etc_cnt_txt;

    /**
     * Rows of the product list. nType 0 rows are matched by barcode, and every other type is
     * matched by ect_code in Item_Duplication_Check.
     */
    ArrayList<ProductData> m_arryItem_ProductData;

    int nListSelect1 = 0;
    int nListSelect2 = 0;

    /**신규처방[PrescriptionReception]*/
    ArrayList<PrescriptionData> m_arryItem_PrescriptionData;

    ArrayList<PrescriptionData> m_db_select_data;

    /**
     * Wraps the same list instance as m_arryItem_PrescriptionData and keeps the selected index,
     * which delete, QR send and prefill all read.
     */
    Prescription_RecyclerAdapter adapter_recycler;

    RecyclerView pharmacist_view_main_recycler;

    /**
     * Used instead of plain scrolling so that selecting the newest or the previous entry animates
     * to it.
     */
    SmoothScroller_manager manager;

    TextView pharmacist_delete_btn, pharmacist_delete_all_btn;

    /**
     * Opens the phone-number dialog in type 2, which sends the selected prescription.
     */
    TextView medicine_sned_btn;

    /**다운로드 관련*/
    String strDownloadPath;
    /**
     * Login tax number sent with ad requests and joining requests.
     */
    String strBizno;
    String strPW;

    /**팝업03[DialogBase]*/
    //네트웍 연결
    BaseDialog dlgOption;

    /**
     * Saved with all spaces removed. Ports are stored as strings and read back as ints when the
     * dialog reopens.
     */
    EditText dlgotion_mode_gateway_ip_edit, dlgotion_mode_gateway_port_edit, dlgotion_mode_cat_ip_edit, dlgotion_mode_cat_port_edit, dlgotion_mode_db_ip_edit, dlgotion_mode_db_port_edit;

    TextView dlgOption_ok_btn, dlgOption_no_btn;

    /**
     * Only one of the two toggles is selected at a time. mode_Click keeps them in step with
     * nMode_Type.
     */
    TextView dlgotion_mode_customview_mode, dlgotion_mode_pharmacistview_mode;

    /**
     * 1 means a database reload was skipped because a dialog was open, so the next dialog close or
     * failed send runs DB_Select_ again. 0 means a reload has started.
     */
    int nUpdateType = 1;

    /**
     * Shown by DownloadFilesTask while ad files are fetched. Cancelling it cancels the task.
     */
    private ProgressDialog progressBar;
    /**
     * The public Downloads folder and, inside it, the first ad's movie file. That file's presence
     * decides whether to ask before downloading again.
     */
    private File path, outputFile;

    //현금영수증 및, 팜케어 관련

    /**팝업05[CashReceipt_PharmcareMembership]*/
    BaseDialog dlgPharmcare_help;

    /**
     * Filled through the on-screen number pad. Dashes are removed before the number is used.
     */
    EditText dlgPharmcare_help_edit;

    TextView dlgPharmcare_help_ok_btn, dlgPharmcare_help_no_btn;

    TextView dlgPharmcare_help_txt_titlename;

    LinearLayout dlgPharmcare_help_layout_key;

    /**
     * Writes the keys pressed into dlgPharmcare_help_edit, which it is registered to in
     * Pharmcare_Help_setup.
     */
    CustomNumPad dlgPharmcare_help_key;

    //대기상태 배경 화면 클릭시 사용
    BaseDialog dlgStandby_Move;

    /**
     * The OK button only dismisses this dialog.
     */
    TextView dlgStandby_Move_ok_btn, dlgStandby_Move_no_btn;

    //권한
    String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The ad count passed to DownloadFilesTask. It is set on each call to Download_URLFile.
     */
    private int nUpdateDownlod_Index = 0;
    /**
     * Starts true and is set false whenever no playable ad remains. While it is false
     * Advertis_Restart does nothing, so it never indexes an empty list.
     */
    boolean bAD_Cheaking = true;

    // 준비 완료 콜백
    MediaPlayer.OnPreparedListener mpReady = new MediaPlayer.OnPreparedListener() {
        // Nothing is done here. Playback is begun by the explicit start() calls instead.
        @Override
        public void onPrepared(MediaPlayer mp) {

        }
    };

    // 에러 콜백
    MediaPlayer.OnErrorListener mpErr = new MediaPlayer.OnErrorListener() {
        // Stops the player on any error. Returning false reports that this listener did not handle
        // the error.
        public boolean onError(MediaPlayer mp, int what, int extra) {
            videoView_one.stopPlayback();

            return false;
        }
    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        // On each finished movie the counter moves on and the next ad's movie and image load
        // together, wrapping past the last. Example with 3 ads: nIndex goes from 3 to 4, and 4 % 3
        // selects ad 1.
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != null) {
                nIndex += 1;

                int nAD_Index = nIndex % m_arry_AD_data.size();

                videoView_one.setVideoPath(strDownloadPath + m_arry_AD_data.get(nAD_Index).movie_name);
                videoView_one.start();
                Glide.with(getApplicationContext()).load(strDownloadPath + m_arry_AD_data.get(nAD_Index).image_name).into(screen_image_two);
            }
        }
    };

    /**
     * 전자서명 Dialog
     */
    BaseDialog dlgSignDlg;

    /**
     * Buttons and labels of the signature dialog. Clear, complete and cancel are routed through
     * onClick.
     */
    TextView dlgSign_show_clear_txt, dlgSign_show_complete_txt, dlgsign_show_txt_cancel, dlgSign_show_amount_txt, dlgsign_show_installment_txt;

    /**
     * Passed with the saved bitmap file to the sign module's conversion when the signature is
     * completed.
     */
    String strSign_Show_TID;

    /**
     * Finishing a stroke on it starts the 3-second auto-complete set up in SignDlg_setup.
     */
    SignaturePad dlgSign_main_pad;

    //Message 정의
    BaseDialog dlgMessageDlg;

    /**
     * Title and body of the shared message popup that MessageManager fills.
     */
    TextView dlgmessage_show_txt, dlgmessage_show_txt_message;

    ImageView dlgmessage_show_img;

    /**
     * The order matters: dialogs and the adapter are built before DB_Select_, which asks whether
     * they are showing, and the clock views before runTimer, whose first tick fires at once. The
     * ad views are found before Advertis_SetUp_All, which starts playback.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_screen);

        main_custom_linear = (LinearLayout) findViewById(R.id.custom_view_main_linear);
        main_pharmacist_linear = (LinearLayout) findViewById(R.id.pharmacist_view_main_linear);

        //화면 가동 설정
        if (CATPOSApplication.getViewModeType() == 0) {
            nType_Screen = 0;

            main_custom_linear.setVisibility(View.VISIBLE);
            main_pharmacist_linear.setVisibility(View.GONE);
        } else {
            // Any stored mode other than 0 opens the pharmacist view, which is screen type 2 here.
            nType_Screen = 2;

            main_custom_linear.setVisibility(View.GONE);
            main_pharmacist_linear.setVisibility(View.VISIBLE);
        }

        scrollview_main = (ScrollView) findViewById(R.id.screen_product_item_scrollview_main);
        screen_product_view = (LinearLayout) findViewById(R.id.screen_product_view);
        screen_product_item_scrollview = (LinearLayout) findViewById(R.id.screen_product_item_scrollview);

        product_cnt_txt = (TextView) findViewById(R.id.product_cnt_txt);
        product_etc_cnt_txt = (TextView) findViewById(R.id.screen_product_etc_cnt);
        product_etc_txt = (TextView) findViewById(R.id.screen_product_etc);
        product_otc_txt = (TextView) findViewById(R.id.screen_product_otc);
        product_add_txt = (TextView) findViewById(R.id.screen_product_add);
        product_dis_txt = (TextView) findViewById(R.id.screen_product_dis);
        product_total_txt = (TextView) findViewById(R.id.screen_product_total);

        // Every animation is loaded here, once, before any screen change can use it.
        mChangeMode_customview1 = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_right_to_left);
        mChangeMode_customview2 = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_right_to_left_2);

        mChangeMode_pharmacistview1 = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_left_to_right);
        mChangeMode_pharmacistview2 = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_left_to_right_2);

        mSaleViewAnimationShow = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_up_in_speed);
        mSaleViewAnimationHide = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_down_out);

        mBounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        mBounceAnimation_Pre = AnimationUtils.loadAnimation(this, R.anim.bounce_pre);

        // 클릭 이벤트 지정
        product_total_txt.setOnClickListener(this);

        // Created empty before any product can arrive through the CAT entry points.
        m_arryItem_ProductData = new ArrayList<>();

        strBizno = CATPOSApplication.getLogin_taxno();
        strPW = CATPOSApplication.getLogin_pw();

        //팜케어 창, 대기화면 창, 옵션, 메시지, 전자서명 초기화
        Pharmcare_Help_setup(MainActivityScreen.this);

        // Each set-up call builds one dialog and stores its views in fields. onClick, DB_Select_
        // and MessageManager read those fields without null checks.
        Standby_Move_setup(MainActivityScreen.this);

        Option_setup(MainActivityScreen.this);

        MeesageDlg_setup(MainActivityScreen.this);

        SignDlg_setup(MainActivityScreen.this);

        m_strBizno = CATPOSApplication.getLogin_taxno();

        main_menu_option = (TextView) findViewById(R.id.main_menu_option);
        main_menu_logout = (TextView) findViewById(R.id.main_menu_logout);

        main_menu_connect = (TextView) findViewById(R.id.main_menu_connect);
        main_menu_disconnect = (TextView) findViewById(R.id.main_menu_disconnect);

        main_menu_advertising = (TextView) findViewById(R.id.main_menu_advertising);
        main_menu_advertising_download = (TextView) findViewById(R.id.main_menu_advertising_download);

        // Each menu view shares the one onClick, which chooses the action by view id.
        main_menu_option.setOnClickListener(this);
        main_menu_logout.setOnClickListener(this);
        main_menu_connect.setOnClickListener(this);
        main_menu_disconnect.setOnClickListener(this);
        main_menu_advertising.setOnClickListener(this);
        main_menu_advertising_download.setOnClickListener(this);

        //신규처방 시간 설정
        ampm_2 = (TextView) findViewById(R.id.main_content_ampm_2);
        date_2 = (TextView) findViewById(R.id.main_content_date_2);

        timeHour_2 = (TextView) findViewById(R.id.main_content_time_hour_2);
        timeColon_2 = (TextView) findViewById(R.id.main_content_time_colon_2);
        timeMin_2 = (TextView) findViewById(R.id.main_content_time_min_2);

        //처방화면, RecyclerView 정의
        m_arryItem_PrescriptionData = new ArrayList<>();

        // The adapter gets the same list object, so when DB_DATA_Manager fills it or onResponse
        // removes from it, the change shows after Update_View.
        adapter_recycler = new Prescription_RecyclerAdapter(m_arryItem_PrescriptionData, this);

        pharmacist_new_data = (RelativeLayout) findViewById(R.id.pharmacist_view_new_data_update);

        pharmacist_new_data_check1 = (TextView) findViewById(R.id.pharmacist_view_new_data_update_check1);
        pharmacist_new_data_check2 = (TextView) findViewById(R.id.pharmacist_view_new_data_update_check2);
        pharmacist_new_data_check3 = (TextView) findViewById(R.id.pharmacist_view_new_data_update_check3);

        pharmacist_update = (TextView) findViewById(R.id.pharmacist_view_new_data_update_txt);

        pharmacist_view_main_recycler = (RecyclerView) findViewById(R.id.pharmacist_view_main_list);

        // A vertical, non-reversed layout. The same instance is kept for smoothScrollToPosition
        // calls.
        manager = new SmoothScroller_manager(MainActivityScreen.this, LinearLayoutManager.VERTICAL, false);
        pharmacist_view_main_recycler.setLayoutManager(manager);
        pharmacist_view_main_recycler.setAdapter(adapter_recycler);

        medicine_sned_btn = (TextView) findViewById(R.id.pharmacist_view_main_take_medicine_send_btn);

        pharmacist_delete_btn = (TextView) findViewById(R.id.pharmacist_view_main_list_delete_btn);
        pharmacist_delete_all_btn = (TextView) findViewById(R.id.pharmacist_view_main_list_delete_all_btn);

        pharmacist_new_data.setOnClickListener(this);
        medicine_sned_btn.setOnClickListener(this);
        pharmacist_delete_btn.setOnClickListener(this);
        pharmacist_delete_all_btn.setOnClickListener(this);

        m_db_select_data = new ArrayList<>();

        try {
            // Loading the jTDS driver class by name runs its static initializer, which registers
            // it with JDBC's DriverManager for later database connections. A failure is only
            // printed.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Runs before any file access so the melvatec folder exists when storage permission is
        // already granted.
        checkPermission();

        // Prescriptions load at start only in the pharmacist view. The custom view loads them when
        // it switches mode.
        if (nType_Screen == 2) {
            DB_Select_();
        }


        // Must be set before Advertis_SetUp_All, because isInDownloadFolder resolves every ad file
        // name against this folder.
        strDownloadPath = "/storage/emulated/0/Download/";
        m_arry_AD_data = new ArrayList<>();

        screen_videoview_linear = (LinearLayout) findViewById(R.id.screen_videoview_linear);
        videoView_one = (VideoView) findViewById(R.id.screen_videoview_one);
        screen_image_two = (ImageView) findViewById(R.id.screen_image_two);
        // Reads the saved ad list and starts the first video if any ad files are present.
        Advertis_SetUp_All();

        //시간 설정
        ampm = (TextView) findViewById(R.id.main_content_ampm);
        date = (TextView) findViewById(R.id.main_content_date);

        timeHour = (TextView) findViewById(R.id.main_content_time_hour);
        timeColon = (TextView) findViewById(R.id.main_content_time_colon);
        timeMin = (TextView) findViewById(R.id.main_content_time_min);

        actual_expense_btn = (ImageButton) findViewById(R.id.screen_actual_expense_btn);
        actual_expense_btn.setOnClickListener(this);
        pharmcare_btn = (ImageButton) findViewById(R.id.screen_pharmcare_btn);
        pharmcare_btn.setOnClickListener(this);

        // The clock starts with a tick at delay 0, after both clocks' views were found above.
        runTimer();

        //대기화면 설정
        screen_standby_view = (LinearLayout) findViewById(R.id.screen_standby_view);

        // Created last. It is used only when AD_Screen_Change returns to standby.
        viewHandler = new ViewHandler();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The clock's timer ends with the screen.
        timer.cancel();
    }

    /**
     * The saved ad string has the form "count&entry@entry@…". For example "2&a@b" holds two
     * entries. The entries are used only if their number equals the count. Each is parsed by
     * AdvertisingData and kept only when both its movie and image names resolve inside the
     * download folder. An empty string or an empty result turns ads off through bAD_Cheaking.
     */
    public void Advertis_SetUp_All()
    {
        //설정 데이터 받아오기
        String strAD_Data = CATPOSApplication.getAD_DATA();

        //현재 보유중인 광고 데이터 확인후 이상이 없을경우
        if(strAD_Data.length() > 0)
        {
            String[] strAD_Array = strAD_Data.split("&");

            if(strAD_Array.length > 0) {
                if (strAD_Array[0] != null && Integer.parseInt(strAD_Array[0]) > 0) {
                    //광고 전부 매칭
                    String[] strAD_Data_Array = strAD_Array[1].split("@");

                    // A count that disagrees with the entries drops the whole list. For example
                    // "3&a@b" yields no ads.
                    if (strAD_Data_Array.length == Integer.parseInt(strAD_Array[0])) {
                        //광고 데이터 저장
                        CATPOSApplication.setAD_DATA(strAD_Data);

                        for (int i = 0; i < strAD_Data_Array.length; i++) {
                            //광고 데이터 매칭 설정
                            AdvertisingData add_data_save = new AdvertisingData();
                            add_data_save.Set_AdvertisingData(strAD_Data_Array[i]);

                            if (isInDownloadFolder(add_data_save.movie_name) && isInDownloadFolder(add_data_save.image_name)) {
                                m_arry_AD_data.add(add_data_save);
                            }
                        }
                    }
                }
            }

            // Playback starts only when at least one entry survived the file checks.
            if(m_arry_AD_data.size() > 0)
            {
                Advertis_SetUp();
            }
            else
            {
                bAD_Cheaking = false;
            }
        }
        else
        {
            bAD_Cheaking = false;
        }
    }

    /**
     * Returns true only when the name, joined to the download folder, resolves to a path strictly
     * below that folder. Null or empty names, and any IOException while resolving, give false.
     */
    private boolean isInDownloadFolder(String strName)
    {
        if (strName == null || strName.length() == 0) {
            return false;
        }
        try {
            // Canonical paths resolve "..", "." and symbolic links. A name such as "../x.mp4"
            // therefore resolves outside the folder and fails the prefix test.
            File base = new File(strDownloadPath).getCanonicalFile();
            File target = new File(base, strName).getCanonicalFile();
            // The separator is appended so that a sibling such as
            // "/storage/emulated/0/DownloadX/…" does not pass, and so that the folder itself does
            // not count as inside.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Requires at least one ad in m_arry_AD_data. It starts the first movie and its image, and
     * wires the listeners that keep the loop going.
     */
    public void Advertis_SetUp()
    {
        videoView_one.setVideoPath(strDownloadPath+m_arry_AD_data.get(0).movie_name);
        MediaController mediaController = new MediaController(this);
        // A MediaController is attached but hidden, so no playback controls appear over the ad.
        mediaController.setVisibility(View.GONE);

        videoView_one.setMediaController(mediaController);
        videoView_one.setOnCompletionListener(completionListener);
        videoView_one.setOnPreparedListener(mpReady);
        videoView_one.setOnErrorListener(mpErr);
        videoView_one.requestFocus();
        videoView_one.start();

        // nIndex is 0 at start-up, so the image matches the first movie set above.
        Glide.with(getApplicationContext()).load(strDownloadPath+m_arry_AD_data.get(nIndex).image_name).into(screen_image_two);

    }

    /**
     * Plays the ad list again from its first entry. The flag keeps an empty list from being read.
     */
    public void Advertis_Restart()
    {
        if(bAD_Cheaking) {
            nIndex = 0;
            videoView_one.setVideoPath(strDownloadPath + m_arry_AD_data.get(nIndex).movie_name);
            videoView_one.start();
            Glide.with(getApplicationContext()).load(strDownloadPath + m_arry_AD_data.get(nIndex).image_name).into(screen_image_two);
        }
    }

    /**
     * Acts only on Android 6.0 and later, where storage access needs a runtime grant. When both
     * grants exist it makes the melvatec folder. Otherwise it shows a rationale message if the
     * system asks for one, then requests both permissions with request code 99.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //현재 Version이 6.0이상이고, 권한설정이 되어있지 않는 경우
            boolean hasExternal = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean hasReadExternal = (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (hasExternal && hasReadExternal) {
                //폴더 생성
                if (!new File("/sdcard/melvatec/").isDirectory()) {
                    new File("/sdcard/melvatec/").mkdirs();
                }
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MessageManager(0, "권한 설정", "Read/Write external storage");
                }
                //외부 저장소 쓰기 권한 요청 Alert 표시
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            }
        }
    }

    /**
     * True only if every permission in the array is granted. An empty array gives true.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions)
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * Asks for the given permissions with request code 1, and only on Android 6.0 and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void requestNecessaryPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 1);
        }
    }


    /**
     * The one click handler for the activity's own views and for every dialog button registered
     * with it. It restores full screen on each tap, then runs the action chosen by view id.
     */
    @Override public void onClick(View view) {
        super.onClick(view);
        // 전체화면 설정
        setFullScreen();

        switch (view.getId()) {
            case R.id.screen_product_total:

                // A tap less than 1000 ms after the last accepted one is ignored. For example, a
                // second tap 600 ms later returns here.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                AlertDialog.Builder builder;
                AlertDialog alertDialog;
                builder = new AlertDialog.Builder(this);
                //----------------------------------------------------
                //  Alert 표시
                //----------------------------------------------------
                builder.setTitle("MELVATEC");
                builder.setMessage("대기화면으로 전환 하시겠습니까?");

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes returns to standby with no slide animation, because bApply_None is
                        // false.
                        AD_Screen_Change(0, false);
                        dialog.dismiss();     //닫기
                    }
                });
                builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                Window alertDialog_window = alertDialog.getWindow();
                WindowManager.LayoutParams lp = alertDialog_window.getAttributes();
                TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                // The message view and buttons are read only after show(), because the dialog
                // builds its content views when it is first shown.
                messageText.setTextSize(26);
                //버튼 텍스트 사이즈 변경
                Button btn_no = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn_no.setTextSize(20);

                Button btn_yes = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn_yes.setTextSize(20);
                break;
            // The mode toggles only record the choice. Nothing is applied until OK.
            case R.id.dlgotion_mode_pharmacistview_mode:
                mode_Click(false);
                break;
            case R.id.dlgotion_mode_customview_mode:
                mode_Click(true);
                break;
            case R.id.dlgotion_ok_btn:

                // Each value is saved without spaces. The chosen mode is applied right after the
                // dialog closes.
                String strIP_gateway = dlgotion_mode_gateway_ip_edit.getText().toString().replaceAll(" ", "");
                String strPort_gateway = dlgotion_mode_gateway_port_edit.getText().toString().replaceAll(" ", "");
                CATPOSApplication.setGatewayIP(strIP_gateway);
                CATPOSApplication.setGatewayPort(strPort_gateway);
                CATPOSApplication.setViewModeType(Integer.toString(nMode_Type));

                String strIP_CAT = dlgotion_mode_cat_ip_edit.getText().toString().replaceAll(" ", "");
                String strPort_CAT = dlgotion_mode_cat_port_edit.getText().toString().replaceAll(" ", "");
                CATPOSApplication.setCatIP(strIP_CAT);
                CATPOSApplication.setCatPort(strPort_CAT);
                CATPOSApplication.setViewModeType(Integer.toString(nMode_Type));

                String strIP_DB = dlgotion_mode_db_ip_edit.getText().toString().replaceAll(" ", "");
                String strPort_DB = dlgotion_mode_db_port_edit.getText().toString().replaceAll(" ", "");
                CATPOSApplication.setDBIP(strIP_DB);
                CATPOSApplication.setDBPort(strPort_DB);


                dlgOption.dismiss();

                // Mode 0 goes to standby at once. Mode 1 shows the pharmacist view and starts a
                // database load.
                AD_Screen_Change(nMode_Type, false);


                break;
            case R.id.dlgotion_no_btn:
                dlgOption.dismiss();

                // Runs a reload that DB_Select_ skipped while this dialog was open.
                if(nUpdateType == 1 && nType_Screen == 2) {
                    DB_Select_();
                }

                break;

            case R.id.dlgsign_show_main_btn_clear:

                dlgSign_main_pad.clear();
                // A countdown still pending from the erased stroke must not complete an empty pad.
                nSignTimerCheck = 0;
                break;
            case R.id.dlgsign_show_main_btn_cancel:

                // The CAT is told the signature was abandoned, so it does not wait for a signature
                // that will never come. A countdown still pending is disarmed.
                dlgSign_main_pad.clear();
                nSignTimerCheck = 0;

                dlgSignDlg.dismiss();

                //CAT OffLine 전달
                CatPosSpec.send2Cat(this, CatPosSpec.makeResINIT());

                break;
            case R.id.dlgsign_show_main_btn_complete:

                //비트맵 저장 및 수신부 전달
                // The folder is made here too, as checkPermission makes it only when the
                // permissions were already granted at startup.
                new File("/sdcard/melvatec/").mkdirs();
                // The pad's bitmap is written to a file, then read back whole so the raw bytes and
                // their count can be sent beside the converted form.
                KiccSaveBmp.Image2Kiccbmp(dlgSign_main_pad.getSignatureBitmap(), "/sdcard/melvatec/sign.bmp");

                byte[] DataBuffer = null;

                //전자 서명 읽기
                DataBuffer = readFile("/sdcard/melvatec/", "sign.bmp");

                //전자 서명 크기
                String strSign_Image_Size = Integer.toString(DataBuffer.length);

                //전자 서명 데이터
                byte[] strSign_Image_Data = KiccSignModule.KiccBmpToSign("sign.bmp", strSign_Show_TID, "/sdcard/melvatec/");

                //데이터 분석
                ArrayList<byte[]> sign_split =  Utils.split(strSign_Image_Data, (byte)0x7C);

                if(sign_split.size() > 0)
                {
                    final byte[] signBuffer_Data_Size = sign_split.get(0);

                    final String signImageSize_Data = Utils.byte2String(signBuffer_Data_Size);

                    // The length text is zero-padded to four digits. For example "512" becomes
                    // "0512", and the copy below takes exactly 512 bytes.
                    final String signImageSize = String.format("%04d", Integer.parseInt(signImageSize_Data));

                    //데이터 분석
                    final byte[] signBuffer_Data = sign_split.get(1);

                    // sign_split.get(1) must hold at least this many bytes, or arraycopy throws.
                    final byte[] signBuffer = new byte[Integer.parseInt(signImageSize)];

                    System.arraycopy(signBuffer_Data, 0, signBuffer, 0, signBuffer.length);

                    // The pad is cleared before sending, so the next signature starts blank.
                    dlgSign_main_pad.clear();

                    //CAT 전달
                    CatPosSpec.send2Cat(this, CatPosSpec.makeResSINR(strSign_Image_Size, DataBuffer, signImageSize, signBuffer));

                }

                //전자서명 해제
                nSignTimerCheck = 0;
                // Both counters reset, so no countdown from this signature can press complete
                // again.
                nSIgnTimerIndex = 0;

                dlgSignDlg.dismiss();

                break;

            case R.id.dlgstandby_ok_btn:
                dlgStandby_Move.dismiss();

                break;
            case R.id.screen_actual_expense_btn:
                // The actual-expense button only shows an in-progress notice.
                MessageManager(0,"실손청구","개발 진행중 입니다!");

                break;

            case R.id.screen_pharmcare_btn:

                //CashReceipt_PharmcareMembership 팝업;
                Pharmcare_type(0);

                dlgPharmcare_help.show();
                dlgPharmcare_help.getWindow().getAttributes().windowAnimations = R.style.AnimationDialogEx;
                break;

            case R.id.dlgpharmcare_help_ok_btn:

                // The edit's length, dashes included, must exceed 3 before anything runs. For
                // example "010-" passes this check, leaves "010" after stripping, and
                // Call_Pharmcare_MemberShip_Check rejects it as under 10 digits.
                String str_phonenumber = dlgPharmcare_help_edit.getText().toString().replaceAll("-","");

                if(str_phonenumber != null && dlgPharmcare_help_edit.getText().length() > 3) {
                    if (m_pharmcare_type == 0) {
                        //팜케어 가입확인
                        Call_Pharmcare_MemberShip_Check(str_phonenumber);

                    } else if (m_pharmcare_type == 1) {

                    } else if (m_pharmcare_type == 2) {
                        //QR CODE 전송

                        m_strPhone_Number = str_phonenumber;

                        //환자 QR 정보 가져오기
                        if(m_arryItem_PrescriptionData.size() > 0)
                        {
                            // Encodes the selected prescription's data for the QR string. If
                            // encoding throws, m_strPharmcare keeps its previous value.
                            int nID_select_index = adapter_recycler.getSelectIndex();

                            try {
                                m_strPharmcare = Utils.Base64_encode(m_arryItem_PrescriptionData.get(nID_select_index).s_encoding_data);
                            }catch (Exception e)
                            {

                            }

                            //팜케어 전송
                            Call_Pharmcare_MemberShip_Check(str_phonenumber);
                        }


                    } else if (m_pharmcare_type == 3) {
                        //개인-식별번호 현금영수증 발행
                        m_strPhone_Number = str_phonenumber;

                        // The stripped number goes to the CAT as the cash-receipt identifier, and
                        // the dialog closes without any web call.
                        CatPosSpec.send2Cat(this, CatPosSpec.makeResNUMR(m_strPhone_Number));

                        dlgPharmcare_help.dismiss();
                    }
                }
                break;
            case R.id.dlgpharmcare_help_no_btn:

                // In type 3 the CAT is waiting for a number, so cancel sends it the same message
                // used to abandon a signature.
                if(m_pharmcare_type == 3)
                {
                    //CAT Cancel 전달
                    CatPosSpec.send2Cat(this, CatPosSpec.makeResINIT());
                }

                // Cleared so the next opening starts empty, apart from the prefill in type 2.
                dlgPharmcare_help_edit.setText("");
                dlgPharmcare_help.dismiss();

                // Runs any database reload that was deferred while this dialog was open.
                if(nUpdateType == 1 && nType_Screen == 2) {
                    DB_Select_();
                }
                break;
            case R.id.main_menu_option:

                //환경설정 보여주기
                String strGatewayIP = CATPOSApplication.getGatewayIP();
                // Ports are stored as ints and converted to text for the edit fields.
                String strGatewayPort = Integer.toString(CATPOSApplication.getGatewayPort());
                dlgotion_mode_gateway_ip_edit.setText(strGatewayIP);
                dlgotion_mode_gateway_port_edit.setText(strGatewayPort);

                String strCATIP = CATPOSApplication.getCatIP();
                String strCATPort = Integer.toString(CATPOSApplication.getCatPort());
                dlgotion_mode_cat_ip_edit.setText(strCATIP);
                dlgotion_mode_cat_port_edit.setText(strCATPort);

                String strDBIP = CATPOSApplication.getDBIP();
                String strDBPort = Integer.toString(CATPOSApplication.getDBPort());
                dlgotion_mode_db_ip_edit.setText(strDBIP);
                dlgotion_mode_db_port_edit.setText(strDBPort);
                // The toggles are reset from the saved mode, so a choice made before an earlier
                // cancel does not persist.
                mode_Click(CATPOSApplication.getViewModeType() == 0);

                dlgOption.show();
                break;

            case R.id.main_menu_logout:

                AlertDialog.Builder builder_logout;
                AlertDialog alertDialog_logout;
                builder_logout = new AlertDialog.Builder(this);
                //----------------------------------------------------
                //  Alert 표시
                //----------------------------------------------------
                builder_logout.setTitle("CATPOSPlus");
                builder_logout.setMessage("로그아웃 하시겠습니까?");
                builder_logout.setIcon(android.R.drawable.ic_dialog_alert);

                // Yes turns auto-login off before returning to login, so the next start asks for
                // credentials.
                builder_logout.setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //자동로그인 삭제
                        CATPOSApplication.setAutoLogin(false);

                        //로그인 화면으로 이동
                        Utils.return2Login(MainActivityScreen.this);
                    }
                });

                // A null listener lets No just close the dialog.
                builder_logout.setNegativeButton("아니오", null);
                alertDialog_logout = builder_logout.create();
                alertDialog_logout.show();
                TextView messageText_logout = (TextView) alertDialog_logout.findViewById(android.R.id.message);
                messageText_logout.setTextSize(26);
                //버튼 텍스트 사이즈 변경
                Button btn_no_logout = alertDialog_logout.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn_no_logout.setTextSize(20);

                Button btn_yes_logout = alertDialog_logout.getButton(AlertDialog.BUTTON_POSITIVE);
                btn_yes_logout.setTextSize(20);

                break;
            case R.id.main_menu_connect:

                //Connect Gateway 연결
                stopService(new Intent(getApplicationContext(), GatewayService.class));

                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    if (GatewayService.class.getName().equals(service.service.getClassName())) {
                        stopService(new Intent(getApplicationContext(), GatewayService.class));

                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {

                        }
                    }
                }

                startService(new Intent(getApplicationContext(), GatewayService.class));

                break;
            case R.id.main_menu_disconnect:

                // Sends the CAT the same message used when a signature or cash-receipt entry is
                // abandoned.
                CatPosSpec.send2Cat(this, CatPosSpec.makeResINIT());

                break;

            case R.id.main_menu_advertising:

                Advertis_Restart();

                break;
            case R.id.main_menu_advertising_download:

                // Asks the server for the current ad list. onResponse handles the reply under
                // ADVERTIS_RESULT.
                Call_Advertis_Send(strBizno);

                break;
            case R.id.pharmacist_view_new_data_update:

                // Selects the last, newest prescription and scrolls it into view.
                if (m_arryItem_PrescriptionData.size() > 0) {
                    adapter_recycler.setSelectIndex(m_arryItem_PrescriptionData.size() - 1);
                    adapter_recycler.Update_View();

                    manager.smoothScrollToPosition(pharmacist_view_main_recycler, null, m_arryItem_PrescriptionData.size() - 1);
                }

                break;
            case R.id.pharmacist_view_main_list_delete_btn:

                // The entry above the selected one is remembered first. For example, deleting
                // index 3 then selects index 2. Deleting index 0 gives -1, which leaves the
                // selection where the adapter put it.
                if (m_arryItem_PrescriptionData.size() > 0) {
                    //데이터가 있을 때만 삭제 가능 하도록
                    int nID_select_index = adapter_recycler.getSelectIndex() - 1;
                    adapter_recycler.Delete_SelectView();

                    // Cleared so the deleted patient's number is not reused for the next send.
                    dlgPharmcare_help_edit.setText("");

                    if (nID_select_index >= 0) {
                        try {
                            adapter_recycler.setSelectIndex(nID_select_index);
                            adapter_recycler.Update_View();

                            manager.smoothScrollToPosition(pharmacist_view_main_recycler, null, nID_select_index);
                        } catch (Exception e) {

                        }
                    }
                }

                // The header is refreshed whether or not anything was deleted, so it always
                // matches the list.
                NewPrescriptionData_Update();

                break;
            case R.id.pharmacist_view_main_list_delete_all_btn:

                adapter_recycler.Delete_AllView();

                NewPrescriptionData_Update();

                dlgPharmcare_help_edit.setText("");

                break;
            case R.id.pharmacist_view_main_take_medicine_send_btn:

                // Opens the number dialog in type 2 when a prescription exists, or shows a notice.
                PhoneNumberDlgShow();
                break;

            default:

                break;

        }

    }



    /**
     * Returns the whole file's bytes, or null when the path is null, empty or not an existing
     * folder, when the file is missing or empty, or when reading fails. The name is appended to
     * the path as given, so the path must end with a separator.
     */
    public byte[] readFile(String path, String fileName) {
        byte[] result = null;
        if (path == null || path.length() <= 0)
            return result;

        File tempFile = new File(path);
        if (!tempFile.exists() || !tempFile.isDirectory())
            return result;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path + fileName);
            // available() serves as the file size for a local file, and the buffer is filled with
            // a single read call.
            int size = fis.available();
            if (size > 0) {
                result = new byte[size];
                fis.read(result);
            }
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Both tasks run on one Timer thread. The first formats the time every 1000 ms from now and
     * hands drawing to TimeHandler, because views may be touched only on the main thread. The
     * second does nothing on its 3000 ms period.
     */
    public void runTimer() {
        timer = new Timer();

        timeHandler = new TimeHandler();
        TimerTask tt = new TimerTask() {
            @Override public void run() {
                strTime = Utils.getMainDspDateTime();
                //시간 변수 설정
                Message message = timeHandler.obtainMessage();
                timeHandler.sendMessage(message);
            }
        };

        TimerTask tt2 = new TimerTask() {
            @Override public void run() {
            }
        };
        timer.schedule(tt, 0, 1000);
        timer.schedule(tt2, 0, 3000);
    }

    /**
     * Posts from a short-lived thread to ViewHandler, which then seeks and restarts the video on
     * the main thread.
     */
    public void viewHandler() {
        new Thread(new Runnable() {
            @Override public void run() {
                Message message = viewHandler.obtainMessage();
                viewHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * Leaves standby only when nType_Screen is 0. It sets type 1, hides the standby panel and ad
     * image, slides in the product panel, shrinks the video box and clears all items and totals.
     * In type 1 or 2 it does nothing, so repeat calls from each scan are harmless.
     */
    public void Custom_Screen_Change_Check() {

        if (nType_Screen == 0) {

            nType_Screen = 1;

            screen_standby_view.setVisibility(View.GONE);
            screen_image_two.setVisibility(View.GONE);

            screen_product_view.setVisibility(View.VISIBLE);
            screen_product_view.startAnimation(mSaleViewAnimationShow);

            LinearLayout.LayoutParams video_param = (LinearLayout.LayoutParams) screen_videoview_linear.getLayoutParams();

            // Height is in pixels. The 480 here pairs with the 1000 set when AD_Screen_Change
            // returns to standby.
            video_param.height = 480;
            screen_videoview_linear.setLayoutParams(video_param);

            screen_product_item_scrollview.removeAllViews();

            m_arryItem_ProductData.clear();

            product_otc_txt.setText("0");

            product_etc_txt.setText("0");

            product_add_txt.setText("0");

            product_dis_txt.setText("0");

            product_total_txt.setText("0");

        }

    }



    /**
     * Handles one over-the-counter scan. Item_Duplication_Check merges it into a row with the same
     * barcode or appends it. The OTC row count and both sums are then redrawn. Note that
     * Item_Set_Otc takes the amount before the count.
     */
    public void Custom_Screen_Change_Otc(String strBarcode,
            String strProduct_Name,
            String strCnt,
            String strAmt) {

        Custom_Screen_Change_Check();


        // Blanked here. The Custom_Screen_Amt("etc") call below writes it back when prescription
        // rows exist.
        product_etc_cnt_txt.setText("");

        ProductData item_product = new ProductData(this, 0);

        item_product.Item_Set_Otc(strBarcode, strProduct_Name, strAmt, strCnt);

        Item_Duplication_Check(item_product);

        int nOTC_count = 0;

        for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
            if (m_arryItem_ProductData.get(i).nType == 0) {
                nOTC_count += 1;
            }
        }

        // Counts rows of type 0 only, so prescription rows do not change this number.
        product_cnt_txt.setText(Integer.toString(nOTC_count));

        //호출
        Item_Sum();

        SoundUtils.getInstance(this).playBarcodeSound();

        // Every OTC scan resets the extra and discount fields to 0 and recomputes the total from
        // the displayed amounts. With no prescription rows, the "etc" call also sets the etc
        // amount to 0 and rewrites the count as the full row count.
        Custom_Screen_Amt("extra", "0");

        Custom_Screen_Amt("etc", "0");

        Custom_Screen_Amt("disc", "0");

    }

    /**
     * Handles one prescription item. Rows are matched by ect_code, so a repeated code updates its
     * row instead of adding one. The etc count label shows the number of type 1 rows, for example
     * 2 rows give "2건".
     */
    public void Custom_Screen_Change_Etc(String strBarcode,
            String strProduct_Name,
            String strECT_Code,
            String strECT_Name,
            String strECT_Cnt,
            String strECT_Amt) {


        Custom_Screen_Change_Check();

        ProductData item_product = new ProductData(this, 0);

        item_product.Item_Set_Etc(strECT_Code, strECT_Name, strECT_Cnt, strECT_Amt);
        Item_Duplication_Check(item_product);

        int nETC_count = 0;

        for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
            if (m_arryItem_ProductData.get(i).nType == 1) {
                nETC_count += 1;
            }
        }

        if (nETC_count == 0) {
            product_etc_cnt_txt.setText("");
        } else {
            product_etc_cnt_txt.setText(Integer.toString(nETC_count) + "건");
        }


        //호출
        Item_Sum();

        SoundUtils.getInstance(this).playBarcodeSound();

    }

    /**
     * Empties the product panel and zeroes every amount while leaving the screen mode unchanged.
     */
    public void Custom_Screen_Delete_All() {

        //품목 모두 삭제한다.
        screen_product_item_scrollview.removeAllViews();

        m_arryItem_ProductData.clear();


        product_otc_txt.setText("0");

        product_etc_txt.setText("0");

        product_add_txt.setText("0");

        product_dis_txt.setText("0");

        product_total_txt.setText("0");
    }

    /**
     * Sets one amount field by its type name, then recomputes the total as otc + etc + extra −
     * disc from the displayed texts. For example, 12,000 + 3,000 + 0 − 500 shows 14,500. txt_data
     * must be an integer string, and an unknown type only recomputes.
     */
    public void Custom_Screen_Amt(String txt_type, String txt_data) {

        Custom_Screen_Change_Check();

        if (txt_type.equals("otc")) {
            // OTC
            product_otc_txt.setText(Utils.Number_made_dot(Integer.parseInt(txt_data), 1));
        } else if (txt_type.equals("etc")) {
            // ETC
            int nETC_count = 0;

            for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
                if (m_arryItem_ProductData.get(i).nType == 1) {
                    nETC_count += 1;
                }
            }

            // When prescription rows exist the etc amount from Item_Sum is kept, and only the
            // count label is refreshed.
            if (nETC_count > 0) {
                product_etc_cnt_txt.setText(Integer.toString(nETC_count) + "건");
            } else {
                product_etc_txt.setText(Utils.Number_made_dot(Integer.parseInt(txt_data), 1));

                // With no prescription rows the count field shows every row, which then are all
                // OTC.
                int nTotal_Cnt = m_arryItem_ProductData.size();

                product_cnt_txt.setText(Integer.toString(nTotal_Cnt));

                if (nTotal_Cnt == 0) {
                    product_etc_cnt_txt.setText("");
                }
            }


        } else if (txt_type.equals("extra")) {
            // ADD
            product_add_txt.setText(Utils.Number_made_dot(Integer.parseInt(txt_data), 1));

        } else if (txt_type.equals("disc")) {
            // DISC
            product_dis_txt.setText(Utils.Number_made_dot(Integer.parseInt(txt_data), 1));
        }

        // Each field must parse as an int once commas are removed, or the method throws before the
        // total is written.
        int nOTC = Integer.parseInt(product_otc_txt.getText().toString().replaceAll(",", ""));
        int nETC = Integer.parseInt(product_etc_txt.getText().toString().replaceAll(",", ""));
        int nADD = Integer.parseInt(product_add_txt.getText().toString().replaceAll(",", ""));
        int nDISC = Integer.parseInt(product_dis_txt.getText().toString().replaceAll(",", ""));

        int nTOTAL_TXT = ((nOTC + nETC) + nADD) - nDISC;

        product_total_txt.setText(Utils.Number_made_dot(nTOTAL_TXT, 0));

    }

    /**
     * Mode 0 returns to standby: the video box grows, the product list clears and the video
     * resumes. Mode 1 pauses the video, shows the pharmacist view and reloads prescriptions. Any
     * other mode does nothing. bApply_None chooses whether the standby switch slides or happens
     * instantly.
     */
    public void AD_Screen_Change(int nMode, boolean bApply_None) {


        //광고로 보낸다.
        if (nMode == 0) {

            nType_Screen = 0;

            LinearLayout.LayoutParams video_param = (LinearLayout.LayoutParams) screen_videoview_linear.getLayoutParams();

            video_param.height = 1000;
            screen_videoview_linear.setLayoutParams(video_param);

            screen_standby_view.setVisibility(View.VISIBLE);

            // The hide animation runs only when the product panel is still visible, and only then
            // does the ad image come back.
            if (screen_product_view.getVisibility() == View.GONE) {
                //이미 실행중이면 미실행 한다.
            } else {
                screen_product_view.startAnimation(mSaleViewAnimationHide);
                screen_product_view.setVisibility(View.GONE);
                screen_image_two.setVisibility(View.VISIBLE);
            }

            screen_product_item_scrollview.removeAllViews();

            m_arryItem_ProductData.clear();

            //화면 보여주기
            if (bApply_None) {

                main_custom_linear.setVisibility(View.VISIBLE);
                main_custom_linear.startAnimation(mChangeMode_customview1);

                // The pharmacist panel animates out only if it was visible, so an already hidden
                // panel does not flash.
                if (main_pharmacist_linear.getVisibility() != View.GONE) {
                    main_pharmacist_linear.startAnimation(mChangeMode_customview2);
                }

                main_pharmacist_linear.setVisibility(View.GONE);


            } else {
                main_custom_linear.setVisibility(View.VISIBLE);
                main_pharmacist_linear.setVisibility(View.GONE);

            }
            // The video is resumed through ViewHandler at nViewStop.
            viewHandler();
        }
        //약사용 화면
        else if (nMode == 1) {

            nType_Screen = 2;

            //화면 설정
            screen_product_view.setVisibility(View.GONE);

            screen_product_item_scrollview.removeAllViews();

            m_arryItem_ProductData.clear();

            //동영상 일시정지
            videoView_one.pause();

            main_custom_linear.startAnimation(mChangeMode_pharmacistview2);
            main_custom_linear.setVisibility(View.GONE);

            main_pharmacist_linear.setVisibility(View.VISIBLE);
            main_pharmacist_linear.startAnimation(mChangeMode_pharmacistview1);


            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd");
            String strTime = sdfNow.format(date);

            // Loads the prescription list for the pharmacist view, or defers the load if a dialog
            // is open.
            DB_Select_();
        }
    }

    //삭제
    public boolean Item_Delete_Check(String strBarcode) {
        // Removes the first row whose barcode matches, together with the view at the same index.
        // It then selects the last remaining row and refreshes the OTC count. Returns true on a
        // removal and false otherwise, and the count is refreshed in both cases.
        for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
            if (m_arryItem_ProductData.get(i).barcode.equals(strBarcode)) {
                m_arryItem_ProductData.remove(i);
                screen_product_item_scrollview.removeViewAt(i);

                //마지막 항목 선택
                if (m_arryItem_ProductData.size() > 0) {
                    m_arryItem_ProductData.get(m_arryItem_ProductData.size() - 1).setSelected(true);
                    m_arryItem_ProductData.get(m_arryItem_ProductData.size() - 1).Text_Select(true);

                    // Scrolls toward the removed row's old index, at 70 px per row.
                    scrollToView(i, scrollview_main);
                }

                //항목 계산
                if (m_arryItem_ProductData != null) {
                    int nCnt_OTC = 0;

                    for (int j = 0; j < m_arryItem_ProductData.size(); j++) {
                        if (m_arryItem_ProductData.get(j).nType == 0) {
                            nCnt_OTC += 1;
                        }
                    }
                    product_cnt_txt.setText(Integer.toString(nCnt_OTC));
                } else {
                    product_cnt_txt.setText("0");
                }

                return true;
            }
        }

        if (m_arryItem_ProductData != null) {
            int nCnt_OTC = 0;

            for (int j = 0; j < m_arryItem_ProductData.size(); j++) {
                if (m_arryItem_ProductData.get(j).nType == 0) {
                    nCnt_OTC += 1;
                }
            }
            product_cnt_txt.setText(Integer.toString(nCnt_OTC));
        } else {
            product_cnt_txt.setText("0");
        }

        return false;
    }

    //추가
    public boolean Item_Duplication_Check(ProductData item_product) {

        // Deselects every row, then looks for an existing row: by barcode for type 0, by ect_code
        // for any other type. A match gets the new values, is selected and scrolled to, and false
        // is returned. Without a match the item is appended and true is returned.
        if (item_product.nType == 0) {
            for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
                m_arryItem_ProductData.get(i).setSelected(false);
                m_arryItem_ProductData.get(i).Text_Select(false);
            }

            for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
                if (m_arryItem_ProductData.get(i).barcode.equals(item_product.barcode)) {
                    // The new item's name, amount and count are read back from its own text views
                    // and copied onto the existing row.
                    m_arryItem_ProductData.get(i).Item_Set_Otc(item_product.barcode.toString(), item_product.txt_name.getText().toString(), item_product.txt_sale_amt.getText().toString(), item_product.txt_cnt.getText().toString());
                    m_arryItem_ProductData.get(i).setSelected(true);
                    m_arryItem_ProductData.get(i).Text_Select(true);

                    scrollToView(i, scrollview_main);
                    return false;
                }
            }
        } else {
            for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
                m_arryItem_ProductData.get(i).setSelected(false);
                m_arryItem_ProductData.get(i).Text_Select(false);
            }

            for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
                if (m_arryItem_ProductData.get(i).ect_code.equals(item_product.ect_code)) {
                    m_arryItem_ProductData.get(i).Item_Set_Etc(item_product.ect_code.toString(), item_product.txt_name.getText().toString(), item_product.ect_num.toString(),
                            item_product.txt_sale_total.getText().toString());
                    m_arryItem_ProductData.get(i).setSelected(true);
                    m_arryItem_ProductData.get(i).Text_Select(true);

                    scrollToView(i, scrollview_main);

                    return false;
                }
            }
        }

        // The view and the data are appended together, which keeps the index alignment that
        // removeViewAt depends on.
        screen_product_item_scrollview.addView(item_product);
        m_arryItem_ProductData.add(item_product);

        // Scrolls to the new row count times 70 px, which is at or past the bottom.
        scrollToView(m_arryItem_ProductData.size(), scrollview_main);

        return true;
    }

    /**
     * Removes every row of type 1. The i-- rechecks the index that the next row shifts into. For
     * example [ETC, ETC, OTC] removes index 0 twice and keeps the OTC row. Always returns true.
     */
    public boolean Item_Prescription_Delete() {
        //리스트 뷰 모든 처방 항목을 삭제한다.
        for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
            if (m_arryItem_ProductData.get(i).nType == 1) {
                m_arryItem_ProductData.remove(i);
                screen_product_item_scrollview.removeViewAt(i);
                i--;
            }
        }

        //마지막 항목 선택
        if (m_arryItem_ProductData.size() > 0) {
            m_arryItem_ProductData.get(m_arryItem_ProductData.size() - 1).setSelected(true);
            m_arryItem_ProductData.get(m_arryItem_ProductData.size() - 1).Text_Select(true);

            scrollToView(m_arryItem_ProductData.size(), scrollview_main);
        }

        return true;
    }

    //합계
    public void Item_Sum() {
        // Sums each row's sale total by type and resets the extra and discount fields to 0. For
        // example, OTC rows of 1,500 and 2,000 with one ETC row of 4,000 give otc 3,500, etc 4,000
        // and total 7,500.
        int nTotal = 0;
        int nAmount_ETC = 0;
        int nAmount_OTC = 0;
        for (int i = 0; i < m_arryItem_ProductData.size(); i++) {
            if (m_arryItem_ProductData.get(i).nType == 0) {
                // Row totals must parse as ints once commas are removed.
                nAmount_OTC += Integer.parseInt(m_arryItem_ProductData.get(i).txt_sale_total.getText().toString().replaceAll(",", ""));
            } else {
                nAmount_ETC += Integer.parseInt(m_arryItem_ProductData.get(i).txt_sale_total.getText().toString().replaceAll(",", ""));
            }
        }

        int nTotal_OTC = nAmount_OTC;

        int nTotal_ETC = nAmount_ETC;

        int nADD_txt = 0;

        int nDIS_txt = 0;

        nTotal = nTotal_OTC + nTotal_ETC + nADD_txt - nDIS_txt;

        product_etc_txt.setText(Utils.Number_made_dot(nTotal_ETC, 1));
        product_otc_txt.setText(Utils.Number_made_dot(nTotal_OTC, 1));
        product_add_txt.setText(Utils.Number_made_dot(nADD_txt, 1));
        product_dis_txt.setText(Utils.Number_made_dot(nDIS_txt, 1));

        product_total_txt.setText(Utils.Number_made_dot(nTotal, 0));
        product_total_txt.startAnimation(mBounceAnimation);

    }


    //    스크롤뷰를 해당 항목 위치로 보내는 메소드
    public static void scrollToView(final int scrollView_finalCount, final ScrollView scrollView) {

        // Scrolls to count × 70 px, which assumes rows about 70 px tall. For example a count of 5
        // scrolls to y 350. The 200 ms delay lets a newly added row be laid out first. The Handler
        // binds to the caller's looper, so this must be called from a looper thread.
        if (scrollView != null) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    scrollView.smoothScrollTo(0, scrollView_finalCount * 70);
                }
            }, 200);
        }
    }

    /**
     * Checks and selects the given list position on the list's own thread, after its pending
     * layout.
     */
    public static void ListSelectToView(final int nPosition, final ListView listView) {

        if (listView != null) {
            listView.clearFocus();
            listView.post(new Runnable() {
                @Override public void run() {
                    listView.setItemChecked(nPosition, true);
                    listView.setSelection(nPosition);
                }
            });
        }
    }

    /**
     * Loaded once in onCreate. The mode-change pair slides the panels, the sale pair moves the
     * product panel, and the bounce animations draw attention to updated totals and headers.
     */
    Animation mChangeMode_customview1, mChangeMode_customview2, mChangeMode_pharmacistview1, mChangeMode_pharmacistview2, mSaleViewAnimationShow, mSaleViewAnimationHide;

    Animation mBounceAnimation, mBounceAnimation_Pre;

    //하단 바
    TextView pharmacist_new_data_check1, pharmacist_new_data_check2, pharmacist_new_data_check3;

    /**
     * The pharmacist view's clock. TimeHandler updates it together with the main clock.
     */
    TextView date_2, ampm_2;
    //시계 2
    TextView timeHour_2;
    TextView timeColon_2;
    TextView timeMin_2;

    /**
     * MessageManager needs both the dialog and its handler built here.
     */
    public void MeesageDlg_setup(Context context) {
        dlgMessageDlg = new BaseDialog(context);
        dlgMessageDlg.setContentView(R.layout.dlgmessage_show);

        dlgmessage_show_txt = (TextView) dlgMessageDlg.findViewById(R.id.dlgmessage_show_txt);
        dlgmessage_show_txt_message = (TextView) dlgMessageDlg.findViewById(R.id.dlgmessage_show_txt_message);
        dlgmessage_show_img = (ImageView) dlgMessageDlg.findViewById(R.id.dlgmessage_show_img);

        m_messagehandler = new Call_MessagePopup_Handler();
    }

    /**
     * Places the number dialog at a fixed offset from the top-left and sizes it from dp through
     * Utils.dpToPxJJH. It attaches the number pad, registers the edit as phone input, and makes
     * back-press unable to close it, so only the OK and cancel buttons can.
     */
    public void Pharmcare_Help_setup(Context context) {

        dlgPharmcare_help = new BaseDialog(context);
        dlgPharmcare_help.setContentView(R.layout.dlgpharmcare_help);

        //팝업 위치 설정
        WindowManager.LayoutParams dlgPharmcare_help_Parames = dlgPharmcare_help.getWindow().getAttributes();
        // TOP|LEFT gravity makes x and y offsets from the top-left corner in pixels.
        dlgPharmcare_help_Parames.gravity = Gravity.TOP | Gravity.LEFT;
        dlgPharmcare_help_Parames.x = 70;
        dlgPharmcare_help_Parames.y = 140;
        dlgPharmcare_help_Parames.width = Utils.dpToPxJJH(context, 660);
        dlgPharmcare_help_Parames.height = Utils.dpToPxJJH(context, 1000);

        dlgPharmcare_help.getWindow().setAttributes(dlgPharmcare_help_Parames);

        dlgPharmcare_help_txt_titlename = (TextView) dlgPharmcare_help.findViewById(R.id.dlgPharmcare_help_txt_titlename);
        dlgPharmcare_help_layout_key = (LinearLayout) dlgPharmcare_help.findViewById(R.id.approval_card_numpad_layout_pharmcare_help);

        dlgPharmcare_help_key = new CustomNumPad(context);


        dlgPharmcare_help_layout_key.addView(dlgPharmcare_help_key);

        dlgPharmcare_help_ok_btn = (TextView) dlgPharmcare_help.findViewById(R.id.dlgpharmcare_help_ok_btn);
        dlgPharmcare_help_ok_btn.setOnClickListener(this);

        dlgPharmcare_help_no_btn = (TextView) dlgPharmcare_help.findViewById(R.id.dlgpharmcare_help_no_btn);
        dlgPharmcare_help_no_btn.setOnClickListener(this);
        dlgPharmcare_help_edit = (EditText) dlgPharmcare_help.findViewById(R.id.dlgPharmcare_help_edit);
        dlgPharmcare_help_key.registerEditText(dlgPharmcare_help_edit, CustomNumPad.INPUT_TYPE_PHON, 0, 0, 13);
        //취소 불가능
        dlgPharmcare_help.setCancelable(false);
    }

    /**
     * Builds the signature dialog. Finishing a stroke arms a 3-second countdown that presses
     * complete by itself. For example, strokes ending at 0 s (index 1) and 2 s (index 2) leave the
     * first countdown, at 3 s, doing nothing, and the second completes at 5 s. The dialog cannot
     * be cancelled by back-press.
     */
    public void SignDlg_setup(Context context) {

        dlgSignDlg = new BaseDialog(context);
        dlgSignDlg.setContentView(R.layout.dlgsign_show);
        dlgSign_show_clear_txt = (TextView) dlgSignDlg.findViewById(R.id.dlgsign_show_main_btn_clear);
        dlgSign_show_complete_txt = (TextView) dlgSignDlg.findViewById(R.id.dlgsign_show_main_btn_complete);
        dlgsign_show_txt_cancel = (TextView) dlgSignDlg.findViewById(R.id.dlgsign_show_main_btn_cancel);

        dlgSign_show_amount_txt = (TextView) dlgSignDlg.findViewById(R.id.dlgsign_show_main_amount);
        dlgsign_show_installment_txt = (TextView) dlgSignDlg.findViewById(R.id.dlgsign_show_main_installment);

        dlgSign_show_clear_txt.setOnClickListener(this);
        dlgSign_show_complete_txt.setOnClickListener(this);
        dlgsign_show_txt_cancel.setOnClickListener(this);

        dlgSign_main_pad = (SignaturePad) dlgSignDlg.findViewById(R.id.activity_main_sign_pad);

        dlgSign_main_pad.setOnSignedListener(new SignaturePad.OnSignedListener() {

            @Override public void onStartSigning() {

                // A new stroke disarms any pending countdown until it is finished.
                nSignTimerCheck = 0;
            }

            @Override public void onSigned() {
                //3초 멈춤 -> 저장 및 CAT 전달 진행
                Call_SignTimer_Handler call_timerhandler = new Call_SignTimer_Handler();

                //전자서명 활성화
                nSignTimerCheck = 1;

                // The index is copied into the message, so the delayed check can tell whether a
                // later stroke followed.
                nSIgnTimerIndex += 1;

                Message message = call_timerhandler.obtainMessage();
                //핸들을 이용하여 타이머 구동
                message.arg1 = nSIgnTimerIndex;
                call_timerhandler.sendMessage(message);
            }

            @Override public void onClear() {
            }
        });
        dlgSignDlg.setCancelable(false);
    }

    /**
     * Sets the dialog title for the given type and stores the type for the OK branch. Type 2
     * prefills the selected prescription's number, so it requires a non-empty prescription list.
     */
    public void Pharmcare_type(int nType) {

        switch (nType) {

            case 0:
                dlgPharmcare_help_txt_titlename.setText("본인의 핸드폰 번호를 입력해주세요!");
                break;
            case 1:
                dlgPharmcare_help_txt_titlename.setText("본인의 핸드폰 번호를 입력해주세요!");
                break;
            case 2:
                dlgPharmcare_help_txt_titlename.setText("환자의 핸드폰 번호를 확인/입력해주세요!");

                dlgPharmcare_help_edit.setText(m_arryItem_PrescriptionData.get(adapter_recycler.getSelectIndex()).s_number);
                break;
            case 3:
                dlgPharmcare_help_txt_titlename.setText("현금영수증 식별번호를 확인/입력해주세요!");
                break;
            default:
                break;
        }

        m_pharmcare_type = nType;
    }

    /**
     * Fixed position and dp-based size, as for the other popups. It cannot be cancelled by
     * back-press.
     */
    public void Standby_Move_setup(Context context) {
        dlgStandby_Move = new BaseDialog(context);
        dlgStandby_Move.setContentView(R.layout.dlgstandby_screen);

        WindowManager.LayoutParams dlgStandby_Move_Parames = dlgStandby_Move.getWindow().getAttributes();
        dlgStandby_Move_Parames.gravity = Gravity.TOP | Gravity.LEFT;
        dlgStandby_Move_Parames.x = 150;
        dlgStandby_Move_Parames.y = 400;
        dlgStandby_Move_Parames.width = Utils.dpToPxJJH(this, 500);
        dlgStandby_Move_Parames.height = Utils.dpToPxJJH(this, 400);

        dlgStandby_Move.getWindow().setAttributes(dlgStandby_Move_Parames);

        dlgStandby_Move_ok_btn = (TextView) dlgStandby_Move.findViewById(R.id.dlgstandby_ok_btn);
        dlgStandby_Move_ok_btn.setOnClickListener(this);
        dlgStandby_Move_no_btn = (TextView) dlgStandby_Move.findViewById(R.id.dlgstandby_no_btn);
        dlgStandby_Move_no_btn.setOnClickListener(this);

        dlgStandby_Move.setCancelable(false);

    }

    /**
     * Builds the option dialog and sets nType_Screen and the toggles from the saved mode, matching
     * what onCreate chose.
     */
    public void Option_setup(Context context) {

        dlgOption = new BaseDialog(context);
        dlgOption.setContentView(R.layout.dlgotion);

        WindowManager.LayoutParams dlgOption_Parames = dlgOption.getWindow().getAttributes();
        dlgOption_Parames.gravity = Gravity.TOP | Gravity.LEFT;
        dlgOption_Parames.x = 70;
        dlgOption_Parames.y = 190;
        dlgOption_Parames.width = Utils.dpToPxJJH(context, 660);
        dlgOption_Parames.height = Utils.dpToPxJJH(context, 900);

        dlgOption.getWindow().setAttributes(dlgOption_Parames);

        dlgotion_mode_customview_mode = (TextView) dlgOption.findViewById(R.id.dlgotion_mode_customview_mode);
        dlgotion_mode_customview_mode.setOnClickListener(this);
        dlgotion_mode_pharmacistview_mode = (TextView) dlgOption.findViewById(R.id.dlgotion_mode_pharmacistview_mode);
        dlgotion_mode_pharmacistview_mode.setOnClickListener(this);

        dlgOption_ok_btn = (TextView) dlgOption.findViewById(R.id.dlgotion_ok_btn);
        dlgOption_ok_btn.setOnClickListener(this);
        dlgOption_no_btn = (TextView) dlgOption.findViewById(R.id.dlgotion_no_btn);
        dlgOption_no_btn.setOnClickListener(this);

        dlgotion_mode_gateway_ip_edit = (EditText) dlgOption.findViewById(R.id.dlgotion_mode_gateway_ip_edit);
        dlgotion_mode_gateway_port_edit = (EditText) dlgOption.findViewById(R.id.dlgotion_mode_gateway_port_edit);

        dlgotion_mode_cat_ip_edit = (EditText) dlgOption.findViewById(R.id.dlgotion_mode_cat_ip_edit);
        dlgotion_mode_cat_port_edit = (EditText) dlgOption.findViewById(R.id.dlgotion_mode_cat_port_edit);

        dlgotion_mode_db_ip_edit = (EditText) dlgOption.findViewById(R.id.dlgotion_mode_db_ip_edit);
        dlgotion_mode_db_port_edit = (EditText) dlgOption.findViewById(R.id.dlgotion_mode_db_port_edit);

        if (CATPOSApplication.getViewModeType() == 0) {
            nType_Screen = 0;
            mode_Click(true);
        } else {
            nType_Screen = 2;
            mode_Click(false);
        }

        //취소 불가능
        dlgOption.setCancelable(false);
    }

    /**
     * true selects the custom view (0) and false the pharmacist view (1). The two toggles always
     * show opposite states.
     */
    public void mode_Click(Boolean bMode) {
        dlgotion_mode_customview_mode.setSelected(bMode);
        dlgotion_mode_pharmacistview_mode.setSelected(!bMode);

        if (bMode) {
            nMode_Type = 0;
        } else {
            nMode_Type = 1;
        }
    }

    /**
     * Only with at least one prescription, because type 2 prefills from the selected entry.
     */
    public void PhoneNumberDlgShow() {
        if(m_arryItem_PrescriptionData.size() > 0) {
            Pharmcare_type(2);
            dlgPharmcare_help.show();
            dlgPharmcare_help.getWindow().getAttributes().windowAnimations = R.style.AnimationDialogEx;
        } else {
            MessageManager(0, "결과 확인", "환자 정보가 없습니다.!!");
        }

    }

    /**
     * Opens the number dialog in cash-receipt mode. Numbers longer than 3 characters go through
     * the pad's phone formatter, and shorter ones are placed as they are. strPhone must not be
     * null.
     */
    @SuppressLint("WrongConstant") public void Cash_ReceiptDlgShow(String strPhone) {
        Pharmcare_type(3);

        //set Phone Number
        if (strPhone.length() > 3) {
            dlgPharmcare_help_key.EditPhone_Custom_Put(strPhone, dlgPharmcare_help_edit);
        } else {
            dlgPharmcare_help_edit.setText(strPhone);
        }
        dlgPharmcare_help.show();
        dlgPharmcare_help.getWindow().getAttributes().windowAnimations = R.style.AnimationDialogEx;
    }

    /**
     * Closes the number and signature dialogs if either is open, leaving other dialogs alone.
     */
    public void CatCmdInit() {
        if (dlgPharmcare_help.isShowing()) {
            dlgPharmcare_help.dismiss();
        }

        if (dlgSignDlg.isShowing()) {
            dlgSignDlg.dismiss();
        }
    }

    /**
     * Sends the fixed byte sequence only while neither the number dialog nor the signature dialog
     * is showing.
     */
    public void CatCmdState() {

        if (dlgPharmcare_help.isShowing() != true && dlgSignDlg.isShowing() != true) {
            CatPosSpec.send2Cat(this, new byte[] { 0x15, 0x06, 0x15, 0x06, 0x15 });
        }

    }

    /**
     * Splits strTime into three ';' parts: an am/pm label, a day label with a suffix added, and
     * "HH:MM". For example "a;b;03:25" shows hour 03 and minute 25. Both clocks are drawn the same
     * way, and the colon then toggles.
     */
    class TimeHandler extends Handler {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String[] strTime_array = strTime.split(";");
            String[] sSubTime = strTime_array[2].split(":");

            ampm.setText(strTime_array[0]);
            date.setText(strTime_array[1] + "요일");

            if (colonExist) {
                timeColon.setText("");
            } else {
                timeColon.setText(":");
            }

            timeHour.setText(sSubTime[0]);
            timeMin.setText(sSubTime[1]);

            //신규 처방 리스트 시간
            ampm_2.setText(strTime_array[0]);
            date_2.setText(strTime_array[1] + "요일");

            if (colonExist) {
                timeColon_2.setText("");
            } else {
                timeColon_2.setText(":");
            }

            timeHour_2.setText(sSubTime[0]);
            timeMin_2.setText(sSubTime[1]);

            colonExist = !colonExist;
        }
    }

    /**
     * Resumes the ad video from nViewStop on the main thread.
     */
    class ViewHandler extends Handler {

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            videoView_one.seekTo(nViewStop);
            videoView_one.start();

        }
    }

    /**
     * If the number dialog, the prescription detail dialog or the option dialog is open, it only
     * marks a reload as pending and darkens all three indicator bars. Otherwise it empties the
     * shared list and starts DB_DATA_Manager to refill that same instance. The list is cleared
     * first because the loader fills it in place.
     */
    public void DB_Select_() {

        if (dlgPharmcare_help.isShowing() || adapter_recycler.dlgPrecriptionDetail.isShowing() || dlgOption.isShowing()) {
            nUpdateType = 1;
            NewPrescriptionData_Update_Check(3);
        } else {
            //처방 데이터 조회
            if (m_arryItem_PrescriptionData != null) {
                m_arryItem_PrescriptionData.clear();
            }

            new DB_DATA_Manager(this, this, m_arryItem_PrescriptionData).start();

            nUpdateType = 0;
        }
    }

    public void NewPrescriptionData_Update() {
        // An empty list shows dashes in place of name, sex and age.
        if (m_arryItem_PrescriptionData.size() > 0) {

            // The last entry is the newest. s_sex "1" or "3" is shown as male, as in the list
            // rows, and any other value as female.
            final PrescriptionData prescriptionData = m_arryItem_PrescriptionData.get(m_arryItem_PrescriptionData.size() - 1);

            //신규데이터 UI 표현
            String strName_Data = prescriptionData.s_name;

            if (prescriptionData.s_sex.equals("1") || prescriptionData.s_sex.equals("3")) {
                pharmacist_update.setText(strName_Data + "\n" + "( " + "남" + " / " + prescriptionData.s_age + ")");
            } else {
                pharmacist_update.setText(strName_Data + "\n" + "( " + "여" + " / " + prescriptionData.s_age + ")");
            }
        } else {
            pharmacist_update.setText("최신목록" + "\n" + "( " + "-" + " / " + "-" + ")");
        }
        pharmacist_update.startAnimation(mBounceAnimation);
    }

    /**
     * Both are registered with onClick in onCreate.
     */
    ImageButton pharmcare_btn, actual_expense_btn;

    /**
     * Each message schedules a dismiss 3 s later. For example, a popup shown at 0 s and again at 2
     * s is closed at 3 s by the first timer.
     */
    class Call_MessagePopup_Handler extends Handler {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (dlgMessageDlg != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        dlgMessageDlg.dismiss();
                    }
                }, 3000);

            }
        }
    }

    //SignTimer
    class Call_SignTimer_Handler extends Handler {
        /**
         * A new handler is made per stroke. After 3 s it presses complete only if the pad is still
         * armed and no later stroke has raised the index.
         */
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final int nSIgnRunningIndex = msg.arg1;

            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    if (nSignTimerCheck == 1 && nSIgnRunningIndex == nSIgnTimerIndex) {
                        dlgSign_show_complete_txt.performClick();
                    }
                }
            }, 3000);
        }
    }

    //Advertising
    class Call_Advertis_Handler extends Handler {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (dlgMessageDlg != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                    }
                }, 3000);

            }
        }
    }

    /**신규처방 확인 기능*/
    public void NewPrescriptionData_Update_Check(int nType_check) {

        // Colors the three indicator bars: 0 whitens the first, 1 the first two, and 2 all three,
        // while 3 sets all three to the dark #1e3d87. Any other value changes nothing. DB_Select_
        // uses 3 when it defers a reload.
        switch (nType_check) {
            case 0:
                pharmacist_new_data_check1.setBackgroundColor(Color.parseColor("#ffffff"));
                pharmacist_new_data_check2.setBackgroundColor(Color.parseColor("#1e3d87"));
                pharmacist_new_data_check3.setBackgroundColor(Color.parseColor("#1e3d87"));

                break;
            case 1:

                pharmacist_new_data_check1.setBackgroundColor(Color.parseColor("#ffffff"));
                pharmacist_new_data_check2.setBackgroundColor(Color.parseColor("#ffffff"));
                pharmacist_new_data_check3.setBackgroundColor(Color.parseColor("#1e3d87"));
                break;
            case 2:

                pharmacist_new_data_check1.setBackgroundColor(Color.parseColor("#ffffff"));
                pharmacist_new_data_check2.setBackgroundColor(Color.parseColor("#ffffff"));
                pharmacist_new_data_check3.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            case 3:

                pharmacist_new_data_check1.setBackgroundColor(Color.parseColor("#1e3d87"));
                pharmacist_new_data_check2.setBackgroundColor(Color.parseColor("#1e3d87"));
                pharmacist_new_data_check3.setBackgroundColor(Color.parseColor("#1e3d87"));

                break;
            default:

                break;
        }
    }

    /**
     * Keeps the number for the follow-up steps. Numbers shorter than 10 digits get an alert and
     * stop there, so "0101234567" passes but "010123456" does not. Otherwise it starts a
     * membership request whose reply arrives in onResponse under MEMBERSHIP_RESULT.
     */
    private void Call_Pharmcare_MemberShip_Check(String strPhone_number) {
        m_strPhone_Number = strPhone_number;
        //번호 길이 체크
        if(strPhone_number.length() < 10)
        {
            AlertDialog.Builder builder;
            AlertDialog alertDialog;
            builder = new AlertDialog.Builder(this);
            //----------------------------------------------------
            //  Alert 표시
            //----------------------------------------------------
            builder.setTitle("MELVATEC");
            builder.setMessage("전화번호를 잘못 입력하셨습니다!");
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                }
            });



            alertDialog = builder.create();
            alertDialog.show();
            Window alertDialog_window = alertDialog.getWindow();
            WindowManager.LayoutParams lp = alertDialog_window.getAttributes();

            return;

        }

        //팜케어 번호 확인 -> 가입 고객이면 QR 코드 날린다.
        RequestThreadTab request = new RequestThreadTab(this, API.TAB_MEMBERSHIP_CHECK_URL, API.MEMBERSHIP_RESULT, strPhone_number, this, this);
        request.setTag(API.MEMBERSHIP_RESULT);
        request.setTextProgressBar("복약지도 전송\n업무를 시작합니다."
                                   , 0);
        request.start();
    }

    /**
     * In the pharmacist view the reply goes to the not-taking-medicine handler, which then sends
     * the QR code. Otherwise the reply comes back under MEMBERSHIP_JOINING_RESULT.
     */
    private void Call_Pharmcare_MemberShip_Joining(String strPhone_number, String strPharmacode) {

        //팜케어 가입 진행
        if (nType_Screen == 2) {
            RequestThreadTab request = new RequestThreadTab(this, API.TAB_MEMBERSHIP_NOT_TAKINGMEDICINE_SEND_URL, API.MEMBERSHIP_NOT_TAKINGMEDICINE_RESULT, strPhone_number, strPharmacode, 1, this, this);
            request.setTag(API.MEMBERSHIP_NOT_TAKINGMEDICINE_RESULT);
            request.setProgressBar(0);
            request.start();

        } else {
            RequestThreadTab request = new RequestThreadTab(this, API.TAB_MEMBERSHIP_JOINING_SEND_URL, API.MEMBERSHIP_JOINING_RESULT, strPhone_number, strPharmacode, 1, this, this);
            request.setTag(API.MEMBERSHIP_JOINING_RESULT);
            request.setProgressBar(0);
            request.start();
        }

    }

    /**
     * Sends the built QR string in request mode 2. The reply arrives under
     * MEMBERSHIP_MEDICINE_BAG_RESULT, where success removes the selected prescription.
     */
    private void Call_Pharmcare_BAG_QR_Send(String strQR_Code) {

        //QR 코드 전송
        RequestThreadTab request = new RequestThreadTab(this, API.TAB_MEMBERSHIP_MEDICINE_BAG_SEND_URL, API.MEMBERSHIP_MEDICINE_BAG_RESULT, strQR_Code, "", 2, this, this);
        request.setTag(API.MEMBERSHIP_MEDICINE_BAG_RESULT);
        request.setTextProgressBar("팜케어 복약지도\n전송을 시도합니다."
                                   , 0);
        request.start();
    }

    /**
     * Keeps the number, then starts a request in mode 3 whose reply takes the same path as a
     * pharmacist-view joining.
     */
    private void Call_Pharmcare_TakingMedicine_Send(String strPhone_number, String strPharmacode) {
        m_strPhone_Number = strPhone_number;

        RequestThreadTab request = new RequestThreadTab(this, API.TAB_MEMBERSHIP_NOT_TAKINGMEDICINE_SEND_URL, API.MEMBERSHIP_NOT_TAKINGMEDICINE_RESULT, strPhone_number, strPharmacode, 3, this, this);
        request.setTag(API.MEMBERSHIP_NOT_TAKINGMEDICINE_RESULT);
        request.setTextProgressBar("팜케어 알림톡\n전송을 시도합니다."
                                   , 0);
        request.start();
    }

    /**
     * Requests the ad list for the given code in mode 4. The reply is handled under
     * ADVERTIS_RESULT.
     */
    private void Call_Advertis_Send(String strPharm_code) {

        //광고 업데이트 요청
        RequestThreadTab request = new RequestThreadTab(this, API.TAB_ADVERTIS_SEND_URL, API.ADVERTIS_RESULT, "", strPharm_code, 4, this, this);
        request.setTag(API.ADVERTIS_RESULT);
        request.setTextProgressBar("광고 정보를\n확인 합니다."
                                   , 0);
        request.start();
    }

    /**
     * Routes each reply by the tag its request was given. Any exception is printed and swallowed,
     * so a malformed reply leaves the screen as it was.
     */
    @Override public void onResponse(JSONObject response, String url, Map<String, String> responseHeaders) {

        //데이터 수신
        try {
            // This reply counts as success on "00", while the other replies use "0000". Any other
            // code shows nothing.
            if (url.equals(API.MEMBERSHIP_RESULT)) {
                if (response != null) {
                    String ResCode = response.optString("responseCode");

                    if (ResCode.equals("00")) {
                        String strMessage = response.optString("message");
                        String strCust_ID = response.optString("custId");
                        String strJoin_YN = response.optString("join_yn");
                        // In the custom view, in standby or with products shown, a joined
                        // customer only gets a message. In the pharmacist view the flow goes on to
                        // send the selected prescription as a QR code.
                        if (nType_Screen == 0 || nType_Screen == 1) {
                            if (strJoin_YN.equals("Y") == true) {
                                //현재 팜케어 가입 고객임
                                MessageManager(0, "통신 여부", "현재 팜케어에 가입한 상태이십니다.");

                            } else {

                                //현재 미가입 고객임, 가입을 진행
                                Call_Pharmcare_MemberShip_Joining(m_strPhone_Number, strBizno);
                            }
                        } else if (nType_Screen == 2) {
                            if (strJoin_YN.equals("Y") == true) {

                                //현재 팜케어 QR Code 전송 날린다
                                if (strCust_ID != null) {
                                    // The QR string is m_strPharmcare, then ACTION_CD, PHONE and
                                    // CUST_ID parameters. optString returns an empty string, never
                                    // null, for a missing key, so this check always passes.
                                    String strPharmcare_String = String.format("%s&ACTION_CD=CRESA10&PHONE=%s&CUST_ID=%s", m_strPharmcare, m_strPhone_Number, strCust_ID);
                                    Call_Pharmcare_BAG_QR_Send(strPharmcare_String);
                                }
                            } else {
                                //현재 미가입 고객임, 가입을 진행
                                Call_Pharmcare_MemberShip_Joining(m_strPhone_Number, strBizno);
                            }
                        }
                    }
                }
            } else if (url.equals(API.MEMBERSHIP_JOINING_RESULT)) {

                // On "0000" the number dialog closes and a success message shows. Any other reply
                // shows the failure style.
                if (response != null && response.optString("responseCode").equals("0000")) {
                    String strMessage = response.optString("message");

                    dlgPharmcare_help.dismiss();
                    MessageManager(0, "통신 여부", "팜케어 도우미 전송 완료되었습니다. 고객님 핸드폰에서 확인 바랍니다.");

                } else {
                    MessageManager(1, "통신 여부", "전송이 실패 되었습니다.");
                }
            } else if (url.equals(API.MEMBERSHIP_NOT_TAKINGMEDICINE_RESULT)) {

                // Success builds the QR string with the reply's alim_id in place of a customer id,
                // then sends it.
                if (response != null && response.optString("responseCode").equals("0000")) {
                    String strMessage = response.optString("message");


                    //QR 코드 전송
                    String strPharmcare_String = String.format("%s&ACTION_CD=CRESA10&PHONE=%s&AlimTALK=%s", m_strPharmcare, m_strPhone_Number, response.optString("alim_id"));
                    Call_Pharmcare_BAG_QR_Send(strPharmcare_String);

                } else {
                    MessageManager(1, "통신 여부", "전송이 실패 되었습니다.");

                    if(nUpdateType == 1 && nType_Screen == 2) {
                        DB_Select_();
                    }
                }
            } else if (url.equals(API.MEMBERSHIP_MEDICINE_BAG_RESULT)) {

                // On code "0000" the dialog closes and the sent prescription is removed from the
                // shared list, and the header is refreshed. Any other code shows the server's own
                // message. In both cases a deferred reload then runs.
                if(response != null) {
                    String strErrorCode = response.optString("code");
                    String strMessage = response.optString("msg");
                    String strBody = response.optString("data");

                    if(strErrorCode.equals("0000"))
                    {
                        dlgPharmcare_help.dismiss();

                        MessageManager(0, "통신 성공", strMessage);

                        //리스트 보기에서 해당 목록 삭제
                        m_arryItem_PrescriptionData.remove(adapter_recycler.getSelectIndex());
                        adapter_recycler.Update_View();
                        NewPrescriptionData_Update();

                    }
                    else
                    {
                        MessageManager(0, "통신 성공", strMessage);
                    }
                    if(nUpdateType == 1 && nType_Screen == 2) {
                        DB_Select_();
                    }

                } else {
                    MessageManager(1, "통신 실패", "팜케어 전송이\n실패되었습니다.");

                    if(nUpdateType == 1 && nType_Screen == 2) {
                        DB_Select_();
                    }
                }
            }

            // A separate if rather than an else-if, so the ad reply is checked after the
            // membership branches.
            if (url.equals(API.ADVERTIS_RESULT)) {

                if (response != null) {
                    String strErrorCode = response.optString("code");
                    String strMessage = response.optString("msg");
                    String strBody = response.optString("data");

                    if(strErrorCode.equals("0000"))
                    {
                        // Parsed in the same "count&entry@…" form as the saved string. The old
                        // list is cleared and replaced only when the counts match.
                        String[] strAD_Array = strBody.split("&");

                        if(strAD_Array.length > 0) {
                            if (strAD_Array[0] != null && Integer.parseInt(strAD_Array[0]) > 0) {
                                //광고 전부 매칭
                                String[] strAD_Data_Array = strAD_Array[1].split("@");

                                if (strAD_Data_Array.length == Integer.parseInt(strAD_Array[0])) {
                                    //광고 데이터 저장
                                    CATPOSApplication.setAD_DATA(strBody);
                                    m_arry_AD_data.clear();

                                    for (int i = 0; i < strAD_Data_Array.length; i++) {
                                        //광고 데이터 매칭 설정
                                        AdvertisingData add_data_save = new AdvertisingData();
                                        add_data_save.Set_AdvertisingData(strAD_Data_Array[i]);

                                        if (isInDownloadFolder(add_data_save.movie_name) && isInDownloadFolder(add_data_save.image_name)) {
                                            m_arry_AD_data.add(add_data_save);
                                        }
                                    }
                                }
                            }
                        }

                        // With at least one valid ad, playback stops before the files are fetched
                        // again. With none, ads are turned off.
                        if(m_arry_AD_data.size() > 0)
                        {
                            CATPOSApplication.setAD_DATA(strBody);

                            if (videoView_one != null) {
                                videoView_one.stopPlayback();
                            }

                            //광고 데이터 다운로드
                            Download_URLFile(m_arry_AD_data.size());
                        }
                        else
                        {
                            bAD_Cheaking = false;
                        }
                    }
                    else
                    {
                        MessageManager(1, "통신 실패", "서버 광고 정보를\n가져오는데 실패했습니다.");
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Type 0 gives a blue title bar and any other type a red one. The popup shows and closes
     * itself after 3 s through m_messagehandler.
     */
    public void MessageManager(int nType_Meesage, String strTitle, String strText)
    {
        dlgmessage_show_txt.setText(strTitle);
        dlgmessage_show_txt_message.setText(strText);

        if(nType_Meesage == 0)
        {
            dlgmessage_show_txt.setBackgroundColor(getResources().getColor(R.color.color_1e3d87));
        }
        else
        {
            dlgmessage_show_txt.setBackgroundColor(getResources().getColor(R.color.color_be2e4b));

        }

        dlgMessageDlg.show();
        m_messagehandler.sendEmptyMessage(0);
    }

    /**
     * Records the ad count and asks for storage permissions without waiting for an answer. It then
     * checks whether the first ad's movie is already in the public Downloads folder. If it is, the
     * user chooses whether to delete and fetch every ad again; if not, the fetch starts at once.
     * Cancelling the progress dialog cancels the task.
     */
    public void Download_URLFile(int nSize){

        nUpdateDownlod_Index = nSize;
        if (!hasPermissions(PERMISSIONS)) {
            requestNecessaryPermissions(PERMISSIONS);
        }

        progressBar = new ProgressDialog(MainActivityScreen.this);
        progressBar.setMessage("다운로드중");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setIndeterminate(true);
        progressBar.setCancelable(true);

        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        outputFile = new File(path,m_arry_AD_data.get(0).movie_name);

        if(outputFile.exists()){

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityScreen.this);
            builder.setTitle("파일 다운로드");
            builder.setMessage("이미 SD 카드에 존재합니다. 다시 다운로드 받을까요?");
            builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    outputFile.delete();

                    final DownloadFilesTask downloadTask = new DownloadFilesTask(MainActivityScreen.this, progressBar , outputFile, path, nUpdateDownlod_Index);
                    downloadTask.execute(m_arry_AD_data);

                    progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            downloadTask.cancel(true);
                        }
                    });

                }
            });
            builder.show();

        }else{

            // Deleting a missing file simply returns false, so this is harmless before a first
            // download.
            outputFile.delete();
            final DownloadFilesTask downloadTask = new DownloadFilesTask(MainActivityScreen.this, progressBar , outputFile, path, nUpdateDownlod_Index);
            downloadTask.execute(m_arry_AD_data);

            progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloadTask.cancel(true);
                }
            });
        }
    }

}
