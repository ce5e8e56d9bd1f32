/*
 * Central table of string constants for the app's server traffic: full service addresses, base
 * URLs with relative page names and directory fragments, String.format query templates with %s
 * slots, and short action and message keys. Fields marked final hold compile-time constants, so
 * javac copies their values into every class that reads them, and those classes must be recompiled
 * after a change. Fields without final are read at runtime, and any code can reassign them, so a
 * change made anywhere is seen by every later reader.
 */
package melvatec.pharmpay.co.kr.melvatec;

/**
 * Has only static fields and no methods, so its values are read through the class name.
 */
public class API {
	/**
	 * Base address for the eight order-service endpoints below; each of them is this text with a
	 * script name appended, so its trailing slash is what separates the path from the script name.
	 */
	public static final String PHARMS_ONE_URL = "http://www.ordersvc.example/mpage/";
	/**
	 * Concatenated from PHARMS_ONE_URL at compile time, so changing the base changes this entry
	 * and the seven after it together.
	 */
	public static final String PHARMS_CUS_LIST = PHARMS_ONE_URL + "sync_vendorlist.php";
	public static final String PHARMS_GOODS_SEARCH = PHARMS_ONE_URL + "sync_goods_search.php";
	public static final String PHARMS_LEDGER_GOODS_LIST = PHARMS_ONE_URL + "sync_detail_ledger.php";
	public static final String PHARMS_LEDGER_LIST_LIST = PHARMS_ONE_URL + "sync_simple_ledger.php";
	public static final String PHARMS_ORDER_LIST = PHARMS_ONE_URL + "sync_order_list.php";
	public static final String PHARMS_ORDER_LIST_DETAIL =PHARMS_ONE_URL + "sync_order_detail.php";
	public static final String PHARMS_ORDER_REQUEST =PHARMS_ONE_URL + "sync_order_request.php";
	public static final String PHARMS_LOGIN =PHARMS_ONE_URL + "sync_login.php";

	/***
	 * Advertising API
	 */
	public static String TAB_ADVERTIS_SEND_URL = "http://paysvc.example/mobile/mobileAd.php";
	/**
	 * Query template with one %s slot: String.format(TAB_ADVERTIS_DATA, "123") yields tax_no=123,
	 * and the value is inserted as given, with no encoding.
	 */
	public static String TAB_ADVERTIS_DATA = "tax_no=%s";
	public static String ADVERTIS_RESULT  = "advertisresult";

	/***
	 * Advertising API End
	 */

	/***
	 * Client ( membership number joining ) API
	 */
	public static String TAB_MEMBERSHIP_CHECK_URL = "http://caresvc.example/IF/call_checkJoin.jsp";
	/**
	 * MEMBERSHIP_RESULT and MEMBERSHIP_JOINING_RESULT are distinct short keys, and any code that
	 * matches on them compares these exact values.
	 */
	public static String MEMBERSHIP_RESULT = "membershipresult";
	public static String MEMBERSHIP_JOINING_RESULT = "membershipjoiningresult";

	// 가맹점 가입 쪽지
	public static String TAB_MEMBERSHIP_JOINING_SEND_URL = "http://caresvc.example/link/alimtalk.jsp";
	/**
	 * Two %s slots filled in argument order: String.format(TAB_MEMBERSHIP_JOINING, "A", "B") gives
	 * receiveNo=A&bzNo=B, so swapping the arguments swaps the two parameters.
	 */
	public static String TAB_MEMBERSHIP_JOINING = "receiveNo=%s&bzNo=%s";

	// 사은품 전송
	public static String TAB_MEMBERSHIP_MEDICINE_BAG_SEND_URL = "http://caresvc.example/pad/pad_medicine_bag.jsp";
	/**
	 * One %s slot, and the whole message lands after MSG= exactly as passed, so an & or = inside
	 * it would start a new query parameter unless it is encoded first.
	 */
	public static String TAB_MEMBERSHIP_MEDICINE_BAG_SEND = "MSG=%s";
	public static String MEMBERSHIP_MEDICINE_BAG_RESULT = "membershipbagresult";

