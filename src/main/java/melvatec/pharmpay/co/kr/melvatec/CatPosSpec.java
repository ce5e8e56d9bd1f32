/*
 * Moves telegrams between the screen, a gateway service and a card terminal (CAT). Outgoing data
 * goes out as local broadcasts with action "br_ui". Incoming bytes are classified either by Parse,
 * which reads JSON gateway requests, or by Parse_cat, which checks STX-framed terminal telegrams
 * by their length field, ETX and LRC. executeSpec then turns a parsed field map, with key "0"
 * holding the command, into calls on MainActivityScreen. The make* builders share one frame
 * layout: STX, a four-digit length, FS, a four-byte command, FS, the data, ETX and then an LRC
 * byte; makeResHeader must run first and makeTelegramLRC last, after the ETX is placed. Image
 * telegrams (OBMP, BMP/BMPS) are checked for completeness by CheckSpecialTelegram and then written
 * to external storage by ProcSpecialTelegram and SaveImg.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds only static members and keeps no state of its own; every method works only on the arrays,
 * maps and context passed in.
 */
public class CatPosSpec
{
    public final static String CRESOTYGWAY_FLAG = "CresotyGateway";

    //승인정보 관련
    public static final String GWAY_CMD_COMM_DELETE = "001";
    public static final String GWAY_CMD_COMM_DELETE_ALL = "002";
    public static final String GWAY_CMD_COMM_LIST_DATA = "003";
    public static final String GWAY_CMD_COMM_BARCODE = "004";
    public static final String GWAY_CMD_COMM_PRESCRIPTION = "005";
    public static final String GWAY_CMD_COMM_ADD_AMT = "006";
    public static final String GWAY_CMD_COMM_DELETE_ETC = "007";
    /**
     * Parse returns "011" for a dbevent request; "012" is acted on only by executeSpec while the
     * main screen's type is 2.
     */
    public static final String GWAY_CMD_COMM_DB_EVENT = "011";
    public static final String GWAY_CMD_COMM_DB_UPDATE = "012";


    //카테전송 관련
    public static final String CAT_CMD_COMM_ACK = "ACK";
    /**
     * NUMS, SINS, DSP and INIT are the four commands Parse_cat can return; NUMR, SINR and INIT are
     * the commands the make* builders write into outgoing frames.
     */
    public static final String CAT_CMD_COMM_NUMS = "NUMS";
    public static final String CAT_CMD_COMM_NUMR = "NUMR";
    public static final String CAT_CMD_COMM_SINS = "SINS";
    public static final String CAT_CMD_COMM_SINR = "SINR";
    public static final String CAT_CMD_COMM_DSP = "DSP";
    public static final String CAT_CMD_COMM_INIT = "INIT";
    public static final String CAT_CMD_COMM_STATE = "STATE";

    /**
     *
     * Gateway Telegram Parsing
     *
     * */


