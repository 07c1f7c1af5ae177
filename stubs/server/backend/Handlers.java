// Stand-in for the app's backend (not the real service), written from the client's calls.
package backend;

import static backend.Data.b;
import static backend.Data.i;
import static backend.Data.s;
import static backend.Data.yuan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One method per endpoint of SZCommonServiceEnum and SZCustomServiceEnum. Each reads the request
 * as the client sends it, checks the session where the client sends szUserId/szUserToken, works on
 * the data and returns the SZ_BODY object; a refusal throws Fail (code and message for SZ_HEAD).
 */
final class Handlers {

    static final String SESSION_INVALID = "SE3006";
    static final String MOBILE_TAKEN = "SE3023";
    static final String REPORT_PAGE = "/sz-medical-gi/reportimg/getimg.htm";

    /** A refusal: answered as SZ_HEAD {RESP_CODE: code, RESP_MSG: message} with no SZ_BODY. */
    static final class Fail extends RuntimeException {
        final String code;
        final int httpStatus;

        Fail(String code, String message) {
            this(code, message, 403);
        }

        Fail(String code, String message, int httpStatus) {
            super(message);
            this.code = code;
            this.httpStatus = httpStatus;
        }
    }

    /** Method and endpoint name for each path. */
    static final Map<String, String[]> ROUTES = new HashMap<>();

    static {
        route("POST", "/sz-user-gi/cuserlogin/c/chgmobile.htm", "changePhone");
        route("POST", "/sz-medical-gi/authorize/reportview/query", "queryReportAuth");
        route("POST", "/sz-medical-gi/authorize/reportview/save", "updateReportAuth");
        route("POST", "/sz-c-gi/serviceexam/questionnaire/formattedResult", "questionnaire");
        route("GET", "/sz-c-gi/protocol/query/detail", "protocol");
        route("POST", "/sz-c-gi/protocol/agree/record/add", "protocolRecord");
        route("POST", "/sz-medical-gi/medical/query/orderDetail", "askOrderDetail");
        route("POST", "/sz-medical-gi/medical/query/orderList", "askOrders");
        route("POST", "/examine/order/exam/query/list", "checkupOrders");
        route("POST", "/sz-c-gi/order/medical/userReply", "askReply");
        route("POST", "/examine/query/appPayReturn", "syncPay");
        route("POST", "/sz-medical-gi/medical/query/getMedicalCashierInfo", "askCashier");
        route("POST", "/sz-c-gi/order/medical/medicalOrdered", "askOrdered");
        route("POST", "/sz-medical-gi/medical/query/medicalDoctorList", "askDoctors");
        route("POST", "/sz-medical-gi/medical/query/dialogue", "askDetail");
        route("POST", "/sz-medical-gi/medical/query/questionList", "askList");
        route("POST", "/sz-user-gi/cuserlogin/c/refreshtoken.htm", "refreshToken");
        route("POST", "/sz-c-gi/pay/directPay", "payOrder");
        route("POST", "/sz-store-webapi/query/goods/list.htm", "checkupGoods");
        route("GET", "/sz-c-gi/vip/queryVipUserInfo", "vip");
        route("POST", "/sz-user-gi/cuserlogin/m/sendverifycode.htm", "smsCode");
        route("POST", "/sz-user-gi/cuserlogin/m/login.htm", "login");
        route("POST", "/sz-app/askdoctor_app/submitRefuseOrder.htm", "declineOrder");
        route("POST", "/sz-medical-gi/doctor/report/reportAccessFileQuery", "queryReport");
        route("POST", "/sz-medical-gi/doctor/report/reportOrderDetail", "recordOrder");
        route("POST", "/sz-medical-gi/doctor/query/messageList", "doctorInbox");
        route("POST", "/sz-medical-gi/doctor/query/countDoctorUnreadMessage", "doctorBadge");
        route("GET", "/sz-app/askdoctor_app/questionList.htm", "wendaChannel");
        route("POST", "/sz-medical-gi/doctor/report/queryList", "reportChannel");
        route("POST", "/sz-medical-gi/doctor/report/generalReportList", "insuranceChannel");
        route("GET", "/download/apk/config.json", "config");
        route("POST", "/sz-c-gi/doctor/uploadUnscrambleFile", "uploadAudioFile");
        route("GET", "/sz-app/askdoctor_app/questionDetailInfo.htm", "wendaDetail");
        route("GET", "/sz-app/askdoctor_app/taglist.htm", "wendaTag");
        route("GET", "/sz-app/askdoctor_app/get_addpkg_res.htm", "additiveItem");
        route("POST", "/sz-app/askdoctor_app/mutex_judge.htm", "additiveMutex");
        route("POST", "/sz-app/askdoctor_app/postdoctoranswer.htm", "wendaAnswer");
        route("GET", REPORT_PAGE, "reportPage");
    }

    private static void route(String method, String path, String name) {
        ROUTES.put(path, new String[]{method, name});
    }

    /** The JDK's own provider is named, since Robolectric puts its providers first once it runs. */
    private static final SecureRandom RANDOM;