	// 미복용 전송
	public static String MEMBERSHIP_NOT_TAKINGMEDICINE_RESULT = "membershiptakingmedicineresult";
	/**
	 * On the same host as TAB_MEMBERSHIP_JOINING_SEND_URL, but the host is written out in each
	 * field rather than shared, so a host change means editing both.
	 */
	public static String TAB_MEMBERSHIP_NOT_TAKINGMEDICINE_SEND_URL = "http://caresvc.example/pad/pad_alimTalk.jsp";
	/**
	 * Same text as TAB_MEMBERSHIP_JOINING, so both templates take receiveNo first and bzNo second.
	 */
	public static String TAB_MEMBERSHIP_NOT_TAKINGMEDICINE_SEND = "receiveNo=%s&bzNo=%s";

	// 횟수만 변경
	public static String TAB_MEMBERSHIP_PHONE = "PHONE=%s&ACTION=01";
	/***
	 * Client ( membership number joining ) API End
	 */

	public static String CATPOS_URL_0 = "http://possvc.example/WEBADD/catPosCloudService/";
	/**
	 * Second POS base on the same host as CATPOS_URL_0; both end in a slash, so the relative page
	 * names and directory fragments below can be appended directly.
	 */
	public static String CATPOS_URL_1 = "http://possvc.example/apps/client/";
	public static String ENC_KEY = "YOUR_ENC_KEY";

	/**
	 * 약국관리솔루션 앱 업데이트
	 */
	public static String APP_UPDATE_CHECK_URL = "http://www.paysvc.example/support/creUpdater/check.php?taxno=";
	/**
	 * Starts with &, so it can follow a value appended to APP_UPDATE_CHECK_URL, whose text ends in
	 * taxno=; for a value v the query reads taxno=v followed by this fragment.
	 */
	public static String APP_UPDATE_KIND = "&old_ver=GATCA=>";
	public static String APP_UPDATE_ID = "ftp_id";
	public static String APP_UPDATE_IP = "ftp_ip";
	public static String APP_UPDATE_PW = "ftp_pw";
	public static String APP_UPDATE_FILE_PATH = "filepath";
	public static String APP_UPDATE_FILE_NAME = "filename";
	/**
	 * The stored strings here differ from the field names in places (this one holds count), and
	 * lookups see only the string, not the field name.
	 */
	public static String APP_UPDATE_FLAG_KEY = "count";
	public static String APP_UPDATE_PORT = "ftp_port";
	public static String APP_UPDATE_NEW_VERSION = "new_version";

	/**********************************************************************************************
	 *                          TAB LOOKUP SYSTEM API  [ AREA : Main ]
	 *********************************************************************************************/
	// Terminal 공지사항 리스트
	public static final String ANNOUNCE_LIST = "list";

	// Terminal 마이페이지 조회
	public static final String GET_MEMBER = "getMember";

	// 마이페이지 정보수정
	public static final String UPDATE_MEMBER = "updateMember";

	// Terminal 신규 마이페이지 회원정보 저장
	public static final String INSERT_MEMBER = "insertMember";

	// Terminal 리스트 조회
	public static final String GET_PART = "getPart";

	// 약국관리솔루션 버전 정보
	public static final String GET_APP_VERSION = "getAppVersion";

	public static final String UPDATE_PASSWD = "updatePasswd";
	/**********************************************************************************************
	 *                          TAB LOOKUP SYSTEM API  [ AREA : CUSTOM ]
	 *********************************************************************************************/
	public static final String CUSTOMER_LIST = "clientList";

	// Customer 찾기
	public static final String FIND_CUSTOMER = "findClient";

	// Customer  입력
	public static final String INSERT_CLIENT = "insertClient";

	// Customer  삭제
	public static final String DELETE_CLIENT = "deleteClient";

	// Customer  업데이트
	public static final String UPDATE_CLIENT = "updateClient";

	/**********************************************************************************************
	 *                          TAB LOOKUP SYSTEM API  [ AREA : STOCK ]
	 *********************************************************************************************/
	// 입고 정보 리스트 조회
	public static final String GET_CODE_FIND = "getCodeFind";

	// Customer Stock 입력
	public static final String UPDATE_STOCK = "updateStock";
	/**********************************************************************************************/

	/**********************************************************************************************
	 *                          TAB LOOKUP SYSTEM API  [ AREA : RESERVE ]
	 *********************************************************************************************/
	// 예약추가
	public static final String ADD_CLIENT = "addClient";

	// 예약정보 리스트 조회
	public static final String RESERVE_LIST = "reserveList";

	// Customer Stock List Count
	public static final String STOCK_CHK_COUNT = "stockChkCount";

