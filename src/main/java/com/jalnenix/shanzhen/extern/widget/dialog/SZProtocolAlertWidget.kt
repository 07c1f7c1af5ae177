/*
 * Shows a dialog that cannot be cancelled, holding a title and a WVJBWebView that loads a given
 * URL and closes through an image button. builder must run first: it inflates the layout, starts
 * the page load and creates the dialog that setNegativeButton, show and dismiss dereference with
 * !!. The window is placed from the top-left corner with fixed pixel offsets and a width derived
 * from the display.
 */
package com.jalnenix.shanzhen.extern.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.core.jsbridge.WVJBWebView

class SZProtocolAlertWidget(private val context: Context) {
    private var dialog: Dialog? = null
    private var titleTextView: TextView? = null
    private var closeButton: ImageButton? = null
    private var h5WebView: WVJBWebView? = null
    private val display: Display

    init {
        val windowManager = context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay
    }

    fun builder(title: String, url: String): SZProtocolAlertWidget {
        val view =
            LayoutInflater.from(context).inflate(R.layout.view_protocol, null)
        // 获取自定义Dialog布局中的控件
        val point = Point()
        display.getSize(point)
        view.minimumWidth = point.x
        titleTextView = view.findViewById<View>(R.id.title_textView) as TextView
        titleTextView!!.text = title
        closeButton = view.findViewById<View>(R.id.close_imageButton) as ImageButton
        h5WebView = view.findViewById<View>(R.id.h5_webView) as WVJBWebView
        // Loading starts during builder, before show, so the page may already be loading or loaded
        // when the dialog appears.
        h5WebView!!.loadUrl(url)
        dialog = Dialog(context, R.style.AlertDialogStyle)
        dialog!!.setCancelable(false)
        dialog!!.setContentView(view)
        // 自定义宽度
        val dialogWindow = dialog!!.window
        dialogWindow!!.setGravity(Gravity.LEFT or Gravity.TOP)
        val lp = dialogWindow.attributes
        lp.x = 50
        lp.y = 250
        // With a 50 px left offset, this width leaves equal 50 px margins: on a 1080 px display
        // the dialog is 980 px wide and ends at x=1030.
        lp.width = display.width - 100
        dialogWindow.attributes = lp
        return this
    }

    fun setNegativeButton(listener: View.OnClickListener): SZProtocolAlertWidget {
        // The caller's listener runs first, then this handler dismisses the dialog itself, so
        // callers need not call dismiss.
        closeButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onClick(view)
                dialog!!.dismiss()
            }
        })
        return this
    }

    fun show() {
        dialog!!.show()
    }

    fun dismiss() {
        dialog!!.dismiss()
    }

    companion object {
        private const val TAG = "SZProtocolAlertWidget"
    }
}
