/*
 * Catalogues remote service calls. Each constant binds an endpoint path, an HTTP method, a body
 * encoding of "form" or "json", and the simple names of its request, response and handler classes.
 * The getters expand these into what a caller needs: getUrl prefixes a fixed host to the path, and
 * getInput, getOutput and getHandler prefix fixed package names to give fully qualified class
 * names. Constants differ only in these six values, so adding an endpoint means adding one
 * constant whose class names exist in the target packages.
 */
package com.jalnenix.shanzhen.service.business.serviceEnum;

import com.jalnenix.shanzhen.service.business.SZServiceConfig;

public enum SZCommonServiceEnum implements SZServiceEnum {

    /**
     * User-side calls run from here down to login. Most take SZCommonRequest and differ in
     * response class; changePhone and login both use SZLoginResponse, so they return the same
     * response shape.
     */
    changePhone("/sz-user-gi/cuserlogin/c/chgmobile.htm", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZLoginResponse", "SZCommonServiceHandler"),
    queryReportAuth("/sz-medical-gi/authorize/reportview/query", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    updateReportAuth("/sz-medical-gi/authorize/reportview/save", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    questionnaire("/sz-c-gi/serviceexam/questionnaire/formattedResult", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    protocol("/sz-c-gi/protocol/query/detail", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    protocolRecord("/sz-c-gi/protocol/agree/record/add", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    askOrderDetail("/sz-medical-gi/medical/query/orderDetail", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZAskOrderDetailResponse", "SZCommonServiceHandler"),
    askOrders("/sz-medical-gi/medical/query/orderList", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZAskOrderResponse", "SZCommonServiceHandler"),
    checkupOrders("/examine/order/exam/query/list", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZCheckupOrderResponse", "SZCommonServiceHandler"),
    askReply("/sz-c-gi/order/medical/userReply", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    syncPay("/examine/query/appPayReturn", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    askCashier("/sz-medical-gi/medical/query/getMedicalCashierInfo", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    /**
     * askOrdered is sent as UPLOAD_FILE rather than POST even though its encoding is "form", the
     * same pairing used by uploadAudioFile and wendaAnswer.
     */
    askOrdered("/sz-c-gi/order/medical/medicalOrdered", SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    askDoctors("/sz-medical-gi/medical/query/medicalDoctorList", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZAskDoctorResponse", "SZCommonServiceHandler"),
    askDetail("/sz-medical-gi/medical/query/dialogue", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZAskDetailResponse", "SZCommonServiceHandler"),
    askList("/sz-medical-gi/medical/query/questionList", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZAskOrderResponse", "SZCommonServiceHandler"),
    refreshToken("/sz-user-gi/cuserlogin/c/refreshtoken.htm", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    payOrder("/sz-c-gi/pay/directPay", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    checkupGoods("/sz-store-webapi/query/goods/list.htm", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZCheckupGoodsResponse", "SZCommonServiceHandler"),
    vip("/sz-c-gi/vip/queryVipUserInfo", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    smsCode("/sz-user-gi/cuserlogin/m/sendverifycode.htm", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    login("/sz-user-gi/cuserlogin/m/login.htm", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZCommonRequest", "SZLoginResponse", "SZCommonServiceHandler"),

    // doctor
    declineOrder("/sz-app/askdoctor_app/submitRefuseOrder.htm", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZDeclineOrderRequest", "SZResponse", "SZCommonServiceHandler"),
    /**
     * Doctor-side calls under the /sz-medical-gi/doctor path use "json" bodies, while every
     * askdoctor_app path in this enum uses "form" bodies.
     */
    queryReport("/sz-medical-gi/doctor/report/reportAccessFileQuery", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZQueryReportResponse", "SZCommonServiceHandler"),
    recordOrder("/sz-medical-gi/doctor/report/reportOrderDetail", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZRecordOrderResponse", "SZCommonServiceHandler"),
    /**
     * doctorInbox is one of the few constants with its own request class, SZDoctorInboxRequest,
     * instead of the shared SZCommonRequest.
     */
    doctorInbox("/sz-medical-gi/doctor/query/messageList", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZDoctorInboxRequest", "SZDoctorInboxResponse", "SZCommonServiceHandler"),
    doctorBadge("/sz-medical-gi/doctor/query/countDoctorUnreadMessage", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZResponse", "SZCommonServiceHandler"),
    wendaChannel("/sz-app/askdoctor_app/questionList.htm", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZCommonRequest", "SZWenDaChannelResponse", "SZCommonServiceHandler"),
    reportChannel("/sz-medical-gi/doctor/report/queryList", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZReportChannelResponse", "SZCommonServiceHandler"),
    insuranceChannel("/sz-medical-gi/doctor/report/generalReportList", SZServiceConfig.HTTPMethodEnum.POST, "json", "SZCommonRequest", "SZReportChannelResponse", "SZCommonServiceHandler"),

    /**
     * config fetches a static JSON file by GET, yet declares "form" encoding and is the only
     * constant here whose input class is SZRequest.
     */
    config("/download/apk/config.json", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZRequest", "SZResponse", "SZCommonServiceHandler"),
    uploadAudioFile("/sz-c-gi/doctor/uploadUnscrambleFile", SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE, "form", "SZReportRecordRequest", "SZResponse", "SZCommonServiceHandler"),
    wendaDetail("/sz-app/askdoctor_app/questionDetailInfo.htm", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZCommonRequest", "SZQuestionDetailResponse", "SZCommonServiceHandler"),

    wendaTag("/sz-app/askdoctor_app/taglist.htm", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZWenDaTagRequest", "SZWenDaTagResponse", "SZCommonServiceHandler"),
    additiveItem("/sz-app/askdoctor_app/get_addpkg_res.htm", SZServiceConfig.HTTPMethodEnum.GET, "form", "SZCommonRequest", "SZAdditiveItemResponse", "SZCommonServiceHandler"),
    additiveMutex("/sz-app/askdoctor_app/mutex_judge.htm", SZServiceConfig.HTTPMethodEnum.POST, "form", "SZAdditiveMutexRequest", "SZAdditiveMutexResponse", "SZCommonServiceHandler"),
    wendaAnswer("/sz-app/askdoctor_app/postdoctoranswer.htm", SZServiceConfig.HTTPMethodEnum.UPLOAD_FILE, "form", "SZWenDaAnswerRequest", "SZResponse", "SZCommonServiceHandler")

    ;

    /**
     * The path is relative to the API host and always starts with "/"; getUrl supplies the host.
     */
    private String url;
    private SZServiceConfig.HTTPMethodEnum method;
    /**
     * This is the body encoding. Every constant here uses either "form" or "json", chosen
     * independently of the HTTP method, since GET, POST and UPLOAD_FILE all appear with "form".
     */
    private String type;
    /**
     * These are simple class names only. The getters below qualify them, so moving a package means
     * changing only the getter's prefix.
     */
    private String input;
    private String output;
    private String handler;

    /**
     * The values are fixed when the enum loads: the fields are private, have no setters and are
     * assigned only here.
     */
    SZCommonServiceEnum(String url, SZServiceConfig.HTTPMethodEnum method, String type, String input, String output, String handler) {
        this.url = url;
        this.method = method;
        this.type = type;
        this.input = input;
        this.output = output;
        this.handler = handler;
    }

    public SZServiceConfig.HTTPMethodEnum getMethod() {
        return this.method;
    }

    public String getType() {
        return this.type;
    }

    /**
     * The host and path are joined with no separator. For example, login yields the host followed
     * by "/sz-user-gi/cuserlogin/m/login.htm", so a path without a leading slash would fuse onto
     * the host name.
     */
    public String getUrl() {
        return "https://apiapp.healthapp.example" + this.url;
    }

    /**
     * "SZCommonRequest" becomes
     * "com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest". The name must match a
     * class in that package exactly, including case.
     */
    public String getInput() {
        return "com.jalnenix.shanzhen.service.business.model.request." + this.input;
    }

    /**
     * Output names resolve in the response package, so "SZLoginResponse" becomes
     * "com.jalnenix.shanzhen.service.business.model.response.SZLoginResponse".
     */
    public String getOutput() {
        return "com.jalnenix.shanzhen.service.business.model.response." + this.output;
    }

    /**
     * Every constant in this enum names SZCommonServiceHandler, so all of them resolve to the same
     * fully qualified handler class.
     */
    public String getHandler() {
        return "com.jalnenix.shanzhen.service.business.serviceHandler." + this.handler;
    }
}