	// Customer Stock List
	public static final String STOCK_LIST = "stockList";
	/**********************************************************************************************/

	/**********************************************************************************************
	 *                          TAB LOOKUP SYSTEM API  [ AREA : RESERVE ]
	 *********************************************************************************************/
	// 예약삭제
	public static final String DELETE_RESERVE = "deleteReserve";

	// 예약업데이트
	public static final String UPDATE_RESERVE = "updateReserve";
	/**********************************************************************************************/

	/**********************************************************************************************
	 *                          TAB LOOKUP SYSTEM API  [ AREA : STATISTICS ]
	 *********************************************************************************************/
	// Customer Collect Detail
	public static final String COLLECT_DETAIL = "collectDetail";

	// Customer Collect Summary
	public static final String COLLECT_SUM = "collectSum";

	// Customer Incoming Detail
	public static final String DEPOSIT_DETAIL = "incomeDetail";

	// Customer Incoming Summary
	public static final String DEPOSIT = "incomeSum";

	// Customer Sell Detail
	public static final String SELL_DETAIL = "sellDetail";

	// Customer Incoming Summary ( Sell )
	public static final String SELL_SUM = "sellSum";

	//수납정보 조회 ( 통계 )
	public static final String STATS_COLLECT_SUM = "getCollectSum";

	/**********************************************************************************************/

	/**********************************************************************************************
	 *                          TAB LOOKUP SYSTEM API  [ AREA : Order ]
	 *********************************************************************************************/

	// 주문정보 리스트 조회
	public static final String ORDER_LIST = "orderList";

	// 주문정보 상세 리스트 조회
	public static final String ORDER_LIST_DETAIL = "orderListDetail";

	// 주문정보 저장
	public static final String SAVE_ORDER = "saveOrder";

	// 주문정보 삭제
	public static final String DELETE_ORDER = "deleteOrder";

	public static final String CRESOTY_KEY = "cresotyKey";

	/*
   *  동네약국TV_조발리스트 조회
   */
	public static String VALID_LIST = "validlst";
	/**
	 * Holds the same text as CATPOS_LOGIN_LIST, so a comparison against either field matches both.
	 */
	public static String USER_LIST = "usertotlst";
	public static String WARE_LIST = "warelst";
	public static String AMT_LIST = "amtlst";
	public static String TURN_LIST = "turnlst";
	// 동네약국tv_관련 웹페이지
	public static String TURN_LIST_PAGE	= "analysis.jsp";		// 회전율 분석페이지
	/**
	 * These page names have no leading slash, so they join straight after a base that ends in one,
	 * as in CATPOS_URL_0 + TERMINAL.
	 */
	public static String TERMINAL 		= "terminal.jsp";		// 단말기관리
	public static String COMMON 		= "common.jsp";			// 기초정보관리
	/**
	 * Directory fragment ending in a slash; adding SALE_LIST gives library/sale.jsp, the tail that
	 * STOCK_DETAIL_URL spells out.
	 */
	public static String LIBRARY	    = "library/";			// 약나라 라이브러리
	// Client
	public static String CLIENT 		= "client/";
	// 판매
	public static String SALE_LIST 		= "sale.jsp";			// 판매조회 Web
	/**
	 * SALE ends in a slash and SALE_LIST in .jsp, so they act as directory and page: joined they
	 * give sale/sale.jsp.
	 */
	public static String SALE 			= "sale/";
	// 재고
	public static String STOCK_PAGE 	= "stock.jsp";			// 재고조회 Web
	/**
	 * Same directory-and-page pairing: CATPOS_URL_0 + STOCK + STK_LIST yields a path ending in
	 * stock/stkList.jsp.
	 */
	public static String STOCK 			= "stock/";
	// 상품
	public static String GOODS_PAGE 	= "goods.jsp";
	/**
	 * Unlike the neighbouring page names, these keys have no .jsp suffix and no trailing slash.
	 */
	public static String GOODS_LIST 	= "goodslst";
	public static String GOODS_DETAIL_INFO = "goodsdtl";
	public static String GOODS_UNIT_LIST = "unitlst";
	// 금일 유효기간 리스트 조회
	public static String EXPIRE_LIST = "expList.jsp";

	public static String OPT_LIST = "optList.jsp";

	// 21일_28일 리스트 조회
	public static String RVSN_DATE_LIST = "rvsnDateList.jsp";

	// 재고 유효일자, 수량 입력
	public static String STK_LIST = "stkList.jsp";

