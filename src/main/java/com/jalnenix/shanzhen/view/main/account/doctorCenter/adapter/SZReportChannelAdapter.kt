/*
 * Shows a list of report entries as RecyclerView rows and passes row taps to an outside listener.
 * onCreateViewHolder inflates each row and makes the adapter its click handler. onBindViewHolder
 * fills the row from dataArray, picks the status text and color from the status code, and stores
 * the row's position as the view tag. onClick reads that tag back to find the tapped item. The
 * caller fills dataArray, and context must be non-null by the time rows are bound.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZReportChannelResponse

class SZReportChannelAdapter(private val context: Context?): RecyclerView.Adapter<SZReportChannelAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Filled by the caller; after changing it the caller must notify the adapter so that stored
     * position tags stay in range.
     */
    var dataArray:  ArrayList<SZReportChannelResponse.ReportItem> = ArrayList<SZReportChannelResponse.ReportItem>()

    // 点击事件处理
    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        mOnItemClickListener = listener
    }

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, item: SZReportChannelResponse.ReportItem)
    }
    private var mOnItemClickListener : OnRecyclerViewItemClickListener? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_cell_channel, viewGroup, false)

        val holder = ViewHolder(view)
        // The adapter itself handles every row's clicks; the row is identified later by the tag
        // set in onBindViewHolder.
        view.setOnClickListener(this)
        return holder
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = dataArray[position]
        viewHolder.nameTextView.text = item.examineeName

        // 判断状态
       if (item.status == 3) {
            // Status 3 means finished: body color plus the completion time; context!! throws if
            // the adapter was built with a null context.
            viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context!!, R.color.c5_colorBody))
            viewHolder.statusTextView.text = "于${item.doctorReadTimeDesc}完成"
        } else {
           // Status 1 gets the primary color, and any other code except 3 (e.g. 0 or 2) gets the
           // warning color; both show doctorStatusDesc.
           if (item.status == 1) {
               viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context!!, R.color.c1_colorPrimary))
           } else {
               viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context!!, R.color.c2_colorWarning))

           }
           viewHolder.statusTextView.text = item.doctorStatusDesc
       }

        if (item.exposeBrand) {
            viewHolder.tagTextView.visibility = View.VISIBLE
        } else {
            viewHolder.tagTextView.visibility = View.GONE
        }

        if (item.isExamConsult == 1) {
            viewHolder.customTextView.visibility = View.VISIBLE
        } else {
            viewHolder.customTextView.visibility = View.GONE
        }
        // Rewritten on every bind, so a recycled row view always carries its current position,
        // which onClick casts back to Int.
        viewHolder.itemView.setTag(position)
    }

    override fun getItemCount() = dataArray.size
    override fun onClick(v: View) {
        // Looks up the item at the tagged position; if no listener was set, the tap is ignored.
        mOnItemClickListener?.onItemClick(v, dataArray[v.tag as Int])

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
       var nameTextView: TextView = view.findViewById(R.id.name_textView)
        var statusTextView: TextView = view.findViewById(R.id.status_textView)
        var tagTextView: TextView = view.findViewById(R.id.tag_textView)
        var customTextView: TextView = view.findViewById(R.id.custom_textView)

    }
}
