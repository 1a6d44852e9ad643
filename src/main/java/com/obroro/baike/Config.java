/*
 * Holds app-wide constants: log and UI flags, server result codes, preference, intent and cache
 * keys, and the server base URLs with the relative API paths used with them. Payment methods
 * travel as the string codes "1", "2" and "3". apiCodeMessages supplies a fallback text for a
 * result code when a response carries no message of its own. Several fields are static but not
 * final, so code elsewhere may reassign them at runtime.
 */
package com.obroro.baike;

import java.util.Map;
import java.util.TreeMap;

public final class Config {

	/**
	 * 测试用 true 正式使用 false
	 */
	public final static boolean showLog = false;
	/** 是否在主页显示查询界面 */
	public static boolean showMessageMain = false;
	/**
	 * Not final, unlike showLog, so it can be switched at runtime.
	 */
	public static boolean showSerch=true;

	/** 网络请求成功 */
	public static final String API_CODE_OK = "10000";

	/**
	 * The base activities look codes up here only when a response's codeMsg is null. A code with
	 * no entry gives null, and then no message is shown at all.
	 */
	public static final Map<String, String> apiCodeMessages = new TreeMap<>();

	static {
		// The map is filled once, when the class is first loaded.
		apiCodeMessages.put("10010", "\u53d1\u9001\u5931\u8d25");
	}

	public static String lockInfoJson = "lockInfoJson";
	public static String recharge = "vehicle_recharge";
	/**
	 * This stays null until something assigns it, so readers must check before indexing.
	 */
	public static int[] payItems;
	public static String p2_LogId = "p2_LogId";
	public static final String WX_ORDER_NO="wx_order_no";
	public static String STATUS_CHANGE = "STATUS_CHANGE";

	/**
	 * A double constant, with no unit stated.
	 */
	public static final double MOVE_DISTANCE = 300;
	public static String CREDIT_STATEMENT = "credit_agreement";

	/**
	 * 1 支付宝 2 系统余额 3 微信
	 */
	public final static String AlIPAY = "1";
	/**
	 * These payment codes sit next to AlIPAY and follow the mapping in its comment: 2 is system
	 * balance and 3 is WeChat.
	 */
	public final static String SYSTEM = "2";
	public final static String WXPAY = "3";
	public final static String ABOUT_QFQ = "about_camel";
	// 用户修改信息时是否需要认证 0 不需要 1 需要
	public final static String CERTIFICATION = "0";
	/** 帐号冻结 */
	public final static String API_CODE_USED = "10087";
	/** 余额不足 */
	public final static String API_CODE_LACK_MONEY = "10048";
	/**
	 * A result code like those above it, for a case that has no comment.
	 */
	public final static String API_CODE_ORDERED = "10047";
	public final static String JSON_KEY = "JSON_KEY";
	public final static String MEMBER_LEVEL="MEMBER_LEVEL";

	// 首次注册标识 搜索类型标识
	public final static String FIRST_FLAG = "first";
	public final static String LOGIN_FLAG = "login_flag";
	/** 数据缓存 */
	public static final String PREF_USER = "user";
	public static final String BASE_URL = "http://app.example/index.php?s=";
	/**
	 * The s route is already fixed here, and a file name appended to it becomes the file
	 * parameter.
	 */
	public static final String BASE_WEB_URL = "http://app.example/index.php?s=/home/Notice/index.html&file=";

	public static final String PAY_TREAY = "recharge_agreement";
	public static final String USER_TREAY = "user_agr";

	/** 用户信息 */
	public final static String USER_INFO = "user_info";
	public final static String FOREGIFT = "foregift";
	/** 充值金额 */
	public static final String GET_RECHARGE_AMOUNTS = "/home/User/getReList.html";
	/** 车费基价 得到对应时间的价格 */
	public static final String GET_PRICE_BASE_TIME = "/home/User/getBicyclePrice.html";

	/**
	 * Page size for list requests.
	 */
	public final static int I_DEFAULT_PAGE_COUNT = 20;
	public static final int SEARCH_ZOOM = 20;
	// 添加开锁记录
	public final static String GET_CREATE_B_ORDER = "/home/Lock/addLog.html";
	// 完成记录
	public final static String FINISH_B_ORDER = "/home/Lock/upLogByClose.html";
	// 更新记录
	public final static String UPDATE_B_ORDER = "/home/Lock/upLogByOpen.html";
	/** 启动自转车计费服务 */
	public static final String GET_BYCYCLE_PERMISION = "/home/Lock/checkOpenAuth.html";
	public static final String GET_BYCYCLE_MAC = "/home/Lock/getBicycleInfo.html";
	public static final String DENUMBER="denumber";
	public static final String RIDING_STATUS="riding_status";
	public static final String B_MAC = "MAC";
	public static final String B_KEY = "KEY";
	/*****交易记录******/
	public static final String EXPENSE_DETAIL = "/Home/User/getPayMent.html";
	public static final String GET_PAY_DETAIL = "/Home/User/rechargeDetails.html";
	public static final String GET_DEPOSIT_DETAIL = "/Home/User/refundDetails.html";
	/**
	 * Unlike the neighbouring paths, this one and the paths below it are not final and can be
	 * reassigned.
	 */
	public static String GET_CASH_DETAIL = "/Home/User/getCashDetails.html";
	/***银行卡**/
	public static String GET_BANK_INFO="/Home/User/getUserBank.html";
	public static String SAVE_BANK_CARD="/Home/User/saveBank.html";
	/*** 押金 **/
	public static final String DEPOSITE_INTRODUCE="deposit_fare";
	/**我的会员**/
	public static String GET_MEMBER_LEVEL="/Home/User/userLevel.html";
	public static String NORMAL_UPGRADE_VIP="/Home/User/upGradeVip.html";
	public static String GET_BONUS_INFO="/Home/User/getBonunsInfo.html";
	public static String GET_BONUS_DETAIL="/Home/User/cashDetails.html";
	public static final String REFUND_TYPE="refund_type";
	/*****无卡********/
	public static String GET_CARD_INFO="/Home/User/getUserCard.html";
	public static String GET_CARD_LIST="/Home/User/getCardList.html";
	public static String return_deposite_way="return_deposit_way";
	public static final String COUPON_SIZE="coupon_size";
	public static final String BOOK_NUM="book_number";
	public static final String BOOK_FLAG="book_flag";

}
