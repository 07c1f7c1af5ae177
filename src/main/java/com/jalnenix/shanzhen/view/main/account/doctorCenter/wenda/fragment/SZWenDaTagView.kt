/*
 * Shows a non-cancelable dialog, pinned to the bottom-left edge at full screen width, where the
 * user picks a question-and-answer tag from a three-level tree loaded over the network. builder()
 * must run before any other call: it inflates the layout, finds the buttons and lists, and
 * registers this object as click listener for both lists. show() then binds fresh adapters and
 * requests level 1. Each level's response or click triggers the next request: level 1 fills the
 * flat list, level 2 fills the expandable list's groups, and a group click loads level 3 as that
 * group's children. The second adapter's tag2Response, tag3Response, selectTag2 and selectTag3
 * hold the selection that confirm turns into changeTagItem.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ListView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZWenDaTagRequest
import com.jalnenix.shanzhen.service.business.model.response.SZWenDaTagResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.adapter.SZWenDaTag1Adapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.adapter.SZWenDaTag2Adapter

/**
 *  问答标签选择对话框
 */
class SZWenDaTagView(private val context: Context) : AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    /**
     * Read once in init; builder() uses its size to stretch the dialog to the screen width.
     */
    private val display: Display
    private var dialog: Dialog? = null
    private var btn_neg: ImageButton? = null
    private var btn_pos: Button? = null
    private var tag1ListView: ListView? = null
    private var tag2ListView: ExpandableListView? = null
    private var wenDaTag1Adapter: SZWenDaTag1Adapter? = null
    private var wenDaTag2Adapter: SZWenDaTag2Adapter? = null
    /**
     * Set only by a confirm click that has a selected tag, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var changeTagItem: SZWenDaTagResponse.TAG_Item

    init {
        val windowManager = context
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        display = windowManager.defaultDisplay
    }

    /**
     * 创建对话框。
     *
     * @return builder
     */
    fun builder(): SZWenDaTagView {
        // 获取Dialog布局
        val view = LayoutInflater.from(context).inflate(
                R.layout.view_wendatag, null)
        //设置当前窗口尺寸
        val point = Point()
        // The minimum width is the display's width in pixels, so on a 1080-pixel-wide screen the
        // content is at least 1080 wide.
        display.getSize(point)
        val minWidth = point.x
        view.minimumWidth = minWidth
        //初始化btn
        btn_neg = view.findViewById<View>(R.id.close_imageButton) as ImageButton
        btn_pos = view.findViewById<View>(R.id.confirm_button) as Button
        //listview
        tag1ListView = view.findViewById<View>(R.id.tag1_listView) as ListView
        //item点击事件
        tag1ListView!!.setOnItemClickListener(this)

        //expandable listview
        tag2ListView = view.findViewById<View>(R.id.tag2_listView) as ExpandableListView
        //去掉group默认图标
        tag2ListView!!.setGroupIndicator(null)
        //item点击事件
        tag2ListView!!.setOnGroupClickListener(this)
        tag2ListView!!.setOnChildClickListener(this)

        //对话框设置
        dialog = Dialog(context, R.style.AlertDialogStyle)
        // The back key cannot close the dialog; only the close button, a confirm with a selection,
        // or dismiss() can.
        dialog!!.setCancelable(false)
        dialog!!.setContentView(view)

        //窗口设置
        val dialogWindow = dialog!!.window
        // Bottom-left gravity with zero x and y offsets puts the window flush against the
        // bottom-left corner.
        dialogWindow!!.setGravity(Gravity.BOTTOM or Gravity.LEFT)
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = 0
        dialogWindow.attributes = lp

        return this
    }

    /**
     * 关闭
     */
    fun setNegativeButton(listener: View.OnClickListener): SZWenDaTagView {
        // The caller's listener runs first, then the dialog closes.
        btn_neg!!.setOnClickListener { v ->
            listener.onClick(v)
            dialog!!.dismiss()
        }
        return this
    }

    /**
     * 确认
     */
    fun setPositiveButton(listener: View.OnClickListener): SZWenDaTagView {
        // changeTagItem is assigned only when a second-level tag is selected. Without one, confirm
        // does nothing, so the listener never sees an earlier choice or an uninitialized property.
        btn_pos!!.setOnClickListener { v ->
            if (wenDaTag2Adapter!!.tag2Response != null
                    && wenDaTag2Adapter!!.tag2Response!!.CHILD_TAGS_D.size > 0
                    && wenDaTag2Adapter!!.selectTag2 != -1)
                // A selected level-3 child wins over its group. For example, selectTag2 = 1 and
                // selectTag3 = -1 yields the level-2 item at index 1, while selectTag3 = 0 yields
                // that group's first child.
                if (wenDaTag2Adapter!!.tag3Response != null
                        && wenDaTag2Adapter!!.tag3Response!!.CHILD_TAGS_D.size > 0
                        && wenDaTag2Adapter!!.selectTag3 != -1) {
                    changeTagItem = wenDaTag2Adapter!!.tag3Response!!.CHILD_TAGS_D[wenDaTag2Adapter!!.selectTag3]
                } else {
                    changeTagItem = wenDaTag2Adapter!!.tag2Response!!.CHILD_TAGS_D[wenDaTag2Adapter!!.selectTag2]
                }
            else
                return@setOnClickListener

            // Reached only after changeTagItem was assigned above.
            listener.onClick(v)
            dialog!!.dismiss()
        }
        return this
    }

    /**
     * 数据设置
     */
    private fun setLayout() {
        // Runs on every show(), so each showing starts with new adapters and no selection.
        wenDaTag1Adapter = SZWenDaTag1Adapter(context)
        wenDaTag2Adapter = SZWenDaTag2Adapter(context)
        // The lists drop the adapters of an earlier showing until the new ones are bound.
        tag1ListView!!.adapter = null
        tag2ListView!!.setAdapter(null as ExpandableListAdapter?)
        // Starts the load chain at level 1. The level-2 request comes from the level-1 success
        // branch.
        requestWenDaTagService("", 1)
    }

    fun show() {
        setLayout()
        dialog!!.show()
    }

    fun dismiss() {
        dialog!!.dismiss()
    }

    /*
     * 请求标签数据
     */
    private fun requestWenDaTagService(parentTagCode: String, tagLevel: Int) {
        val tagRequest = SZWenDaTagRequest()
        tagRequest.parentTagCode = parentTagCode

        val request = SZCommonBean()
        request.wenDaTagRequest = tagRequest

        // The tagLevel captured here decides which list the response fills.
        val service = object : SZNetwork(SZCommonServiceEnum.wendaTag, context, request) {
            public override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")
                when (tagLevel) {
                    1 -> {
                        wenDaTag1Adapter!!.response = result as SZWenDaTagResponse?
                        tag1ListView!!.adapter = wenDaTag1Adapter
                        wenDaTag1Adapter!!.notifyDataSetChanged()
                        // Level 2 is loaded right away for the first level-1 entry, but selectTag1
                        // is not set, so the adapter's level-1 highlight stays as it was created.
                        requestWenDaTagService(wenDaTag1Adapter!!.response!!.CHILD_TAGS_D[0].tagCode, 2)
                    }
                    2 -> {
                        // Both indexes are cleared before new groups arrive, so confirm cannot use
                        // positions that pointed into the previous group list.
                        wenDaTag2Adapter!!.selectTag2 = -1
                        wenDaTag2Adapter!!.selectTag3 = -1
                        // Binding the adapter again makes the expandable list rebuild its groups
                        // from the new response.
                        wenDaTag2Adapter!!.tag2Response = result as SZWenDaTagResponse?

                        tag2ListView!!.setAdapter(wenDaTag2Adapter)
                        wenDaTag2Adapter!!.notifyDataSetChanged()
                    }
                    3 -> {
                        wenDaTag2Adapter!!.tag3Response = result as SZWenDaTagResponse?
                        if (wenDaTag2Adapter!!.tag3Response!!.CHILD_TAGS_D.size == 0)
                            wenDaTag2Adapter!!.selectTag3 = -1
                        else
                            wenDaTag2Adapter!!.selectTag3 = 0
                        wenDaTag2Adapter!!.notifyDataSetChanged()
                    }
                }
            }

            public override fun onFailed(bean: SZRootBean, result: String,
                                         error: Throwable) {
                // On failure the lists keep whatever this showing has bound so far.
                Log.d(TAG, "onFailed")
            }
        }
        service.start()

    }

    /**
     * Only clicks from the level-1 list are handled here; other list ids are ignored.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when (parent.id) {
            R.id.tag1_listView -> {
                wenDaTag1Adapter!!.selectTag1 = position
                wenDaTag1Adapter!!.notifyDataSetChanged()
                // The new level-2 response resets selectTag2 and selectTag3 in the success branch.
                requestWenDaTagService(wenDaTag1Adapter!!.response!!.CHILD_TAGS_D[position].tagCode, 2)
            }
        }
    }

    override fun onGroupClick(parent: ExpandableListView, v: View,
                              groupPosition: Int, id: Long): Boolean {
        // The group index is recorded before its children load. Until the level-3 response
        // arrives, tag3Response and selectTag3 still reflect the earlier request.
        wenDaTag2Adapter!!.selectTag2 = groupPosition
        val tagCode = wenDaTag2Adapter!!.tag2Response!!.CHILD_TAGS_D[groupPosition].tagCode
        requestWenDaTagService(tagCode, 3)

        // Returning false leaves the click unconsumed, so the list still expands or collapses the
        // group itself.
        return false
    }

    override fun onChildClick(parent: ExpandableListView, v: View,
                              groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // Both indexes are set together, so confirm returns this exact child.
        wenDaTag2Adapter!!.selectTag2 = groupPosition
        wenDaTag2Adapter!!.selectTag3 = childPosition
        wenDaTag2Adapter!!.notifyDataSetChanged()

        // False lets the list's default child-click handling run as well.
        return false
    }

    companion object {
        private val TAG = "SZWenDaTagView"
    }

}