	// 재고 유효일자, 수량 상세 리스트
	public static String STK_LIST_DETAIL = "stkListDetail.jsp";

	// 21일_28일 상세 리스트 조회
	public static String STK_DATE_LIST_DETAIL = "stkDateListDetail.jsp";
	// 21일_28일 상세 리스트 조회
	public static String RVSN_LIST = "rvsnList.jsp";

	// 21일_28일 상세 리스트 조회
	public static String RVSN_LIST_DETAIL = "rvsnListDetail.jsp";

	// 반품 리스트 조회
	public static String RVSN_DATE_LIST_DETAIL = "rvsnDateListDetail.jsp";

	// 현황 리스트
	public static String STATISTICS_LIST = "statistics.jsp";
	public static String APP_LIST = "appList.jsp";
	public static String APP_LIST_DETAIL = "appListDetail.jsp";
	public static String APP_SUM = "appSum.jsp";
	public static String SLE_QTY_OLIST = "sleQty0List.jsp";
	public static String SLE_SUMMARY = "sleSummary.jsp";
	/**
	 * Belongs to the same freq-named set of strings as SIMPLE_PRODUCT_LIST and the merfreq,
	 * delfreq and freqbcd0inf keys further down.
	 */
	public static String SIMPLE_PRODUCT_TITLELIST = "freqcatelst";
	public static String SIMPLE_PRODUCT_PRODUCT_BARCODE_SEARCH = "freqdtl";
	/**
	 * Complete address that does not use the base URLs, so it changes only by editing this line.
	 */
	public static final String KICC_RETURN_URL = "http://library.paysvc.example/data/result_app.php";
	public static final String SEND_BOX = "sendBox";
	public static final String RECEIVE_BOX = "recieveBox";
	public static final String READ = "read";
	/**
	 * Same value as PUSH_SELECT_DELETE, so either field yields the same string.
	 */
	public static final String PUSH_DELETE = "delete";
	public static final String PUSH_BOX_SUB = "sendBoxSub";
	public static final String SUMMARY_CNT = "summaryCnt";
	public static final String SUMMARY_LIST = "summaryList";
	public static final String SEND = "send";


	//
	//
	// CatPOS mobile 관련
	//
	/**********************************************************************************************
	 *                          Common
	 ******************************************************************/
	public static String CATPOS_LOGIN = "userpassinf";
	/**
	 * Same text as USER_LIST. This field, CATPOS_LOGIN, GOODS_BARCODE and GOODS_BARCODE_TIMEOUT
	 * are not final, unlike the keys around them, so they can be reassigned and are not inlined
	 * into callers.
	 */
	public static String CATPOS_LOGIN_LIST = "usertotlst";
	public static final String CATPOS_AGENT_LOGIN = "agent_login";
	public static final String CATPOS_SIMPLE_THEMA_NAME = "Simple_Thema_name";
	public static final String CATPOS_SIMPLE_REGISTRATION = "Simple_Registration";
	/**
	 * These keys share the CardToTrans prefix and differ only in their endings, so each ending
	 * must stay unique for the values to be told apart.
	 */
	public static final String CATPOS_CARDREADING_TO_ADD = "CardToTransSaleAdd";
	public static final String CATPOS_CARDREADING_TO_OTC = "CardToTransSaleOtc";
	public static final String CATPOS_CARDREADING_TO_ETC = "CardToTransSaleEtc";
	public static final String CATPOS_CARDREADING_TO_DIS = "CardToTransSaleDis";
	public static final String CATPOS_CARDREADING_TO_PRODUCT = "CardToTransProductData";
	public static final String CATPOS_CARDREADING_TO_TOTAL  = "CardToTransSaleTotal";
	/**
	 * The four keys here all end in DataSend and differ only before that suffix.
	 */
	public static final String MAIN_TO_CATPOS_BARCODE = "BarcodeDataSend";
	public static final String MAIN_TO_SIMPLE_NAME = "SimpleNameDataSend";
	public static final String MAIN_TO_SIMPLE_BARCODE = "SimpleBarcodeDataSend";
	public static final String MAIN_TO_SIMPLE_AMT = "SimpleAmtDataSend";
	public static String GOODS_BARCODE = "goodsinf";
	public static String GOODS_BARCODE_TIMEOUT = "****";
	public static final String CATPOS_SIMPLEMAIN_ADD = "SimpleMainAdd";
	public static final String CATPOS_SUB_ITEM_ADD = "sub_item_add";
	public static final String CATPOS_SIMPLE_THEMA_INDEX = "Simple_Thema_Index";
	public static final String CATPOS_SIMPLEM_PRODUCTLIST = "simple_Product_list";
	public static final String CATPOS_PRESCRIPTION_LINK_SELECT = "prescription_data_select";
	public static final String CATPOS_PRESCRIPTION_LINK_TITLENAME = "PrescriptionTitlename";
	public static final String CATPOS_PRESCRIPTION_LINK_ADVICE = "PrescriptionAdvice";
	public static final String CATPOS_PRESCRIPTION_LINK_JOBGUBN = "PrescriptionJob";
	public static final String MAIN_TO_LINK_PRESCRIPTION = "LinkPrescription";
	public static final String CATPOS_TRANS_RES_CODE = "TransResCode";
	/**********************************************************************************************
	 *                          Intent
	 ******************************************************************/
	public static final String LOGIN = "login";

