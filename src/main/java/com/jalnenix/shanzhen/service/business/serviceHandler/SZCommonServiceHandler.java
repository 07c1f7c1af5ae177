/*
 * Turns a tagged business call into an HTTP form request. serviceHandlerRequest reads the
 * SZCommonBean and SZCommonServiceEnum tag held by the SZServiceHandler base and picks the request
 * model that tag uses. It fills a loopj RequestParams from that model, plus the user id and token
 * from the SZDataManagerUtil singleton, and stores the params on the bean with setRequestParams.
 * Most tags use bean.commonRequest; the rest read their own bean fields, such as
 * additiveMutexRequest, wenDaAnswerRequest, wenDaTagRequest, reportRecordRequest,
 * doctorInboxRequest and declineOrderRequest. serviceHandlerResponse hands the bean and the
 * response on to the network callback.
 */
package com.jalnenix.shanzhen.service.business.serviceHandler;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean;
import com.jalnenix.shanzhen.service.business.model.request.SZRequest;
import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveItemResponse;
import com.jalnenix.shanzhen.service.business.model.response.SZResponse;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum;
import com.jalnenix.shanzhen.service.network.SZNetworkCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each case reads only the bean field it names, so that field must be set before the request is
 * built, or the field reads inside the case throw NullPointerException.
 */
public class SZCommonServiceHandler extends SZServiceHandler {

