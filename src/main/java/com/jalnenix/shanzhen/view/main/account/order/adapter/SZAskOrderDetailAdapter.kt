/*
 * Shows the detail of one question order as a single list row. getView inflates the row layout
 * once and caches its views in an SZOrderDetailViewHolder kept in the row's tag. On every call it
 * copies fields from the shared data response into those views. Each optional text field gets a
 * label and is shown only when it is non-empty; otherwise it is hidden. The question's picture
 * names are loaded with Glide into the first slots of a twelve-slot image grid, with a branch for
 * each count from one to nine. Assigning data does not redraw the list by itself, so the list must
 * ask for the view again.
 */
package com.jalnenix.shanzhen.view.main.account.order.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.service.business.model.response.SZAskOrderDetailResponse

/**
 * Adapter for a list with exactly one row. The context is used to inflate the row and as the Glide
 * request owner. The Glide calls unwrap it with !!, so it must be non-null whenever the order has
 * at least one picture.
 */
class SZAskOrderDetailAdapter(private val context: Context?) : BaseAdapter() {

    /**
     * Starts as an empty response, so an early draw shows only the question text with every
     * optional field and the picture grid hidden. getView reads this field afresh on each call. A
     * new value therefore appears only after the list calls getView again, and nothing in this
     * class triggers that.
     */
    var data: SZAskOrderDetailResponse = SZAskOrderDetailResponse()

    /**
     * The whole order detail lives in one cell, so the count is one whatever data holds.
     */
    override fun getCount(): Int {
        return 1
    }

    /**
     * There is no per-row data object, so the position itself is returned as text.
     */
    override fun getItem(position: Int): String {
        return "$position"
    }

