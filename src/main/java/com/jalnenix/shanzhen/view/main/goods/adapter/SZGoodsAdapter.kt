/*
 * Supplies rows of checkup goods from dataArray to a list view, using one row layout for every
 * item. When no recycled view is given, getView inflates the cell and stores its child views in an
 * SZGoodsViewHolder kept as the view's tag. A recycled view gets its holder back from that tag.
 * Each row then shows the item's image, name, subtitle, two prices and the expert badge.
 */
package com.jalnenix.shanzhen.view.main.goods.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZCheckupGoodsResponse

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class SZGoodsAdapter(private val context: Context?) : BaseAdapter() {

    /**
     * Filled by the caller; getCount returns its size and getView reads it by position.
     */
    var dataArray: ArrayList<SZCheckupGoodsResponse.CheckupGoodItem> = ArrayList()

    override fun getCount(): Int {
        return dataArray.size
    }

    /**
     * Returns the position as text, not the goods item; item data has to be read from dataArray.
     */
    override fun getItem(position: Int): String {
        return position.toString()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * There is only one view type, 0, so every elementType == 0 branch in getView is taken.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {

        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var contentView = convertView
        // A new holder is made for each call but is used only for a freshly inflated view; a
        // recycled view takes the holder from its tag instead.
        var viewHolder = SZGoodsViewHolder()
        val elementType = getItemViewType(position)

        if (contentView == null) {

            if (elementType == 0) {
                contentView = LayoutInflater.from(this.context).inflate(R.layout.list_cell_goods, null)

                viewHolder.goodsImageView = contentView!!.findViewById<View>(R.id.goods_imageView) as ImageView
                viewHolder.titleTextView = contentView.findViewById<View>(R.id.title_textView) as TextView
                viewHolder.subTitleTextView = contentView.findViewById<View>(R.id.subtitle_textView) as TextView
                viewHolder.priceTextView = contentView.findViewById<View>(R.id.price_textView) as TextView
                viewHolder.vipPriceTextView = contentView.findViewById<View>(R.id.vipPrice_textView) as TextView
                viewHolder.expertImageView = contentView.findViewById<View>(R.id.expert_imageView) as ImageView

                contentView.tag = viewHolder

            }

        }
        else {
            if (elementType == 0) {
                viewHolder = contentView.tag as SZGoodsViewHolder
            }
        }

        if (elementType == 0) {
            val goodsItem = dataArray[position]

            // The image path is appended to a fixed base URL. It is drawn with only its left
            // corners rounded, at radius 20 and margin 0.
            Glide.with(context!!)
                    .load("https://static.example/" + goodsItem.goodsImageUrl)
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(20, 0, RoundedCornersTransformation.CornerType.LEFT)))
                    .into(viewHolder.goodsImageView!!)

            viewHolder.titleTextView!!.text = goodsItem.goodsName
            viewHolder.subTitleTextView!!.text = goodsItem.goodsSubtitle
            // Both price strings are shown as given, with a label in front and the yuan unit
            // after.
            viewHolder.priceTextView!!.text = "原价 " + goodsItem.originPriceStr +  "元"
            viewHolder.vipPriceTextView!!.text = "活动价 " + goodsItem.activityPriceStr + "元"

            // The badge appears only when reportMediaEnable equals 1. Any other value makes it
            // INVISIBLE, which keeps its space in the row so the layout does not shift.
            if (goodsItem.reportMediaEnable == 1) {
                viewHolder.expertImageView!!.visibility = View.VISIBLE
            } else {
                viewHolder.expertImageView!!.visibility = View.INVISIBLE
            }
        }

        return contentView
    }

    /**
     * All fields stay null until getView fills them when it inflates a cell.
     */
    class SZGoodsViewHolder {

        var goodsImageView: ImageView? = null
        var titleTextView: TextView? = null
        var subTitleTextView: TextView? = null
        var priceTextView: TextView? = null
        var vipPriceTextView: TextView? = null
        var expertImageView: ImageView? = null
    }
}