    //서비스 재시작
    public static void restartService(Context context)
    {
        // Delivery goes through LocalBroadcastManager, so only receivers registered with it in
        // this process get the restart flag.
        Intent Cresoty = new Intent("br_ui");
        Cresoty.putExtra("br_service_restart", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(Cresoty);
    }

    //서비스로 전문 전달
    public static void send2Gateway(Context context, byte[] abData)
    {
        Intent Cresoty = new Intent("br_ui");
        Cresoty.putExtra("br_telegram", abData);
        // The type 0 marks the bytes for the gateway; send2Cat sends the same extra with type 1,
        // and that value is the only difference between the two helpers.
        Cresoty.putExtra("br_telegram_type", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(Cresoty);
    }

    //캣으로 전문 전달
    public static void send2Cat(Context context, byte[] abData)
    {
        Intent Cresoty = new Intent("br_ui");

        Cresoty.putExtra("br_telegram", abData);
        Cresoty.putExtra("br_telegram_type", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(Cresoty);

    }

    //서비스로 현재 액티비티명 전달
    public static void send2ServiceCurActivity(Context context, String sActivityName)
    {
        Intent Cresoty = new Intent("br_ui");
        Cresoty.putExtra("br_current_activity", sActivityName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(Cresoty);
    }


    /**
     * Dispatches by substring match (contains), not equality, so the order of the else-if chain
     * decides which branch wins if a command string holds more than one code. Commands with no
     * branch, such as 001, 003 or 011, reach the final return and do nothing.
     */
    public static void executeSpec(Context context, HashMap<String, String> returnMap)
    {


        try{
            String userCodeCmd = returnMap.get("0");

            if(userCodeCmd == null)
                return;

            //상태관리 판단
            if(context instanceof MainActivityScreen && ((MainActivityScreen) context).nType_Screen == 2){
                // While the main screen's type is 2, only the DB update command is handled; every
                // other command, including barcodes and card approvals, is dropped by the return
                // below.
                if(userCodeCmd.contains(GWAY_CMD_COMM_DB_UPDATE))		//db 업데이트
                {
                    // Field "1" carries the progress state: start, run, end_t and end_f map to
                    // check codes 0 to 3, and only end_t also reloads the data through DB_Select_.
                    // A missing field makes status null, which throws and ends in the catch block.
                    String status = returnMap.get("1");
                    if(status.equals("start"))	//요청
                        ((MainActivityScreen) context).NewPrescriptionData_Update_Check(0);
                    else if(status.equals("run"))	//승인 처리중
                        ((MainActivityScreen) context).NewPrescriptionData_Update_Check(1);
                    else if(status.equals("end_t"))	//승인 성공
                    {
                        ((MainActivityScreen) context).NewPrescriptionData_Update_Check(2);
                        ((MainActivityScreen) context).DB_Select_();
                    }
                    else if(status.equals("end_f"))	//승인 실패
                        ((MainActivityScreen) context).NewPrescriptionData_Update_Check(3);

                }
                return;
            }

            if(userCodeCmd.contains(GWAY_CMD_COMM_BARCODE))		//바코드 촬영 결과
            {
                // Fields 1, 3, 4, 5 and 6 hold status, price, amount, barcode and fk code; field 2
                // is not read. A status of "delete" removes an item keyed by the price field
                // instead of showing the OTC screen.
                String status = returnMap.get("1");
                String price = returnMap.get("3");
                String amount = returnMap.get("4");
                String bcode = returnMap.get("5");
                String fkcode = returnMap.get("6");

                Log.i("csc","바코드 들어왔음 : " + bcode);
                // 액티비티로 바코드 전달
                if(context instanceof  MainActivityScreen){
                    if(status.equals("delete"))
                    {
                        ((MainActivityScreen) context).Item_Delete_Check(price);
                    }
                    else
                        ((MainActivityScreen) context).Custom_Screen_Change_Otc(price,amount, bcode,fkcode);
                }

            }
            else if(userCodeCmd.contains(GWAY_CMD_COMM_DELETE_ALL))	//일반물품 삭제
            {
                // 액티비티로 광고 화면으로 전환
                if(context instanceof MainActivityScreen){
                    ((MainActivityScreen) context).AD_Screen_Change(0, false);
                }
            }

            else if(userCodeCmd.contains(GWAY_CMD_COMM_ADD_AMT))	//추가 금액
            {
                if(context instanceof MainActivityScreen){
                    // Field 1 is the price and field 2 the status, both passed straight to
                    // Custom_Screen_Amt.
                    String price = returnMap.get("1");
                    String status = returnMap.get("2");

                    ((MainActivityScreen) context).Custom_Screen_Amt(price, status);
                }

            }

            else if(userCodeCmd.contains(GWAY_CMD_COMM_PRESCRIPTION))	//처방
            {
                // Fields 1 to 6 are price, amount, floss, pharmcare deduction, number and barcode,
                // passed in that order to Custom_Screen_Change_Etc.
                String price = returnMap.get("1");
                String amount = returnMap.get("2");
                String floss = returnMap.get("3");
                String pharmcarededuc = returnMap.get("4");
                String number = returnMap.get("5");
                String bcode = returnMap.get("6");


                // 액티비티로 처방 전달
                if(context instanceof  MainActivityScreen) {
                    ((MainActivityScreen) context).Custom_Screen_Change_Etc(price,amount,floss, pharmcarededuc , number, bcode);
                }
            }
            else if(userCodeCmd.contains(GWAY_CMD_COMM_DELETE_ETC))	//처방 삭제
            {
                if(context instanceof MainActivityScreen){
                    ((MainActivityScreen) context).Item_Prescription_Delete();
                }
            }
            else if(userCodeCmd.contains(CAT_CMD_COMM_NUMS))		//현금영수증
            {
                if(context instanceof  MainActivityScreen) {
                    // Field 1 is the cash receipt number shown in the receipt dialog.
                    String nCashNumber = returnMap.get("1");
                    ((MainActivityScreen) context).Cash_ReceiptDlgShow(nCashNumber);
                }
            }

            else if(userCodeCmd.contains(CAT_CMD_COMM_SINS))	//카드승인
            {
                if(context instanceof  MainActivityScreen)
                {
                    // Field 1 is the terminal ID kept in strSign_Show_TID, field 2 the amount and
                    // field 3 the installment months. A non-numeric amount throws in parseInt and
                    // leads to the INIT reply in the catch block.
                    String sTID = returnMap.get("1");

                    //문의트 팝업 사라지게
                    if(((MainActivityScreen) context).dlgPharmcare_help != null)
                    {
                        if(((MainActivityScreen) context).dlgPharmcare_help.isShowing()){
                            ((MainActivityScreen) context).dlgPharmcare_help.dismiss();
                        }
                    }
                    String iAmount = returnMap.get("2");
                    String sInstallment = returnMap.get("3");
                    // The sign dialog is filled and shown only if it already exists; otherwise
                    // nothing is shown for this approval.
                    if(((MainActivityScreen) context).dlgSignDlg != null) {

                        ((MainActivityScreen)context).strSign_Show_TID = sTID;
                        ((MainActivityScreen)context).dlgSign_show_amount_txt.setText(Utils.Number_made_dot(Integer.parseInt(iAmount), 0));
                        // "00" is shown as a lump-sum payment; any other value, e.g. "03", is
                        // shown as " (03개월)".
                        if(sInstallment.equals("00"))
                            ((MainActivityScreen)context).dlgsign_show_installment_txt.setText("(일시불)");
                        else
                            ((MainActivityScreen)context).dlgsign_show_installment_txt.setText(" (" + sInstallment +"개월)");

                        ((MainActivityScreen) context).dlgSignDlg.show();
                    }

                }
            }
            else if(userCodeCmd.contains(CAT_CMD_COMM_DSP))	//단말기 메세지
            {
                // Only fields 2 to 4 end up in the message, joined with newlines.
                String code1 = returnMap.get("1");
                String code2 = returnMap.get("2");
                String code3 = returnMap.get("3");
                String code4 = returnMap.get("4");

                if(context instanceof  MainActivityScreen)
                {
                    // The terminal message is shown only if the message dialog already exists.
                    if(((MainActivityScreen) context).dlgMessageDlg != null){
                        ((MainActivityScreen)context).MessageManager(0, "단말기 메세지",code2 + "\n" +
                                code3 +	"\n" + code4);
                    }
                }
            }
            else if(userCodeCmd.contains(CAT_CMD_COMM_INIT))	//단말기 초기화 응답
            {
                if(context instanceof  MainActivityScreen) {
                    ((MainActivityScreen) context).CatCmdInit();
                }
            }
            else if(userCodeCmd.contains(CAT_CMD_COMM_STATE))	//단말기 상태 전송
            {
                if(context instanceof  MainActivityScreen) {
                    ((MainActivityScreen) context).CatCmdState();
                }
            }
            else
            {
                return;
            }
        }
        catch (Exception e)
        {
            // Any exception in the dispatch, such as a missing field or a bad number, answers the
            // terminal with an INIT telegram from makeResINIT, but only when the context is the
            // main screen.
            if(context instanceof  MainActivityScreen) {
                byte[] responseByte = makeResINIT();
                send2Cat(context, responseByte);

            }
            e.printStackTrace();
        }
    }

    /* ***************************************************************************
     * FN NAME   : makeResACK()
     * PARAMS	 :
     * RETURN 	 : byte[] abData
     * DESCRIPTION : 응답 전송
     * *************************************************************************** */
    public static byte[] makeResACK(String _command)
    {
        // Returns a fixed 32-byte block whose first six bytes are the ACK code and whose other 26
        // stay zero; no STX frame, length or LRC is added.
        byte[] abData = new byte[32];

        abData[0] = Val.COMM_ACK;
        abData[1] = Val.COMM_ACK;
        abData[2] = Val.COMM_ACK;
        abData[3] = Val.COMM_ACK;
        abData[4] = Val.COMM_ACK;
        abData[5] = Val.COMM_ACK;

        return abData;
    }

    /* ***************************************************************************
     * FN NAME   : makeResNAK()
     * PARAMS	 :
     * RETURN 	 : byte[] abData
     * DESCRIPTION : 승인거부 전송
     * *************************************************************************** */
    public static byte[] makeResNAK()
    {
        // Same shape as makeResACK: six NAK bytes followed by 26 zero bytes, with no framing.
        byte[] abData = new byte[32];

        abData[0] = Val.COMM_NAK;
        abData[1] = Val.COMM_NAK;
        abData[2] = Val.COMM_NAK;
        abData[3] = Val.COMM_NAK;
        abData[4] = Val.COMM_NAK;
        abData[5] = Val.COMM_NAK;

        return abData;
    }

    /*
     *
     * Cat Telegram Parsing
     *
     * */
    public static String Parse(int nReadCount, byte[] byteData, StringBuffer returnTotal) throws IOException
    {
        // STX가 포함된 전문은 JSON 전문이 아님
        for(int i = 0; i < nReadCount; i++ ) {
            // An STX byte anywhere in the read range marks a framed terminal telegram, which
            // Parse_cat handles, so this parser declines it.
            if (byteData[i] == Val.COMM_STX)
                return "";
        }

        if(nReadCount < 5)
            return "";

        try {
            // Decodes the whole array as EUC-KR, not only the first nReadCount bytes; any
            // exception, such as invalid JSON, returns an empty string through the catch below.
            String str = new String(byteData, "EUC-KR");
            Log.i("csc", "6");
            JSONObject summary = new JSONObject(str);

            // Each known request maps to a gateway command code (clear to 001, list to 003, total
            // to 006, dbevent to 011), and its parameters string is appended to returnTotal behind
            // anything already there. An unknown or missing request gives "".
            if (summary.optString("request").equals("clear")) {
                returnTotal.append(summary.optString("parameters"));
                Log.i("csc", "clear");
                return "001";
            } else if (summary.optString("request").equals("list")) {
                returnTotal.append(summary.optString("parameters"));
                Log.i("csc", "list");
                return "003";
            } else if (summary.optString("request").equals("total")) {
                returnTotal.append(summary.optString("parameters"));
                Log.i("csc", "total");
                return "006";
            } else if (summary.optString("request").equals("dbevent")) {
                returnTotal.append(summary.optString("parameters"));
                Log.i("csc", "dbevent");
                return "011";
            }
            else
                return "";


        }catch (Exception e)
        {
            return "";
        }
    }



    public static String Parse_cat(int nReadCount, byte[] byteTemp, StringBuffer returnTotal) throws IOException
    {
        // The bytes are turned into a String and back with the platform default charset; the STX
        // search and most checks below use this copy.
        String realData = Utils.byte2String(byteTemp);
        byte[] abData = realData.getBytes();
        boolean safeFlag = false;
        int nByteCheck=0;
        // nByteCheck ends at the first STX in the read range; the command is expected six bytes
        // after it, past the STX, four length digits and FS.
        for(nByteCheck=0; nByteCheck<nReadCount; nByteCheck++)
        {
            if (abData[nByteCheck] == Val.COMM_STX) {
                safeFlag = true;
                break;
            }
        }


        // Fewer than five bytes cannot hold an STX plus the four length digits.
        if(nReadCount < 5)
            return "";

        if(safeFlag == true){
            try{
                String str = "";
                // Each branch compares the command letters (four, or three for DSP) at offsets 6
                // to 9 from the STX, then applies the same length, ETX and LRC checks.
                if(abData[nByteCheck+1+5] == 'N' && abData[nByteCheck+2+5] == 'U' && abData[nByteCheck+3+5] == 'M' && abData[nByteCheck+4+5] == 'S')
                {


                    str = new String(abData);

                    // The length is read from characters 1 to 4 of the whole buffer and counts STX
                    // through ETX, so ETX sits at index length-1 and the LRC byte at index length.
                    // Example: a frame of length 0012 has ETX at 11 and LRC at 12, the layout
                    // makeResINIT builds.
                    int sendDataSize = Integer.parseInt(str.substring(1,5));

                    if(Val.COMM_ETX == abData[sendDataSize-1])//응답
                    {
                        // The LRC is recomputed over the bytes from just after the STX up to the
                        // length, the same range makeTelegramLRC covers, and only its low byte is
                        // compared.
                        long benchmark = Utils.getLRC(abData, nByteCheck+1, sendDataSize);
                        if(abData[sendDataSize] == (byte)benchmark)//수신데이터 정상 베이스
                        {
                            return CAT_CMD_COMM_NUMS;
                        }
                        else
                            return "";
                    }
                    else
                        return "";

                }
                else if(abData[nByteCheck+1+5] == 'S' && abData[nByteCheck+2+5] == 'I' && abData[nByteCheck+3+5] == 'N' && abData[nByteCheck+4+5] == 'S')
                {

                    str = new String(abData);

                    int sendDataSize = Integer.parseInt(str.substring(1,5));

                    if(Val.COMM_ETX == abData[sendDataSize-1])//응답
                    {
                        long benchmark = Utils.getLRC(abData, nByteCheck+1, sendDataSize);
                        if(abData[sendDataSize] == (byte)benchmark)//수신데이터 정상 베이스
                        {
                            return CAT_CMD_COMM_SINS;
                        }
                        else
                            return "";
                    }
                    else
                        return "";
                }
                else if(abData[nByteCheck+1+5] == 'D' && abData[nByteCheck+2+5] == 'S' && abData[nByteCheck+3+5] == 'P')
                {
                    str = new String(abData);

                    int sendDataSize = Integer.parseInt(str.substring(1, 5));

                    // This branch reads ETX and LRC from the raw byteTemp array rather than from
                    // the re-encoded copy.
                    if(Val.COMM_ETX == byteTemp[sendDataSize-1])//응답
                    {
                        long benchmark = Utils.getLRC(byteTemp, nByteCheck+1,sendDataSize);
                        if(byteTemp[sendDataSize] == (byte)benchmark)//수신데이터 정상 베이스
                        {
                            return CAT_CMD_COMM_DSP;
                        }
                        else
                            return "";
                    }
                    else
                        return "";
                }
                else if(abData[nByteCheck+1+5] == 'I' && abData[nByteCheck+2+5] == 'N' && abData[nByteCheck+3+5] == 'I' && abData[nByteCheck+4+5] == 'T')
                {
                    str = new String(abData);

                    int sendDataSize = Integer.parseInt(str.substring(1, 5));

                    if(Val.COMM_ETX == abData[sendDataSize-1])//응답
                    {
                        long benchmark = Utils.getLRC(abData, nByteCheck+1, sendDataSize);
                        if(abData[sendDataSize] == (byte)benchmark)//수신데이터 정상 베이스
                        {
                            return CAT_CMD_COMM_INIT;
                        }
                        else
                            return "";
                    }
                    else
                        return "";
                }
            }
            catch (Exception e){

            }
        }


        // A missing STX, a failed ETX or LRC check, an unknown command, or any index or number
        // error caught above all give "".
        return "";
    }



    /**
     * Reports whether an image telegram has fully arrived in the first nReadCount bytes, so the
     * caller can keep reading before ProcSpecialTelegram consumes it.
     */
    public static boolean CheckSpecialTelegram(int nReadCount, byte[] abData) throws UnsupportedEncodingException
    {
        int procIdx = 0;
        int imgCount = 0;
        byte[] getImgCount = new byte[2];
        byte[] getImgSize = new byte[6];

        //OBMP 가 있으면..
        if(nReadCount >= 7 && abData[1] == 0x4F && abData[2] == 0x42 && abData[3] == 0x4D && abData[4] == 0x50)
        {
            // Bytes 5 and 6 hold the image count as two digits; each image entry is a two-digit
            // code, a six-digit size and then the image bytes.
            System.arraycopy(abData, 5, getImgCount, 0, 2);
            int cntTemp = Utils.atoi(getImgCount);

            while(procIdx < nReadCount)
            {
                Arrays.fill(getImgSize, (byte) 0);

                // The first entry's size sits at 9 to 14, after the 7-byte header and its
                // two-digit code, and its data starts at 15. Later entries are read from procIdx,
                // which points at their code.
                if(procIdx == 0)
                    System.arraycopy(abData, procIdx + 9, getImgSize, 0, 6);
                else
                    System.arraycopy(abData, procIdx + 2, getImgSize, 0, 6);

                String strTemp = Utils.byte2String(getImgSize);
                int imgLen = Integer.parseInt(strTemp);

                // An image is counted only if its size is nonzero and fits in the remaining bytes.
                // The walk stops once the count matches the header, or when procIdx passes the
                // read length.
                if(imgLen != 0 && imgLen <= nReadCount - procIdx)
                    imgCount++;

                if(procIdx == 0)
                    procIdx += (15 + imgLen);
                else
                    procIdx += (8 + imgLen);

                if(cntTemp == imgCount)
                    break;
            }

            // Example: one image of 100 bytes puts procIdx at 115, so at least 116 bytes must be
            // read and byte 115 must be ETX.
            return (procIdx + 1 <= nReadCount && abData[procIdx] == Val.COMM_ETX);
        }
        else if(nReadCount >= 12 && abData[1] == 0x42 && abData[2] == 0x4D && abData[3] == 0x50)
        {
            Arrays.fill(getImgSize, (byte) 0);
            // Example: a size of 000500 needs at least 514 bytes read; only the length is tested
            // here, not the value of the final byte.
            System.arraycopy(abData, 7, getImgSize, 0, 6);
            int imgLen = Utils.atoi(getImgSize);

            // The image starts at 13, after its 6-digit size, and the ETX follows it.
            if(imgLen != 0 && 13 + imgLen + 1 <= nReadCount)
                return true;
        }

        return false;
    }

    /**
     * telLen is the count of bytes from STX through ETX. It is written as four ASCII digits at
     * indexes 1 to 4, and the LRC over bytes 1 to telLen goes to index telLen, so the array needs
     * telLen+1 bytes. If EUC-KR is unsupported, neither the length nor the LRC is written.
     */
    public static void makeTelegramLRC(byte[] abData, int telLen)
    {
        String tempLength;
        byte[] byteLength;

        try
        {
            tempLength = String.format("%04d", telLen);
            byteLength = tempLength.getBytes("EUC-KR");
            System.arraycopy(byteLength, 0, abData, 1, 4);

            //LRC Add
            abData[telLen] = Utils.getLRC(abData, 1, telLen);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes STX at 0, FS at 5, the first four bytes of tranCode at 6 to 9 and FS at 10, then
     * returns 11, the next free index. Bytes 1 to 4 stay zero until makeTelegramLRC fills in the
     * length. tranCode must encode to at least four bytes or arraycopy throws.
     */
    public static int makeResHeader(byte[] abData, String tranCode)
    {
        int ret = 5;

        abData[0] = Val.COMM_STX;

        abData[ret++] = Val.COMM_FS;

        try
        {
            byte[] command = tranCode.getBytes("EUC-KR");
            System.arraycopy(command, 0, abData, 6, 4);
            ret = 10;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        abData[ret++] = Val.COMM_FS;

        return ret;
    }

    public static byte[] makeResINIT()
    {
        // Example: the header fills 0 to 10, ETX goes at 11, telLen 12 is written as 0012, and the
        // LRC lands at 12, the last of 13 bytes.
        int dataLen = 13;	//STX+LEN+CMD+ETX+LRC = 13

        byte[] abData = new byte[dataLen];
        int pos = makeResHeader(abData, CAT_CMD_COMM_INIT);
        abData[pos] = Val.COMM_ETX;

        makeTelegramLRC(abData, pos+1);

        return abData;
    }


    public static byte[] makeResNUMR(String number)
    {
        // The 13 counts the 11-byte header, ETX and LRC, and assumes the number's EUC-KR bytes
        // equal its character count, as for digits. Example: "1234" gives 17 bytes, ETX at 15,
        // length 0016 and LRC at 16.
        int dataLen = number.length() + 13;	//STX+LEN+CMD+NUMBER+ETX+LRC = 13

        byte[] abData = new byte[dataLen];
        int pos = makeResHeader(abData, CAT_CMD_COMM_NUMR);

        try
        {
            byte[] numberBytes = number.getBytes("EUC-KR");
            System.arraycopy(numberBytes, 0, abData, pos, numberBytes.length);
            pos += numberBytes.length;

            abData[pos++] = Val.COMM_ETX;
        }
        catch (UnsupportedEncodingException e)
        {
        }

        makeTelegramLRC(abData, pos);

        return abData;
    }

    //-----------------------------------------------------------------------------+
    //	R E S P O N S E   (SINR)
    //-----------------------------------------------------------------------------+
    public static byte[] makeResSINR(String catBuffer, byte[] cardReceipt, String catCardBuffer, byte[] cardInfo)
    {
        // catBuffer and catCardBuffer are the receipt and card-info lengths as four-digit decimal
        // strings; they size the frame, so they must match the array lengths. Example: "0100" and
        // "0050" give 172 bytes, with ETX at 170 and LRC at 171.
        int dataLen = 22 + Integer.parseInt(catBuffer) + Integer.parseInt(catCardBuffer);
        //STX+LEN+FS+CMD+FS+LEN+RECEIPT+FS+LEN+CARD+ETX+LRC = 22 + RECEIPT + CARD

        byte[] abData = new byte[dataLen];
        int pos = makeResHeader(abData, CAT_CMD_COMM_SINR);

        try
        {
            // Only the first four encoded bytes of each length string are copied, so the strings
            // must be at least four characters long.
            System.arraycopy(catBuffer.getBytes("EUC-KR"), 0, abData, pos, 4);
            pos += 4;

            System.arraycopy(cardReceipt, 0, abData, pos, cardReceipt.length);
            pos += cardReceipt.length;

            abData[pos++] = Val.COMM_FS;

            System.arraycopy(catCardBuffer.getBytes("EUC-KR"), 0, abData, pos, 4);
            pos += 4;

            System.arraycopy(cardInfo, 0, abData, pos, cardInfo.length);
            pos += cardInfo.length;

            abData[pos++] = Val.COMM_ETX;
        }
        catch (UnsupportedEncodingException e)
        {
        }

        makeTelegramLRC(abData, pos);

        return abData;
    }



    //-----------------------------------------------------------------------------+
    //	R E S P O N S E   PROCESS SPECIAL TELEGRAM (BMPS, OBMP)
    //-----------------------------------------------------------------------------+

    public static int ProcSpecialTelegram(int nReadCount, byte[] abData) throws IOException
    {
        // Saves the images of a complete BMPS or OBMP telegram and returns how many bytes remain
        // unprocessed. For BMPS, procIdx stays 0, so the count and buffer come back unchanged.
        int procIdx = 0;
        int imgCount = 0;
        byte[] getImgCount = new byte[8];
        byte[] remainBuf = new byte[20 * 1024];

        if(abData[1] == 0x42 && abData[2] == 0x4D && abData[3] == 0x50 && abData[4] == 0x53)
        {
            String path = Environment.getExternalStorageDirectory() + "/CatposPlus/Img";
            // BMPS holds one image entry starting at 5, written through a .tmp file and then
            // renamed.
            SaveImg(path, 1, abData, 5, true);
        }
        else if(abData[1] == 0x4F && abData[2] == 0x42 && abData[3] == 0x4D && abData[4] == 0x50)
        {
            System.arraycopy(abData, 5, getImgCount, 0, 2);
            imgCount = Utils.atoi(getImgCount);
            // SaveImg returns the bytes its image entries take from index 7. Adding 9 covers the 7
            // header bytes and two bytes after the images: the ETX that CheckSpecialTelegram
            // expects there and one more. Example: one 100-byte image gives 108 + 9 = 117.
            procIdx += (SaveImg(Environment.getExternalStorageDirectory() + "/CatposPlus/Img", imgCount, abData, 7, false) + 9);

            // 이미지 뒤에 남은 데이터를 버퍼 앞으로 이동
            int remainLen = nReadCount - procIdx;
            // The tail after the telegram is copied out through a 20 KB scratch buffer and back to
            // the start of abData, with the rest zeroed. With 130 bytes read and procIdx 117, 13
            // bytes move to index 0 and 13 is returned.
            Arrays.fill(remainBuf, (byte) 0);

            System.arraycopy(abData, procIdx, remainBuf, 0, remainLen);

            Arrays.fill(abData, (byte) 0);

            System.arraycopy(remainBuf, 0, abData, 0, remainLen);
        }

        nReadCount -= procIdx;
        return nReadCount;
    }

    //-----------------------------------------------------------------------------+
    //	R E S P O N S E   SAVE IMAGE
    //-----------------------------------------------------------------------------+
    public static int SaveImg(String path, int count, byte[] abData, int refIdx, boolean isTemp) throws IOException
    {
        // Writes count image entries starting at refIdx. Each entry is a two-digit code that names
        // the file (code 3 gives 03.bmp), a six-digit size and the image bytes. Returns the bytes
        // consumed, 8 plus the size per entry; two images of 100 and 200 bytes give 316.
        int procIdx = 0;
        int imgLen = 0;
        int imgClr = 0;
        byte[] getImgTemp = new byte[8];

        for(int i = 0 ; i < count ; i++ )
        {
            Arrays.fill(getImgTemp, (byte) 0);
            System.arraycopy(abData, refIdx + procIdx, getImgTemp, 0, 2);
            imgClr = Utils.atoi(getImgTemp);

            Arrays.fill(getImgTemp, (byte) 0);
            System.arraycopy(abData, refIdx + procIdx + 2, getImgTemp, 0, 6);
            imgLen = Utils.atoi(getImgTemp);

            // The data goes to NN.tmp first, any existing NN.bmp is deleted, and the temporary
            // file is renamed to NN.bmp, so the .bmp name only appears after the data has been
            // written.
            if(isTemp)
            {
                // 파일 저장 경로
                String filePath = String.format("%s/%02d.tmp", path, imgClr);
                String finalPath = String.format("%s/%02d.bmp", path, imgClr);

                File AbsolutePath = new File(Utils.getFilePath(String.format("%02d.tmp", imgClr), path));

                try (FileOutputStream fos = new FileOutputStream(AbsolutePath))
                {
                    // 파일에 바이트 배열를 써 줌(이미지 부분)
                    fos.write(abData, refIdx + procIdx + 8, imgLen);
                }

                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                File recorded = new File(finalPath);
                if(recorded.exists())
                    recorded.delete();

                if(Build.MODEL.equals("TS-265"))
                {
                }

                AbsolutePath.renameTo(recorded);
            }
            else
            {
                // Without isTemp, the old .bmp is deleted and the new one is written directly
                // under the same name.
                File AbsolutePath = new File(Utils.getFilePath( String.format("%02d.bmp", imgClr), path));

                if(AbsolutePath.exists())
                    AbsolutePath.delete();

                try (FileOutputStream fos = new FileOutputStream(AbsolutePath))
                {
                    // 파일에 바이트 배열를 써 줌(이미지 부분)
                    fos.write(abData, refIdx + procIdx + 8, imgLen);
                }

                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // A failed write is only logged; the offset still advances, so later entries are read
            // from their proper positions.
            procIdx += (8 + imgLen);
        }

        return procIdx;
    }
}
