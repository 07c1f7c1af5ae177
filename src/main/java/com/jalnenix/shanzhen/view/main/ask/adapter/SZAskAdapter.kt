/*
 * Displays a header row followed by either one empty-state row with an ask button or one row per
 * order item in a RecyclerView. Which layout is shown depends on two checks, whether the session
 * from SZDataManagerUtil is empty and whether dataArray is empty. getItemCount, getItemViewType
 * and onBindViewHolder each repeat these checks, so they must stay in agreement. Order rows store
 * their data index in the row view's tag, and the adapter, as their shared click listener, uses it
 * to pass the matching item to the registered OnRecyclerViewItemClickListener. The empty row's
 * button calls adapterCallback.gotoAskPage instead.
 */
package com.jalnenix.shanzhen.view.main.ask.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil
import com.jalnenix.shanzhen.service.business.model.response.SZAskOrderResponse

/**
 * The adapter is its own View.OnClickListener, so one instance serves every order row.
 */
class SZAskAdapter(private val context: Context?, private val adapterCallback: SZAskAdapterCallback?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Data index i is shown at adapter position i + 1, because position 0 is the header.
     */
    var dataArray = ArrayList<SZAskOrderResponse.AskOrderItem>()
    private var mOnItemClickListener: OnRecyclerViewItemClickListener? = null

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, item: SZAskOrderResponse.AskOrderItem)
    }

    interface SZAskAdapterCallback {
        fun gotoAskPage()
    }

    class SZHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var hintTextView: TextView = view.findViewById<View>(R.id.hint_textView) as TextView
    }

    class SZEmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var askBtn: Button = view.findViewById<View>(R.id.ask_button) as Button
    }

    class SZAskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var doctorImageView: ImageView? = view.findViewById<View>(R.id.doctor_imageView) as ImageView
        var nameTextView: TextView? = view.findViewById<View>(R.id.name_textView) as TextView
        var dateTextView: TextView? = view.findViewById<View>(R.id.date_textView) as TextView
        var questionTextView: TextView? = view.findViewById<View>(R.id.question_textView) as TextView
    }

    //region ===== override for adapter =====
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These view types come from getItemViewType: 0 is the header, 1 is the empty state, and
        // any other value is an order row.
        when(viewType) {
            0 -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.list_cell_ask_header, null)
                return SZHeaderViewHolder(itemView)

            }
            1 -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.list_cell_ask_empty, null)
                return SZEmptyViewHolder(itemView)

            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.list_cell_ask, null)
                val viewHolder = SZAskViewHolder(itemView)
                // Only order rows get this click listener; the header and empty rows do not.
                itemView.setOnClickListener(this)
                return viewHolder
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val holder = viewHolder as SZHeaderViewHolder
            val session = SZDataManagerUtil.getInstance().session
            // An empty session or an empty list both count as "nothing to show", which gives the
            // first hint text.
            if (session.isEmpty() || dataArray.isEmpty()) {
                holder.hintTextView.text = "安康精选医生／患者隐私保护／快速回复"
            }
            else {
                holder.hintTextView.text = "我的问诊列表"
            }
        }
        else if ((SZDataManagerUtil.getInstance().session.isEmpty()) || dataArray.isEmpty()) {
            val holder = viewHolder as SZEmptyViewHolder
            // The listener is set again on every bind, which replaces the previous one.
            holder.askBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    adapterCallback?.gotoAskPage()
                }
            })
        }
        else {
            // row 0 is the header, so list rows are shifted by one
            val i = position - 1
            val item = dataArray[i]
            val holder = viewHolder as SZAskViewHolder
            // A null or empty portrait path falls back to the bundled doctor icon.
            if (item.headPortrait != null && item.headPortrait.isNotEmpty()) {
                Glide.with(context!!).load("https://static.healthcdn.example/" + item.headPortrait).into(holder.doctorImageView!!)
            }
            else {
                holder.doctorImageView!!.setImageDrawable(ContextCompat.getDrawable(context!!, R.mipmap.ic_doctor))
            }
            holder.nameTextView!!.text = item.doctorName
            // substring(0, 10) needs createTimeStr to be at least 10 characters long, otherwise it
            // throws StringIndexOutOfBoundsException; a null deptName adds nothing after the
            // space.
            holder.dateTextView!!.text = item.createTimeStr.substring(0, 10) + " " + (item.deptName ?: "")
            holder.questionTextView!!.text = item.questionContent
            // The tag holds the data index, not the adapter position, so onClick can index
            // dataArray directly.
            holder.itemView.tag = i
        }
    }

    override fun onClick(v: View) {
        // The tag was set in onBindViewHolder; it is read against the current dataArray when the
        // click happens.
        mOnItemClickListener?.onItemClick(v, dataArray[v.tag as Int])
    }
    //endregion

    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        mOnItemClickListener = listener
    }

    //region ===== method for adapter =====
    override fun getItemCount(): Int {
        // For example, a non-empty session with 3 items gives 4 rows (header plus 3); if either
        // the session or the list is empty, there are 2 rows (header plus empty state).
        return if (SZDataManagerUtil.getInstance().session.isEmpty() || dataArray.isEmpty()) {
            2
        }
        else {
            dataArray.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when(position) {
            0 -> {
                0
            }
            1 -> {
                // Position 1 is the empty row only when nothing is shown; otherwise it is the
                // first order row (dataArray[0]).
                if ((SZDataManagerUtil.getInstance().session.isEmpty()) || dataArray.isEmpty()) {
                    1
                }
                else {
                    2
                }

            }
            else -> {
                2
            }
        }
    }
    //endregion
}
