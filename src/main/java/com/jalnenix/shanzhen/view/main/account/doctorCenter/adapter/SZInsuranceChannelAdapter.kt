/*
 * Binds report channel items to RecyclerView rows. Each row shows the examinee name, a status line
 * whose colour and wording depend on the status code, and three optional labels switched by item
 * fields. Colours come from the context given at construction. Clicks work through the view tag:
 * each bind stores the row position there, and onClick uses it to pass the matching dataArray item
 * to the single registered listener.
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

/**
 * context is declared nullable, yet every bind reads a colour from it, since each status branch
 * sets a text colour.
 */
class SZInsuranceChannelAdapter(private val context: Context?) : RecyclerView.Adapter<SZInsuranceChannelAdapter.ViewHolder>(), View.OnClickListener {

    var dataArray:ArrayList<SZReportChannelResponse.ReportItem> = ArrayList()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SZInsuranceChannelAdapter.ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_cell_channel, viewGroup, false)
        val holder = ViewHolder(v)
        v.setOnClickListener(this)

        return holder
    }

    override fun onBindViewHolder(viewHolder: SZInsuranceChannelAdapter.ViewHolder, position: Int) {
        val item = dataArray.get(position)
        viewHolder.nameTextView.text = item.examineeName

        // Status 3 shows completion text built around doctorReadTimeDesc. Other statuses show
        // doctorStatusDesc, in the primary colour for 1 and the warning colour for any other
        // value, for example 0 or 2.
        if (item.status == 3) {
            viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context!!, R.color.c5_colorBody))
            viewHolder.statusTextView.text = "于" + item.doctorReadTimeDesc + "完成"
        } else {
            if (item.status == 1) {
                viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context!!, R.color.c1_colorPrimary))
            } else {
                viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context!!, R.color.c2_colorWarning))
            }
            viewHolder.statusTextView.text = item.doctorStatusDesc
        }

        // The tag and custom labels are set to VISIBLE or GONE on every bind, so a recycled row
        // does not keep the previous item's label.
        if (item.exposeBrand) {
            viewHolder.tagTextView.visibility = View.VISIBLE
        } else {
            viewHolder.tagTextView.visibility = View.GONE
        }

        // Only the exact value 1 shows the custom label. Any other number hides it.
        if (item.isExamConsult == 1) {
            viewHolder.customTextView.visibility = View.VISIBLE
        } else {
            viewHolder.customTextView.visibility = View.GONE
        }

        // 0 hides the assessment label, while 1 and 2 each set its text and background. Any other
        // nonzero value shows the label with the text and background it already had from the
        // layout or an earlier bind.
        if (item.reportAssessClass == 0) {
            viewHolder.insuranceTextView.visibility = View.GONE
        } else {
            viewHolder.insuranceTextView.visibility = View.VISIBLE
            if (item.reportAssessClass == 1) {
                viewHolder.insuranceTextView.text = "正常"
                viewHolder.insuranceTextView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.c3_colorSub))
            } else if (item.reportAssessClass == 2) {
                viewHolder.insuranceTextView.text = "有风险"
                viewHolder.insuranceTextView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.c2_colorWarning))
            }
        }

        // onClick reads this tag back to find the item. It is rewritten on each bind because row
        // views are reused for other positions.
        viewHolder.itemView.tag = position
    }

    override fun getItemCount(): Int {
        return dataArray.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var nameTextView: TextView      = view.findViewById(R.id.name_textView)
        var statusTextView: TextView    = view.findViewById(R.id.status_textView)
        var tagTextView: TextView       = view.findViewById(R.id.tag_textView)
        var customTextView: TextView    = view.findViewById(R.id.custom_textView)
        var insuranceTextView: TextView = view.findViewById(R.id.insurance_textView)
    }

    override fun onClick(v: View) {
        if (mOnItemClickListener != null) {
            // The cast works because every bound row carries an Int tag from onBindViewHolder.
            val item = dataArray[v.tag as Int]
            mOnItemClickListener!!.onItemClick(v, item)
        }
    }

    private var mOnItemClickListener: OnRecyclerViewItemClickListener? = null

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, item: SZReportChannelResponse.ReportItem)
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        mOnItemClickListener = listener
    }
}
