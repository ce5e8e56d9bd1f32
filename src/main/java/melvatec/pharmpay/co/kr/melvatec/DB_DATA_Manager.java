/*
 * Loads the current day's prescription rows from the CUSTOMER_INFO table over JDBC into a
 * caller-owned list, attaches matching MED_INFO rows to each, and reports back to
 * MainActivityScreen, which the context must be. start shows a progress dialog and runs run on a
 * new thread. run calls executeQueryS, which runs executeQueryS_URL_Image when rows were found.
 * run then messages ResultHandler, which after 300 ms refreshes the screen and dismisses the
 * progress dialog. If the load failed, it also shows the message dialog that CMP_Handler closes 2
 * seconds later. The connection, the last status text and the result code are fields shared across
 * these steps.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class DB_DATA_Manager implements Runnable
{
    /**
     * The caller's list, filled in place: executeQueryS clears and refills it, so the caller sees
     * the new rows through its own reference.
     */
    ArrayList<PrescriptionData> arry; // 처방전

    /**
     * Last status or error text; ResultHandler shows it when the load fails.
     */
    String message;
    private Connection conn;
	Context context;
	View.OnClickListener cl;
    ProgressDialogCustom progressDialog;

    private ResultHandler resultHandler;
	CMP_Handler m_messagehandler;

	BaseDialog dlgMessageDlg;
	TextView dlgmessage_show_txt;
	TextView dlgmessage_show_txt_message;
	ImageView dlgmessage_show_img;

	int nResult;

    public DB_DATA_Manager(Context context, View.OnClickListener cl, ArrayList<PrescriptionData> _arry)
    {
		this.context = context;
		this.cl = cl;

		progressDialog = new ProgressDialogCustom(context, "", true);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// The no-argument Handler binds to the constructing thread's Looper, so the constructor
		// must run on the UI thread for run's message to land there.
		resultHandler = new ResultHandler();

		arry = _arry;

		MeesageDlg_setup(context); // Message 전용창

		nResult = 0;
    }

	public int executeQueryS_URL_Image()
	{
		try
		{
			if(!tryConnect(true))
			{
				message = "DB에 연결 할수 없습니다.";
				progressDialog.dismiss();

				return 0;
			}

			for(int nCount = 0; nCount < arry.size(); nCount++)
			{
				// Second parameter for the MED_INFO match: the prescription's two fields followed
				// by six asterisks.
				String strSex = arry.get(nCount).s_joomin + arry.get(nCount).s_sex + "******";

				// CHARINDEX(col, ?) = 1 holds when the column value is found starting at the first
				// character of the parameter. A row matches when its RECEIPTNUM is a prefix of the
				// receipt key and its JOOMINNUM a prefix of the built string.
				String sql = "select * from MED_INFO where CHARINDEX(RECEIPTNUM, ?) = 1 AND CHARINDEX(JOOMINNUM, ?) = 1";

				PreparedStatement preparedStatement = conn.prepareStatement(sql);
				preparedStatement.setString(1, arry.get(nCount).s_receipt_key);
				preparedStatement.setString(2, strSex);
				ResultSet resultSet = preparedStatement.executeQuery();

				// Every matching row becomes one TakeMedicineData given to this prescription, with
				// the shared click listener attached.
				while ( resultSet.next() )
				{
					String str_MEDCODE = resultSet.getString("MEDCODE"); // 약 고유번호
					String str_MEDNAME = resultSet.getString("MEDNAME"); // 약 이름
					String str_MEDCLASS = resultSet.getString("MEDCLASS"); // 약 분류
					String str_ONCEAMOUNT = resultSet.getString("ONCEAMOUNT"); // 한번에 먹는 양
					String str_MEDPERDAY = resultSet.getString("MEDPERDAY"); // 하루에 먹는 횟수
					String str_TOTALMEDDATE = resultSet.getString("TOTALMEDDATE"); // 총 며칠치
					String str_IMGURL = resultSet.getString("IMGURL"); // 이미지 URL

					TakeMedicineData takeMedicineData = new TakeMedicineData();

					takeMedicineData.Set_TakeMedicineData(str_MEDNAME, str_MEDCLASS, str_ONCEAMOUNT, str_MEDPERDAY, str_TOTALMEDDATE, str_IMGURL, this.cl);

					arry.get(nCount).Set_TakeMedicine_Data(takeMedicineData);
				}
				resultSet.close();
				preparedStatement.close();
			}
		}
		catch (SQLException e)
		{
			// Any SQL error stops the loop, so prescriptions after the failing one get no medicine
			// rows.
			e.printStackTrace();

			message = e.getMessage();
			progressDialog.dismiss();

			return 0;
		}

		return 1;
	}

    public int executeQueryS()
    {
		// Today's date from the device clock as eight digits, year then month then day, matched
		// exactly against UPDATEDATE.
		String ToDAY = DateFormat.format("yyyyMMdd", new Date()).toString();
		String sql = String.format("SELECT A.MAININDEX, A.CUSTOMERNAME, A.JOOMINNUM, A.RECEIPTNUM, A.TOTALPRICE, A.UPDATEDATE, A.UPDATETIME, A.ENCODEDATA, A.PRINTFLAG, A.SENDFLAG FROM CUSTOMER_INFO A where UPDATEDATE ='%s' order by UPDATETIME", ToDAY);
        
        try
        {
            // Connection failures still notify the screen; message was set by tryConnect.
            if(!tryConnect(true))
            {
            	((MainActivityScreen)context).NewPrescriptionData_Update_Check(3);

                return 0;
            }

            PreparedStatement preparedStatement = conn.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();

			// Cleared only after the query has run, so a connect or query failure leaves the
			// previous list in place.
			arry.clear();

			while ( resultSet.next() )
			{
				PrescriptionData prescriptionTemp = new PrescriptionData();

				String MAININDEX = resultSet.getString("MAININDEX");
				String UPDATEDATE = resultSet.getString("UPDATEDATE"); // 날자
				String UPDATETIME = resultSet.getString("UPDATETIME"); // 시간
				String CUSTOMERNAME = resultSet.getString("CUSTOMERNAME"); // 고객명

				String RECEIPTNUM = resultSet.getString("RECEIPTNUM"); // 접수번호
				String TOTALPRICE = resultSet.getString("TOTALPRICE");  // 약값 총금액
				String JOOMINNUM = resultSet.getString("JOOMINNUM");  // 주민번호 앞 자리
				String PRINTFLAG = resultSet.getString("PRINTFLAG");  // 출력 여부
				String SENDFLAG = resultSet.getString("SENDFLAG");  // 전송 여부
				String ENCODEDATA = resultSet.getString("ENCODEDATA");  // ENCODE DATA

				prescriptionTemp.Set_Prescription_Data(UPDATEDATE, UPDATETIME, CUSTOMERNAME, JOOMINNUM, TOTALPRICE, "", RECEIPTNUM, ENCODEDATA);

				arry.add(prescriptionTemp);
			}
			resultSet.close();
			preparedStatement.close();

			// Returns 1 when the query ran, an empty day too; only a failure returns 0. The
			// medicine lookup's result does not change this return value.
			if(arry.size() > 0)
			{
				// The medicine lookup runs on the same background thread before the screen is
				// notified.
				executeQueryS_URL_Image();
			 	((MainActivityScreen)context).NewPrescriptionData_Update_Check(3);

				return 1;
			}

			((MainActivityScreen)context).NewPrescriptionData_Update_Check(3);
        }
        catch(SQLException e)
        {
            e.printStackTrace();
			message = "실패 : " + e.getMessage();
			((MainActivityScreen)context).NewPrescriptionData_Update_Check(3);

			return 0;
		}

		return 1;
    }

    public boolean tryConnect(boolean bShowErrorFlag)
    {
        try
        {
            // An open connection is reused, so the IP and port are read only when connecting anew.
            if(conn != null && conn.isClosed() == false)
                return true;

            String DBIP = CATPOSApplication.getDBIP();
			int nPORT = CATPOSApplication.getDBPort();

            if(DBIP.length() < 8)
            {
                message = "IP를 확인해 주세요";
                return false;
            }

            String strAddress = CATPOSApplication.getDBIP() + ":" + CATPOSApplication.getDBPort();
            conn = new ConnectionDB().getConnection("DB_USER", "DB_PASSWORD","creEMF", strAddress);

            if(conn == null)
            {
                message = "DB 연결값이 null 입니다.";
                return false;
            }

            if(conn.isClosed())
            {
                // bShowErrorFlag only decides whether message is overwritten here and below; the
                // IP and null cases always set it.
                if(bShowErrorFlag == true)
                    message = "DataBase 연결 실패.";

                return false;
            }

            if(bShowErrorFlag == true)
                message = "DataBase 연결에 성공했습니다.";

            return true;
        }
        catch(SQLException e)
        {
            if(bShowErrorFlag == true)
                message = e.getMessage();

            e.printStackTrace();

            return false;
        }
    }

    /**
     * Runs the given SQL as an update on the shared connection and returns a status text with the
     * affected row count. Success gives empty text and the count; otherwise it gives an error text
     * and 0.
     */
    public Pair<String, Integer> executeQueryU(String sql) // 업데이트에 사용
    {
        try
        {
            if(!tryConnect(true))
                return Pair.create("DB에 연결할 수 없습니다.", 0);

            PreparedStatement preparedStatement = conn.prepareStatement(sql);
            int affectedRows = preparedStatement.executeUpdate();

            return Pair.create("", affectedRows);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return Pair.create("실패 : " + e.getMessage(), 0);
        }
    }

	@Override
	public void run()
	{
		try
		{
			nResult = executeQueryS();
		}
		catch (Exception e)
		{
			// Any exception, including from the context casts, still messages the handler so the
			// progress dialog is dismissed. nResult then keeps its earlier value, 0 on a fresh
			// instance.
			resultHandler.sendEmptyMessage(0);

			return;
		}

 		resultHandler.sendEmptyMessage(0);
	}

	class ResultHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if(progressDialog != null)
			{
				// The refresh runs 300 ms after the message, on the thread that owns this handler.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						((MainActivityScreen)context).adapter_recycler.Update_View();
						((MainActivityScreen)context).NewPrescriptionData_Update();

						progressDialog.dismiss();

						// Only a 0 result shows the failure dialog, and CMP_Handler is then asked
						// to close it.
						if(nResult == 0)
						{
							dlgmessage_show_txt.setText("실패");
							dlgmessage_show_txt_message.setText(message);

							dlgMessageDlg.show();
							m_messagehandler.sendEmptyMessage(0);
						}
					}
				}, 300);
			}
		}
	}

	public void start()
	{
		if(progressDialog != null)
		{
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		new Thread(this).start();
	}

	public void MeesageDlg_setup(Context context)
	{
		this.dlgMessageDlg = new BaseDialog(context);
		this.dlgMessageDlg.setContentView(R.layout.dlgmessage_show);

		this.dlgmessage_show_txt = (TextView) this.dlgMessageDlg.findViewById(R.id.dlgmessage_show_txt);
		this.dlgmessage_show_txt_message = (TextView) this.dlgMessageDlg.findViewById(R.id.dlgmessage_show_txt_message);
		this.dlgmessage_show_img = (ImageView) this.dlgMessageDlg.findViewById(R.id.dlgmessage_show_img);

		this.m_messagehandler = new DB_DATA_Manager.CMP_Handler();
	}

	class CMP_Handler extends android.os.Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if(dlgMessageDlg != null)
			{
				// Closes the message dialog 2 seconds after it is shown.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						dlgMessageDlg.dismiss();
					}
				}, 2000);
			}
		}
	}
}
