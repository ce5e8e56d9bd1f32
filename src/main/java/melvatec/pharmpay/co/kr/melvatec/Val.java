/*
 * Gathers the app's shared constants in one place: stored-setting and extra keys, broadcast names,
 * single-byte control codes, a charset name, two-letter transaction codes, output tag names and
 * file paths. Every field is a public static final primitive or String literal, so Java inlines
 * its value into each class that reads it. After a value changes, every user must be recompiled or
 * it keeps the old value. Nothing here is computed at run time, and other code and saved data
 * match on these values, not on the field names.
 */
package melvatec.pharmpay.co.kr.melvatec;

public class Val {

    /**
     * Lookups by key match the exact string, so changing any of these values leaves whatever was
     * saved under the old string unreachable through the new one.
     */
    public static final String PRF_NAME = "pref_name";
    public static final String AUTO_LOGIN = "auto_login";
    public static final String SAVE_ID = "save_id";
    public static final String LOGIN_TAXNO = "login_taxno";
    public static final String LOGIN_PW = "login_pw";

    public static final String BROADCAST_TELEGRAM = "br_telegram";

    /**
     * "tax" here differs from TAG_TAX ("TAX") only by case, and Java string comparison is
     * case-sensitive, so the two keys never stand in for each other.
     */
    public static final String LINK_TAX = "tax";
    public static final String LINK_CMD = "link_cmd";

    /**
     * Each control code's name and value match ASCII, for example STX 0x02, ETX 0x03, ACK 0x06 and
     * NAK 0x15. Every value is below 0x80, so as a signed Java byte it stays positive. It
     * therefore compares equal to the 0–255 int that InputStream.read() returns, with no masking
     * needed.
     */
    public static final byte COMM_STX = 0x02;       //시작코드
    public static final byte COMM_ETX = 0x03;       //종료코드
    public static final byte COMM_ESC = 0x1B;       //취소
    public static final byte COMM_FS = 0x1C;
    public static final byte COMM_US = 0x1F;       //필드구분자
    public static final byte COMM_EOT = 0x04;       //흐름제어 문자
    public static final byte COMM_ENQ = 0x05;        //통신recv 확인
    public static final byte COMM_NAK = 0x15;       //수신오류
    public static final byte COMM_SYN = 0x16;       //수신지연
    public static final byte COMM_ACK = 0x06;       //수신대기
    public static final byte COMM_DLE = 0x10;
    public static final byte COMM_SP = 0x20;        //공백문자
    public static final byte COMM_FOR_EX = 0x7C;    //화폐단위
    public static final byte COMM_LF = 0x0A;        //LF
    public static final byte COMM_CR = 0x0D;        //CR
    public static final byte COMM_RS = 0x1E;        //요소구분자
    public static final byte COMM_SI = 0x0F;        //Starting Signal
    public static final byte COMM_GS = 0x1D;
    public static final byte COMM_VT = 0x0B;

    public static final byte COMM_START = 0x22;

    /**
     * Charset name for String.getBytes and new String. EUC-KR stores each Hangul syllable in two
     * bytes and each ASCII character in one. So "약국1" has a String length of 3 but encodes to 5
     * bytes, and any byte-counted length must be measured after encoding.
     */
    public static final String KR_CHARSET = "EUC-KR";

    /**
     * All LINK_ values are lowercase while the TAG_ values below are uppercase or Hangul, so no
     * key in one set can equal a key in the other.
     */
    public static final String LINK_FLAG = "link_flag";
    public static final String LINK_AMTADD = "amt_add";
    public static final String LINK_AMTDISCNT = "amt_discnt";
    public static final String LINK_AMTETC = "amt_etc";
    public static final String LINK_AMTOTC = "amt_otc";
    public static final String LINK_AMTTOTAL = "amt_total";

    public static final String LINK_BIZ_NO = "biz_no";
    public static final String LINK_ID_NO = "id_no";
    public static final String LINK_PREC_CODE = "precrip_code";
    public static final String LINK_CARD_NO = "card_no";
    public static final String LINK_APPR_NO = "approve_no";
    public static final String LINK_APPR_DATETIME = "approve_datetime";
    public static final String LINK_BANK_CODE = "bank_code";
    public static final String LINK_INSTALLMENT = "installment";

    /**
     * These keys are distinct from LINK_CMD and LINK_FLAG, so all of them can sit in the same
     * extras bundle without overwriting each other.
     */
    public static final String LINK_SEL_ITEM_CNT = "sel_item_cnt";
    public static final String LINK_MEDICINE_INFO = "medicine_info";
    public static final String LINK_RETURN_POS = "link_return_pos";

