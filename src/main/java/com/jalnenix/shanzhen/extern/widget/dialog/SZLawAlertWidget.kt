/*
 * Builds a dialog that cannot be cancelled and shows a title and body text. Two marked phrases in
 * the body are coloured and tappable, and tapping one asks the protocol service for a document,
 * then opens the returned page in SZHybridActivity. builder must run first, because it creates the
 * views and the dialog that setDisagreeButton, setAgreeButton, show and dismiss dereference with
 * !!. Each button setter runs the caller's listener, then stores a user protocol status: 1 for
 * disagree and 2 for agree.
 */
package com.jalnenix.shanzhen.extern.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.extern.hybrid.SZHybridActivity

@Suppress("LocalVariableName", "JoinDeclarationAndAssignment", "SetTextI18n", "ObjectLiteralToLambda", "LocalVariableName")
class SZLawAlertWidget(internal val context: Context) {
    /**
     * Stays null until builder runs, so show or dismiss before builder throws.
     */
    private var dialog: Dialog? = null
    private var titleTextView: TextView? = null
    private var contentTextView: TextView? = null
    private var leftBtn: TextView? = null
    private var rightBtn: TextView? = null
    /**
     * Read once at construction; builder uses its size both for the view's minimum width and for
     * the dialog width.
     */
    private val display: Display

    init {
        val windowManager = context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay
    }

    fun builder(titleText: String, contentText: String): SZLawAlertWidget {
        val view =
            LayoutInflater.from(context).inflate(R.layout.view_law, null)
        val point = Point()
        display.getSize(point)
        // The view's minimum width becomes the full display width in pixels; the window width set
        // below then limits it.
        view.minimumWidth = point.x
        titleTextView = view.findViewById<View>(R.id.title_textView) as TextView
        titleTextView!!.text = titleText
        contentTextView = view.findViewById<View>(R.id.content_textView) as TextView
        leftBtn = view.findViewById<View>(R.id.left_textView) as TextView
        rightBtn = view.findViewById<View>(R.id.right_textView) as TextView
        // 这里需要根据动态文案来计算
        // 字符串
        // 特殊标志的索引位置
        // This marker is 8 characters long, so if found at index 3 it spans 3 to 11. If absent,
        // indexOf gives -1, which setSpan would reject, so the range falls back to 0..0, which
        // colours and links nothing.
        var serviceStart = contentText.indexOf("《康宁用户协议》")
        var serviceEnd = serviceStart + "《康宁用户协议》".length
        if (-1 == serviceStart) {
            serviceStart = 0
            serviceEnd = 0
        }
        // The same rule as the service marker, with a 6-character phrase: found at index 20, it
        // spans 20 to 26.
        var privacyStart = contentText.indexOf("《隐私政策》")
        var privacyEnd = privacyStart + "《隐私政策》".length
        if (-1 == privacyStart) {
            privacyStart = 0
            privacyEnd = 0
        }
        val spanStr = SpannableString(contentText)
        // Both phrases get the same primary colour; when both are absent, both spans sit at 0..0
        // and nothing is coloured.
        spanStr.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.c1_colorPrimary)),
            serviceStart,
            serviceEnd,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spanStr.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.c1_colorPrimary)),
            privacyStart,
            privacyEnd,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The two clickable spans differ only in the protocol code they pass to
        // requestProtocolService; super.updateDrawState keeps the link styling except the
        // underline, which is turned off.
        val serviceClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                this@SZLawAlertWidget.requestProtocolService("P0001")
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        val privacyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                this@SZLawAlertWidget.requestProtocolService("P0008")
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        // The clickable spans reuse the colour spans' ranges, so the tappable area matches the
        // coloured text exactly.
        spanStr.setSpan(serviceClickableSpan, serviceStart, serviceEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spanStr.setSpan(privacyClickableSpan, privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        //显示内容
        contentTextView!!.movementMethod = LinkMovementMethod.getInstance()
        contentTextView!!.text = spanStr
        dialog = Dialog(context, R.style.AlertDialogStyle)
        // Back presses and outside taps will not close the dialog, so it closes only when a caller
        // calls dismiss, typically from a button listener.
        dialog!!.setCancelable(false)
        dialog!!.setContentView(view)
        // 自定义宽度
        val dialogWindow = dialog!!.window
        // With LEFT|TOP gravity, lp.x and lp.y are pixel offsets from the top-left corner.
        dialogWindow!!.setGravity(Gravity.LEFT or Gravity.TOP)
        val lp = dialogWindow.attributes
        lp.x = 100
        lp.y = 400
        // Subtracting twice the x offset leaves equal side margins: on a 1080 px display the
        // dialog is 880 px wide and runs from x=100 to x=980.
        lp.width = display.width - 200
        dialogWindow.attributes = lp
        return this
    }

    /**
     * 未同意
     */
    fun setDisagreeButton(listener: View.OnClickListener): SZLawAlertWidget {
        // The caller's listener runs before the status is written; this handler does not dismiss
        // the dialog.
        leftBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onClick(view)
                val dataManagerUtil = SZDataManagerUtil.getInstance()
                dataManagerUtil.setUserProtocolStatus(1)
            }
        })
        return this
    }

    /**
     * 同意
     */
    fun setAgreeButton(listener: View.OnClickListener): SZLawAlertWidget {
        rightBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onClick(view)
                val dataManagerUtil = SZDataManagerUtil.getInstance()
                dataManagerUtil.setUserProtocolStatus(2)
            }
        })
        return this
    }

    /**************************************************/
    /********************* fun ***********************/
    /*************************************************/
    fun show() {
        dialog!!.show()
    }

    fun dismiss() {
        dialog!!.dismiss()
    }

    /**
     * Requests content type 1 for the given protocol code, with the error alert and loading view
     * turned off. On success it takes the first entry of the "contentPath" array, appends it to
     * the static base URL, and opens SZHybridActivity for a result with that URL in the "h5URL"
     * extra. Failures are ignored, so a tap can do nothing visible. The context must be an
     * Activity for the launch cast to succeed.
     */
    fun requestProtocolService(code: String) {
        val request = SZCommonRequest()
        request.contentType = 1
        request.protocolCode = code
        val bean = SZCommonBean()
        bean.ifNeedErrorAlert = false
        bean.ifNeedLoadingView = false
        bean.commonRequest = request
        object : SZNetwork(SZCommonServiceEnum.protocol, context, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                val response = result as SZResponse
                // Expects the response JSON to carry a non-empty "contentPath" array whose first
                // element is a String.
                val assetsArray = response.resultJsonObject!!.getJSONArray("contentPath")
                val path = assetsArray[0] as String
                val url =
                    "https://static.provider.example/$path"
                val intent = Intent()
                intent.putExtra("h5URL", url)
                intent.setClass(this@SZLawAlertWidget.context, SZHybridActivity::class.java)
                SZLaunchUtil.launchActivityForResult(this@SZLawAlertWidget.context as Activity, intent, HYBRID_REQUEST_CODE)
            }
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {}
        }.start()
    }

    companion object {
        private const val TAG = "SZLawAlertWidget"
        /**
         * The request code for the hybrid page launch, internal so that code elsewhere in the
         * module can match the result.
         */
        internal const val HYBRID_REQUEST_CODE = 1001
    }
}
