/*
 * Shows a list of question entries as RecyclerView rows with a name, a status text and a hint
 * icon, and passes taps to an outside listener. Each row view is inflated once, gets the adapter
 * as its click handler, and has its position stored as a tag on every bind. onClick uses that tag
 * to pick the item from dataArray. The caller fills dataArray and must notify the adapter after
 * changing it.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZWenDaChannelResponse

class SZWenDaChannelAdapter(private val context: Context?): RecyclerView.Adapter<SZWenDaChannelAdapter.ViewHolder>(), View.OnClickListener {

    var dataArray:  ArrayList<SZWenDaChannelResponse.ChannelItem> = ArrayList<SZWenDaChannelResponse.ChannelItem>()

    // 点击事件处理
    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        mOnItemClickListener = listener
    }

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, item: SZWenDaChannelResponse.ChannelItem)
    }
    private var mOnItemClickListener : OnRecyclerViewItemClickListener? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_cell_channel, viewGroup, false)

        val holder = ViewHolder(view)
        // One handler serves all rows; the row is identified by the tag set in onBindViewHolder.
        view.setOnClickListener(this)
        return holder
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = dataArray[position]
        viewHolder.nameTextView.text = item.contactName
        viewHolder.statusTextView.text = item.szStatusDesc

        // Only the exact string "NORMAL" hides the hint icon; null, "normal" or any other value
        // shows it.
        if (item.questionType == "NORMAL") {
            viewHolder.hintImageView.visibility = View.GONE
        } else {
            viewHolder.hintImageView.visibility = View.VISIBLE
        }
        // Reset on every bind so that a recycled view maps to its current position.
        viewHolder.itemView.setTag(position)
    }

    override fun getItemCount() = dataArray.size
    override fun onClick(v: View) {
        // The tag is cast to Int to index dataArray; with no listener set, the tap does nothing.
        mOnItemClickListener?.onItemClick(v, dataArray[v.tag as Int])

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
       var nameTextView: TextView = view.findViewById(R.id.name_textView)
        var hintImageView: ImageView = view.findViewById(R.id.hint_imageView)
        var statusTextView: TextView = view.findViewById(R.id.status_textView)

    }
}