    public static final String TA_PAGE_NUMBER = "page_number";
    public static final String TA_SUB_TITLE = "sub_title";
    public static final String TA_PAYMENT_CODE = "payment_code";

    /**
     * Each endpoint (CAT, DB, gateway) keeps its IP and its port under separate keys, so changing
     * an endpoint means updating both its _IP and _PORT entries.
     */
    public static final String CFG_ADVERTISING = "cfg_advertising";
    public static final String CFG_CAT_IP = "cfg_cat_ip";
    public static final String CFG_CAT_PORT = "cfg_cat_port";
    public static final String CFG_DB_IP = "cfg_db_ip";
    public static final String CFG_DB_PORT = "cfg_db_port";
    public static final String CFG_VIEW_MODE = "cfg_view_mode";
    public static final String CFG_GATEWAY_IP = "cfg_gateway_ip";
    public static final String CFG_GATEWAY_PORT = "cfg_gateway_port";

    public static final String CFG_SELLER_ID = "cfg_seller_id";
    public static final String CFG_SELLER_PERMISSION = "cfg_seller_permission";
    public static final String CFG_SELLER_NAME = "cfg_seller_name";


    //general output keys
    public static final String TAG_TIP = "TIP";
    /**
     * Output tag names are uppercase words joined by underscores, and a lookup succeeds only with
     * the exact spelling the producer wrote.
     */
    public static final String TAG_TAX = "TAX";
    public static final String TAG_DUTYFREE_AMT = "DUTYFREE_AMOUNT";
    public static final String TAG_INST = "INSTALLMENT";
    public static final String TAG_SHOP_TEL = "SHOP_TEL";
    public static final String TAG_OPTION_FIELD = "OPTION_FIELD";
    public static final String TAG_MULTI_BIZ = "SHOP_INFO";
    public static final String TAG_NOTICE = "NOTICE";
    public static final String TAG_SACK_INCLUSION = "SACK_INCLUSION";
    public static final String TAG_SIGN_HEX = "SIGNHEX";
    public static final String TAG_SACK_PRINT = "SACK_PRINT";
    public static final String TAG_ADD_FIELD = "ADD_FIELD";
    public static final String TAG_SETTINGS = "SETTINGS";
    /**
     * "TRAN_NO" and TAG_TR_SERIAL_NO ("TRAN_SERIALNO") are separate tags, and neither is a prefix
     * match for the other under equals().
     */
    public static final String TAG_TR_NO = "TRAN_NO";
    public static final String TAG_ORG_APPR_NUM = "ORG_APPROVAL_NUM";
    public static final String TAG_SACK_AMT = "SACK_AMT";
    public static final String TAG_PRT_DATA = "PRINT_DATA";
    public static final String TAG_MERC_NUM = "MERCHANT_NUM";

    //key data
    public static final String TAG_APPR_DATE = "APPROVAL_DATE";
    public static final String TAG_TR_SERIAL_NO = "TRAN_SERIALNO";
    public static final String TAG_SHOP_NAME = "SHOP_NAME";
    public static final String TAG_SHOP_OWNER = "SHOP_OWNER";
    public static final String TAG_SHOP_ADDR = "SHOP_ADDRESS";
    public static final String TAG_SHOP_BIZ_NUM = "SHOP_BIZ_NUM";
    public static final String TAG_SHOP_TID = "SHOP_TID";
    public static final String TAG_TR_TYPE = "TRAN_TYPE";
    public static final String TAG_CARD_NUM = "CARD_NUM";
    public static final String TAG_ACQ_CODE = "ACQUIRER_CODE";
    public static final String TAG_ACQ_NAME = "ACQUIRER_NAME";
    public static final String TAG_CARD_NAME = "CARD_NAME";
    /**
     * APPROVAL_NO and APPROVAL_NUM are two distinct tags, as is ORG_APPROVAL_NUM above. Each
     * reader must use the exact tag its writer used.
     */
    public static final String TAG_APPR_NO = "APPROVAL_NO";
    public static final String TAG_APPR_NUM = "APPROVAL_NUM";
    public static final String TAG_RES_CODE = "RESULT_CODE";
    public static final String TAG_TOTAL_AMT = "TOTAL_AMOUNT";
    public static final String TAG_TIMEOUT = "TIMEOUT";
    public static final String TAG_RES_MSG = "RESULT_MSG";

    //config separate
    public static final String TAG_GCODE_NORMAL = "일반옵션";
    /**
     * These group names are Hangul literals, so they equal incoming text only when both sides
     * decode with a charset that covers Hangul. With EUC-KR above, each of these characters takes
     * two bytes.
     */
    public static final String TAG_GCODE_SIGNPAD = "사인패드연동";
    public static final String TAG_GCODE_SHOP_INFO = "가맹점정보";
    public static final String TAG_GCODE_CAT_CONFIG = "단말기설정";
    public static final String TAG_GCODE_BARCODE = "바코드연동";


