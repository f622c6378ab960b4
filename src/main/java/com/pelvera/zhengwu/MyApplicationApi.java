/*
 * Holds the server endpoint URLs the app calls, grouped by feature: login and password, messages
 * and favourites, monitoring indicators with view and query variants, meetings, news, notices and
 * contacts. Almost every constant is MyApplication.mDomain followed by a path. Each is computed
 * once, when the class is initialized, so a later change to mDomain does not reach them. Some
 * constants carry a fixed query parameter, and two end with an open parameter that callers must
 * complete by appending a value.
 */
package com.pelvera.zhengwu;

public class MyApplicationApi {

	/**
	 * The password request goes to checkMobile.ce, a path separate from login.ce.
	 */
	public static final String GET_PW = MyApplication.mDomain
			+ "checkMobile.ce";
	public static final String LOGIN = MyApplication.mDomain + "login.ce";

	public static final String LASTEST_MMS = MyApplication.mDomain
			+ "getMmsContent.ce";

	public static final String MMS_LIST = MyApplication.mDomain
			+ "getMmsList.ce";
	public static final String GET_MMS = MyApplication.mDomain
			+ "getMmsById.ce";
	public static final String SJB_SEARCH = MyApplication.mDomain
			+ "queryMmsList.ce";
	public static final String SJB_STORE = MyApplication.mDomain
			+ "addFavourity.ce";
	public static final String SJB_GET_STORE = MyApplication.mDomain
			+ "getFavourityList.ce";

	// 监测指标 运行监测中心 数据分析中心
	public static final String GDP = MyApplication.mDomain + "viewGdpData.ce";
	/**
	 * LIFE_GOODS uses getPriceIndexList.ce while PRICE below uses viewPriceIndexData.ce, so these
	 * are two distinct endpoints despite the shared price-index wording.
	 */
	public static final String LIFE_GOODS = MyApplication.mDomain
			+ "getPriceIndexList.ce";// 监测商品
	public static final String FINANCE = MyApplication.mDomain
			+ "viewCaiZhenData.ce";
	public static final String GUDING = MyApplication.mDomain
			+ "viewGuDingData.ce";
	public static final String ESTATE = MyApplication.mDomain
			+ "viewFangdichanData.ce";
	public static final String CONSUME = MyApplication.mDomain
			+ "viewXiaofeipingData.ce";
	public static final String CURRENCY = MyApplication.mDomain
			+ "viewHuobiData.ce";
	public static final String PRICE = MyApplication.mDomain
			+ "viewPriceIndexData.ce";
	public static final String WAIHUI = MyApplication.mDomain
			+ "viewWaihuiData.ce";

	// 企业电子化中心
	public static final String PRODUCTION = MyApplication.mDomain
			+ "getProductionList.ce";// 监测企业
	public static final String RETAIL = MyApplication.mDomain
			+ "viewDistcompData.ce";
	public static final String INDEX = MyApplication.mDomain
			+ "viewIndexData.ce";// 电子化

	// 企业对外投资合作监测中心
	public static final String IMEXPORT = MyApplication.mDomain
			+ "viewImportExportData.ce";
	public static final String WAIZI = MyApplication.mDomain
			+ "viewWaiziData.ce";
	/**
	 * PROJECT, LAOWU and INVEST hit the same viewDuiwaiData.ce path and differ only in the type
	 * query value, so the server tells them apart by that parameter; any extra parameter appended
	 * to these must start with '&', not '?'.
	 */
	public static final String PROJECT = MyApplication.mDomain
			+ "viewDuiwaiData.ce?type=chenbao";
	public static final String LAOWU = MyApplication.mDomain
			+ "viewDuiwaiData.ce?type=laowu";
	public static final String INVEST = MyApplication.mDomain
			+ "viewDuiwaiData.ce?type=jinrong";

	// 经济运行快速搜索监测指标
	public static final String ECONOMY_SEARCH = MyApplication.mDomain
			+ "queryEconomicData.ce";