    /**
     * The id is the position; with one row it is 0 in practice.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A single view type means every convertView the list hands back was inflated by this adapter
     * and carries a holder tag.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Only type 0 exists, so the when in getView always takes its one branch.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Builds or reuses the single row, then binds every field of data to it. Because a recycled
     * row keeps whatever the previous call set, each field below explicitly sets both the shown
     * and the hidden state rather than relying on layout defaults.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // A fresh holder is made on each call, but it is replaced by the cached one whenever a
        // recycled row is supplied.
        var viewHolder = SZOrderDetailViewHolder()
        val cellType = getItemViewType(position)
        var orderCell = convertView
        when (cellType) {
            0 -> {
                when (orderCell) {
                    null -> {
                        // Inflates without a parent and fills the holder once. The !! and the
                        // casts assume the layout contains every id looked up below with the
                        // matching widget type.
                        orderCell = LayoutInflater.from(context).inflate(R.layout.list_cell_ask_orderdetail, null)
                        viewHolder.questionTextView = orderCell!!.findViewById<View>(R.id.question_textView) as TextView
                        viewHolder.picTableLayout = orderCell.findViewById<View>(R.id.pic_tableLayout) as TableLayout
                        viewHolder.pic1ImageView = orderCell.findViewById<View>(R.id.pic1_imageView) as ImageView
                        viewHolder.pic2ImageView = orderCell.findViewById<View>(R.id.pic2_imageView) as ImageView
                        viewHolder.pic3ImageView = orderCell.findViewById<View>(R.id.pic3_imageView) as ImageView
                        viewHolder.pic4ImageView = orderCell.findViewById<View>(R.id.pic4_imageView) as ImageView
                        viewHolder.pic5ImageView = orderCell.findViewById<View>(R.id.pic5_imageView) as ImageView
                        viewHolder.pic6ImageView = orderCell.findViewById<View>(R.id.pic6_imageView) as ImageView
                        viewHolder.pic7ImageView = orderCell.findViewById<View>(R.id.pic7_imageView) as ImageView
                        viewHolder.pic8ImageView = orderCell.findViewById<View>(R.id.pic8_imageView) as ImageView
                        viewHolder.pic9ImageView = orderCell.findViewById<View>(R.id.pic9_imageView) as ImageView
                        viewHolder.pic10ImageView = orderCell.findViewById<View>(R.id.pic10_imageView) as ImageView
                        viewHolder.pic11ImageView = orderCell.findViewById<View>(R.id.pic11_imageView) as ImageView
                        viewHolder.pic12ImageView = orderCell.findViewById<View>(R.id.pic12_imageView) as ImageView
                        viewHolder.orderCodeTextView = orderCell.findViewById<View>(R.id.orderCode_textView) as TextView
                        viewHolder.dateTextView = orderCell.findViewById<View>(R.id.date_textView) as TextView
                        viewHolder.priceTextView = orderCell.findViewById<View>(R.id.price_textView) as TextView
                        viewHolder.discountTextView = orderCell.findViewById<View>(R.id.discount_textView) as TextView
                        viewHolder.payTimeTextView = orderCell.findViewById<View>(R.id.payTime_textView) as TextView
                        viewHolder.statusTextView = orderCell.findViewById<View>(R.id.status_textView) as TextView
                        viewHolder.reasonTextView = orderCell.findViewById<View>(R.id.reason_textView) as TextView
                        // The holder is kept in the tag so that later calls skip all the
                        // findViewById lookups.
                        orderCell.tag = viewHolder
                    }
                    else -> {
                        // A recycled row always came from the null branch above, so its tag holds
                        // a holder and this cast succeeds.
                        viewHolder = orderCell.tag as SZOrderDetailViewHolder
                    }
                }
                // The question text is set as is and has no hide step, unlike the labelled fields
                // that follow.
                viewHolder.questionTextView!!.text = data.questionContent

                // This and each following block are handled the same way. Null or empty hides the
                // view with GONE, removing its space. Any other value makes it visible with a
                // fixed label in front. For example, the code ABC becomes the order-number label
                // followed by ABC.
                if (data.orderCode?.isNotEmpty() == true) {
                    viewHolder.orderCodeTextView!!.visibility = View.VISIBLE
                    viewHolder.orderCodeTextView!!.text = "订单号码：${data.orderCode}"
                } else {
                    viewHolder.orderCodeTextView!!.visibility = View.GONE
                }

                // Shows the creation time under the question-time label. The string is used
                // exactly as received, with no date parsing or formatting here.
                if (data.createTime?.isNotEmpty() == true) {
                    viewHolder.dateTextView!!.visibility = View.VISIBLE
                    viewHolder.dateTextView!!.text = "提问时间：${data.createTime}"
                } else {
                    viewHolder.dateTextView!!.visibility = View.GONE
                }

                // Both amount fields are strings placed after a currency sign. No arithmetic or
                // rounding happens in this class.
                if (data.orderAmtStr?.isNotEmpty() == true) {
                    viewHolder.priceTextView!!.visibility = View.VISIBLE
                    viewHolder.priceTextView!!.text = "原价：￥${data.orderAmtStr}"
                } else {
                    viewHolder.priceTextView!!.visibility = View.GONE
                }

                // The discount line is independent of the price line, so either can appear without
                // the other.
                if (data.discountAmtStr?.isNotEmpty() == true) {
                    viewHolder.discountTextView!!.visibility = View.VISIBLE
                    viewHolder.discountTextView!!.text = "优惠金额：￥${data.discountAmtStr}"
                } else {
                    viewHolder.discountTextView!!.visibility = View.GONE
                }

                // Payment time follows the same show-or-hide rule. An unpaid order with no
                // payTimeStr simply loses this line.
                if (data.payTimeStr?.isNotEmpty() == true) {
                    viewHolder.payTimeTextView!!.visibility = View.VISIBLE
                    viewHolder.payTimeTextView!!.text = "支付时间：${data.payTimeStr}"
                } else {
                    viewHolder.payTimeTextView!!.visibility = View.GONE
                }

                // The status text comes straight from the response, so any mapping from a code to
                // readable words must already have happened.
                if (data.orderStatus?.isNotEmpty() == true) {
                    viewHolder.statusTextView!!.visibility = View.VISIBLE
                    viewHolder.statusTextView!!.text = "订单状态：${data.orderStatus}"
                } else {
                    viewHolder.statusTextView!!.visibility = View.GONE
                }

                // Shows remark under the exception-reason label. It is hidden when empty, which
                // keeps normal orders free of this line.
                if (data.remark?.isNotEmpty() == true) {
                    viewHolder.reasonTextView!!.visibility = View.VISIBLE
                    viewHolder.reasonTextView!!.text = "异常原因：${data.remark}"
                } else {
                    viewHolder.reasonTextView!!.visibility = View.GONE
                }

                // Each entry is a name that gets appended to a fixed URL prefix. Entry i is shown
                // in slot i plus one, in list order.
                val picList = data.questionImageUrl

                // A null list and an empty list both end in hiding the whole grid, through the
                // else branches at the end.
                if (picList != null) {
                    if (picList.isNotEmpty()) {
                        // Made visible explicitly because an earlier bind of this same row may
                        // have hidden the grid.
                        viewHolder.picTableLayout!!.visibility = View.VISIBLE
                        // The slots are handled in groups of four. Slots that hold a picture are
                        // VISIBLE. Unused slots in the last group that holds any picture are
                        // INVISIBLE, so they keep their space. Every later group is GONE. For
                        // example, a size of 6 loads entries 0 to 5 into slots 1 to 6, sets slots
                        // 7 and 8 INVISIBLE, and sets slots 9 to 12 GONE.
                        when (picList.size) {
                            // One picture: slot 1 is loaded, slots 2 to 4 keep their space empty,
                            // and the second and third groups are removed.
                            1 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                // This is the first use of context in this branch, and the !! here
                                // is what lets the later calls in the branch use it unwrapped.
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic3ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic4ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic5ImageView!!.visibility = View.GONE
                                viewHolder.pic6ImageView!!.visibility = View.GONE
                                viewHolder.pic7ImageView!!.visibility = View.GONE
                                viewHolder.pic8ImageView!!.visibility = View.GONE
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Two pictures: slots 1 and 2 are loaded, and slots 3 and 4 stay
                            // INVISIBLE.
                            2 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic4ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic5ImageView!!.visibility = View.GONE
                                viewHolder.pic6ImageView!!.visibility = View.GONE
                                viewHolder.pic7ImageView!!.visibility = View.GONE
                                viewHolder.pic8ImageView!!.visibility = View.GONE
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Three pictures leave only slot 4 INVISIBLE in the first group.
                            3 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[2]).into(viewHolder.pic3ImageView!!)
                                viewHolder.pic4ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic5ImageView!!.visibility = View.GONE
                                viewHolder.pic6ImageView!!.visibility = View.GONE
                                viewHolder.pic7ImageView!!.visibility = View.GONE
                                viewHolder.pic8ImageView!!.visibility = View.GONE
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Four pictures fill the first group exactly, so no slot is INVISIBLE
                            // and slots 5 to 12 are all GONE.
                            4 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[2]).into(viewHolder.pic3ImageView!!)
                                viewHolder.pic4ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[3]).into(viewHolder.pic4ImageView!!)
                                viewHolder.pic5ImageView!!.visibility = View.GONE
                                viewHolder.pic6ImageView!!.visibility = View.GONE
                                viewHolder.pic7ImageView!!.visibility = View.GONE
                                viewHolder.pic8ImageView!!.visibility = View.GONE
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Five pictures start the second group. Slot 5 is loaded, slots 6 to 8
                            // become INVISIBLE, and the third group stays GONE.
                            5 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[2]).into(viewHolder.pic3ImageView!!)
                                viewHolder.pic4ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[3]).into(viewHolder.pic4ImageView!!)
                                viewHolder.pic5ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[4]).into(viewHolder.pic5ImageView!!)
                                viewHolder.pic6ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic7ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic8ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Six pictures load slots 1 to 6. Slots 7 and 8 are INVISIBLE and
                            // slots 9 to 12 are GONE.
                            6 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[2]).into(viewHolder.pic3ImageView!!)
                                viewHolder.pic4ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[3]).into(viewHolder.pic4ImageView!!)
                                viewHolder.pic5ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[4]).into(viewHolder.pic5ImageView!!)
                                viewHolder.pic6ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[5]).into(viewHolder.pic6ImageView!!)
                                viewHolder.pic7ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic8ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Seven pictures leave slot 8 as the only INVISIBLE slot.
                            7 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[2]).into(viewHolder.pic3ImageView!!)
                                viewHolder.pic4ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[3]).into(viewHolder.pic4ImageView!!)
                                viewHolder.pic5ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[4]).into(viewHolder.pic5ImageView!!)
                                viewHolder.pic6ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[5]).into(viewHolder.pic6ImageView!!)
                                viewHolder.pic7ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[6]).into(viewHolder.pic7ImageView!!)
                                viewHolder.pic8ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Eight pictures fill two groups exactly. Slots 9 to 12 are GONE, so
                            // the third group takes no space.
                            8 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[2]).into(viewHolder.pic3ImageView!!)
                                viewHolder.pic4ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[3]).into(viewHolder.pic4ImageView!!)
                                viewHolder.pic5ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[4]).into(viewHolder.pic5ImageView!!)
                                viewHolder.pic6ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[5]).into(viewHolder.pic6ImageView!!)
                                viewHolder.pic7ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[6]).into(viewHolder.pic7ImageView!!)
                                viewHolder.pic8ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[7]).into(viewHolder.pic8ImageView!!)
                                viewHolder.pic9ImageView!!.visibility = View.GONE
                                viewHolder.pic10ImageView!!.visibility = View.GONE
                                viewHolder.pic11ImageView!!.visibility = View.GONE
                                viewHolder.pic12ImageView!!.visibility = View.GONE
                            }

                            // Nine pictures start the third group. Slot 9 is loaded and slots 10
                            // to 12 are set INVISIBLE rather than GONE, following the same group
                            // rule.
                            9 -> {
                                viewHolder.pic1ImageView!!.visibility = View.VISIBLE
                                Glide.with(context!!).load("https://images.example/" + picList[0]).into(viewHolder.pic1ImageView!!)
                                viewHolder.pic2ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[1]).into(viewHolder.pic2ImageView!!)
                                viewHolder.pic3ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[2]).into(viewHolder.pic3ImageView!!)
                                viewHolder.pic4ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[3]).into(viewHolder.pic4ImageView!!)
                                viewHolder.pic5ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[4]).into(viewHolder.pic5ImageView!!)
                                viewHolder.pic6ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[5]).into(viewHolder.pic6ImageView!!)
                                viewHolder.pic7ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[6]).into(viewHolder.pic7ImageView!!)
                                viewHolder.pic8ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[7]).into(viewHolder.pic8ImageView!!)
                                viewHolder.pic9ImageView!!.visibility = View.VISIBLE
                                Glide.with(context).load("https://images.example/" + picList[8]).into(viewHolder.pic9ImageView!!)
                                viewHolder.pic10ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic11ImageView!!.visibility = View.INVISIBLE
                                viewHolder.pic12ImageView!!.visibility = View.INVISIBLE
                            }

                        }
                    } else {
                        // An empty list hides the grid as a whole. The individual slots keep
                        // whatever visibility they last had, which is not seen while the container
                        // is GONE.
                        viewHolder.picTableLayout!!.visibility = View.GONE
                    }
                } else {
                    // A missing list is treated the same as an empty one.
                    viewHolder.picTableLayout!!.visibility = View.GONE
                }
            }
        }
        // Returns the same view object on reuse, or the newly inflated one, now fully bound to the
        // current data.
        return orderCell
    }

    /**
     * Plain holder for the row's views. Every field starts null and is filled only in the
     * inflation branch of getView. The !! uses there rely on that branch having run for the row
     * now being bound.
     */
    class SZOrderDetailViewHolder {
        // 问题描述
        var questionTextView: TextView? = null
        /**
         * Container for all twelve image slots. Its visibility alone decides whether any picture
         * area is drawn.
         */
        var picTableLayout: TableLayout? = null
        /**
         * Slot n shows entry n minus one of the picture list. Slots 10 to 12 are never loaded, and
         * are only set to INVISIBLE or GONE.
         */
        var pic1ImageView: ImageView? = null
        var pic2ImageView: ImageView? = null
        var pic3ImageView: ImageView? = null
        var pic4ImageView: ImageView? = null
        var pic5ImageView: ImageView? = null
        var pic6ImageView: ImageView? = null
        var pic7ImageView: ImageView? = null
        var pic8ImageView: ImageView? = null
        var pic9ImageView: ImageView? = null
        var pic10ImageView: ImageView? = null
        var pic11ImageView: ImageView? = null
        var pic12ImageView: ImageView? = null
        /**
         * The text views below are each shown only when their matching response field is
         * non-empty.
         */
        var orderCodeTextView: TextView? = null
        var dateTextView: TextView? = null
        var priceTextView: TextView? = null
        var discountTextView: TextView? = null
        var payTimeTextView: TextView? = null
        var statusTextView: TextView? = null
        var reasonTextView: TextView? = null
    }

}
