/*
 * Shows ask orders as a scrolling list, one row per item in dataArray. onCreateViewHolder inflates
 * each row and makes this adapter its click handler. onBindViewHolder fills the question text and
 * the prefixed time, and stores the row's position in the view tag. When a row is tapped, onClick
 * reads that tag back to find the item and passes the view and the item to the listener set
 * through setOnItemClickListener.
 */
package com.jalnenix.shanzhen.view.main.account.order.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZAskOrderResponse

/**
 * 问诊列表适配器
 */
class SZAskOrderAdapter(private val context: Context?) : RecyclerView.Adapter<SZAskOrderAdapter.ViewHolder>(), View.OnClickListener {
    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, item: SZAskOrderResponse.AskOrderItem)
    }

    /**
     * Stays null until setOnItemClickListener is called, and until then onClick ignores taps.
     */
    private var mOnItemClickListener: OnRecyclerViewItemClickListener? = null
    /**
     * Filled by the caller. Every bind and click indexes straight into this list, so row positions
     * must match its order.
     */
    var dataArray = arrayListOf<SZAskOrderResponse.AskOrderItem>()


    /**
     * 当列表需要显示第I项时，将调用此方法
     * 确保视图的适当内容显示该项数据
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = this.dataArray[position]
        viewHolder.questionTextView.text = item.questionContent
        viewHolder.dateTextView.text = "提问时间：" + item.createTimeStr
        // onClick reads this position back as an index into dataArray. When a row view is
        // recycled, binding it again overwrites the tag with the new position.
        viewHolder.itemView.tag = position
    }



    /**
     * onCreateViewHolder应该使用一个适当的ViewHolder创建一个新的View来表示条目
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_cell_order_ask, viewGroup, false)
        val holder = ViewHolder(v)
        // One adapter instance handles taps for every row, so it can tell rows apart only by the
        // tag set at bind time.
        v.setOnClickListener(this)
        return holder
    }

    override fun getItemCount(): Int {
        return this.dataArray.size
    }

    override fun onClick(v: View) {
        if (mOnItemClickListener != null) {
            // For example, tapping the third row reads tag 2 and fetches dataArray[2].
            val item = this.dataArray[v.tag as Int]
            mOnItemClickListener!!.onItemClick(v, item)
        }
    }

    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        this.mOnItemClickListener = listener
    }

    /**
     * Looks up both text views once per inflated row, so each later bind reuses them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var questionTextView = view.findViewById(R.id.question_textView) as TextView
        var dateTextView = view.findViewById(R.id.date_textView) as TextView
    }
}