	/**
	 * Each S-prefixed constant pairs with an unprefixed one above by swapping view for query on
	 * the same data name, e.g. GDP is viewGdpData.ce and SGDP is queryGdpData.ce; SLIFE_GOODS and
	 * SPRODUCTION instead swap get for query.
	 */
	public static final String SGDP = MyApplication.mDomain + "queryGdpData.ce";
	public static final String SFINANCE = MyApplication.mDomain
			+ "queryCaiZhenData.ce";
	public static final String SGUDING = MyApplication.mDomain
			+ "queryGuDingData.ce";
	public static final String SESTATE = MyApplication.mDomain
			+ "queryFangdichanData.ce";
	public static final String SCONSUME = MyApplication.mDomain
			+ "queryXiaofeipingData.ce";
	public static final String SCURRENCY = MyApplication.mDomain
			+ "queryHuobiData.ce";
	public static final String SPRICE = MyApplication.mDomain
			+ "queryPriceIndexData.ce";
	public static final String SWAIHUI = MyApplication.mDomain
			+ "queryWaihuiData.ce";
	public static final String SLIFE_GOODS = MyApplication.mDomain
			+ "queryPriceIndexList.ce";// 监测商品（用于搜索）
	public static final String SPRODUCTION = MyApplication.mDomain
			+ "queryProductionList.ce";// 监测企业（用于搜索）
	public static final String SRETAIL = MyApplication.mDomain
			+ "queryDistcompData.ce";// 监测零售企业
	public static final String SINDEX = MyApplication.mDomain
			+ "queryIndexData.ce";
	public static final String SIMEXPORT = MyApplication.mDomain
			+ "queryImportExportData.ce";
	public static final String SWAIZI = MyApplication.mDomain
			+ "queryWaiziData.ce";
	/**
	 * As with the view variants, these three share queryDuiwaiData.ce and differ only in the type
	 * value.
	 */
	public static final String SPROJECT = MyApplication.mDomain
			+ "queryDuiwaiData.ce?type=chenbao";
	public static final String SLAOWU = MyApplication.mDomain
			+ "queryDuiwaiData.ce?type=laowu";
	public static final String SINVEST = MyApplication.mDomain
			+ "queryDuiwaiData.ce?type=jinrong";
	// 政务会议部分

	public static final String MY_MEETING = MyApplication.mDomain
			+ "getMeetingList.ce";// 我的会议

	public static final String OLD_MEETINGS = MyApplication.mDomain
			+ "getMeetingHistory.ce";// 历史会议

	public static final String MEETING_SUMMARY = MyApplication.mDomain
			+ "getMeetingContent.ce";// 会议概况

	public static final String MEETING_AGENDA = MyApplication.mDomain
			+ "getMeetingAgenda.ce";// 会议议程

	public static final String MEETING_MEMBER = MyApplication.mDomain
			+ "getMeetingMember.ce";// 会议成员

	public static final String MEETING_FILES = MyApplication.mDomain
			+ "getMeetingDownFiles.ce";// 会议文件

	public static final String MEETING_FEEDBACK = MyApplication.mDomain
			+ "joinMeeting.ce";// 会议回复

	public static final String MEETING_PUBLISHED_LIST = MyApplication.mDomain
			+ "publishMeetingList.ce";// 已发会议

	// 经济新闻部分

	public static final String BUSINESS_NEWS = MyApplication.mDomain
			+ "pageQueryNomicNews.ce?type=";

	/**
	 * BUSINESS_NEWS above and this constant both end in an open parameter ('type=' and 'newsId='),
	 * so a caller appends the raw value directly, e.g. BUSINESS_NEWS_DETAILS + 42 ends in
	 * newsId=42; nothing here encodes it.
	 */
	public static final String BUSINESS_NEWS_DETAILS = MyApplication.mDomain
			+ "getNomicNewsContent.ce?newsId=";

	// 市场报告部分
	public static final String marketreport_contury_url = "http://cif.mofcom.gov.cn/cif/getReportListByNodeId.fhtml";

	// 市场报告点赞部分
	public static final String submit_zan_url = "http://cif.mofcom.gov.cn/cif/updateOrSaveContentCount.fhtml";

	/**
	 * The two URLs above are absolute and do not depend on mDomain, unlike the endpoints around them.
	 */
	public static final String CHANGE_PW = MyApplication.mDomain
			+ "changePassword.ce";

	/**
	 * DEL_STORE removes what SJB_STORE adds, and SJB_GET_STORE lists the saved items.
	 */
	public static final String DEL_STORE = MyApplication.mDomain
			+ "removeFavourity.ce";

	// 通知部分

	public static final String SYS_NOTICE = MyApplication.mDomain
			+ "getSystemNotice.ce";

	public static final String DEPT_NOTICE = MyApplication.mDomain
			+ "getDeptNotice.ce";

	public static final String NOTICE_CONTENT = MyApplication.mDomain
			+ "getNoticeContent.ce";

	/**
	 * Publishing, saving and sending a notice are three separate paths, so each is its own server
	 * call.
	 */
	public static final String NOTICE_PUBLISH = MyApplication.mDomain
			+ "publishNotice.ce";

	public static final String NOTICE_SAVE = MyApplication.mDomain
			+ "addSaveNotice.ce";

	public static final String NOTICE_SEND = MyApplication.mDomain
			+ "sendNotices.ce";

	public static final String NOTICE_PUBLISHED_LIST = MyApplication.mDomain
			+ "publishNoticeList.ce";// 已发通知
	
	/**
	 * 
	 * 通讯录常量
	 */
	public static final String CONTACTS = MyApplication.mDomain
			+ "queryContacts.ce";// 通讯录
	public static final String DEPT_CONTACTS = MyApplication.mDomain + "queryDeptContacts.ce";// 部门通讯录
	public static final String MY_CONTACTS = MyApplication.mDomain
			+ "queryOurContacts.ce";
	
	
}