    /**
     * Transaction types are two-character codes, mostly in approve/cancel pairs such as D1/D4 and
     * B1/B2. Every non-empty code in this block and the F/S block below is distinct, so a received
     * code maps back to at most one constant.
     */
    public static final String TR_CREDIT_APPR = "D1"; //신용승인
    public static final String TR_CREDIT_CANCEL = "D4"; //신용취소
    public static final String TR_CASH_APPR = "B1"; //현금승인
    public static final String TR_CASH_CANCEL = "B2"; //현금취소
    public static final String TR_CASH_SUNAP_APPR = "CA";
    public static final String TR_CASH_SUNAP_CANCEL = "CB";
    public static final String TR_CASHIC_APPR = "J1"; //현금IC 승인
    public static final String TR_CASHIC_CANCEL = "J4"; //현금IC 취소
    public static final String TR_CASHIC_INQ_APPR = ""; //현금IC조회 승인
    public static final String TR_CASHIC_INQ_CANCEL = ""; //현금IC조회 취소
    public static final String TR_CASHIC_INQ_BALANCE = "J9"; //현금IC조회
    public static final String TR_APPCARD_APPR = "A7";
    public static final String TR_APPCARD_CANCEL = "A8";
    public static final String TR_WECHAT_APPR = "A3"; //위쳇승인
    public static final String TR_WECHAT_CANCEL = "A4"; //위쳇취소
    public static final String TR_KAKAO_APPR = "A5"; //카카오승인
    public static final String TR_KAKAO_CANCEL = "A6"; //카카오취소
    public static final String TR_ALIPAY_APPR = "A1"; //알리페이승인
    public static final String TR_ALIPAY_CANCEL = "A2"; //알리페이취소
    public static final String TR_CREDIT_R_TRANS = "A9"; //신용거래내역조회
    public static final String TR_INQ_LAST_TRANS = "AA"; //최종거래내역조회

    /**
     * Device-management codes: F1 through F8, plus SS and SL for writing and reading settings.
     * None of them share a letter pattern with the payment codes above.
     */
    public static final String TR_SHOP_DOWN = "F3";//가맹점다운
    public static final String TR_REQ_SIGN = "F4"; //서명요청
    public static final String TR_REQ_PRINT = "F5"; //프린트요청
    public static final String TR_REQ_INFO = "F6";
    public static final String TR_INIT = "F1"; //단말기초기화
    public static final String TR_SETTING = "F2"; //단말기 설정
    public static final String TR_CHECK_CARD_STATUS = "F7";
    public static final String TR_CHECK_PRINTER_STATUS = "F8";
    public static final String TR_WRITE_SETTING = "SS"; //단말기 설정
    public static final String TR_READ_SETTING = "SL"; //단말기 설정

    public static final String BROADCAST_UI = "br_ui";
    public static final String BROADCAST_TELEGRAM_TYPE = "br_telegram_type";
    public static final String BROADCAST_CURACTIVITY = "br_current_activity";
    public static final String BROADCAST_SERVICE = "br_service";
    public static final String BROADCAST_SERVICE_RESTART = "br_service_restart";

    /**
     * "tr_type" is a different key from TAG_TR_TYPE ("TRAN_TYPE"), so a value stored under one is
     * not found under the other.
     */
    public static final String TR_TYPE = "tr_type";

    //kbc cat setting
    public static final String SHOPDN_AGENTCODE ="shopdn_agentcode";
    /**
     * These settings keys share the "shopdn_" prefix. As with the other keys, each is matched by
     * its whole string.
     */
    public static final String SHOPDN_BIZNO ="shopdn_bizno";
    public static final String SHOPDN_AREACODE ="shopdn_areacode";
    public static final String SHOPDN_IP ="shopdn_ip";
    public static final String SHOPDN_PORT ="shopdn_port";
    public static final String SHOPDN_PW ="shopdn_pw";
    public static final String SHOPDN_SHOPTEL ="shopdn_shoptel";

    //kicc cat setting data
    public static final String SET_EXTDEVS = "set_extdevs";


    /**
     * These are fixed absolute paths under shared external storage, one file per print source, and
     * they are not resolved at run time.
     */
    public static final String PRT_TRANS_PATH = "/storage/emulated/0/print.txt";
    public static final String PRT_KICC_PATH = "/storage/emulated/0/print_kicc.txt";
    public static final String PRT_TRANSFER_PATH = "/storage/emulated/0/print_transfer.txt";

}