    /**
     * Builds the form parameters for the current tag and returns the model they were read from. A
     * tag with no case here leaves the bean's params untouched and returns null.
     */
    @Override
    public SZRequest serviceHandlerRequest() {

        // Both casts assume the base handler holds a common bean and a common tag; any other type
        // throws ClassCastException here, and a null tag throws NullPointerException at the
        // switch.
        SZCommonBean bean = (SZCommonBean)this.bean;
        SZCommonServiceEnum tag = (SZCommonServiceEnum)this.serviceTag;

        // stays null for tags without a request
        SZRequest commonRequest = null;

        switch (tag){
            case additiveItem:
            {
                // additiveItem reuses commonRequest and sends only its orderCode besides the
                // credentials.
                commonRequest = bean.commonRequest;

                RequestParams params = new RequestParams();
                // The user id and token are read from the SZDataManagerUtil singleton at the
                // moment the request is built, not from the bean, so the params hold whatever
                // values are current then.
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("orderCode" , bean.commonRequest.orderCode);
                bean.setRequestParams(params);
            }
            break;
            case additiveMutex:
            {
                commonRequest = bean.additiveMutexRequest;

                RequestParams params = new RequestParams();

                Gson gson = new Gson();

                // goodsList is sent only when it has at least one item; a null or empty list
                // leaves the goodsList key out, while the credentials below are still sent.
                if(bean.additiveMutexRequest.goodsList != null && bean.additiveMutexRequest.goodsList.size() != 0){
                    List<Map<String , String>> list = new ArrayList<>();
                    for (int i = 0 ; i < bean.additiveMutexRequest.goodsList.size() ; i ++){
                        SZAdditiveItemResponse.Additive_Item item = bean.additiveMutexRequest.goodsList.get(i);
                        // Each item becomes a map holding goodsId, turned into a String, and
                        // goodsName. For two items with ids 3 and 8 the field holds a JSON array
                        // of two objects, with goodsId "3" and "8" as quoted strings; key order
                        // inside each object follows the HashMap.
                        Map<String , String> map = new HashMap<>();
                        map.put("goodsId" , String.valueOf(item.goodsId));
                        map.put("goodsName" , item.goodsName);
                        // Since i always equals the list's current size, add(i, map) appends, so
                        // the JSON keeps the order of goodsList.
                        list.add(i , map);
                    }

                    // The whole list goes as one JSON string in a single form field, not as
                    // repeated fields.
                    params.put("goodsList" , gson.toJson(list));
                }
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                bean.setRequestParams(params);
            }
            break;
            case wendaAnswer:
            {
                commonRequest = bean.wenDaAnswerRequest;

                RequestParams params = new RequestParams();

                Gson gson = new Gson();

                // Only the tagCode of each tag is sent, and only for a non-empty list; tags with
                // codes A and B become the JSON string ["A","B"] under tagCodeList.
                if(bean.wenDaAnswerRequest.tagList != null && bean.wenDaAnswerRequest.tagList.size() != 0){
                    List<String> list = new ArrayList<>();
                    for (int i = 0 ; i < bean.wenDaAnswerRequest.tagList.size() ; i ++){
                        list.add(i , bean.wenDaAnswerRequest.tagList.get(i).tagCode);
                    }

                    params.put("tagCodeList" , gson.toJson(list));
                }


                if(bean.wenDaAnswerRequest.additiveList != null && bean.wenDaAnswerRequest.additiveList.size() != 0){
                    List<Map<String , Object>> list = new ArrayList<>();
                    for (int i = 0 ; i < bean.wenDaAnswerRequest.additiveList.size() ; i ++){
                        SZAdditiveItemResponse.Additive_Item item = bean.wenDaAnswerRequest.additiveList.get(i);
                        // Unlike additiveMutex, the map values are Objects, so goodsId keeps its
                        // own type in the JSON, and goodsSource is sent in place of goodsName.
                        Map<String , Object> map = new HashMap<>();
                        map.put("goodsId" , item.goodsId);
                        map.put("goodsSource" , item.goodsSource);
                        list.add(i , map);
                    }

                    // The additive list is sent under idListStr, again only when it is non-empty.
                    params.put("idListStr" , gson.toJson(list));
                }

                // orderCode and the credentials are sent whichever form the answer takes.
                params.put("orderCode" , bean.wenDaAnswerRequest.orderCode);
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());

                // A non-empty filePath means a voice answer: the file is uploaded as audio/amr
                // under a fixed file name and answerTextContent is not sent. An empty path sends
                // the text answer instead. filePath must not be null, because isEmpty is called on
                // it.
                if(!bean.wenDaAnswerRequest.filePath.isEmpty()){

                    File file = new File(bean.wenDaAnswerRequest.filePath);

                    try {
                        params.put("uploadFile",file,"audio/amr","shanzhenaudio.amr");

                    } catch (FileNotFoundException e) {
                        // If the file cannot be found, the trace is printed and the request is
                        // still built from the fields added so far, without uploadFile.
                        e.printStackTrace();
                    }
                }else {
                    params.put("answerTextContent" , bean.wenDaAnswerRequest.answerTextContent);
                }

                bean.setRequestParams(params);
            }
            break;
            case wendaTag:
            {
                commonRequest = bean.wenDaTagRequest;

                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // wendaTag sends the parentTagCode from wenDaTagRequest together with the
                // credentials.
                params.put("parentTagCode" , bean.wenDaTagRequest.parentTagCode);
                bean.setRequestParams(params);
            }
            break;
            case wendaDetail:
            {
                commonRequest = bean.commonRequest;

                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("orderCode" , bean.commonRequest.orderCode);
                bean.setRequestParams(params);
            }
            break;
            case uploadAudioFile :
            {
                commonRequest = bean.reportRecordRequest;
                // The File is built from filePath without checking that it exists; put declares
                // FileNotFoundException for that case.
                File file = new File(bean.reportRecordRequest.filePath);

                RequestParams params = new RequestParams();
                try {
                    // Order matters inside this try. audioDuration is added first; if put for
                    // uploadFile throws, doctorCode, orderCode and the credentials that follow it
                    // are skipped, but the params are still set on the bean.
                    params.put("audioDuration",bean.reportRecordRequest.audioDuration);
                    params.put("uploadFile",file,"audio/amr","shanzhenaudio.amr");
                    params.put("doctorCode" , bean.reportRecordRequest.doctorCode);
                    params.put("orderCode" , bean.reportRecordRequest.orderCode);
                    params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                    params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bean.setRequestParams(params);
            }
            break;
            case insuranceChannel:
            {
                commonRequest = bean.commonRequest;

                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // currentPage is sent as text, while the page size of 15 and bizType are
                // constants, so only currentPage changes between calls.
                params.put("currentPage" , String.valueOf(bean.commonRequest.currentPage));
                params.put("bizType" , "2");
                params.put("pageSize" , "15");
                bean.setRequestParams(params);
            }
            break;
            case reportChannel: {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // Same paging as insuranceChannel, without bizType.
                params.put("currentPage" , String.valueOf(bean.commonRequest.currentPage));
                params.put("pageSize" , "15");
                bean.setRequestParams(params);
            }
            break;
            case wendaChannel: {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // currentPage is passed without String.valueOf, so the RequestParams overload for
                // its type does the conversion, and the page size goes under recordPerPage rather
                // than pageSize.
                params.put("currentPage" , bean.commonRequest.currentPage);
                params.put("recordPerPage" , "15");
                bean.setRequestParams(params);
            }
            break;
            case doctorBadge: {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // doctorBadge sends only the credentials.
                bean.setRequestParams(params);
            }
            break;
            case doctorInbox:{

                commonRequest = bean.doctorInboxRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // Unlike the other paged tags, both currentPage and pageSize come from
                // doctorInboxRequest instead of a fixed 15.
                params.put("currentPage" , bean.doctorInboxRequest.currentPage);
                params.put("pageSize" , bean.doctorInboxRequest.pageSize);
                bean.setRequestParams(params);
            }
            break;
            case recordOrder:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("orderCode" , bean.commonRequest.orderCode);
                bean.setRequestParams(params);
            }
            break;
            case queryReport:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // queryReport sends the same fields as recordOrder; only the tag differs.
                params.put("orderCode" , bean.commonRequest.orderCode);
                bean.setRequestParams(params);
            }
            break;
            case declineOrder:{
                commonRequest = bean.declineOrderRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // declineOrder sends the order and doctor codes with the refusal reason text and
                // its type, all taken from declineOrderRequest.
                params.put("orderCode" , bean.declineOrderRequest.orderCode);
                params.put("doctorCode" , bean.declineOrderRequest.doctorCode);
                params.put("refuseReason" , bean.declineOrderRequest.refuseReason);
                params.put("refuseReasonType" , bean.declineOrderRequest.refuseReasonType);
                bean.setRequestParams(params);
            }
            break;
            case login :
            {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                // login sends no stored user id or token. It sends the mobile number, the verify
                // code and the device token, plus the fixed usf value that smsCode and
                // refreshToken also send.
                params.put("verifyCode" , bean.commonRequest.verifyCode);
                params.put("mobile" , bean.commonRequest.mobile);
                params.put("deviceToken" , SZDataManagerUtil.getInstance().getDeviceToken());
                params.put("usf", "208");
                bean.setRequestParams(params);
            }
            break;
            case smsCode :
            {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                // smsCode sends only the mobile number and the same usf value, with no user id or
                // token.
                params.put("mobile" , bean.commonRequest.mobile);
                params.put("usf","208");
                bean.setRequestParams(params);
            }
            break;
            case vip :
            {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                bean.setRequestParams(params);
            }
            break;
            case checkupGoods :
            {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                // checkupGoods reads nothing from the bean or the user: the activity code and
                // source are constants, so every call yields the same parameters.
                params.put("activityCode" , "ACT815002711");
                params.put("source" , "3");
                bean.setRequestParams(params);
            }
            break;
            case payOrder:{

                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("orderCode" , bean.commonRequest.orderCode);
                params.put("payOrderCode" , bean.commonRequest.payOrderCode);
                // payMode is always APP; orderCode, payOrderCode and payType come from
                // commonRequest.
                params.put("payType" , bean.commonRequest.payType);
                params.put("payMode" , "APP");
                bean.setRequestParams(params);
            }
            break;
            case refreshToken:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // refreshToken sends the current id and token together with the fixed usf value.
                params.put("usf","208");
                bean.setRequestParams(params);
            }
            break;
            case askList:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // Paged like reportChannel: the page size is fixed at 15 and only currentPage
                // changes.
                params.put("currentPage" , String.valueOf(bean.commonRequest.currentPage));
                params.put("pageSize" , "15");
                bean.setRequestParams(params);
            }
            break;
            case askDetail:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("orderCode" , bean.commonRequest.orderCode);
                bean.setRequestParams(params);
            }
            break;
            case askDoctors:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                bean.setRequestParams(params);
            }
            break;
            case askOrdered:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // askOrdered sends the question, the user's gender and birthday, and the doctor,
                // department and institution codes, all from commonRequest.
                params.put("questionContent" , bean.commonRequest.questionContent);
                params.put("userGender" , bean.commonRequest.userGender);
                params.put("userBirthDay" , bean.commonRequest.userBirthDay);
                params.put("doctorCode" , bean.commonRequest.doctorCode);
                params.put("deptCode" , bean.commonRequest.deptCode);
                params.put("institCode" , bean.commonRequest.institCode);
                // The array has one slot per path in imageFiles, filled in the same order;
                // imageFiles must not be null, and zero paths give an empty array.
                File[] files = new File[bean.commonRequest.imageFiles.size()];

                for(int i = 0 ; i < bean.commonRequest.imageFiles.size() ; i ++){
                    files[i] = new File(bean.commonRequest.imageFiles.get(i));
                }

                try {
                    // Every image goes under the one key imageFiles with type image/png and the
                    // name ask.png, whatever its real format. If a file cannot be found, the trace
                    // is printed and the fields put earlier stay in params.
                    params.put("imageFiles",files,"image/png","ask.png");

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bean.setRequestParams(params);
            }
            break;
            case askCashier:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("orderCode" , bean.commonRequest.orderCode);
                // askCashier sends both order codes; syncPay below sends only payOrderCode.
                params.put("payOrderCode" , bean.commonRequest.payOrderCode);
                bean.setRequestParams(params);
            }
            break;
            case syncPay:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("payOrderCode" , bean.commonRequest.payOrderCode);
                bean.setRequestParams(params);
            }
            break;
            case askReply:
            {
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("questionContent" , bean.commonRequest.questionContent);
                params.put("orderCode" , bean.commonRequest.orderCode);
                // askReply builds its images the same way as askOrdered, but sends only the reply
                // text and orderCode besides the credentials.
                File[] files = new File[bean.commonRequest.imageFiles.size()];

                for(int i = 0 ; i < bean.commonRequest.imageFiles.size() ; i ++){
                    files[i] = new File(bean.commonRequest.imageFiles.get(i));
                }

                try {
                    params.put("imageFiles",files,"image/png","ask.png");

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bean.setRequestParams(params);
            }
            break;
            case checkupOrders:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // Paged like askList: the page size is fixed at 15 and only currentPage changes.
                params.put("currentPage" , String.valueOf(bean.commonRequest.currentPage));
                params.put("pageSize" , "15");
                bean.setRequestParams(params);
            }
            break;

            case askOrders:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // Same fixed paging as checkupOrders.
                params.put("currentPage" , String.valueOf(bean.commonRequest.currentPage));
                params.put("pageSize" , "15");
                bean.setRequestParams(params);
            }
            break;

            case askOrderDetail:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("orderCode" , bean.commonRequest.orderCode);
                bean.setRequestParams(params);
            }
            break;

            case protocolRecord:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                params.put("contentType" , bean.commonRequest.contentType);
                // The single protocolCode is sent under protocolCodeListStr. The protocol tag
                // below sends the same value under protocolCode and sends no credentials.
                params.put("protocolCodeListStr" , bean.commonRequest.protocolCode);
                bean.setRequestParams(params);
            }
            break;

            case protocol:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("contentType" , bean.commonRequest.contentType);
                params.put("protocolCode" , bean.commonRequest.protocolCode);
                bean.setRequestParams(params);
            }
            break;

            case questionnaire:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // The order code is sent under the name examOrderCode.
                params.put("examOrderCode" , bean.commonRequest.orderCode);
                bean.setRequestParams(params);
            }
            break;

            case updateReportAuth:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // updateReportAuth sends both settings from commonRequest; queryReportAuth below
                // sends only the credentials.
                params.put("needRemind" , bean.commonRequest.needRemind);
                params.put("authorizeReportView" , bean.commonRequest.authorizeReportView);
                bean.setRequestParams(params);
            }
            break;

            case queryReportAuth:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                bean.setRequestParams(params);
            }
            break;

            case changePhone:{
                //SZCommonRequest
                commonRequest = bean.commonRequest;
                RequestParams params = new RequestParams();
                params.put("szUserId" , SZDataManagerUtil.getInstance().getUserId());
                params.put("szUserToken" , SZDataManagerUtil.getInstance().getUserToken());
                // changePhone sends the new mobile number and verify code together with the
                // current user's credentials.
                params.put("mobile" , bean.commonRequest.mobile);
                params.put("verifyCode" , bean.commonRequest.verifyCode);
                bean.setRequestParams(params);
            }
            break;

        }
        // The returned object is the same instance the bean holds, so changes to one are seen
        // through the other.
        return commonRequest;
    }

    /**
     * Passes the bean and the response straight to onSucceeded whatever the tag is; the throwable
     * argument is not read here.
     */
    @Override
    public void serviceHandlerResponse(SZNetworkCallback networkCallback, SZResponse response , Throwable throwable) {

        SZCommonServiceEnum tag = (SZCommonServiceEnum)this.serviceTag;

        switch (tag){}

        networkCallback.onSucceeded(this.bean , response);
    }
}
