/*
 * Backs a ListView of doctors, each row drawn with a portrait, name, grade, price and a check
 * icon. selectRow marks which single row shows the selected check, and isFree switches the price
 * between a struck-through free style with the tag shown and a plain warning-coloured style.
 * getItemViewType always returns 0, so every row is inflated from one layout. Its view holder is
 * stored in the view's tag on first inflation and read back when a view is reused. Callers set
 * dataArray, selectRow and isFree, and the rows reflect them when they are next bound.
 */
package com.jalnenix.shanzhen.view.main.ask.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZAskDoctorResponse

class SZAskDoctorAdapter(private val context: Context?) : BaseAdapter() {

    var dataArray = ArrayList<SZAskDoctorResponse.DoctorItem>()
    /**
     * selectRow is an adapter position; the default 0 shows the first row as selected, and a value
     * outside 0 until count marks no row.
     */
    var selectRow: Int = 0
    var isFree = true

    class SZDoctorViewHolder {
        var doctorImageView: ImageView? = null
        var nameTextView: TextView? = null
        var hospitalTextView: TextView? = null
        var tagTextView: TextView? = null
        var priceTextView: TextView? = null
        var checkImageView: ImageView? = null
    }

    //region ===== override for adapter =====
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View? {
        var itemView = contentView
        // A fresh holder is made on every call but is replaced by the cached one when a view is
        // reused.
        var holder = SZDoctorViewHolder()

        val itemType = this.getItemViewType(position)

        if (itemView == null) {
            if (itemType == 0) {
                itemView = LayoutInflater.from(context).inflate(R.layout.list_cell_askdoctor, null)
                holder.doctorImageView = itemView.findViewById<View>(R.id.doctor_imageView) as ImageView
                holder.nameTextView = itemView.findViewById<View>(R.id.name_textView) as TextView
                holder.hospitalTextView = itemView.findViewById<View>(R.id.hospital_textView) as TextView
                holder.tagTextView = itemView.findViewById<View>(R.id.tag_textView) as TextView
                holder.priceTextView = itemView.findViewById<View>(R.id.price_textView) as TextView
                holder.checkImageView = itemView.findViewById<View>(R.id.check_imageView) as ImageView

                itemView.tag = holder
            }
        }
        else if (itemType == 0) {
            // A reused view carries the holder that was stored in its tag when it was inflated.
            holder = itemView.tag as SZDoctorViewHolder
        }

        if (itemType == 0) {
            val item = dataArray[position]
            // headPortrait is not null-checked here, unlike the check in SZAskAdapter.
            if (item.headPortrait.isEmpty()) {
                holder.doctorImageView!!.setImageDrawable(ContextCompat.getDrawable(context!!, R.mipmap.ic_doctor))
            }
            else {
                Glide.with(context!!).load("https://static.healthcdn.example/" + item.headPortrait).into(holder.doctorImageView!!)
            }
            holder.nameTextView!!.text = item.doctorName
            holder.hospitalTextView!!.text = item.institGrade
            holder.priceTextView!!.text = "￥" + item.priceStr
            if (isFree) {
                holder.tagTextView!!.visibility = View.VISIBLE
                holder.priceTextView!!.setTextColor(ContextCompat.getColor(context, R.color.c5_colorBody))
                // Assigning flags replaces the whole flag set, so the paid branch must reset them
                // to 0 to clear the strike-through on a reused view.
                holder.priceTextView!!.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            }
            else {
                holder.tagTextView!!.visibility = View.GONE
                holder.priceTextView!!.setTextColor(ContextCompat.getColor(context, R.color.c2_colorWarning))
                holder.priceTextView!!.paint.flags = 0
            }
            // Only the row equal to selectRow gets the selected icon, and every other row is set
            // back to normal, so recycled views never keep a stale check.
            if (selectRow == position) {
                holder.checkImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.btn_check_selected))
            }
            else {
                holder.checkImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.btn_check_normal))
            }
        }

        return itemView
    }
    //endregion

    //region ===== other for adapter =====
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Returns the position as text; row data is read from dataArray instead.
     */
    override fun getItem(i: Int): String {
        return i.toString()
    }

    override fun getCount(): Int {
        return dataArray.size
    }

    override fun getItemViewType(i: Int): Int {
        // A single type 0 matches getViewTypeCount returning 1, which is what lets any recycled
        // view reuse its cached holder.
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }
    //endregion
}
