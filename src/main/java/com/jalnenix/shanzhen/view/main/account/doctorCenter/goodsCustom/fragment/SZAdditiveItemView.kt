/*
 * Shows a non-cancelable dialog, pinned to the bottom-left of the screen, where the user picks
 * add-on items for one order from a two-level catalogue. builder() inflates the layout and wires
 * the listeners, so it must run before setToken, the button setters and show(), all of which
 * dereference its views with !!. setToken hands over the order code and the caller's selection
 * list. show() then builds fresh adapters and fires the request. When the request succeeds, the
 * left list shows the packages and the expandable list shows the groups of the chosen package.
 * Child taps add items to that same list or remove them from it, in place.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.fragment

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
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZCommonRequest
import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveItemResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCommonServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter.SZAdditiveItem1Adapter
import com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter.SZAdditiveItem2Adapter

/**
 * The class itself listens to both lists, so each callback reads the shared adapters and fields
 * instead of receiving state.
 */
class SZAdditiveItemView(private val context: Context) :
    AdapterView.OnItemClickListener,
    ExpandableListView.OnGroupClickListener,
    ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupExpandListener {

    companion object {
        private const val TAG: String = "SZAdditiveItemView"
    }

    private val display: Display

    private var dialog: Dialog? = null

    private var titleTextView: TextView? = null

    private var btn_neg: ImageButton? = null

    private var btn_pos: Button? = null

    private var tag1ListView: ListView? = null

    private var tag2ListView: ExpandableListView? = null

    private var additiveItem1Adapter: SZAdditiveItem1Adapter? = null

    private var additiveItem2Adapter: SZAdditiveItem2Adapter? = null

    private var orderCode: String? = null

    /**
     * Child clicks mutate the exact list passed to setToken, so the caller sees every change
     * without a callback. The same reference is given to the second adapter so it can mark chosen
     * items.
     */
    var additiveItemList: ArrayList<SZAdditiveItemResponse.Additive_Item>? = null

    init {
        // The display is read once here and used by builder() to size the dialog.
        display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }

    fun builder(): SZAdditiveItemView {
        // 获取Dialog布局
        val view = LayoutInflater.from(context).inflate(R.layout.view_wendatag, null)

        //调整dialog背景大小
        val point = Point()
        display.getSize(point)
        // Setting the minimum width to the screen width in pixels makes the dialog span the full
        // screen.
        view.minimumWidth = point.x

        titleTextView = view.findViewById<View>(R.id.title_textView) as TextView
        titleTextView!!.text = "选择体检加项"
        btn_neg = view.findViewById<View>(R.id.close_imageButton) as ImageButton
        btn_pos = view.findViewById<View>(R.id.confirm_button) as Button

        tag1ListView = view.findViewById<View>(R.id.tag1_listView) as ListView
        tag1ListView!!.onItemClickListener = this
        tag2ListView = view.findViewById<View>(R.id.tag2_listView) as ExpandableListView
        tag2ListView!!.setGroupIndicator(null)
        tag2ListView!!.setOnGroupClickListener(this)
        tag2ListView!!.setOnChildClickListener(this)
        tag2ListView!!.setOnGroupExpandListener(this)

        dialog = Dialog(context, R.style.AlertDialogStyle)
        // The back key does not close the dialog, so only the close button or dismiss() can hide
        // it.
        dialog!!.setCancelable(false)
        dialog!!.setContentView(view)

        val dialogWindow = dialog!!.window!!
        // With left-bottom gravity and zero x and y offsets, the window sits flush against the
        // bottom-left corner.
        dialogWindow.setGravity(Gravity.LEFT or Gravity.BOTTOM)
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = 0
        dialogWindow.attributes = lp

        return this
    }

    /**
     * 设置订单编号和已选的体检加项列表
     */
    fun setToken(orderCode: String, additiveItemList: ArrayList<SZAdditiveItemResponse.Additive_Item>): SZAdditiveItemView {
        this.orderCode = orderCode
        this.additiveItemList = additiveItemList
        return this
    }

    /**
     * 设置取消按钮
     */
    fun setNegativeButton(listener: View.OnClickListener): SZAdditiveItemView {
        // The caller's listener runs before the dialog closes.
        btn_neg!!.setOnClickListener { v ->
            listener.onClick(v)
            dialog!!.dismiss()
        }
        return this
    }

    /**
     * 设置确定按钮
     */
    fun setPositiveButton(listener: View.OnClickListener): SZAdditiveItemView {
        btn_pos!!.setOnClickListener { v ->
            if (additiveItemList != null && additiveItemList!!.size != 0) {
                listener.onClick(v)
            }
        }
        return this
    }

    /**
     * layout
     */
    private fun setLayout() {
        // ListView
        additiveItem1Adapter = SZAdditiveItem1Adapter(context)
        // New adapters on every show() mean the previous package and group selection start over,
        // while the item selection survives through additiveItemList.
        additiveItem2Adapter = SZAdditiveItem2Adapter(context)
        additiveItem2Adapter!!.additiveItemList = additiveItemList
        // The lists drop the adapters of an earlier showing until the new ones are bound.
        tag1ListView!!.adapter = null
        tag2ListView!!.setAdapter(null as ExpandableListAdapter?)

        // The request is asynchronous, so both lists stay without adapters until onSucceeded binds
        // them.
        requestAdditiveItemService()
    }

    /**
     * 显示dialog
     */
    fun show() {
        // Because setLayout needs orderCode and additiveItemList, setToken should be called before
        // show().
        setLayout()
        dialog!!.show()
    }

    /**
     * 隐藏dialog
     */
    fun dismiss() {
        dialog!!.dismiss()
    }

    /**
     * 请求体检加项列表
     */
    private fun requestAdditiveItemService() {
        // 初始化请求参数
        val commonRequest = SZCommonRequest()
        commonRequest.orderCode = orderCode
        val commonBean = SZCommonBean()
        commonBean.commonRequest = commonRequest

        // 新建加项网络请求
        val additiveItemNetwork = object : SZNetwork(
            SZCommonServiceEnum.additiveItem,
            context,
            commonBean
        ) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(TAG, "onSucceeded")
                additiveItem1Adapter!!.response = result as SZAdditiveItemResponse
                // The adapters are bound only when ADD_PKG has entries, so an empty response
                // leaves both lists blank. The first package is shown by default, and -1 means no
                // group is selected yet.
                if (additiveItem1Adapter!!.response != null && additiveItem1Adapter!!.response!!.ADD_PKG.size != 0) {
                    tag1ListView!!.adapter = additiveItem1Adapter
                    additiveItem1Adapter!!.notifyDataSetChanged()

                    additiveItem2Adapter!!.selectTag2 = -1
                    additiveItem2Adapter!!.tag2Response = additiveItem1Adapter!!.response!!.ADD_PKG[0]
                    tag2ListView!!.setAdapter(additiveItem2Adapter)
                    additiveItem2Adapter!!.notifyDataSetChanged()
                }
            }

            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                // A failure is only logged, so the lists stay empty.
                Log.d(TAG, "onFailed")

            }
        }
        // 执行网络请求
        additiveItemNetwork.start()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when (parent.id) {
            R.id.tag1_listView -> {
                // The position indexes ADD_PKG. For example, tapping row 2 loads ADD_PKG[2] into
                // the second adapter, clears its group selection and rebinds it.
                additiveItem1Adapter!!.selectTag1 = position
                additiveItem1Adapter!!.notifyDataSetChanged()

                additiveItem2Adapter!!.selectTag2 = -1
                additiveItem2Adapter!!.tag2Response = additiveItem1Adapter!!.response!!.ADD_PKG[position]
                tag2ListView!!.setAdapter(additiveItem2Adapter)
                additiveItem2Adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // Returning true consumes a tap on the group that is already selected, so it is not
        // collapsed. For any other group, the code records its goods source and collapses it, then
        // returns false. The default handling therefore expands it. For example, tapping group 1
        // while group 0 is selected sets selectTag2 to 1 and expands group 1.
        if (additiveItem2Adapter!!.selectTag2 == groupPosition) {
            return true
        }
        additiveItem2Adapter!!.tag3Response = additiveItem2Adapter!!.tag2Response!!.secondTagList[groupPosition]
        additiveItem2Adapter!!.selectTag2 = groupPosition
        tag2ListView!!.collapseGroup(groupPosition)
        return false
    }

    override fun onGroupExpand(groupPosition: Int) {
        // Every other group is collapsed, so at most one group stays open at a time.
        val secondTagList = additiveItem2Adapter!!.tag2Response!!.secondTagList
        val size = secondTagList.size
        for (i in 0 until size) {
            if (i != groupPosition) { //将指定组之外的组全部折叠
                tag2ListView!!.collapseGroup(i)
            }
        }
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // childPosition indexes the goodsList of tag3Response, which the last accepted group click
        // set.
        val item = additiveItem2Adapter!!.tag3Response!!.goodsList[childPosition]
        // The click toggles the item. An unselected item is appended. A selected item is removed
        // along with every entry that has the same goodsId and goodsName. For example, with [A, B,
        // A] and A tapped, the list becomes [B].
        if (additiveItem2Adapter!!.isSelectAdditiveItem(item)) {
            val size = additiveItemList!!.size
            // 倒序遍历，删除时不影响未遍历的下标
            for (i in size - 1 downTo 0) {
                val selected = additiveItemList!![i]
                if (selected.goodsId == item.goodsId && selected.goodsName == item.goodsName) {
                    additiveItemList!!.removeAt(i)
                }
            }
        } else {
            additiveItemList!!.add(item)
        }
        // Reassigning the list and notifying redraws the selection marks. Returning false leaves
        // the default child-click handling in place.
        additiveItem2Adapter!!.selectTag2 = groupPosition
        additiveItem2Adapter!!.additiveItemList = additiveItemList
        additiveItem2Adapter!!.notifyDataSetChanged()
        return false
    }
}