    static {
        try {
            RANDOM = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Data d;
    private final Received r;

    Handlers(Data d, Received r) {
        this.d = d;
        this.r = r;
    }

    /** The SZ_BODY of an endpoint's answer. */
    JsonObject answer(String name) {
        switch (name) {
            case "smsCode": return smsCode();
            case "login": return login();
            case "refreshToken": return refreshToken();
            case "vip": return vip();
            case "changePhone": return changePhone();
            case "protocol": return protocol();
            case "protocolRecord": return protocolRecord();
            case "config": return config();
            case "queryReportAuth": return reportAuth(false);
            case "updateReportAuth": return reportAuth(true);
            case "checkupGoods": return checkupGoods();
            case "checkupOrders": return checkupOrders();
            case "askDoctors": return askDoctors();
            case "askOrdered": return askOrdered();
            case "askList": return askOrderPage(true);
            case "askOrders": return askOrderPage(false);
            case "askOrderDetail": return askOrderDetail();
            case "askDetail": return askDetail();
            case "askReply": return askReply();
            case "askCashier": return askCashier();
            case "payOrder": return payOrder();
            case "syncPay": return syncPay();
            case "reportChannel": return reportChannel("1");
            case "insuranceChannel": return reportChannel(r.param("bizType"));
            case "recordOrder": return recordOrder();
            case "queryReport": return queryReport();
            case "questionnaire": return questionnaire();
            case "uploadAudioFile": return uploadAudioFile();
            case "doctorInbox": return doctorInbox();
            case "doctorBadge": return doctorBadge();
            case "wendaChannel": return wendaChannel();
            case "wendaDetail": return wendaDetail();
            case "wendaTag": return wendaTag();
            case "additiveItem": return additiveItem();
            case "additiveMutex": return additiveMutex();
            case "wendaAnswer": return wendaAnswer();
            case "declineOrder": return declineOrder();
            default: throw new Fail("SE9999", "未知接口：" + name, 404);
        }
    }

    // ---- sessions and users ----

    /** The user of the session the request names; SE3006 when the id/token pair is absent or unknown. */
    private JsonObject user() {
        String id = d.sessions.get(r.param("szUserToken"));
        JsonObject user = id == null ? null : d.find("users", "szUserId", id);
        if (user == null || !id.equals(r.param("szUserId"))) {
            throw new Fail(SESSION_INVALID, "登录已失效，请重新登录", 401);
        }
        return user;
    }

    /** The session user, who must be a doctor. */
    private JsonObject doctor() {
        JsonObject user = user();
        if (!b(user, "isDoctor")) throw new Fail("SE4003", "您还不是认证医生，无法使用医生功能");
        return user;
    }

    private String newSession(JsonObject user) {
        String token;
        do {
            token = hex(bytes(16));
        } while (d.sessions.containsKey(token));
        d.sessions.put(token, s(user, "szUserId"));
        return token;
    }

    private static void checkMobile(String mobile) {
        if (!mobile.matches("1\\d{10}")) throw new Fail("SE3001", "请输入正确的手机号码");
    }

    private static String mask(String mobile) {
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    /** Checks the code last sent to this mobile; it is used up only when the whole call succeeds. */
    private void checkSmsCode(String mobile) {
        String sent = d.smsCodes.get(mobile);
        if (sent == null || !sent.equals(r.param("verifyCode"))) throw new Fail("SE3002", "验证码错误，请重新输入");
    }

    private JsonObject loginInfo(JsonObject user, String token) {
        return obj("szMemberCode", s(user, "szMemberCode"), "szUserId", s(user, "szUserId"), "szUserToken", token,
                "maskMobile", mask(s(user, "mobile")), "isDoctor", b(user, "isDoctor"));
    }

    private JsonObject smsCode() {
        String mobile = r.param("mobile");
        checkMobile(mobile);
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        d.smsCodes.put(mobile, code);
        return obj("maskMobile", mask(mobile));
    }

    private JsonObject login() {
        String mobile = r.param("mobile");
        checkMobile(mobile);
        checkSmsCode(mobile);
        d.smsCodes.remove(mobile);
        JsonObject user = d.find("users", "mobile", mobile);
        if (user == null) { // the first login of a number registers it
            String n = String.valueOf(10000 + d.list("users").size() + 1);
            user = obj("szUserId", "U" + n, "szMemberCode", "M" + n, "mobile", mobile, "isDoctor", false,
                    "szVip", 0, "needRemind", 1, "hasAuthorizeReportView", 0);
            d.list("users").add(user);
        }
        return obj("LOGIN_D", loginInfo(user, newSession(user)));
    }

    private JsonObject refreshToken() {
        JsonObject user = user();
        d.sessions.remove(r.param("szUserToken"));
        return obj("REFRESH_TOKEN_D", obj("szUserId", s(user, "szUserId"), "szUserToken", newSession(user)));
    }

    private JsonObject vip() {
        JsonObject user = user();
        return obj("MEMBER_D", obj("szVip", i(user, "szVip"), "szMemberCode", s(user, "szMemberCode")));
    }

    private JsonObject changePhone() {
        JsonObject user = user();
        String mobile = r.param("mobile");
        checkMobile(mobile);
        checkSmsCode(mobile);
        if (d.find("users", "mobile", mobile) != null) {
            throw new Fail(MOBILE_TAKEN, "手机号" + mask(mobile) + "已注册，请退出登录后使用该手机号登录");
        }
        d.smsCodes.remove(mobile);
        user.addProperty("mobile", mobile);
        d.sessions.remove(r.param("szUserToken"));
        return obj("LOGIN_D", loginInfo(user, newSession(user)));
    }

    // ---- protocols, settings, config ----

    private JsonObject protocol() {
        JsonObject p = d.find("protocols", "protocolCode", r.param("protocolCode"));
        if (p == null || !r.param("contentType").equals(s(p, "contentType"))) {
            throw new Fail("SE4004", "协议不存在：" + r.param("protocolCode"));
        }
        return pick(p, "protocolCode", "protocolVersion", "authorizeWarnTitle", "authorizeWarnContent",
                "updateWarnTitle", "updateWarnContent", "contentPath");
    }

    private JsonObject protocolRecord() {
        JsonObject user = user();
        JsonObject agreed = user.has("agreedProtocols") ? user.getAsJsonObject("agreedProtocols") : new JsonObject();
        JsonArray codes = new JsonArray();
        for (String code : r.param("protocolCodeListStr").split(",")) {
            JsonObject p = d.find("protocols", "protocolCode", code.trim());
            if (p == null || !r.param("contentType").equals(s(p, "contentType"))) {
                throw new Fail("SE4004", "协议不存在：" + code);
            }
            agreed.addProperty(code.trim(), s(p, "protocolVersion"));
            codes.add(code.trim());
        }
        user.add("agreedProtocols", agreed);
        return obj("protocolCodeList", codes, "recordTime", Data.now());
    }

    /** The published config.json: a version entry per platform (the client sends no parameters). */
    private JsonObject config() {
        return d.root.getAsJsonObject("appConfig").deepCopy();
    }

    /** queryReportAuth reads, updateReportAuth first stores needRemind and authorizeReportView ("0"/"1"). */
    private JsonObject reportAuth(boolean update) {
        JsonObject user = user();
        if (update) {
            String remind = r.param("needRemind"), authorize = r.param("authorizeReportView");
            if (!remind.matches("[01]") || !authorize.matches("[01]")) throw new Fail("SE4000", "参数错误");
            user.addProperty("needRemind", Integer.parseInt(remind));
            user.addProperty("hasAuthorizeReportView", Integer.parseInt(authorize));
        }
        return obj("needRemind", i(user, "needRemind"), "hasAuthorizeReportView", i(user, "hasAuthorizeReportView"));
    }

    // ---- checkup goods and orders ----

    private JsonObject checkupGoods() {
        String activity = r.param("activityCode");
        JsonObject data = new JsonObject();
        for (String group : new String[]{"goods1", "goods2", "goods3"}) {
            JsonArray items = new JsonArray();
            for (JsonObject g : d.all("checkupGoods", o -> s(o, "group").equals(group) && s(o, "activityCode").equals(activity))) {
                JsonObject item = pick(g, "goodsCode", "activityCode", "goodsName", "goodsImageUrl", "goodsSubtitle");
                item.addProperty("originPriceStr", yuan(i(g, "originPrice")));
                item.addProperty("activityPriceStr", yuan(i(g, "activityPrice")));
                item.addProperty("reportMediaEnable", i(g, "reportMediaEnable"));
                items.add(item);
            }
            data.add(group, items);
        }
        return obj("data", data);
    }

    private JsonObject checkupOrders() {
        String userId = s(user(), "szUserId");
        List<JsonObject> orders = d.all("checkupOrders", o -> s(o, "szUserId").equals(userId));
        orders.sort(Comparator.comparing((JsonObject o) -> s(o, "createTime")).reversed());
        Page page = new Page(orders.size());
        JsonArray list = new JsonArray();
        for (JsonObject o : page.of(orders)) {
            String state = s(o, "state");
            JsonObject order = pick(o, "orderCode", "goodsName");
            order.addProperty("createTimeStr", s(o, "createTime"));
            order.addProperty("orderAmtStr", yuan(i(o, "orderAmt")));
            order.addProperty("saleAmtStr", yuan(i(o, "saleAmt")));
            JsonObject reserve = pick(o, "examineeName", "institName", "institCode", "institAddr", "reserveDateStr",
                    "bloodTime", "examinationTime");
            JsonObject buttons = obj("alreadyCancelledButton", flag(state.equals("CANCELLED")),
                    "payButton", flag(state.equals("UNPAID")), "reserveButton", flag(state.equals("PAID")),
                    "readExamQuestionForListButton", flag(state.equals("RESERVED")),
                    "readExamReportButton", flag(state.equals("REPORTED")),
                    "readOldExamReportButton", flag(state.equals("OLD_REPORTED")));
            list.add(obj("ORDER_D", order, "RESERVE_D", reserve, "BUTTON_D", buttons));
        }
        return obj("PAGE", obj("currentPage", page.current, "pageSize", page.size, "totalNum", page.total,
                "existNextPage", flag(page.current < page.pages)), "LIST", list);
    }

    // ---- asking a doctor ----

    private JsonObject askDoctors() {
        JsonObject user = user();
        JsonArray list = new JsonArray();
        for (JsonObject doc : d.all("askDoctors", o -> true)) {
            JsonObject item = pick(doc, "doctorName", "doctorCode", "institCode", "institGrade", "deptCode", "headPortrait");
            item.addProperty("price", i(doc, "price"));
            item.addProperty("priceStr", yuan(i(doc, "price")));
            list.add(item);
        }
        return obj("isFree", i(user, "szVip") > 0, "doctorList", list);
    }

    private JsonObject askOrdered() {
        JsonObject user = user();
        JsonObject doc = d.find("askDoctors", "doctorCode", r.param("doctorCode"));
        if (doc == null) throw new Fail("SE4004", "医生不存在");
        if (r.param("questionContent").trim().isEmpty()) throw new Fail("SE4000", "请填写您的问题");
        if (!r.param("userGender").matches("[MF]") || r.param("userBirthDay").isEmpty()) {
            throw new Fail("SE4000", "请填写性别和出生日期");
        }
        boolean free = i(user, "szVip") > 0 || i(doc, "price") == 0;
        String orderCode = d.newCode("AO");
        String now = Data.now();
        JsonArray images = new JsonArray();
        JsonArray dialogue = new JsonArray();
        dialogue.add(dialogueItem(dialogue, "1", r.param("questionContent"), "", "", 0, now));
        for (Received.Upload up : r.files("imageFiles")) {
            String path = "static/ask/" + orderCode + "_" + (images.size() + 1) + ".png";
            d.files.put("/" + path, up.bytes);
            images.add(path);
            dialogue.add(dialogueItem(dialogue, "1", "", path, "", 0, now));
        }
        dialogue.add(dialogueItem(dialogue, "4", "您的问题已提交给" + s(doc, "doctorName") + "医生，请耐心等待回复", "", "", 0, now));
        String payOrderCode = free ? "" : d.newCode("PO");
        d.list("askOrders").add(obj("orderCode", orderCode, "szUserId", s(user, "szUserId"),
                "doctorCode", s(doc, "doctorCode"), "deptCode", r.param("deptCode"), "institCode", r.param("institCode"),
                "userGender", r.param("userGender"), "userBirthDay", r.param("userBirthDay"),
                "questionContent", r.param("questionContent"), "questionImages", images, "questionType", 1,
                "orderBizType", 101, "orderAmt", i(doc, "price"), "discountAmt", free ? i(doc, "price") : 0,
                "status", 10, "payStatus", free ? 1 : 0, "payChannel", free ? "FREE" : "", "payTime", free ? now : "",
                "payOrderCode", payOrderCode, "createTime", now, "remark", "", "dialogue", dialogue));
        if (!free) {
            d.list("payOrders").add(obj("payOrderCode", payOrderCode, "orderCode", orderCode,
                    "szUserId", s(user, "szUserId"), "amount", i(doc, "price"),
                    "serviceName", "图文问诊-" + s(doc, "doctorName"), "paid", false));
        }
        return obj("needPay", free ? 0 : 1, "orderCode", orderCode, "payOrderCode", payOrderCode);
    }

    private static JsonObject dialogueItem(JsonArray dialogue, String source, String content, String image,
                                           String audio, int seconds, String time) {
        return obj("dialogueId", dialogue.size() + 1, "source", source, "content", content, "imageUrl", image,
                "audioUrl", audio, "audioDuration", seconds, "createTime", time);
    }

    /** askList: the user's paid questions; askOrders: all the user's ask orders. Newest first. */
    private JsonObject askOrderPage(boolean paidOnly) {
        String userId = s(user(), "szUserId");
        List<JsonObject> orders = d.all("askOrders",
                o -> s(o, "szUserId").equals(userId) && (!paidOnly || i(o, "payStatus") == 1));
        orders.sort(Comparator.comparing((JsonObject o) -> s(o, "createTime")).reversed());
        Page page = new Page(orders.size());
        JsonArray list = new JsonArray();
        for (JsonObject o : page.of(orders)) {
            JsonObject doc = d.find("askDoctors", "doctorCode", s(o, "doctorCode"));
            boolean replied = false;
            for (JsonElement e : o.getAsJsonArray("dialogue")) {
                replied |= s(e.getAsJsonObject(), "source").equals("2");
            }
            list.add(obj("orderStatus", i(o, "status"), "doctorName", s(doc, "doctorName"), "deptName", s(doc, "deptName"),
                    "orderCode", s(o, "orderCode"), "questionStatus", flag(replied), "questionContent", s(o, "questionContent"),
                    "payStatus", i(o, "payStatus"), "orderAmtStr", yuan(i(o, "orderAmt")),
                    "createTimeStr", s(o, "createTime"), "headPortrait", s(doc, "headPortrait")));
        }
        return obj("pager", obj("currentPage", page.current, "pageSize", page.size, "totalPage", page.pages,
                "totalData", page.total), "orderList", list);
    }

    /** An ask order of the session user. */
    private JsonObject askOrder(JsonObject user) {
        JsonObject o = d.find("askOrders", "orderCode", r.param("orderCode"));
        if (o == null || !s(o, "szUserId").equals(s(user, "szUserId"))) throw new Fail("SE4004", "订单不存在");
        return o;
    }

    private JsonObject askOrderDetail() {
        JsonObject o = askOrder(user());
        String[] names = {"生效待诊", "待诊断", "已诊断", "已完成"};
        String status = i(o, "payStatus") == 0 ? "待支付" : names[Math.min(3, Math.max(0, i(o, "status") / 10 - 1))];
        return obj("orderCode", s(o, "orderCode"), "orderStatus", status, "remark", s(o, "remark"),
                "questionType", i(o, "questionType"), "questionContent", s(o, "questionContent"),
                "questionImageUrl", o.get("questionImages").deepCopy(), "orderAmtStr", yuan(i(o, "orderAmt")),
                "discountAmtStr", yuan(i(o, "discountAmt")), "createTime", s(o, "createTime"),
                "payChannel", s(o, "payChannel"), "payStatus", i(o, "payStatus"), "payTimeStr", s(o, "payTime"),
                "orderBizType", i(o, "orderBizType"));
    }

    private JsonObject askDetail() {
        JsonObject o = askOrder(user());
        JsonObject doc = d.find("askDoctors", "doctorCode", s(o, "doctorCode"));
        boolean paid = i(o, "payStatus") == 1;
        int status = paid ? i(o, "status") / 10 : 0; // 1..3 open, 4 finished, 0 unpaid
        String remark = !paid ? "订单待支付，支付后医生才能看到您的问题"
                : status >= 4 ? (s(o, "remark").isEmpty() ? "本次问诊已结束" : s(o, "remark")) : s(o, "remark");
        JsonArray records = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("dialogue")) {
            JsonObject x = e.getAsJsonObject();
            records.add(obj("dialogueId", i(x, "dialogueId"), "audioDuration", i(x, "audioDuration"),
                    "dialogueAudioUrl", s(x, "audioUrl"), "dialogueImageUrl", s(x, "imageUrl"),
                    "dialogueContent", s(x, "content"), "dialogueSource", speaker(s(x, "source")),
                    "createTimeStr", s(x, "createTime")));
        }
        return obj("orderStatus", status, "remark", remark, "doctorHeadPortrait", s(doc, "headPortrait"),
                "dialogueRecord", records);
    }

    /**
     * Who said a dialogue line, as the chat (SZAskDetailAdapter) tells its rows apart: the data's
     * source "1" is the user, "2" the doctor, anything else ("4", the service's own notes) the system.
     */
    private static String speaker(String source) {
        switch (source) {
            case "1": return "USER";
            case "2": return "DOCTOR";
            default: return "SYSTEM";
        }
    }

    private JsonObject askReply() {
        JsonObject o = askOrder(user());
        if (i(o, "payStatus") != 1 || i(o, "status") >= 40) throw new Fail("SE4005", "本次问诊已结束，无法继续提问");
        List<Received.Upload> uploads = r.files("imageFiles");
        String text = r.param("questionContent").trim();
        if (text.isEmpty() && uploads.isEmpty()) throw new Fail("SE4000", "请输入内容");
        JsonArray dialogue = o.getAsJsonArray("dialogue");
        String now = Data.now();
        if (!text.isEmpty()) dialogue.add(dialogueItem(dialogue, "1", text, "", "", 0, now));
        for (Received.Upload up : uploads) {
            String path = "static/ask/" + s(o, "orderCode") + "_r" + (dialogue.size() + 1) + ".png";
            d.files.put("/" + path, up.bytes);
            dialogue.add(dialogueItem(dialogue, "1", "", path, "", 0, now));
        }
        return obj("orderCode", s(o, "orderCode"), "dialogueCount", dialogue.size());
    }

    // ---- paying ----

    /** A pay order of the session user; when the client also names the order, it must be that pay order's. */
    private JsonObject payOrderOf(JsonObject user) {
        JsonObject p = d.find("payOrders", "payOrderCode", r.param("payOrderCode"));
        if (p == null || !s(p, "szUserId").equals(s(user, "szUserId"))
                || (!r.param("orderCode").isEmpty() && !r.param("orderCode").equals(s(p, "orderCode")))) {
            throw new Fail("SE5001", "支付订单不存在");
        }
        return p;
    }

    private JsonObject askCashier() {
        JsonObject p = payOrderOf(user());
        return obj("payAmtStr", yuan(i(p, "amount")), "serviceName", s(p, "serviceName"),
                "orderCode", s(p, "orderCode"), "payOrderCode", s(p, "payOrderCode"), "payStatus", flag(b(p, "paid")));
    }

    private JsonObject payOrder() {
        JsonObject p = payOrderOf(user());
        if (b(p, "paid")) throw new Fail("SE5002", "订单已支付，请勿重复支付");
        String type = r.param("payType");
        JsonObject conf = d.root.getAsJsonObject("payConfig");
        String seconds = String.valueOf(System.currentTimeMillis() / 1000);
        p.addProperty("payType", type);
        if (type.equals("WXPAY")) {
            Map<String, String> req = new TreeMap<>();
            req.put("appid", s(conf, "wxAppId"));
            req.put("partnerid", s(conf, "wxPartnerId"));
            req.put("prepayid", "wx" + seconds + s(p, "payOrderCode"));
            req.put("package", "Sign=WXPay");
            req.put("noncestr", hex(bytes(16)));
            req.put("timestamp", seconds);
            String sign = sha256(join(req, false) + "&key=" + s(conf, "signKey")).toUpperCase();
            return obj("prePayData", obj("appId", req.get("appid"), "partnerId", req.get("partnerid"),
                    "prepayId", req.get("prepayid"), "packageStr", req.get("package"), "nonceStr", req.get("noncestr"),
                    "timeStamp", req.get("timestamp"), "paySign", sign), "payOrderCode", s(p, "payOrderCode"));
        }
        if (type.equals("ALIPAY")) {
            Map<String, String> req = new TreeMap<>();
            req.put("app_id", s(conf, "aliAppId"));
            req.put("biz_content", obj("out_trade_no", s(p, "payOrderCode"), "total_amount", yuan(i(p, "amount")),
                    "subject", s(p, "serviceName"), "product_code", "QUICK_MSECURITY_PAY").toString());
            req.put("charset", "utf-8");
            req.put("method", "alipay.trade.app.pay");
            req.put("sign_type", "RSA2");
            req.put("timestamp", Data.now());
            req.put("version", "1.0");
            String sign = sha256(join(req, false) + s(conf, "signKey"));
            return obj("prePayData", join(req, true) + "&sign=" + sign, "payOrderCode", s(p, "payOrderCode"));
        }
        throw new Fail("SE5003", "不支持的支付方式：" + type);
    }

    private JsonObject syncPay() {
        JsonObject p = payOrderOf(user());
        return obj("orderCode", s(p, "orderCode"), "payOrderCode", s(p, "payOrderCode"), "payStatus", flag(b(p, "paid")));
    }

    // ---- doctor: reports ----

    /**
     * reportChannel (bizType 1) and insuranceChannel (bizType 2): the session doctor's reports; totalNum
     * counts them all, MONTH_READ_COUNT_D those whose reading was done this month.
     */
    private JsonObject reportChannel(String bizType) {
        String doctorCode = s(doctor(), "doctorCode");
        if (!bizType.matches("[12]")) throw new Fail("SE4000", "参数错误");
        List<JsonObject> reports = d.all("reports",
                o -> s(o, "doctorCode").equals(doctorCode) && s(o, "bizType").equals(bizType));
        String month = Data.now().substring(0, 7);
        int servedThisMonth = 0;
        for (JsonObject o : reports) {
            if ((i(o, "status") == 2 || i(o, "status") == 3) && s(o, "doctorReadTime").startsWith(month)) servedThisMonth++;
        }
        Page page = new Page(reports.size());
        JsonArray list = new JsonArray();
        for (JsonObject o : page.of(reports)) {
            JsonObject item = pick(o, "gender", "examineeName", "examOrderCode", "doctorCode", "doctorReadTime",
                    "voiceOriginFilePath", "reportAssessWarning", "serviceOrderCode");
            item.addProperty("status", i(o, "status"));
            item.addProperty("isExamConsult", i(o, "isExamConsult"));
            item.addProperty("doctorStatusDesc", statusDesc(o));
            item.addProperty("doctorReadTimeDesc", s(o, "doctorReadTime").length() >= 10 ? s(o, "doctorReadTime").substring(0, 10) : "");
            item.addProperty("audioDuration", s(o, "audioDuration"));
            item.addProperty("exposeBrand", b(o, "exposeBrand"));
            item.addProperty("reportShowType", i(o, "reportShowType"));
            item.addProperty("reportAssessClass", i(o, "reportAssessClass"));
            item.add("sourceResponse", source(o));
            item.addProperty("age", i(o, "age"));
            list.add(item);
        }
        return obj("PAGER_D", pager(page), "REPORT_D", list, "MONTH_READ_COUNT_D", servedThisMonth, "totalNum", reports.size());
    }

    private static String statusDesc(JsonObject report) {
        switch (i(report, "status")) {
            case 1: return "待解读";
            case 2: return "已上传解读";
            case 3: return "已完成";
            default: return "待服务";
        }
    }

    private static JsonObject source(JsonObject report) {
        JsonObject src = report.getAsJsonObject("sourceResponse");
        return obj("hasPdf", b(src, "hasPdf"), "hasStructure", b(src, "hasStructure"), "hasTag", b(src, "hasTag"));
    }

    /** The report whose service order code the request names (orderCode); it must exist. */
    private JsonObject report(String orderCode) {
        JsonObject o = d.find("reports", "serviceOrderCode", orderCode);
        if (o == null) throw new Fail("SE4004", "订单不存在");
        return o;
    }

    private static void mustBeHis(JsonObject report, JsonObject doctor) {
        if (!s(report, "doctorCode").equals(s(doctor, "doctorCode"))) throw new Fail("SE4003", "该报告已被转走，无法查看～");
    }

    private JsonObject recordOrder() {
        JsonObject doc = doctor();
        JsonObject o = report(r.param("orderCode"));
        for (JsonObject m : d.all("inbox", x -> s(x, "orderCode").equals(s(o, "serviceOrderCode"))
                && s(x, "doctorCode").equals(s(doc, "doctorCode")))) {
            m.addProperty("read", true);
        }
        JsonObject out = pick(o, "examineeName", "serviceOrderCode", "examOrderCode", "doctorCode", "doctorReadTime",
                "audioDuration", "voiceOriginFilePath");
        out.addProperty("status", i(o, "status"));
        out.addProperty("doctorStatusDesc", statusDesc(o));
        out.addProperty("reportShowType", i(o, "reportShowType"));
        out.addProperty("isSame", flag(!s(o, "doctorCode").equals(s(doc, "doctorCode"))));
        out.add("sourceResponse", source(o));
        out.addProperty("exposeBrand", b(o, "exposeBrand"));
        return out;
    }

    private JsonObject queryReport() {
        JsonObject doc = doctor();
        JsonObject o = report(r.param("orderCode"));
        mustBeHis(o, doc);
        boolean file = b(o.getAsJsonObject("sourceResponse"), "hasPdf") && !s(o, "reportCode").isEmpty();
        return obj("REPORT_FILE_BO", obj("reportId", file ? s(o, "reportId") : "", "reportCode", file ? s(o, "reportCode") : "",
                "reportPages", file ? s(o, "reportPages") : "0"),
                "REPORT_ACCESS_SIGN", file ? sign(s(o, "reportCode"), s(doc, "szUserId")) : "",
                "ORDER_CODE", s(o, "serviceOrderCode"));
    }

    /** The access sign for a report file, bound to the doctor who asked for it. */
    private String sign(String reportCode, String userId) {
        return sha256(reportCode + "|" + userId + "|" + s(d.root.getAsJsonObject("payConfig"), "signKey")).substring(0, 32);
    }

    /** The report page image (f = reportCode, n = page, sign from queryReport); raw bytes, no envelope. */
    byte[] reportPage() {
        JsonObject doc = doctor();
        JsonObject o = d.find("reports", "reportCode", r.param("f"));
        if (o == null || r.param("f").isEmpty()) throw new Fail("SE4004", "报告不存在", 404);
        mustBeHis(o, doc);
        if (!sign(s(o, "reportCode"), s(doc, "szUserId")).equals(r.param("sign"))) {
            throw new Fail("SE4006", "报告签名无效", 403);
        }
        byte[] page = d.reportPages.get(s(o, "reportCode") + "/" + r.param("n"));
        if (page == null) throw new Fail("SE4004", "报告页不存在", 404);
        return page;
    }

    private JsonObject questionnaire() {
        JsonObject doc = doctor();
        JsonObject o = d.find("reports", "examOrderCode", r.param("examOrderCode"));
        if (o == null) throw new Fail("SE4004", "订单不存在");
        mustBeHis(o, doc);
        JsonObject all = d.root.getAsJsonObject("questionnaires");
        if (!all.has(s(o, "examOrderCode"))) throw new Fail("SE4004", "该订单没有问卷");
        JsonObject q = all.getAsJsonObject(s(o, "examOrderCode"));
        JsonObject out = new JsonObject();
        for (String key : new String[]{"historyDiseases", "lifeHabit", "recentSymptom", "familyDiseases",
                "historyOperations", "takenDrugs", "specialAttention"}) {
            out.add(key, q.has(key) ? q.get(key).deepCopy() : new JsonArray());
        }
        return out;
    }

    private JsonObject uploadAudioFile() {
        JsonObject doc = doctor();
        if (!r.param("doctorCode").equals(s(doc, "doctorCode"))) throw new Fail("SE4003", "医生信息不一致");
        JsonObject o = report(r.param("orderCode"));
        mustBeHis(o, doc);
        List<Received.Upload> uploads = r.files("uploadFile");
        if (uploads.isEmpty() || uploads.get(0).bytes.length == 0) throw new Fail("SE4000", "请上传录音文件");
        if (!r.param("audioDuration").matches("\\d+")) throw new Fail("SE4000", "录音时长错误");
        String path = "/static/report/" + s(o, "serviceOrderCode") + ".amr";
        d.files.put(path, uploads.get(0).bytes);
        o.addProperty("voiceOriginFilePath", "https://" + r.host + path);
        o.addProperty("audioDuration", r.param("audioDuration"));
        o.addProperty("status", 2);
        o.addProperty("doctorReadTime", Data.now());
        return obj("serviceOrderCode", s(o, "serviceOrderCode"), "status", 2, "audioDuration", s(o, "audioDuration"));
    }

    // ---- doctor: inbox ----

    private JsonObject doctorInbox() {
        String doctorCode = s(doctor(), "doctorCode");
        List<JsonObject> messages = d.all("inbox", o -> s(o, "doctorCode").equals(doctorCode));
        messages.sort(Comparator.comparing((JsonObject o) -> s(o, "pushTime")).reversed());
        Page page = new Page(messages.size());
        JsonArray list = new JsonArray();
        for (JsonObject m : page.of(messages)) {
            list.add(obj("messageType", i(m, "messageType"), "orderCode", s(m, "orderCode"),
                    "messageDetail", s(m, "messageDetail"), "pushTime", s(m, "pushTime")));
        }
        return obj("PAGER_D", pager(page), "MESSAGE_D", list);
    }

    private JsonObject doctorBadge() {
        String doctorCode = s(doctor(), "doctorCode");
        return obj("unreadCount", d.all("inbox", o -> s(o, "doctorCode").equals(doctorCode) && !b(o, "read")).size());
    }

    // ---- doctor: questions (wenda) ----

    private static boolean open(JsonObject q) {
        return s(q, "szStatus").equals("0") || s(q, "szStatus").equals("2");
    }

    private static String szStatusDesc(String status) {
        switch (status) {
            case "0": return "待接单";
            case "2": return "待回复";
            case "1": case "3": return "已回复";
            default: return "已拒单";
        }
    }

    /** A question of the session doctor. */
    private JsonObject question(JsonObject doc) {
        JsonObject q = d.find("questions", "orderCode", r.param("orderCode"));
        if (q == null) throw new Fail("SE4004", "问题不存在");
        if (!s(q, "answerDoctorCode").equals(s(doc, "doctorCode"))) throw new Fail("SE4003", "该问题已分配给其他医生");
        return q;
    }

    private JsonObject wendaChannel() {
        String doctorCode = s(doctor(), "doctorCode");
        List<JsonObject> mine = d.all("questions", o -> s(o, "answerDoctorCode").equals(doctorCode));
        List<JsonObject> openOnes = new ArrayList<>();
        int answered = 0;
        for (JsonObject q : mine) {
            if (open(q)) openOnes.add(q);
            else if (s(q, "szStatus").equals("1") || s(q, "szStatus").equals("3")) answered++;
        }
        Page page = new Page(openOnes.size(), "recordPerPage");
        JsonArray list = new JsonArray();
        for (JsonObject q : page.of(openOnes)) {
            JsonObject item = pick(q, "orderCode", "contactName", "questionType", "reportOrderCode", "szStatus", "answerDoctorCode");
            item.addProperty("szStatusDesc", szStatusDesc(s(q, "szStatus")));
            item.addProperty("alreadyAnswerNum", String.valueOf(s(q, "answerTime").isEmpty() ? 0 : 1));
            list.add(item);
        }
        return obj("totalNum", openOnes.size(), "alreadyAnswerNum", answered, "questionList", list);
    }

    private JsonObject wendaDetail() {
        JsonObject q = question(doctor());
        String status = s(q, "szStatus");
        String questionStatus = open(q) ? (status.equals("0") ? "10" : "20") : status.equals("1") || status.equals("3") ? "30" : "40";
        JsonObject info = pick(q, "orderCode", "createTime", "questionContent", "assignId", "ageGroup", "memberCode",
                "preciousChosen", "reportAbnormalItems");
        info.addProperty("gender", i(q, "gender"));
        info.addProperty("relatedReportCode", s(q, "reportOrderCode"));
        info.addProperty("questionStatus", questionStatus);
        info.addProperty("questionStatusDesc", szStatusDesc(status));
        if (!info.has("reportAbnormalItems")) info.add("reportAbnormalItems", new JsonArray());
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"orderCode", "createTime", "updateTime", "szStatus", "assignId", "assignTime",
                "assignMode", "answerContent", "answerTime", "voiceAnswerFilePath", "commentRating", "commentTime",
                "refuseReasonType", "refuseReason", "answerDoctorCode"}) {
            answer.addProperty(key, s(q, key));
        }
        answer.addProperty("assignUserCode", s(q, "answerDoctorCode"));
        answer.addProperty("assignUserName", s(d.find("users", "doctorCode", s(q, "answerDoctorCode")), "doctorName"));
        answer.addProperty("answerVoiceUrl", s(q, "voiceAnswerFilePath"));
        answer.addProperty("answerVoiceLength", String.valueOf(i(q, "answerVoiceLength")));
        JsonArray tags = new JsonArray();
        for (JsonElement code : q.getAsJsonArray("tags")) {
            JsonObject t = d.find("tags", "tagCode", code.getAsString());
            if (t != null) tags.add(obj("tagCode", s(t, "tagCode"), "tagName", s(t, "tagName")));
        }
        JsonArray recommend = new JsonArray();
        for (JsonElement id : q.getAsJsonArray("recommend")) {
            JsonObject goods = additive(id.getAsInt());
            if (goods != null) recommend.add(goods.deepCopy());
        }
        return obj("questionDetailInfo", info, "answerInfo", answer, "tagList", tags, "recommendList", recommend);
    }

