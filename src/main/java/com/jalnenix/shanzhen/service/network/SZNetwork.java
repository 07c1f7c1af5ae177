/*
 * Starts a service call and handles its error statuses. start looks up the handler class named by
 * the service tag and creates it reflectively. It copies the tag, context, bean and the bean's
 * loading and alert flags onto the handler, then hands both this object and the handler to
 * SZServiceDispatch. Subclasses supply onSucceeded and onFailed. checkErrorResponseStatus uses the
 * handler stored by start, so start must run first.
 */
package com.jalnenix.shanzhen.service.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil;
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget;
import com.jalnenix.shanzhen.service.business.bean.SZRootBean;
import com.jalnenix.shanzhen.service.business.serviceEnum.SZServiceEnum;
import com.jalnenix.shanzhen.service.business.serviceHandler.SZServiceHandler;

public abstract class SZNetwork implements SZNetworkCallback {

    private SZServiceEnum serviceTag;
    private Context context;
    private SZRootBean bean;

    private static String SESSION_EXPIRE = "SE3006";
    private static String SESSION_ERROR = "B0205";


    private SZServiceHandler handler = null;

    public SZNetwork(SZServiceEnum serviceTag, Context context, SZRootBean bean){
        this.serviceTag = serviceTag;
        this.context = context;
        this.bean = bean;
    }

    public void start() {
        Class clazz = null;
        try {
            // The handler class needs a public no-argument constructor for newInstance.
            clazz = Class.forName(serviceTag.getHandler());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            handler = (SZServiceHandler) clazz.newInstance();
            handler.bean = bean;
            handler.context = context;
            handler.serviceTag = serviceTag;
            handler.ifNeedLoadingView = bean.ifNeedLoadingView;
            handler.ifNeedErrorAlert = bean.ifNeedErrorAlert;
            SZServiceDispatch.serviceStart(this, handler);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkErrorResponseStatus(String status, String errorMessage, String content, Throwable error) {

        // An expired or invalid session is dropped
        if (status.equals(SESSION_EXPIRE) || status.equals(SESSION_ERROR)) {
            // The session is removed before any alert or failure callback runs.
            SZDataManagerUtil.getInstance().removeSession();
        }

        // Without error alerts, the subclass gets onFailed. With them, onFailed is not called
        // here, and an alert is shown only when the context is an Activity and the message is
        // non-empty; otherwise nothing further happens.
        if (!handler.ifNeedErrorAlert) {
            onFailed(bean, content, error);
        }else {
          if(handler.context != null && context instanceof Activity && !TextUtils.isEmpty(errorMessage)) {
              new SZAlertWidget(handler.context).builder().setTitle("抱歉").setMessage(errorMessage).setNegativeButton("知道了", null).show();
          }
        }

    }



}
