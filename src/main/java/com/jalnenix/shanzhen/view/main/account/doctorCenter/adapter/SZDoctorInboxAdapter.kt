/*
 * Binds inbox messages from dataArray to RecyclerView rows and reports a tapped row's message to
 * one registered listener. The adapter itself is the click handler for every row. Each bind writes
 * the row's position into its view tag, and onClick reads that tag back to index dataArray. So a
 * tap is resolved against whatever the list holds at that moment.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZDoctorInboxResponse

class SZDoctorInboxAdapter(private val context: Context) : RecyclerView.Adapter<SZDoctorInboxAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Callers replace or fill this list directly. Nothing in this adapter calls a notify method,
     * so the caller has to do that after a change.
     */
    var dataArray:ArrayList<SZDoctorInboxResponse.MessageItem> = ArrayList()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SZDoctorInboxAdapter.ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_cell_doctorinbox, viewGroup, false)
        val holder = ViewHolder(v)
        // One handler, this adapter, serves all rows. The rows are told apart only by their tag.
        v.setOnClickListener(this)
        return holder
    }

    override fun onBindViewHolder(viewHolder: SZDoctorInboxAdapter.ViewHolder, position: Int) {
        val item = dataArray.get(position)
        viewHolder.titleTextView.text = item.messageDetail
        viewHolder.timeTextView.text = item.pushTime

        // Type 4 hides these views. Every other type shows them, as a newly inflated row does.
        if (item.messageType != 4) {
            viewHolder.nextBtn.visibility = View.VISIBLE
            viewHolder.lineView.visibility = View.VISIBLE
        } else {
            viewHolder.nextBtn.visibility = View.GONE
            viewHolder.lineView.visibility = View.GONE
        }

        // Rewritten on every bind because recycled views move between positions. Example: a view
        // first bound at 0 and later rebound at 5 makes onClick pass dataArray[5].
        viewHolder.itemView.tag = position
    }

    override fun getItemCount(): Int {
        return dataArray.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleTextView: TextView = view.findViewById(R.id.title_textView)
        var timeTextView: TextView  = view.findViewById(R.id.time_textView)
        var lineView: View          = view.findViewById(R.id.line_view)
        var nextBtn: TextView       = view.findViewById(R.id.next_button)
    }

    override fun onClick(v: View) {
        // Taps made before setOnItemClickListener is called are dropped.
        if (mOnItemClickListener != null) {
            val item = dataArray[v.tag as Int]
            mOnItemClickListener!!.onItemClick(v, item)
        }
    }

    private var mOnItemClickListener: OnRecyclerViewItemClickListener? = null

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, item:SZDoctorInboxResponse.MessageItem)
    }

    /**
     * A later call replaces the earlier listener.
     */
    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        mOnItemClickListener = listener
    }
}