    private JsonObject wendaTag() {
        doctor();
        String parent = r.param("parentTagCode");
        JsonArray children = new JsonArray();
        for (JsonObject t : d.all("tags", o -> s(o, "parentTagCode").equals(parent))) {
            children.add(obj("tagCode", s(t, "tagCode"), "tagName", s(t, "tagName")));
        }
        return obj("CHILD_TAGS_D", children);
    }

    /** The additive goods (goodsName, goodsId, goodsSource) with this id in the catalogue, or null. */
    private JsonObject additive(int goodsId) {
        for (JsonObject pkg : d.all("additives", o -> true)) {
            for (JsonElement second : pkg.getAsJsonArray("secondTagList")) {
                for (JsonElement g : second.getAsJsonObject().getAsJsonArray("goodsList")) {
                    if (i(g.getAsJsonObject(), "goodsId") == goodsId) return g.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject additiveItem() {
        question(doctor());
        return obj("ADD_PKG", d.list("additives").deepCopy());
    }

    private JsonObject additiveMutex() {
        doctor();
        Map<Integer, String> chosen = new LinkedHashMap<>();
        if (!r.param("goodsList").isEmpty()) {
            for (JsonElement e : JsonParser.parseString(r.param("goodsList")).getAsJsonArray()) {
                JsonObject g = e.getAsJsonObject();
                chosen.put(i(g, "goodsId"), s(g, "goodsName"));
            }
        }
        List<String> conflicts = new ArrayList<>();
        for (JsonElement pair : d.list("additiveMutexPairs")) {
            int a = pair.getAsJsonArray().get(0).getAsInt(), b = pair.getAsJsonArray().get(1).getAsInt();
            if (chosen.containsKey(a) && chosen.containsKey(b)) {
                conflicts.add("“" + chosen.get(a) + "”与“" + chosen.get(b) + "”不能同时添加");
            }
        }
        return obj("mutex_info", String.join("；", conflicts));
    }

    private JsonObject wendaAnswer() {
        JsonObject q = question(doctor());
        if (!open(q)) throw new Fail("SE4005", "该问题已回答或已拒单");
        JsonArray tags = new JsonArray();
        if (!r.param("tagCodeList").isEmpty()) {
            for (JsonElement code : JsonParser.parseString(r.param("tagCodeList")).getAsJsonArray()) {
                if (d.find("tags", "tagCode", code.getAsString()) == null) throw new Fail("SE4000", "标签不存在：" + code.getAsString());
                tags.add(code.getAsString());
            }
        }
        JsonArray recommend = new JsonArray();
        if (!r.param("idListStr").isEmpty()) {
            for (JsonElement e : JsonParser.parseString(r.param("idListStr")).getAsJsonArray()) {
                int id = i(e.getAsJsonObject(), "goodsId");
                if (additive(id) == null) throw new Fail("SE4000", "加项不存在：" + id);
                recommend.add(id);
            }
        }
        List<Received.Upload> audio = r.files("uploadFile");
        String text = r.param("answerTextContent").trim();
        if (audio.isEmpty() && text.isEmpty()) throw new Fail("SE4000", "回答内容不能为空");
        if (!audio.isEmpty()) {
            String path = "/static/wenda/" + s(q, "orderCode") + ".amr";
            d.files.put(path, audio.get(0).bytes);
            q.addProperty("voiceAnswerFilePath", "https://" + r.host + path);
            q.addProperty("answerVoiceLength", Data.amrSeconds(audio.get(0).bytes));
            q.addProperty("answerContent", "");
        } else {
            q.addProperty("answerContent", text);
            q.addProperty("voiceAnswerFilePath", "");
            q.addProperty("answerVoiceLength", 0);
        }
        if (tags.size() > 0) q.add("tags", tags);
        q.add("recommend", recommend); // the items answered with: none when idListStr is absent
        q.addProperty("szStatus", "1");
        q.addProperty("answerTime", Data.now());
        q.addProperty("updateTime", Data.now());
        return obj("orderCode", s(q, "orderCode"), "szStatus", "1");
    }

    private JsonObject declineOrder() {
        JsonObject doc = doctor();
        if (!r.param("doctorCode").equals(s(doc, "doctorCode"))) throw new Fail("SE4003", "医生信息不一致");
        JsonObject q = question(doc);
        if (!open(q)) throw new Fail("SE4005", "该问题已回答或已拒单");
        if (r.param("refuseReasonType").isEmpty()) throw new Fail("SE4000", "请选择拒单原因");
        q.addProperty("szStatus", "4");
        q.addProperty("refuseReasonType", r.param("refuseReasonType"));
        q.addProperty("refuseReason", r.param("refuseReason"));
        q.addProperty("updateTime", Data.now());
        return obj("orderCode", s(q, "orderCode"), "szStatus", "4");
    }

    // ---- helpers ----

    /** Paging from currentPage and pageSize (or the client's other name for it); page 1 of 15 when absent. */
    private final class Page {
        final int total, size, pages, current;

        Page(int total) {
            this(total, "pageSize");
        }

        Page(int total, String sizeParam) {
            this.total = total;
            this.size = r.param(sizeParam).matches("\\d+") && Integer.parseInt(r.param(sizeParam)) > 0
                    ? Integer.parseInt(r.param(sizeParam)) : 15;
            this.pages = (total + size - 1) / size;
            this.current = r.param("currentPage").matches("\\d+") && Integer.parseInt(r.param("currentPage")) > 0
                    ? Integer.parseInt(r.param("currentPage")) : 1;
        }

        <T> List<T> of(List<T> all) {
            int from = Math.min(all.size(), (current - 1) * size);
            return all.subList(from, Math.min(all.size(), from + size));
        }
    }

    private static JsonObject pager(Page page) {
        return obj("currentPage", page.current, "pageSize", page.size, "totalPage", page.pages, "totalData", page.total);
    }

    private static int flag(boolean on) {
        return on ? 1 : 0;
    }

    /** A JSON object from name/value pairs (String, Number, Boolean or JsonElement values; null leaves the name out). */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < pairs.length; k += 2) {
            Object v = pairs[k + 1];
            String name = (String) pairs[k];
            if (v instanceof JsonElement) o.add(name, (JsonElement) v);
            else if (v instanceof Number) o.add(name, new JsonPrimitive((Number) v));
            else if (v instanceof Boolean) o.add(name, new JsonPrimitive((Boolean) v));
            else if (v != null) o.add(name, new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** A copy of the named fields that the source holds. */
    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (src.has(k) && !src.get(k).isJsonNull()) o.add(k, src.get(k).deepCopy());
        }
        return o;
    }

    private static String join(Map<String, String> params, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8) : e.getValue());
        }
        return sb.toString();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256", "SUN").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
