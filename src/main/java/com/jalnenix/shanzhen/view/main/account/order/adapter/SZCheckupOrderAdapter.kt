/*
 * Shows checkup orders as a list. Each row is built from three parts of its item: the order
 * details in ORDER_D, the reservation details in RESERVE_D and the button flags in BUTTON_D.
 * onBindViewHolder writes the name, the dates and the prices, and hides each reservation line that
 * has nothing to show. It also labels and colors the action button from the first flag that is
 * set, and stores the row position in the view tag. A tap on the whole row goes through onClick to
 * the listener set through setOnItemClickListener, using that tag. A tap on the action button goes
 * instead to the adapterCallback given to the constructor, together with the bound item.
 */
package com.jalnenix.shanzhen.view.main.account.order.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZCheckupOrderResponse

/**
 * 体检列表适配器
 */
class SZCheckupOrderAdapter(private val context: Context?, private val adapterCallback: SZCheckupOrderAdapter.SZAdapterCallback?) : RecyclerView.Adapter<SZCheckupOrderAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Gets the bound item when the action button is tapped. It comes from the constructor and may
     * be null, in which case button taps do nothing.
     */
    interface SZAdapterCallback {
        fun gotoOrderPage(item: SZCheckupOrderResponse.CheckupOrderItem)
    }

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, item: SZCheckupOrderResponse.CheckupOrderItem)
    }

    /**
     * Stays null until setOnItemClickListener is called, and until then row taps are ignored.
     */
    private var mOnItemClickListener: OnRecyclerViewItemClickListener? = null
    /**
     * Filled by the caller. Positions in binds and clicks index straight into this list.
     */
    var dataArray = arrayListOf<SZCheckupOrderResponse.CheckupOrderItem>()


    /**
     * 当列表需要显示第I项时，将调用此方法
     * 确保视图的适当内容显示该项数据
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = this.dataArray[position]
        viewHolder.nameTextView.text = item.ORDER_D.goodsName
        viewHolder.dateTextView.text = "下单时间：" + item.ORDER_D.createTimeStr
        viewHolder.priceTextView.text = "原价：￥" + item.ORDER_D.saleAmtStr
        viewHolder.payTextView.text = "实付：￥" + item.ORDER_D.orderAmtStr
        // Each reservation line is optional. A null or empty value hides the line; otherwise the
        // line is made visible again and filled. Setting VISIBLE here matters because a recycled
        // row may still be hidden from the item it showed before.
        if (item.RESERVE_D.examineeName.isNullOrEmpty()) viewHolder.examineeNameTextView.visibility = View.GONE
        else {
            viewHolder.examineeNameTextView.visibility = View.VISIBLE
            viewHolder.examineeNameTextView.text = "体检人：" + item.RESERVE_D.examineeName
        }
        if (item.RESERVE_D.reserveDateStr.isNullOrEmpty()) viewHolder.timeTextView.visibility = View.GONE
        else {
            viewHolder.timeTextView.visibility = View.VISIBLE
            viewHolder.timeTextView.text = "体检日期：" + item.RESERVE_D.reserveDateStr
        }
        if (item.RESERVE_D.institName.isNullOrEmpty()) viewHolder.institutionTextView.visibility = View.GONE
        else {
            viewHolder.institutionTextView.visibility = View.VISIBLE
            viewHolder.institutionTextView.text = "体检机构：" + item.RESERVE_D.institName
        }
        if (item.RESERVE_D.institAddr.isNullOrEmpty()) viewHolder.addressTextView.visibility = View.GONE
        else {
            viewHolder.addressTextView.visibility = View.VISIBLE
            viewHolder.addressTextView.text = "体检地址：" + item.RESERVE_D.institAddr
        }
        // The flags are checked in a fixed order, and only the value 1 counts. For example, an
        // item with both alreadyCancelledButton and payButton at 1 shows the gray cancelled label,
        // not the pay label. The flags for the current report and the old report share one label.
        if (item.BUTTON_D.alreadyCancelledButton == 1) {
            viewHolder.nextBtn.text = "已取消"
            viewHolder.nextBtn.background = ContextCompat.getDrawable(context!!, R.drawable.sz_gray_small_corners)
        } else if (item.BUTTON_D.payButton == 1) {
            viewHolder.nextBtn.text = "去支付"
            viewHolder.nextBtn.background = ContextCompat.getDrawable(context!!, R.drawable.sz_red_small_corners)
        } else if (item.BUTTON_D.reserveButton == 1) {
            viewHolder.nextBtn.text = "去预约"
            viewHolder.nextBtn.background = ContextCompat.getDrawable(context!!, R.drawable.sz_blue_small_corners)
        } else if (item.BUTTON_D.readExamQuestionForListButton == 1) {
            viewHolder.nextBtn.text = "查看体检注意事项"
            viewHolder.nextBtn.background = ContextCompat.getDrawable(context!!, R.drawable.sz_blue_small_corners)
        } else if (item.BUTTON_D.readExamReportButton == 1 || item.BUTTON_D.readOldExamReportButton == 1) {
            viewHolder.nextBtn.text = "查看体检报告"
            viewHolder.nextBtn.background = ContextCompat.getDrawable(context!!, R.drawable.sz_green_small_corners)
        }
        // A new listener is set at every bind so that it captures this row's item. It is separate
        // from the row's own click handler set in onCreateViewHolder.
        viewHolder.nextBtn.setOnClickListener {
            if (adapterCallback != null) adapterCallback.gotoOrderPage(item)
        }
        // onClick reads this back as the index into dataArray.
        viewHolder.itemView.tag = position
    }



    /**
     * onCreateViewHolder应该使用一个适当的ViewHolder创建一个新的View来表示条目
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_cell_order_checkup, viewGroup, false)
        val holder = ViewHolder(v)
        // This adapter handles taps on the whole row. Taps on nextBtn are handled by the listener
        // that onBindViewHolder sets on the button.
        v.setOnClickListener(this)
        return holder
    }

    override fun getItemCount(): Int {
        return this.dataArray.size
    }

    override fun onClick(v: View) {
        if (mOnItemClickListener != null) {
            // For example, tag 0 fetches dataArray[0].
            val item = this.dataArray[v.tag as Int]
            mOnItemClickListener!!.onItemClick(v, item)
        }
    }

    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        this.mOnItemClickListener = listener
    }

    /**
     * Looks up all nine views once per inflated row. nextBtn is a TextView whose background is
     * swapped to make it look like a colored button.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var nameTextView = view.findViewById(R.id.name_textView) as TextView
        var dateTextView = view.findViewById(R.id.date_textView) as TextView
        var priceTextView = view.findViewById(R.id.price_textView) as TextView
        var payTextView = view.findViewById(R.id.pay_textView) as TextView
        var examineeNameTextView = view.findViewById(R.id.examineeName_textView) as TextView
        var timeTextView = view.findViewById(R.id.time_textView) as TextView
        var institutionTextView = view.findViewById(R.id.institution_textView) as TextView
        var addressTextView = view.findViewById(R.id.address_textView) as TextView
        var nextBtn = view.findViewById(R.id.next_button) as TextView
    }
}
