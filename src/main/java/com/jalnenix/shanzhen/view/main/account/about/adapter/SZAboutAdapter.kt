/*
 * Supplies a fixed four-row list for an about screen: row 0 shows the app version, and rows 1 to 3
 * are key/value rows with an arrow. getItemViewType splits the rows into two layouts so the list
 * recycles only views of the matching kind. On first use getView inflates a layout and stores a
 * holder in the view's tag; on reuse it reads the holder back from the tag. It then fills that
 * holder's views for the position.
 */
package com.jalnenix.shanzhen.view.main.account.about.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.utils.SZDeviceUtil

class SZAboutAdapter : BaseAdapter {

    //上下文对象

    private val context: Context

    constructor(context: Context) : super() {
        this.context = context

    }

    override fun getCount(): Int {
        // The hard-coded 4 must match the positions getView fills: position 0 plus positions 1, 2
        // and 3.
        return 4
    }

    override fun getItem(position: Int): String {
        return position.toString()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        // Must equal the number of distinct values from getItemViewType (0 and 1), or the list may
        // reuse a convertView of the wrong layout.
        return 2;
    }

    /**
     * Position 0 gives type 0 (version layout), and any other position gives type 1; for example,
     * position 2 gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        if(position==0){
            return 0
        }
        return 1
    }

    class SZVersionViewHolder{
        var versionTextView:TextView? = null
    }

    class SZKeyValueViewHolder{
        var keyTextView:TextView? = null
        var valueTextView:TextView? = null
        var arrowImageView:ImageView? = null
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var thisView = convertView
        // Both holders are created here. Only the one matching viewType gets filled and used.
        var keyValueViewHolder = SZKeyValueViewHolder()
        var versionViewHolder = SZVersionViewHolder()
        var viewType = this.getItemViewType(position)
        // 不存在可重用的convertView
        if (thisView == null) {

            when (viewType) {
                0 -> {
                    // A null parent means the layout root's own layout params are dropped and the
                    // ListView supplies defaults.
                    thisView = LayoutInflater.from(context).inflate(R.layout.list_cell_version, null)
                    versionViewHolder.versionTextView = thisView!!.findViewById(R.id.version_textView) as TextView
                    thisView.setTag(versionViewHolder)
                }
                1 -> {
                    thisView = LayoutInflater.from(context).inflate(R.layout.list_cell_keyvalue, null)
                    keyValueViewHolder.keyTextView = thisView.findViewById(R.id.key_textView) as TextView
                    keyValueViewHolder.valueTextView = thisView.findViewById(R.id.value_textView) as TextView
                    keyValueViewHolder.arrowImageView = thisView.findViewById(R.id.arrow_imageView) as ImageView
                    thisView.setTag(keyValueViewHolder)
                }
            }
        } else {
            when (viewType) {
                0 -> {
                    // This cast relies on the list only passing back a convertView of the same
                    // view type; a holder of the other class in the tag would throw
                    // ClassCastException.
                    versionViewHolder = thisView.getTag() as SZVersionViewHolder
                }
                1 -> {
                    keyValueViewHolder = thisView.getTag() as SZKeyValueViewHolder
                }
            }


        }


        when (viewType) {
            0 -> {
                // The label is joined with SZDeviceUtil.appVersion.
                versionViewHolder.versionTextView!!.text = ("版本号 "+SZDeviceUtil.appVersion)
            }
            1 -> {


                when (position) {
                    1 -> {
                        keyValueViewHolder.keyTextView!!.text="善诊用户协议"
                        // Value text and arrow visibility are set on every bind because a recycled
                        // row keeps whatever the previous position left in it.
                        keyValueViewHolder.valueTextView!!.text=""
                        keyValueViewHolder.arrowImageView!!.visibility= View.VISIBLE
                    }
                    2 -> {
                        keyValueViewHolder.keyTextView!!.text="隐私政策"
                        keyValueViewHolder.valueTextView!!.text=""
                        keyValueViewHolder.arrowImageView!!.visibility=View.VISIBLE
                    }
                    3 -> {
                        keyValueViewHolder.keyTextView!!.text="检查新版本"
                        keyValueViewHolder.valueTextView!!.text=""
                        keyValueViewHolder.arrowImageView!!.visibility=View.VISIBLE
                    }

                }


            }

        }

        // This is either the newly inflated view or the reused convertView, now filled for this
        // position.
        return thisView
    }


}