	/**********************************************************************************************
	 *                          ERP 판매정보 발송용
	 ******************************************************************/
	public static String SIMPLE_PRODUCT_LIST = "freqlst";
	public static String SIMPLE_PRODUCT_NAME_UPDATE = "merfreqcate";
	public static String SIMPLE_PRODUCT_PRODUCT_UPDATE = "merfreq";
	public static String SIMPLE_PRODUCT_PRODUCT_DELETE = "delfreq";
	public static String SIMPLE_PRODUCT_PRODUCT_USE = "freqbcd0inf";
	public static String GOODS_CATEGORY = "catelst";
	public static String SALES_LIST = "salelst";
	/**
	 * Directory fragment with a trailing slash, like LIBRARY, SALE and STOCK.
	 */
	public static String APPROVAL = "approval/";
	public static String SALES_INFO = "saleinf";
	public static final String UPDATE_INFO = "updateInfo";
	public static final String SEND_EMP_INFO = "updateEmp";
	/**
	 * KICC_RETURN_URL, this field, PURCHASE_URL, CODE_URL, BOARD_URL and PUSH_URL all point into
	 * one data directory on one host, yet each is written in full, so moving that directory means
	 * editing six lines.
	 */
	public static final String SUPPLY_URL = "http://library.paysvc.example/data/getSupply.php";
	public static final String PURCHASE_URL = "http://library.paysvc.example/data/getPurchase.php";
	/**
	 * Spells out the address that CATPOS_URL_0 + LIBRARY + SALE_LIST would build, but as a
	 * literal, so it does not follow changes to those fields.
	 */
	public static final String STOCK_DETAIL_URL = "http://possvc.example/WEBADD/catPosCloudService/library/sale.jsp";
	public static final String PAYMENT_KEYIN = "paymentKeyin";
	public static final String SEND_EASYPAY_RESULT = "";
	public static final String PUSH_ALL_DELETE = "deleteAll";
	public static final String PAY_CARD_LIST = "payCardList";
	public static final String CODE_URL = "http://library.paysvc.example/data/getCode.php";
	public static final String BOARD_URL = "http://library.paysvc.example/data/getBoard.php";
	public static final String PUSH_URL = "http://library.paysvc.example/data/getPush.php";
	public static final String ERP_CHECK = "";
	public static final String JANGO_LIST = "";
	public static final String ERP_ORDER_LOG_URL = "http://192.168.9.26:8081/WEBADD/pharmpayapp/setOrderLog.jsp";
	// 카드정보 조회
	public static final String CARD_INFO = "getCardInfo";

	// 카드사정보 조회
	public static final String CARD_COM = "cardCom";

	// 원전바코드 조회
	public static final String DRUG_LIST = "drugList";

	// Card Cancel
	public static final String CARD_CANCEL = "cardCancel";

	// 바코드 중복체크
	public static final String CHECK_BIN_NO = "checkBinNo";

	// Push Receive Box Count
	public static final String PUSH_RECEIVE_COUNT = "recieveCount";

	// Push Select Message Delete
	public static final String PUSH_SELECT_DELETE = "delete";

	// Push Read Message Delete
	public static final String PUSH_READ_DELETE = "deleteRead";

	// 동기화 리스트
	public static final String SYNC_CUS_LIST = "syncClients";

	public static final String SEND_BILL = "sendBill";

	public static final String GOODS = "goods";

}
