/*
 * Backs a single-column ListView of the first-level tags of an add-on package response: each row
 * shows one entry of response.ADD_PKG by its primaryTagName. The row whose index equals selectTag1
 * is drawn with a visible indicator and the primary background color, and every other row is drawn
 * with the indicator gone and the plain background. The adapter reads response and selectTag1 on
 * every getView call, so a caller changes them and then asks the list to redraw. There is only one
 * view type, so each type check in getView takes the type 0 branch.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.goodsCustom.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveItemResponse

/**
 * 追加套餐一级标签适配器
 */
class SZAdditiveItem1Adapter(private val context: Context) : BaseAdapter() {

    /**
     * Data for the rows; while it is null or its ADD_PKG list is empty, getCount returns 0 and the
     * list builds no rows.
     */
    var response : SZAdditiveItemResponse ?= null
    /**
     * Index of the highlighted row, starting at 0 so the first row is highlighted before any
     * choice; a value outside 0 until count - 1 highlights no row.
     */
    var selectTag1 = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val type = getItemViewType(position)
        var viewHolder: SZTag1ViewHolder? = null
        var mConvertView: View? = convertView
        // A freshly inflated row keeps its holder in the view tag, so a recycled row reuses its
        // found views instead of looking them up again.
        if (convertView == null) {
            if (type == 0) {
                mConvertView = LayoutInflater.from(context).inflate(R.layout.list_cell_tag1, null)
                viewHolder = SZTag1ViewHolder()
                viewHolder.titleTextView = mConvertView.findViewById(R.id.title_textView) as TextView
                viewHolder.indicateImageView = mConvertView.findViewById(R.id.indicate_imageView) as ImageView
                mConvertView.tag = viewHolder
            }
        } else {
            if (type == 0) {
                viewHolder = mConvertView!!.tag as SZTag1ViewHolder
            }
        }

        if (type == 0) {
            // Rows are filled only when there is data; position indexes ADD_PKG directly, as
            // getCount keeps positions within its size.
            if (response != null && response!!.ADD_PKG!!.size != 0) {
                val tag1 = response!!.ADD_PKG!![position]
                viewHolder!!.titleTextView!!.text = tag1.primaryTagName

                // Both branches set the indicator and the background, because a recycled row may
                // still show the state of the row it drew before.
                if (selectTag1 == position) {
                    // 显示指示标记
                    viewHolder.indicateImageView!!.visibility = View.VISIBLE
                    mConvertView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                } else {
                    // 隐藏指示标记
                    viewHolder.indicateImageView!!.visibility = View.GONE
                    mConvertView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.c7_colorBackground))
                }
            }
        }
        return mConvertView
    }

    override fun getCount(): Int {
        if (response == null || response!!.ADD_PKG!!.size == 0) {
            return 0
        }

        return response!!.ADD_PKG!!.size
    }

    /**
     * Always 0, matching the single type from getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItem(position: Int): String? {
        return null
    }

    class SZTag1ViewHolder {
        var titleTextView : TextView ?= null
        var indicateImageView : ImageView ?= null
    }
}
