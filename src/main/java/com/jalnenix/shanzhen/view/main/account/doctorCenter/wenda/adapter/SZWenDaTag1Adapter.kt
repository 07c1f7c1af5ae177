/*
 * Lists the first-level tags in response.CHILD_TAGS_D as one row per tag and marks the row at
 * selectTag1 as the chosen one. The caller sets response and selectTag1, and the rows change only
 * when the list binds them again. Rows reuse recycled views through a holder kept in the view's
 * tag.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.wenda.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZWenDaTagResponse

class SZWenDaTag1Adapter(private val context: Context) : BaseAdapter() {

    var response: SZWenDaTagResponse? = null
    /**
     * Row index of the chosen tag; with the default 0 the first row starts highlighted.
     */
    var selectTag1 = 0

    class SZTag1ViewHolder {
        var titleTextView: TextView? = null
        var indicateImageView: ImageView? = null
    }

    override fun getCount(): Int {
        // A null or empty response yields no rows.
        if (response == null || response!!.CHILD_TAGS_D.size == 0) return 0
        return response!!.CHILD_TAGS_D.size
    }

    /**
     * Items and ids carry no data, so callers work from positions and read response themselves.
     */
    override fun getItem(position: Int): String? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var vH: SZTag1ViewHolder? = null
        val type = getItemViewType(position)

        // A new row gets its holder stored as its tag, and a recycled row reads that holder back.
        if (convertView == null) {
            if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_tag1, null)
                vH = SZTag1ViewHolder()
                vH.titleTextView = convertView!!.findViewById(R.id.title_textView) as TextView
                vH.indicateImageView = convertView.findViewById(R.id.indicate_imageView) as ImageView
                convertView!!.tag = vH
            }
        } else if (type == 0) {
            vH = convertView!!.getTag() as SZTag1ViewHolder
        }

        if (type == 0) {
            // If the response was cleared, the row is returned without binding.
            if (response == null || response!!.CHILD_TAGS_D.size == 0) return convertView
            val item = response!!.CHILD_TAGS_D[position]

            vH!!.titleTextView!!.text = item.tagName
            // Both branches set the indicator and the background, because a recycled row keeps the
            // state of the row it last showed.
            if (selectTag1 == position) {
                vH.indicateImageView!!.visibility = View.VISIBLE
                convertView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            } else {
                vH.indicateImageView!!.visibility = View.GONE
                convertView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.c7_colorBackground))
            }
        }

        return convertView
    }
}
