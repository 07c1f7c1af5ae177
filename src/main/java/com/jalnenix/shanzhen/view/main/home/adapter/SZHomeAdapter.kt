/*
 * Backs a home list whose first row is a fixed header of shortcut buttons. Every later row shows
 * one checkup goods item from dataArray. getCount adds one row for the header, and getItemViewType
 * marks position 0 as type 0 and every other position as type 1. getView subtracts one from the
 * position to find the item. Header clicks go to the SZAdapterCallback given at construction. Each
 * row view is inflated once with a holder stored as its tag, then reused and rebound through
 * convertView.
 */
package com.jalnenix.shanzhen.view.main.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZCheckupGoodsResponse
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class SZHomeAdapter(private val context: Context?, private val adapterCallback: SZHomeAdapter.SZAdapterCallback?) : BaseAdapter() {
    var dataArray: ArrayList<SZCheckupGoodsResponse.CheckupGoodItem> = ArrayList()

    override fun getCount(): Int {
        // Example: with 3 items the list has 4 rows, where position 0 is the header and positions
        // 1 to 3 show items 0 to 2. An empty dataArray still shows the header.
        return dataArray.size + 1
    }

    /**
     * This returns the position as text, not the goods item, so callers must read dataArray
     * themselves.
     */
    override fun getItem(position: Int): String {
        return position.toString()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else 1
    }

    /**
     * Reporting two types makes the list recycle a convertView only into a row of the same type,
     * so a header view never reaches a goods position.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * The header row cannot be clicked as a list item, and its buttons handle their own clicks.
     */
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }

    override fun getView(position: Int, inConvertView: View?, parent: ViewGroup): View? {
        var convertView = inConvertView
        // Both holders are created on every call. The goods holder is replaced by the stored tag
        // when a goods view is recycled.
        val headerHolder = SZHeaderViewHolder()
        var goodsHolder = SZGoodsViewHolder()

        val type = getItemViewType(position)

        if (convertView == null) {
            if (type == 0) {// 头部
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_home_header, null)
                headerHolder.checkupBtn = convertView!!.findViewById(R.id.imageButton) as ImageButton
                // Listeners are attached once, when the header is inflated. If the callback is
                // null, the clicks do nothing.
                headerHolder.checkupBtn!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        adapterCallback?.gotoCheckupPage()
                    }

                })
                headerHolder.askBtn = convertView!!.findViewById(R.id.imageButton2) as ImageButton
                headerHolder.askBtn!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        adapterCallback?.gotoAskPage()
                    }

                })
                headerHolder.reportBtn = convertView!!.findViewById(R.id.imageButton3) as ImageButton
                headerHolder.reportBtn!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        adapterCallback?.gotoReportPage()
                    }

                })
                headerHolder.vipView = convertView!!.findViewById(R.id.vip_view) as View
                headerHolder.vipView!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        adapterCallback?.gotoVipPage()
                    }

                })
                // The "more" text leads to the same checkup page as the first button.
                headerHolder.moreTextView = convertView!!.findViewById(R.id.more_textView) as TextView
                headerHolder.moreTextView!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        adapterCallback?.gotoCheckupPage()
                    }

                })

                convertView!!.setTag(headerHolder)
            } else if (type == 1) {// 内容
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_goods, null)
                goodsHolder.goodsImageView = convertView!!.findViewById(R.id.goods_imageView) as ImageView
                goodsHolder.titleTextView = convertView!!.findViewById(R.id.title_textView) as TextView
                goodsHolder.subTitleTextView = convertView!!.findViewById(R.id.subtitle_textView) as TextView
                goodsHolder.priceTextView = convertView!!.findViewById(R.id.price_textView) as TextView
                goodsHolder.vipPriceTextView = convertView!!.findViewById(R.id.vipPrice_textView) as TextView
                goodsHolder.expertImageView = convertView!!.findViewById(R.id.expert_imageView) as ImageView

                convertView!!.setTag(goodsHolder)
            }
        } else {
            // A recycled header needs no rebinding because it carries no per-row data.
            if (type == 1) {
                goodsHolder = convertView!!.getTag() as SZHomeAdapter.SZGoodsViewHolder
            }
        }

        if (type == 1) {
            // The offset skips the header, so position 1 reads dataArray[0].
            val item = dataArray.get(position-1)

            // The image path is appended to a fixed host. It is drawn with a 25-pixel corner
            // radius and zero margin, rounding only the left corners.
            Glide.with(context!!)
                    .load("https://static.checkup.example/"+item.goodsImageUrl)
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(25, 0, RoundedCornersTransformation.CornerType.LEFT)))
                    .into(goodsHolder.goodsImageView!!)
            goodsHolder.titleTextView!!.setText(item.goodsName)
            goodsHolder.subTitleTextView!!.setText(item.goodsSubtitle)
            // The labels read "original price" and "member price", each followed by the yuan sign.
            goodsHolder.priceTextView!!.setText("原价 " + item.originPriceStr + "元")
            goodsHolder.vipPriceTextView!!.setText("会员价 " + item.activityPriceStr + "元")
            // The expert icon shows only when reportMediaEnable is exactly 1. Any other value
            // makes it INVISIBLE, which still keeps its space. Both branches must set visibility
            // because recycled views keep the previous state.
            if (item.reportMediaEnable == 1) {
                goodsHolder.expertImageView!!.visibility = View.VISIBLE
            } else {
                goodsHolder.expertImageView!!.visibility = View.INVISIBLE
            }
        }

        return convertView
    }

    //--------
    //类定义
    //--------
    //回调界面
    interface SZAdapterCallback {
        /**
         * The hosting screen implements these navigation actions, and gotoCheckupPage is called
         * from two header controls.
         */
        fun gotoCheckupPage()

        fun gotoAskPage()

        fun gotoReportPage()

        fun gotoVipPage()
    }

    //头部
    class SZHeaderViewHolder {
        /**
         * These fields are filled when the header is inflated and saved as the view's tag. getView
         * never reads them back.
         */
        var checkupBtn: ImageButton? = null
        var askBtn: ImageButton? = null
        var reportBtn: ImageButton? = null
        var vipView: View? = null
        var moreTextView: TextView? = null
    }

    //Cell
    class SZGoodsViewHolder {
        /**
         * These fields are filled on inflation and recovered from the tag on reuse. Every goods
         * row then rewrites all of them.
         */
        var goodsImageView: ImageView? = null
        var titleTextView: TextView? = null
        var subTitleTextView: TextView? = null
        var priceTextView: TextView? = null
        var vipPriceTextView: TextView? = null
        var expertImageView: ImageView? = null
    }
}
